package com.zalrivio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric and prints the track titles its screen shows. Not a test: its
 * name is outside surefire's patterns, and README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Runs as a test only so the Robolectric runner starts it. It asserts nothing and passes
     * unless startup throws.
     */
    @Test
    public void start() throws Exception {
        for (String title : Host.shownTitles(Host.startActivity())) {
            System.out.println(title);
        }
    }
}
