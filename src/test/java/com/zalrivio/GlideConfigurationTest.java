/*
 * Checks that the Glide instance built for the app prefers ARGB_8888 decoding, read from Glide's
 * private decodeFormat field.
 */
package com.zalrivio;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideBuiltFromTheManifestDecodesArgb8888() throws Exception {
        // Glide keeps it private; its methods name support-fragment classes, which are not here.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        // Needed because the field is private; without it, get() throws IllegalAccessException.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(Host.app())));
    }
}
