/*
 * Sends a broadcast that only this app receives, announcing an updated match review and carrying
 * the match id, season and final rank as extras.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public abstract class TftReviewBroadcaster {
    public static final String ACTION_TFT_REVIEW_UPDATED = "com.cyrato.gameskill.action.TFT_REVIEW_UPDATED";

    public static void sendReviewUpdate(Context context, String matchId, String season, int finalRank) {
        if (context == null) {
            return;
        }
        // Silently drops calls without a match id or with a rank outside 1..8; season may be null.
        if (TextUtils.isEmpty(matchId) || finalRank < 1 || finalRank > 8) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(ACTION_TFT_REVIEW_UPDATED);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("match_id", matchId);
        intent.putExtra("season", season);
        intent.putExtra("final_rank", finalRank);
        appContext.sendBroadcast(intent);
    }
}
