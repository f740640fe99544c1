package unnamed;

import android.content.Context;

import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryVO;

import java.util.Objects;

/**
 * Whose and which game's match reviews the game detail screen shows: the signed-in user and a TFT
 * package. The reviews are the mid-match summaries of the local memory database, in the TFT
 * gameplay scope ("g=jinchanchan;…", shared by both TFT packages).
 */
public final class ReviewScope {
    private static final int LIMIT = 20;

    public final String userId;
    public final String packageName;

    public ReviewScope(String userId, String packageName) {
        this.userId = userId;
        this.packageName = packageName;
    }

    /** The scope of the signed-in user for a TFT package; null for another game or without a user. */
    public static ReviewScope of(Context context, String packageName) {
        if (context == null || !TftPlugin.isSupportedPackage(packageName)) {
            return null;
        }
        String userId = ShortMemoryStore.getUserId();
        if (userId == null || userId.trim().isEmpty()) {
            return null;
        }
        return new ReviewScope(userId, packageName);
    }

    /**
     * The newest summary of a finished match (one with a final rank) in this scope, or null when
     * there is none. Throws when the memory database cannot be opened or read.
     */
    public MidMatchSummaryVO load(Context context) {
        MemoryDatabase database = MemoryDatabase.open3(context.getApplicationContext());
        if (database == null) {
            throw new IllegalStateException("memory database unavailable");
        }
        try {
            String scopePrefix = "g=" + ScopeKey.forGame(packageName, null).game + ";";
            for (Object row : database.findMidMatchSummaries(userId, null, null, LIMIT)) {
                MidMatchSummaryVO summary = (MidMatchSummaryVO) row;
                if (summary.getFinalRank() != null && summary.getScopeId() != null
                        && summary.getScopeId().startsWith(scopePrefix)) {
                    return summary;
                }
            }
            return null;
        } finally {
            database.close();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ReviewScope)) {
            return false;
        }
        ReviewScope scope = (ReviewScope) other;
        return userId.equals(scope.userId) && Objects.equals(packageName, scope.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, packageName);
    }
}
