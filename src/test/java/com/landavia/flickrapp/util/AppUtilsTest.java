package com.landavia.flickrapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.landavia.flickrapp.AppTestSupport;
import com.landavia.flickrapp.model.FlickrImage;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest extends AppTestSupport {

    @Test
    public void replaceLastOccurrenceChangesOnlyTheLastOne() {
        assertEquals("http://h/a_t/1_x_b.jpg", AppUtils.replaceLastOccurrence("http://h/a_t/1_x_t.jpg", "_t", "_b"));
        assertEquals("http://h/1.jpg", AppUtils.replaceLastOccurrence("http://h/1.jpg", "_t", "_b"));
    }

    @Test
    public void recentPhotosComeNewestFirstWithTheirThumbnails() throws Exception {
        List<FlickrImage> photos = AppUtils.flickrApi(2);
        assertEquals(2, photos.size());
        assertEquals("1006", photos.get(0).getPhotoId());
        assertTrue(photos.get(1).getUrl().endsWith("_t.jpg"));
    }

    @Test
    public void photoInfoHasTitleDescriptionAndPage() throws Exception {
        assertArrayEquals(new String[]{"Red roof", "A dark roof in the <b>red</b> evening light.", server.getRestUrl().replace("services/rest/", "photos/1003/")},
                AppUtils.getPhotoInfo(RuntimeEnvironment.getApplication(), "1003"));
    }

    @Test
    public void aFailAnswerIsAnError() throws Exception {
        try {
            AppUtils.getPhotoInfo(RuntimeEnvironment.getApplication(), "999");
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("not found"));
        }
    }
}
