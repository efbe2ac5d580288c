/*
 * Passes a track-resolve result for one AudioItem back to the player and keeps the error message
 * only for some error codes.
 */
package com.zalrivio;

final class Audioplayer_1607484727_65adab7919$16 implements TrackResolver.ResultCallback
{
    final Audioplayer_1607484727_65adab7919 audioplayer;
    final AudioItem item;

    Audioplayer_1607484727_65adab7919$16(Audioplayer_1607484727_65adab7919 audioplayer1, AudioItem audioitem)
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onResolved(ResolveResult resolveresult)
    {
        audioplayer.handleResolveResult(item, resolveresult);
    }

    @Override
    public final void onError(String as, int i)
    {
        // Only codes -3 and -1 store the message in lastResolveError; all other codes are dropped
        // without a trace.
        if (i == -3 || i == -1)
        {
            audioplayer.lastResolveError = as;
        }
    }
}
