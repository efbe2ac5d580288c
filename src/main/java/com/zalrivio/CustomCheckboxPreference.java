/*
 * A checkbox preference whose title can wrap over several lines; every constructor just forwards,
 * and only view binding differs from the base class.
 */
package com.zalrivio;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A replacement for CheckboxPreference that removes ellipses from title
 */

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        if (tv != null) {
            // Turning off single-line mode lets a long title wrap instead of being cut short; a
            // layout without android.R.id.title is left unchanged.
            tv.setSingleLine(false);
        }
    }
}
