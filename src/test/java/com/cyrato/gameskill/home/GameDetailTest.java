/*
 * Checks the game details screen in the zh-rCN locale, starting each test from a signed-in home
 * screen built by Home.start. storeReview writes a finished match summary into the memory database
 * and then sends the review broadcast. reviewHint reads the first line of the review container, so
 * each test waits for an exact hint text after storing. The first test opens details from a banner
 * and expects the hint to follow a second broadcast without reopening. The second test covers a
 * missing gameInfo extra, then a memory folder replaced by a plain file, and finally the retry
 * once the file is gone.
 */
package com.cyrato.gameskill.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrato.gameskill.R;
import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryVO;
import com.cyrato.gameskill.data.model.GameInfo;
import com.cyrato.gameskill.ui.activity.GameDetailActivity;
import com.cyrato.gameskill.ui.activity.MainActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.ActivityGameDetailBinding;
import unnamed.MemoryDatabase;
import unnamed.ScopeKey;
import unnamed.TftReviewBroadcaster;
import unnamed.UserStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class GameDetailTest {

    @After
    public void tearDown() {
        // Clears the static login, history binding and server that otherwise carry over into the
        // next test.
        Home.signOut();
    }

    /** A finished TFT match summary stored as the memory store stores it, and the update broadcast it sends. */
    static void storeReview(String matchId, int rank, long updatedAt) {
        MidMatchSummaryVO summary = new MidMatchSummaryVO();
        // The user id comes from the login saved by Home.start, so call this only after a sign-in.
        summary.setUserId(String.valueOf(UserStore.getInstance().getLoginData().getUserId()));
        summary.setMatchId(matchId);
        summary.setSeason("s14");
        // The scope id uses the same package and season as the broadcast sent at the end.
        summary.setScopeId(ScopeKey.forGame("com.tencent.jkchess", "s14").toScopeId());
        summary.setSummaryText("前期连胜，后期转九五");
        summary.setFinalRank(rank);
        // createdAt and updatedAt share one time; the second review in the first test is stored
        // 600_000 ms (ten minutes) later, and its rank is expected to replace the first.
        summary.setCreatedAt(updatedAt);
        summary.setUpdatedAt(updatedAt);
        // The row is written and the database closed before the broadcast goes out, so the stored
        // row already exists when the screen hears the broadcast.
        MemoryDatabase db = MemoryDatabase.open3(RuntimeEnvironment.getApplication());
        db.upsertMidMatchSummary(summary);
        db.close();
        TftReviewBroadcaster.sendReviewUpdate(RuntimeEnvironment.getApplication(), matchId, "s14", rank);
    }

    /**
     * Returns "" while the container has no child, so await conditions stay false instead of
     * throwing until the screen adds its first line.
     */
    static String reviewHint(GameDetailActivity screen) {
        LinearLayout review = ((ActivityGameDetailBinding) screen.binding).reviewContainer;
        return review.getChildCount() == 0 ? "" : ((TextView) review.getChildAt(0)).getText().toString();
    }

    static MainActivity homeWithGames() {
        MainActivity main = Home.start("小红", "13900001111").get();
        // Callers click banner pages, which exist only once the pager has an adapter.
        assertTrue(Home.await(() -> main.binding.bannerPager.getAdapter() != null));
        return main;
    }

    /** A banner opens the game's page: title, TFT stats items, and the latest review, refreshed on the broadcast. */
    @Test
    public void bannerOpensDetailsWithStatsAndLiveReview() {
        MainActivity main = homeWithGames();
        // Stored before the screen opens, so the first hint is expected from this rank-3 row.
        storeReview("m-1", 3, 1_700_000_000_000L);
        // Child 0 of the banner pager is the RecyclerView holding its pages; the current page's
        // holder must be laid out before it can be clicked.
        RecyclerView pages = (RecyclerView) main.binding.bannerPager.getChildAt(0);
        assertTrue(Home.await(() -> pages.findViewHolderForAdapterPosition(main.binding.bannerPager.getCurrentItem()) != null));
        pages.findViewHolderForAdapterPosition(main.binding.bannerPager.getCurrentItem()).itemView.performClick();
        // The click only records the start; the recorded intent is built by hand so the screen
        // gets the same extras.
        Intent open = Home.nextStarted(GameDetailActivity.class);
        GameDetailActivity screen = Robolectric.buildActivity(GameDetailActivity.class, open).setup().get();
        ActivityGameDetailBinding b = (ActivityGameDetailBinding) screen.binding;

        assertEquals("金铲铲之战", b.titleText.getText().toString());
        // Expects one stats item for each entry of tft_titles_zh.
        assertEquals(screen.getResources().getStringArray(R.array.tft_titles_zh).length, b.statsContainer.getChildCount());
        assertTrue(Home.await(() -> reviewHint(screen).equals("最新对局复盘：第3名，吃分")));

        // A later, rank-1 review: the hint must change on the open screen through the broadcast
        // alone.
        storeReview("m-2", 1, 1_700_000_600_000L);
        assertTrue(Home.await(() -> reviewHint(screen).equals("最新对局复盘：第1名，吃鸡")));
    }

    /** An empty gameInfo toasts and closes; an unreadable memory store offers a retry that then loads. */
    @Test
    public void emptyGameInfoFinishesAndFailedReviewRetries() throws Exception {
        homeWithGames();
        // Built with no intent, so no gameInfo extra: a toast and finishing are expected.
        GameDetailActivity empty = Robolectric.buildActivity(GameDetailActivity.class).setup().get();
        assertEquals("游戏信息为空", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        File memory = new File(RuntimeEnvironment.getApplication().getFilesDir(), "memory");
        // createNewFile below fails if the path already exists, so any folder is removed first.
        deleteTree(memory); // the start-up memory work may have made the folder already
        // A plain file where the memory folder belongs makes the review read fail.
        assertTrue(memory.createNewFile());
        GameInfo tft = new GameInfo();
        tft.setPackageName("com.tencent.jkchess");
        tft.setGameName("金铲铲之战");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class)
                .putExtra("gameInfo", new Gson().toJson(tft));
        GameDetailActivity screen = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
        assertTrue(Home.await(() -> reviewHint(screen).equals("最新复盘读取失败")));

        // With the file gone the database can make its folder again and store the rank-6 review.
        assertTrue(memory.delete());
        storeReview("m-3", 6, 1_700_000_000_000L);
        LinearLayout review = ((ActivityGameDetailBinding) screen.binding).reviewContainer;
        View retry = null;
        // Finds the retry line by its text; if none matches, retry stays null and the click below
        // fails the test.
        for (int i = 0; i < review.getChildCount(); i++) {
            View child = review.getChildAt(i);
            if (child instanceof TextView && "点击重试".contentEquals(((TextView) child).getText())) retry = child;
        }
        retry.performClick();
        assertTrue(Home.await(() -> reviewHint(screen).equals("最新对局复盘：第6名，未吃分")));
    }

    /**
     * listFiles gives null for a plain file or a missing path, which ends the recursion; delete
     * results are ignored, so a missing path is no error.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }
}
