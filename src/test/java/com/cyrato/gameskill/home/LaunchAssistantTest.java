/*
 * Tests the path from choosing a game to starting the assistant, in the zh-rCN locale. The grid
 * test clicks an installed game and sheet row 1 twice. The first time, with no overlay permission,
 * the overlay settings open. The second time, with overlays allowed, a screen-capture consent is
 * requested with code 0, and accepting it starts MediaProjectionService and sets a pending welcome
 * line. The details test first sets a device ABI and chip model. It then picks a season, checks
 * that it is stored and that model preparation is started for result 101, and finally checks that
 * an unsupported game only toasts. pickInSheet and nextAction read Robolectric's latest dialog and
 * its queue of started screens.
 */
package com.cyrato.gameskill.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrato.gameskill.R;
import com.cyrato.gameskill.data.model.GameInfo;
import com.cyrato.gameskill.service.MediaProjectionService;
import com.cyrato.gameskill.ui.activity.GameDetailActivity;
import com.cyrato.gameskill.ui.activity.MainActivity;
import com.cyrato.gameskill.ui.activity.ModelPreparationActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import unnamed.ActivityGameDetailBinding;
import unnamed.AppCache;
import unnamed.RtcManager;
import unnamed.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LaunchAssistantTest {

    @After
    public void tearDown() {
        // Resets the static login, history and server for the next test.
        Home.signOut();
    }

    /** Picks a row of the open game sheet (row 0 is the sheet's title). */
    private static void pickInSheet(int row) {
        // Takes the most recent dialog, so call it right after the click that opens the sheet.
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(ViewIds.sheet_list);
        // The row's holder is null until the list lays it out.
        assertTrue(Home.await(() -> list.findViewHolderForAdapterPosition(row) != null));
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** The action of the next screen started with the given action (others, such as the microphone request, skipped). */
    private static String nextAction(Activity activity, String action) {
        // Each call removes one intent from the queue, so non-matching intents before the match
        // are consumed; returns null once the queue is empty.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(next.getAction())) return action;
        }
        return null;
    }

    /**
     * With the models ready, a grid game opens its sheet; starting asks for the overlay permission first, then
     * for screen capture (request 0), whose consent starts the capture service; the game's welcome line from the
     * server waits to greet the session.
     */
    @Test
    public void gridGameAsksOverlayThenScreenCaptureAndStartsCapture() {
        // The game must be installed to appear in the installed-games grid at position 0.
        HomeLoadTest.install("com.tencent.tmgp.dfm");
        MainActivity main = Home.start("小黄", "13500006666").get();
        RecyclerView grid = main.binding.gameGridRecycler;
        assertTrue(Home.await(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(0) != null));

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        pickInSheet(1);
        // The first start attempt, before any overlay grant, is expected to open the overlay
        // permission settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextAction(main, Settings.ACTION_MANAGE_OVERLAY_PERMISSION));

        // With overlays allowed, the same click and pick should move on to screen capture.
        ShadowSettings.setCanDrawOverlays(true);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        pickInSheet(1);
        // The consent screen is started for a result with request code 0.
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(consent);
        assertEquals(0, consent.requestCode);
        // Feeding back RESULT_OK stands for the user's consent; the capture service start is read
        // from the application's queue of started services.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaProjectionService.class.getName(), service.getComponent().getClassName());
        // The game's welcome line is held in RtcManager.pendingText rather than shown at once.
        assertEquals("三角洲之战助手已就位，有问题随时问我。", RtcManager.pendingText);
    }

    /**
     * Models missing: the details screen's start button asks for a season (remembered), then opens the model
     * preparation screen for result 101. A game the server marks unsupported only gets a toast.
     */
    @Test
    public void detailsStartPicksSeasonThenPreparesModels() {
        // Set before Home.start so everything the app starts sees this ABI and chip model.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        ShadowBuild.setSystemOnChipModel("SM8850");
        Home.start("小橙", "13500007777");
        GameInfo tft = new GameInfo();
        tft.setPackageName("com.tencent.jkchess");
        tft.setGameName("金铲铲之战");
        // Marked supported, so the start button goes on to the season picker.
        tft.setSupportStatus(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class)
                .putExtra("gameInfo", new Gson().toJson(tft));
        GameDetailActivity screen = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();

        ((ActivityGameDetailBinding) screen.binding).infoButton.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 1 is chosen; after OK, the stored tft_active_mode is expected to be "s17".
        picker.getListView().performItemClick(null, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work before the preference and the started screen are read.
        Home.idle();
        assertEquals("s17", AppCache.getInstance(screen).getString("tft_active_mode", ""));
        ShadowActivity.IntentForResult prepare = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ModelPreparationActivity.class.getName(), prepare.intent.getComponent().getClassName());
        // Model preparation is started for result 101.
        assertEquals(101, prepare.requestCode);

        tft.setSupportStatus(false);
        // putExtra replaces the earlier gameInfo in the reused intent with the unsupported copy.
        intent.putExtra("gameInfo", new Gson().toJson(tft));
        GameDetailActivity unsupported = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
        ((ActivityGameDetailBinding) unsupported.binding).infoButton.performClick();
        // The toast text is game_not_supported with the game name filled in.
        assertEquals(unsupported.getString(R.string.game_not_supported, "金铲铲之战"), ShadowToast.getTextOfLatestToast());
    }
}
