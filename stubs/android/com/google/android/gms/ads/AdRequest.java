/*
 * Stand-in for the ad SDK's AdRequest (com.google.android.gms.ads), which is not served here:
 * it only keeps the keywords and test devices the app adds.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> keywords;
    private final List<String> testDevices;

    private AdRequest(Builder builder) {
        keywords = new ArrayList<String>(builder.keywords);
        testDevices = new ArrayList<String>(builder.testDevices);
    }

    @Override
    public String toString() {
        return "AdRequest{keywords=" + keywords + ", testDevices=" + testDevices + "}";
    }

    public static final class Builder {
        private final List<String> keywords = new ArrayList<String>();
        private final List<String> testDevices = new ArrayList<String>();

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
