package unnamed;

/** Ids and times as the memory sync server takes them. */
public final class MatchCodec {
    /** Milliseconds to the server's event time in seconds. */
    public static long toEventTime(long timeMillis) {
        return timeMillis / 1000L;
    }

    /** The cloud record id of a TFT match review. */
    public static String toRecordId(String matchId) {
        return "match_review:android:" + matchId;
    }

    /** The local game name of a scope to the server's game id. */
    public static String toCloudGameId(String game) {
        return "jinchanchan".equals(game) ? "tft" : game;
    }
}
