/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.zalrivio;

import android.widget.Toast;

final class Audioplayer_1607417053_c58dd348d7$19
    implements Runnable
{

    final Audioplayer_1607417053_c58dd348d7 activity;

    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1607417053_c58dd348d7$19(Audioplayer_1607417053_c58dd348d7 activity)
    {
        this.activity = activity;
    }
}
