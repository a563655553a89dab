/*
 * Checks two AppUtils helpers. replaceLastOccurrence swaps only the final match of a substring and
 * returns the input unchanged when there is none. getPhotoInfo turns a failure answer from the
 * REST service into an IOException whose message contains "not found".
 */
package com.landavia.flickrapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.landavia.flickrapp.AppTestSupport;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest extends AppTestSupport {

    @Test
    public void replaceLastOccurrenceChangesOnlyTheLastOne() {
        // "_t" occurs twice; only the one just before ".jpg" becomes "_b".
        assertEquals("http://h/a_t/1_x_b.jpg", AppUtils.replaceLastOccurrence("http://h/a_t/1_x_t.jpg", "_t", "_b"));
        // With no "_t" in the text, the input comes back unchanged.
        assertEquals("http://h/1.jpg", AppUtils.replaceLastOccurrence("http://h/1.jpg", "_t", "_b"));
    }

    @Test
    public void aFailAnswerIsAnError() throws Exception {
        try {
            // The call must throw; reaching fail() means no IOException was raised for id 999.
            AppUtils.getPhotoInfo(RuntimeEnvironment.getApplication(), "999");
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("not found"));
        }
    }
}
