package com.cyrato.gameskill.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cyrato.gameskill.R;
import com.cyrato.gameskill.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import unnamed.Chat;
import unnamed.MessageHistory;

@RunWith(RobolectricTestRunner.class)
public class HomeLoadTest {

    @After
    public void tearDown() {
        Home.signOut();
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * User info and the game list from the backend fill the drawer, the count, the list, the grid of
     * installed games and the banner, which moves on every 3 s from the screen's resume; the history starts with
     * the welcome line.
     */
    @Test
    public void homeShowsUserGamesAndBanner() {
        install("com.tencent.jkchess");
        ActivityController<MainActivity> home = Home.start("小明", "13812345678");
        MainActivity main = home.get();
        assertTrue(Home.await(() -> main.binding.gameListRecycler.getAdapter() != null
                && "小明".contentEquals(main.binding.drawerSection.nicknameText.getText())));

        assertEquals("138****5678", main.binding.drawerSection.mobileText.getText().toString());
        assertEquals(main.getString(R.string.account_age_days, 0L), main.binding.drawerSection.accountAgeText.getText().toString());
        assertEquals(main.getString(R.string.drawer_game_count, 4), main.binding.drawerSection.gameCountText.getText().toString());
        assertEquals(4, main.binding.gameListRecycler.getAdapter().getItemCount());
        assertEquals(1, main.binding.gameGridRecycler.getAdapter().getItemCount());

        Chat.Message first = MessageHistory.snapshot(main).getEntries().get(0);
        assertEquals(main.getString(R.string.message_welcome), first.text);
        assertEquals(main.getString(R.string.message_welcome), main.binding.homeSection.chatList.getAdapter() == null ? null
                : ((unnamed.ChatHistoryAdapter) main.binding.homeSection.chatList.getAdapter()).messages.get(0).text);

        assertEquals(2, main.binding.pageIndicatorRow.getChildCount());
        // The start-up frames (a button's elevation animation) move the clock on after the banner's timer
        // starts, so the interval is counted from a resume, which restarts the timer.
        home.pause().resume();
        int page = main.binding.bannerPager.getCurrentItem();
        assertEquals(0, page % 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(page, main.binding.bannerPager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(page + 1, main.binding.bannerPager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(page + 2, main.binding.bannerPager.getCurrentItem());
    }
}
