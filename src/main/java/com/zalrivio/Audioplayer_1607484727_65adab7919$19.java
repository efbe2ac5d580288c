/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.zalrivio;

import android.widget.Toast;

final class Audioplayer_1607484727_65adab7919$19
    implements Runnable
{
    final Audioplayer_1607484727_65adab7919 audioplayer;

    Audioplayer_1607484727_65adab7919$19(Audioplayer_1607484727_65adab7919 audioplayer1)
    {
        audioplayer = audioplayer1;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG, and the player serves as the Context for the toast.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
