package com.cyrato.gameskill.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrato.gameskill.modeldownload.CatalogStore;
import com.cyrato.gameskill.modeldownload.ModelDownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadServiceTest {

    private final ModelTestEnv env = new ModelTestEnv();

    @After
    public void tearDown() {
        env.close();
    }

    /** START downloads every model of the catalog, checks it, installs it into its model path and reports success. */
    @Test
    public void startDownloadsChecksAndInstallsEveryModel() throws Exception {
        env.supportedDevice(2048 * ModelTestEnv.MIB).startServer();

        env.runService(ModelTestEnv.action("START"));

        assertEquals("success", ModelDownloadService.getProgress().state);
        assertEquals(100, ModelDownloadService.getProgress().percent);
        assertTrue(env.progressStates().contains("running"));
        File served = env.routes.folder;
        File files = env.app.getFilesDir();
        assertArrayEquals(Files.readAllBytes(new File(served, "zipformer/joiner.bin").toPath()),
                Files.readAllBytes(new File(files, "zipformer/joiner.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(served, "whisper/vocab.json").toPath()),
                Files.readAllBytes(new File(files, "whisper_base/vocab.json").toPath()));
        assertTrue(new File(files, "tts/melo.64_bit.qnn_v2.44.0.qnn").length() > 0);
        assertTrue(new File(files, "llm/genie_config.json").length() > 0);
        assertTrue(new CatalogStore(env.app).hasAllModels());

        // A second run finds everything installed at the current revision and downloads nothing.
        int requests = env.routes.fileRequests.size();
        env.runService(ModelTestEnv.action("START"));
        assertEquals("success", ModelDownloadService.getProgress().state);
        assertEquals(requests, env.routes.fileRequests.size());
    }

    /** A file whose bytes don't match the catalog's SHA-256 fails the run and installs nothing. */
    @Test
    public void checksumMismatchFailsWithoutInstalling() throws Exception {
        env.supportedDevice(2048 * ModelTestEnv.MIB).showErrorDetails().startServer();
        env.routes.corruptFiles = true;

        env.runService(ModelTestEnv.action("START"));

        assertEquals("failure", ModelDownloadService.getProgress().state);
        assertTrue(ModelDownloadService.getProgress().message.contains("校验失败"));
        assertFalse(new File(env.app.getFilesDir(), "zipformer").exists());
        assertFalse(new CatalogStore(env.app).isInstalled("zipformer"));
    }

    /** CANCEL while a file is being fetched stops the run as canceled and installs nothing. */
    @Test
    public void cancelMidDownloadStopsTheRun() throws Exception {
        env.supportedDevice(2048 * ModelTestEnv.MIB).startServer();
        CountDownLatch hold = new CountDownLatch(1);
        env.routes.holdFiles = hold;

        ModelDownloadService service = env.startService(ModelTestEnv.action("START"));
        for (int i = 0; i < 200 && env.routes.fileRequests.isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertFalse(env.routes.fileRequests.isEmpty());
        service.onStartCommand(ModelTestEnv.action("CANCEL"), 0, 2);
        ModelTestEnv.awaitRun(service);
        hold.countDown();

        assertEquals("canceled", ModelDownloadService.getProgress().state);
        assertFalse(new File(env.app.getFilesDir(), "zipformer").exists());
        assertFalse(new CatalogStore(env.app).hasAllModels());
    }

    /** The download must leave at least 256 MiB free, or the run fails before fetching any file. */
    @Test
    public void lowDiskFailsBeforeDownloading() throws Exception {
        env.supportedDevice(256 * ModelTestEnv.MIB).showErrorDetails().startServer();

        env.runService(ModelTestEnv.action("START"));

        assertEquals("failure", ModelDownloadService.getProgress().state);
        assertTrue(ModelDownloadService.getProgress().message.contains("0.25 GB"));
        assertTrue(env.routes.fileRequests.isEmpty());
    }

    /** With the catalog unreachable the run fails, unless every model file is already on disk (offline ready). */
    @Test
    public void unreachableCatalogFailsUnlessModelsAreOnDisk() throws Exception {
        env.supportedDevice(2048 * ModelTestEnv.MIB).startServer();
        env.server.stop();
        env.server = null;

        env.runService(ModelTestEnv.action("START"));
        assertEquals("failure", ModelDownloadService.getProgress().state);

        env.writeModelFilesOnDisk();
        env.runService(ModelTestEnv.action("START"));
        assertEquals("success", ModelDownloadService.getProgress().state);
    }
}
