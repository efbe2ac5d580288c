/*
 * Receives the outcome of resolving one audio item for the activity: a success is forwarded with
 * the item to handleResolveResult, and an error message is kept only for codes -1 and -3.
 */
package com.zalrivio;

/*
 * Passes the resolve result for an audio item back to the activity
 */
final class Audioplayer_1607417053_c58dd348d7$16 implements Resolver.ResultCallback
{

    final Audioplayer_1607417053_c58dd348d7 activity;

    public final void onResolved(ResolveResult resolveresult)
    {
        Audioplayer_1607417053_c58dd348d7.handleResolveResult(activity, item, resolveresult);
    }

    public final void onError(String s, int i)
    {
        switch(i)
        {
        case -1: 
        case -3: 
            activity.resolveError = s;
            return;

        // Other codes are dropped, leaving any earlier resolveError in place.
        default:
            return;
        }
    }

    final AudioItem item;

    Audioplayer_1607417053_c58dd348d7$16(Audioplayer_1607417053_c58dd348d7 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
