package com.cyrato.gameskill.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.cyrato.gameskill.llm.LocalLlmSetup;
import com.cyrato.gameskill.service.QnnModelTester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

import unnamed.DetectionResult;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyrato.gameskill.service.QnnModelTester",
        shadows = ModelPathsTest.ShadowQnnNative.class)
public class ModelPathsTest {

    /** The device's libgameskill_qnn: one box, and where it was asked to look and on which thread. */
    @Implements(QnnModelTester.class)
    public static class ShadowQnnNative {
        static String filesDir;
        static String thread;

        @Implementation
        protected static float[] nativeInferSerializedDetectionsForModel(AssetManager assets, String filesDir,
                String nativeLibraryDir, Bitmap bitmap, String modelName, String modelSuffix, boolean rgb) {
            ShadowQnnNative.filesDir = filesDir;
            thread = Thread.currentThread().getName();
            return new float[]{7, 1, 3, 0.9f, 10, 20, 30, 40, 20, 30};
        }
    }

    /** After an install, the LLM and vision runtimes find their files in the installed model paths. */
    @Test
    public void runtimesUseInstalledFiles() throws Exception {
        ModelTestEnv env = new ModelTestEnv().supportedDevice(1024 * ModelTestEnv.MIB);
        env.writeModelFilesOnDisk();
        File files = env.app.getFilesDir();
        for (String path : new String[]{"whisper_base/vocab.json", "whisper_base/added_tokens.json",
                "llm/prefix/kv-cache.primary.qnn-htp"}) {
            ModelTestEnv.write(new File(files, path), "model");
        }

        LocalLlmSetup.LocalLlmPaths paths = LocalLlmSetup.prepareLocalLlm(env.app);
        assertEquals(new File(files, "llm"), paths.modelDir);
        assertEquals(new File(files, "qnn_runtime"), paths.runtimeDir);
        assertEquals(new File(env.app.getExternalCacheDir(), "htp_config/qualcomm-snapdragon-8-elite.json"),
                paths.htpConfigFile);
        assertTrue(paths.htpConfigFile.isFile());
        assertTrue(new File(paths.modelDir, "htp_backend_ext_config.json").isFile());

        DetectionResult result = QnnModelTester.detect(env.app,
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), "qnn_model1_zh.serialized.bin", "qnn_model");
        assertEquals(files.getAbsolutePath(), ShadowQnnNative.filesDir);
        assertEquals("gk-qnn-serial", ShadowQnnNative.thread);
        assertEquals(7, result.nativeMs);
        assertEquals(3, result.detections.get(0).classId);
    }
}
