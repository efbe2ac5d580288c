/*
 * Checks that binding a CustomCheckboxPreference leaves its title free to wrap over several lines,
 * while a framework CheckBoxPreference bound the same way keeps its title on one line.
 */
package com.zalrivio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    /**
     * Builds the row with no view to reuse and a FrameLayout as parent, then finds the standard
     * title view inside it.
     */
    private static TextView boundTitle(final CheckBoxPreference preference) {
        return preference.getView(null, new FrameLayout(Host.app())).findViewById(android.R.id.title);
    }

    @Test
    public void aBoundTitleWraps() {
        assertTrue(boundTitle(new CheckBoxPreference(Host.app())).isSingleLine());
        assertFalse(boundTitle(new CustomCheckboxPreference(Host.app())).isSingleLine());
    }
}
