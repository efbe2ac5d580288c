/*
 * Callback for a track resolve request on one audio item: a successful result goes to
 * outer.showResolveResult together with that item, and an error stores its key in
 * outer.lastErrorKey, but only for codes -3 and -1.
 */
package com.zalrivio;

final class Audioplayer_1607417193_8a2fcf7b7d$16 implements TrackResolver.ResultCallback {
    final Audioplayer_1607417193_8a2fcf7b7d outer;
    final AudioItem item;

    Audioplayer_1607417193_8a2fcf7b7d$16(final Audioplayer_1607417193_8a2fcf7b7d outer,
            final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onSuccess(final ResolveResult result) {
        this.outer.showResolveResult(this.item, result);
    }

    @Override
    public final void onError(final String key, final int code) {
        // Codes other than -3 and -1 leave lastErrorKey unchanged.
        switch (code) {
        case -3:
        case -1:
            this.outer.lastErrorKey = key;
            break;
        }
    }
}
