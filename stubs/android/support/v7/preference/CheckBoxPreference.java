/*
 * Stand-in for preference-v7's CheckBoxPreference, which no registry here serves. Only the members
 * that the app calls; it hands on to the framework's android.preference.CheckBoxPreference, whose
 * bound row reaches onBindViewHolder through a PreferenceViewHolder.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * Empty here, whereas preference-v7's binds the checkbox and summary.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
