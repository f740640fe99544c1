/*
 * Tests the storage settings screen. It writes a 3000-byte cache file and a history line, opens
 * the screen from the drawer, and expects the shown size to equal the formatted sum of the
 * internal and external cache sizes. It then clears the cache and the account's data, each after
 * confirming a dialog, waits for each toast and checks that the files are gone.
 */
package com.cyrato.gameskill.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Formatter;

import com.cyrato.gameskill.R;
import com.cyrato.gameskill.ui.activity.MainActivity;
import com.cyrato.gameskill.ui.activity.StorageSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.MessageHistory;

@RunWith(RobolectricTestRunner.class)
public class StorageSettingsTest {

    @After
    public void tearDown() {
        Home.signOut();
    }

    private static void confirm() {
        // The screen's dialog is the AppCompat AlertDialog, not the framework one imported above;
        // call this right after the click that shows it.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The cache size, clearing the cache (what remains is shown) and the account's history, with toasts. */
    @Test
    public void clearsCacheAndTheAccountsHistory() throws IOException {
        MainActivity main = Home.start("用户81", "13800008181").get();
        // Gives the account a history file for the data clearing to remove.
        MessageHistory.append("home", "typed_question", "还在吗");
        // A nested file of 3000 zero bytes makes the size at least 3000 and checks that clearing
        // reaches subfolders.
        File junk = new File(main.getCacheDir(), "img/junk.bin");
        junk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[3000]);
        }
        main.binding.drawerSection.storageRow.performClick();
        Intent open = Home.nextStarted(StorageSettingsActivity.class);
        StorageSettingsActivity screen = Robolectric.buildActivity(StorageSettingsActivity.class, open).setup().get();
        // The expected size is computed with the screen's own calculateSize over both cache
        // folders.
        long before = StorageSettingsActivity.calculateSize(main.getCacheDir())
                + StorageSettingsActivity.calculateSize(main.getExternalCacheDir());
        assertTrue(before >= 3000);
        String shown = Formatter.formatFileSize(screen, before);
        // The size text is awaited because the screen may fill it in after setup.
        assertTrue(Home.await(() -> shown.equals(screen.binding.cacheSizeText.getText().toString())));

        screen.binding.clearCacheButton.performClick();
        confirm();
        String cleared = screen.getString(R.string.cache_cleared);
        assertTrue(Home.await(() -> cleared.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(junk.exists());
        // After clearing, the text should be the formatted size of 0 bytes.
        assertEquals(Formatter.formatFileSize(screen, 0), screen.binding.cacheSizeText.getText().toString());

        File history = MessageHistory.historyFile;
        // The history file may be written after the append, so its existence is awaited.
        assertTrue(Home.await(history::exists));
        screen.binding.clearDataButton.performClick();
        confirm();
        String dataCleared = screen.getString(R.string.app_data_cleared);
        assertTrue(Home.await(() -> dataCleared.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(history.exists());
        // After clearing the data, the history snapshot holds no entries.
        assertTrue(MessageHistory.snapshot(screen).getEntries().isEmpty());
    }
}
