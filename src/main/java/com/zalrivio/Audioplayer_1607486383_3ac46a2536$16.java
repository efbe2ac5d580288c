/*
 * Relays the outcome of resolving one audio item to its activity, pairing each result with that
 * item and keeping some error messages.
 */
package com.zalrivio;

final class Audioplayer_1607486383_3ac46a2536$16 implements Resolver.ResultCallback {
    final Audioplayer_1607486383_3ac46a2536 outer;
    final AudioItem item;

    Audioplayer_1607486383_3ac46a2536$16(final Audioplayer_1607486383_3ac46a2536 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ResolveResult res) {
        outer.onTrackResolved(item, res);
    }

    @Override
    public final void onError(String s, int i) {
        // keep the message only for these two error codes
        if (i == -3 || i == -1) {
            // Other codes leave the earlier message unchanged.
            outer.errorMessage = s;
        }
    }
}
