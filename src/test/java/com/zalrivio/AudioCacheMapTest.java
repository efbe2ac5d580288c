/*
 * Tests that AudioCacheMap deletes the least recently used downloaded file once it holds more than
 * its size, reports that deletion to its callback, and keeps the other files.
 */
package com.zalrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pastItsSizeTheLeastRecentlyUsedFileIsDeletedAndReported() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The size is 2, so the third download is the first to go past it; the callback logs each
        // deleted URI with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        new File(map.getDirectory()).mkdirs();
        // The getStatus call on the first URI after each download counts as a use: after the
        // second pass the order from least to most recent is 2 then 1, so the third download
        // evicts 2.
        for (String uri : new String[] {"http://a/1.mp3", "http://a/2.mp3", "http://a/3.mp3"}) {
            new File(map.getPath(uri)).createNewFile();
            map.setStatus(uri, CacheItem.Status.DOWNLOADED);
            // The first one is played again before the third one comes
            map.getStatus("http://a/1.mp3");
        }

        assertEquals(List.of("http://a/2.mp3 true"), deleted);
        assertFalse(map.hasFile("http://a/2.mp3"));
        // An evicted URI stays known to the map, with its status set back to READY.
        assertEquals(CacheItem.Status.READY, map.getStatus("http://a/2.mp3"));
        assertTrue(map.hasFile("http://a/1.mp3"));
        assertTrue(map.hasFile("http://a/3.mp3"));
    }
}
