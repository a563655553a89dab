package com.landavia.flickrapp.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Flickr photo: the URL of its thumbnail and its photo id. Parcelable so that lists of photos
 * travel in intents and in saved state.
 */
public class FlickrImage implements Parcelable {

    private final String url;
    private final String photoId;

    public FlickrImage(final String url, final String photoId) {
        this.url = url;
        this.photoId = photoId;
    }

    public String getUrl() {
        return url;
    }

    public String getPhotoId() {
        return photoId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(photoId);
    }

    public static final Parcelable.Creator<FlickrImage> CREATOR = new Parcelable.Creator<FlickrImage>() {
        @Override
        public FlickrImage createFromParcel(Parcel in) {
            return new FlickrImage(in.readString(), in.readString());
        }

        @Override
        public FlickrImage[] newArray(int size) {
            return new FlickrImage[size];
        }
    };
}
