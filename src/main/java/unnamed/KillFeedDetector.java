package unnamed;

import android.graphics.Bitmap;
import android.os.SystemClock;

/**
 * Reads the kill notice in the middle of the screen and tells its kind.
 */
public final class KillFeedDetector extends OcrRecognizer {

    public static final class KillEvent {
        public final HitType hitType;

        public KillEvent(HitType hitType) {
            this.hitType = hitType;
        }

        @Override
        public String toString() {
            return "KillEvent{hitType=" + hitType + "}";
        }
    }

    /** A notice stays on screen for a while, so a second one within this time is the same kill. */
    public static final long REPEAT_WINDOW_MS = 3000L;
    public static final RegionConfig noticeRegion = RegionConfig.of("kill_notice", 0.35f, 0.55f, 0.65f, 0.75f);

    public final LanguageProfile host;
    public final RegionConfig region;
    public volatile long lastAcceptedMs = 0L;

    public KillFeedDetector(LanguageProfile host) {
        super("DeltaKillFeedOcr", host);
        this.host = host;
        region = host.getRegion("killFeed", noticeRegion);
    }

    @Override
    public Bitmap preprocess(Bitmap bitmap) {
        return region.crop(bitmap, getTag());
    }

    @Override
    public KillEvent parse(String text) {
        String line = host.normalize(text);
        if (isNullOrEmpty(line)) return null;
        HitType type = resolveHitType(line, host.isEnglish());
        if (type == HitType.NONE) return null;
        AppLogger.info("DeltaKillFeedOcr", text);
        return new KillEvent(type);
    }

    public static HitType resolveHitType(String line, boolean english) {
        if (english) {
            if (line.contains("headshot")) return HitType.HEADSHOT;
            if (line.contains("knocked") || line.contains("knockdown")) return HitType.KNOCKDOWN;
            if (line.contains("eliminated") || line.contains("killed")) return HitType.KILL;
            return HitType.NONE;
        }
        if (line.contains("爆头")) return HitType.HEADSHOT;
        if (line.contains("击倒")) return HitType.KNOCKDOWN;
        if (line.contains("击败") || line.contains("击杀") || line.contains("淘汰")) return HitType.KILL;
        return HitType.NONE;
    }

    /** Forgets the last notice, so the first notice after a state change counts. */
    public void invalidate() {
        lastAcceptedMs = 0L;
    }

    @Override
    public void reset() {
        super.reset();
        invalidate();
    }

    /** Accepts one event per notice: events within REPEAT_WINDOW_MS of the last accepted one are dropped. */
    public synchronized boolean acceptResult(KillEvent event) {
        long now = SystemClock.elapsedRealtime();
        if (event == null || (lastAcceptedMs > 0 && now - lastAcceptedMs < REPEAT_WINDOW_MS)) {
            return false;
        }
        lastAcceptedMs = now;
        return true;
    }
}
