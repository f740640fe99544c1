/*
 * Checks ModelReadiness.checkReadiness across its states: unsupported hardware, preparation
 * required and ready. The first test serves a private copy of the models so it can change one
 * served file and watch an installed model stop counting as current; the second starts no server
 * and builds each state from shadowed build values and files written straight to disk.
 */
package com.cyrato.gameskill.models;

import static org.junit.Assert.assertEquals;

import com.cyrato.gameskill.modeldownload.ModelCatalog;
import com.cyrato.gameskill.modeldownload.ModelReadiness;
import com.cyrato.gameskill.modeldownload.ModelReadiness.ReadinessState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

import backend.ModelRoutes;

@RunWith(RobolectricTestRunner.class)
public class ModelReadinessTest {

    /**
     * Holds the copy of the served models, so changing a file never touches the shared default
     * folder.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final ModelTestEnv env = new ModelTestEnv();

    @After
    public void tearDown() {
        env.close();
    }

    /** Missing models need preparation; once downloaded the state is READY, until the catalog moves on. */
    @Test
    public void readyOnlyWhenEveryModelIsInstalledAtTheCurrentRevision() throws Exception {
        env.supportedDevice(2048 * ModelTestEnv.MIB).startServer();
        File folder = tmp.newFolder("models");
        for (String path : new String[]{"zipformer", "whisper", "melotts", "qwen3"}) {
            copy(new File(ModelRoutes.DEFAULT_FOLDER, path), new File(folder, path));
        }
        env.routes = new ModelRoutes(folder);
        // Points /models/ at the copy, so both the catalog and the files come from there.
        env.server.route("/models/", env.routes);

        assertEquals(ReadinessState.PREPARATION_REQUIRED, ModelReadiness.checkReadiness(env.app).state);
        env.runService(ModelTestEnv.action("START"));
        assertEquals(ReadinessState.READY, ModelReadiness.checkReadiness(env.app).state);

        // Rewriting a served file and reloading the catalog gives qwen3 a revision other than the
        // installed one.
        ModelTestEnv.write(new File(folder, "qwen3/tokenizer.json"), "{\"version\": \"1.1\"}");
        ModelCatalog.loadCatalog(env.app);
        assertEquals(ReadinessState.PREPARATION_REQUIRED, ModelReadiness.checkReadiness(env.app).state);
    }

    /** A phone without arm64, a missing QNN runtime and a pending swap journal each block READY. */
    @Test
    public void unsupportedDeviceMissingRuntimeAndPendingSwap() throws Exception {
        ShadowBuild.setSystemOnChipModel("SM8850");
        // Only 32-bit ARM is offered, so the device is unsupported, though its SoC name is still
        // reported.
        ShadowBuild.setSupportedAbis(new String[]{"armeabi-v7a"});
        ModelReadiness.ReadinessResult result = ModelReadiness.checkReadiness(env.app);
        assertEquals(ReadinessState.UNSUPPORTED_DEVICE, result.state);
        assertEquals("SM8850", result.support.socName);

        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        // With arm64 back but no runtime or model files, the device only needs preparation.
        assertEquals(ReadinessState.PREPARATION_REQUIRED, ModelReadiness.checkReadiness(env.app).state);

        env.supportedDevice(2048 * ModelTestEnv.MIB);
        env.writeModelFilesOnDisk();
        assertEquals(ReadinessState.READY, ModelReadiness.checkReadiness(env.app).state);
        // A swap journal left for whisper blocks READY even with every file present.
        ModelTestEnv.write(new File(env.app.getFilesDir(), ".model_install/journal/whisper.swap"), "v2\n");
        assertEquals(ReadinessState.PREPARATION_REQUIRED, ModelReadiness.checkReadiness(env.app).state);
    }

    /**
     * Copies only the direct entries of a folder; Files.copy throws if a target already exists,
     * and a missing source makes listFiles return null.
     */
    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        for (File file : from.listFiles()) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath());
        }
    }
}
