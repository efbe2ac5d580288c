/*
 * Receives the TrackResolver outcome for one AudioItem: a result goes to access$3300 on the outer
 * object together with the item. Only error codes -3 and -1 store their description in
 * resolveErrorMessage; other codes are ignored.
 */
package com.zalrivio;

final class Audioplayer_1607485738_c2af6c1b76$16 implements TrackResolver.ResultCallback {
    final Audioplayer_1607485738_c2af6c1b76 outer;
    final AudioItem item;

    Audioplayer_1607485738_c2af6c1b76$16(Audioplayer_1607485738_c2af6c1b76 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ResolveResult result) {
        Audioplayer_1607485738_c2af6c1b76.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onError(String errorDescription, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.outer.resolveErrorMessage = errorDescription;
        }
    }
}
