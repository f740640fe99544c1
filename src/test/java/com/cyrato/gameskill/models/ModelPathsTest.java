package com.cyrato.gameskill.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.cyrato.gameskill.llm.LocalLlmSetup;
import com.cyrato.gameskill.service.QnnModelTester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import unnamed.DetectionResult;

@RunWith(RobolectricTestRunner.class)
public class ModelPathsTest {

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

        // The QNN runtime is asked to look in the installed files (it can't run the model here: no result, and
        // the failure's diagnostics read the native library folder a phone's installer sets).
        env.app.getApplicationInfo().nativeLibraryDir = new File(files.getParentFile(), "lib").getPath();
        DetectionResult result = QnnModelTester.detect(env.app,
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), "qnn_model1_zh.serialized.bin", "qnn_model");
        assertEquals(files.getAbsolutePath(), QnnModelTester.filesDir);
        assertNull(result);
    }
}
