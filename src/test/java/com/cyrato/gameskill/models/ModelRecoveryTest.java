/*
 * Tests how ModelDownloadService recovers an interrupted model swap when it is created.
 * interruptedSwap records zipformer as installed at OLD, puts the old files under backup/ and the
 * new ones in the model folder, and writes a swap journal naming NEW; the committed flag decides
 * whether creation rolls back to OLD or keeps NEW.
 */
package com.cyrato.gameskill.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrato.gameskill.modeldownload.CatalogStore;
import com.cyrato.gameskill.modeldownload.ModelDownloadService;
import com.cyrato.gameskill.modeldownload.ModelRecovery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import unnamed.CatalogItem;

@RunWith(RobolectricTestRunner.class)
public class ModelRecoveryTest {

    private static final String OLD = "11111111-1111-1111-1111-111111111111";
    private static final String NEW = "22222222-2222-2222-2222-222222222222";

    private final ModelTestEnv env = new ModelTestEnv();
    /**
     * Install bookkeeping lives under files/.model_install: backups of replaced models and one
     * journal file per swap.
     */
    private final File root = new File(env.app.getFilesDir(), ".model_install");
    private final File model = new File(env.app.getFilesDir(), "zipformer");
    private final File backup = new File(root, "backup/zipformer");
    private final File journal = new File(root, "journal/zipformer.swap");

    /** A swap stopped before its commit is rolled back when the service next starts: the old model returns. */
    @Test
    public void uncommittedSwapIsRolledBack() throws Exception {
        interruptedSwap(false);

        // Creating the service is enough; no start command is sent.
        Robolectric.buildService(ModelDownloadService.class).create();

        assertEquals("old", read(new File(model, "tokens.txt")));
        assertFalse(backup.exists());
        assertFalse(journal.exists());
        // Rolling back also leaves the catalog store at OLD.
        assertTrue(new CatalogStore(env.app).isRevisionCurrent("zipformer", OLD));
    }

    /** A swap whose new revision was already recorded is completed: the new model stays and the backup goes. */
    @Test
    public void recordedSwapIsCompleted() throws Exception {
        interruptedSwap(true);
        // The store already records NEW, as a swap past its commit would have left it.
        new CatalogStore(env.app).saveInstalled("zipformer", NEW, files());

        Robolectric.buildService(ModelDownloadService.class).create();

        assertEquals("new", read(new File(model, "tokens.txt")));
        assertFalse(backup.exists());
        assertFalse(journal.exists());
        assertTrue(new CatalogStore(env.app).isInstalled("zipformer"));
    }

    /** Installed at OLD, then stopped mid-swap to NEW: the old files in backup/, the new ones in place, the journal left. */
    private void interruptedSwap(boolean committed) throws Exception {
        new CatalogStore(env.app).saveInstalled("zipformer", OLD, files());
        ModelTestEnv.write(new File(backup, "tokens.txt"), "old");
        ModelTestEnv.write(new File(model, "tokens.txt"), "new");
        journal.getParentFile().mkdirs();
        // The journal holds the target revision and whether the swap was committed.
        ModelRecovery.writeSwapJournal(journal, NEW, committed);
    }

    private static java.util.List<CatalogItem.CatalogFile> files() {
        // One file entry with only its path set, enough for saveInstalled's file list.
        CatalogItem.CatalogFile file = new CatalogItem.CatalogFile();
        file.path = "tokens.txt";
        return Collections.singletonList(file);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
