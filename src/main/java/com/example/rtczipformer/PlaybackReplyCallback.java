/*
 * Turns speech listener events for one speak request into Messenger replies tagged with its
 * request id: 103 on synthesis with ttfaMs, 102 when playback starts with ttftMs, 104 per segment,
 * and 107 when done.
 */
package com.example.rtczipformer;

import android.os.Bundle;
import android.os.Messenger;

/**
 * Holds one client's Messenger and request id; the service makes one instance per speak request.
 */
public class PlaybackReplyCallback implements MeloTtsSpeaker.SpeakListener {
    private final IsolatedMeloTtsService service;
    private final Messenger messenger;
    private final int requestId;

    public PlaybackReplyCallback(IsolatedMeloTtsService service, Messenger reply, int requestId) {
        this.service = service;
        this.messenger = reply;
        this.requestId = requestId;
    }

    @Override
    public void onSynthesized(long ttfaMs) {
        Bundle ack = new Bundle();
        ack.putLong("ttfaMs", ttfaMs);
        IsolatedMeloTtsService.dispatchReply(service, messenger, requestId, 103, ack);
    }

    @Override
    public void onPlaybackStart(long ttftMs) {
        Bundle payload = new Bundle();
        payload.putLong("ttftMs", ttftMs);
        IsolatedMeloTtsService.dispatchReply(service, messenger, requestId, 102, payload);
    }

    @Override
    public void onSegment(long durationMs, long audibleStartMs, int sampleRate) {
        // Starts from the service's current status, so each segment reply also carries player
        // state along with duration and sample rate.
        Bundle status = IsolatedMeloTtsService.getStatusBundle(service);
        status.putLong("durationMs", durationMs);
        status.putLong("pcmBytes", audibleStartMs);
        status.putInt("sampleRateHz", sampleRate);
        IsolatedMeloTtsService.dispatchReply(service, messenger, requestId, 104, status);
    }

    @Override
    public void onDone() {
        IsolatedMeloTtsService.dispatchReply(service, messenger, requestId, 107, new Bundle());
    }
}
