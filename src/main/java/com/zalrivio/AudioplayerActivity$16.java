package com.zalrivio;

final class AudioplayerActivity$16 implements Resolver.ResultCallback {

    final AudioplayerActivity owner;

    final AudioItem item;

    AudioplayerActivity$16(final AudioplayerActivity audioplayer, final AudioItem audioItem) {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onResolved(final ResolveResult resolveResult) {
        // A successful resolve hands the item and result back to the owner activity.
        AudioplayerActivity.access$3300(owner, item, resolveResult);
    }

    @Override
    public final void onError(final String message, final int notification) {
        // Only codes -3 and -1 keep the message. Every other error code is ignored here.
        if (notification == -3 || notification == -1) {
            owner.errorMessage = message;
        }
    }
}
