package com.example.rtczipformer;

/**
 * Tracks which playback token is queued, playing or held. Each transition only succeeds while
 * the token still matches the expected slot.
 */
public final class PlaybackSlot {

    /**
     * The constructor is private, so only acquire creates tokens. Slots compare tokens by
     * identity.
     */
    public static final class Token {
        private Token() {
        }
    }

    public Token queued;
    public Token playing;
    public Token held;

    public synchronized boolean isQueuedOrPlaying(Token token) {
        return token != null && (queued == token || playing == token);
    }

    public synchronized boolean isPlaying() {
        return playing != null;
    }

    public synchronized boolean isQueued() {
        return queued != null;
    }

    public synchronized boolean isHeld() {
        return held != null;
    }

    public synchronized Token getHeld() {
        return held;
    }

    /**
     * Returns null while any token is queued or playing. A held token alone does not block.
     */
    public synchronized Token acquire() {
        if (queued != null || playing != null) return null;
        queued = new Token();
        return queued;
    }

    /**
     * Order is acquire, hold, then markPlaying. Fails when the token is not queued or another
     * token is already held.
     */
    public boolean hold(Token token) {
        synchronized (this) {
            if (token == null || queued != token || held != null) return false;
            held = token;
        }
        return true;
    }

    public boolean markPlaying(Token token) {
        synchronized (this) {
            // The token must be both queued and held.
            if (token == null || queued != token || held != token) return false;
            queued = null;
            playing = token;
        }
        return true;
    }

    /** Releases queued, playing, and held ownership associated with a playback token. */
    public synchronized void release(Token token) {
        // Identity comparison means a stale token clears nothing.
        if (queued == token) queued = null;
        if (playing == token) playing = null;
        if (held == token) held = null;
    }

    /** Clears queued and playing ownership; a held token is kept. */
    public synchronized void reset() {
        queued = null;
        playing = null;
    }
}
