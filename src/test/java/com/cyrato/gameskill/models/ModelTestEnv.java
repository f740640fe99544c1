package com.cyrato.gameskill.models;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cyrato.gameskill.modeldownload.ModelDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.ModelRoutes;
import unnamed.BackendHost;

/** Device, disk and server set-up shared by the model tests. */
final class ModelTestEnv {

    static final long MIB = 1024L * 1024L;

    final Application app = RuntimeEnvironment.getApplication();
    BackendServer server;
    ModelRoutes routes;

    /** A supported phone (SM8850, arm64) as it comes: no QNN runtime staged yet, its disk's own free space. */
    ModelTestEnv supportedPhone() {
        ShadowBuild.setSystemOnChipModel("SM8850");
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        return this;
    }

    /** A supported phone whose QNN runtime is in place, with the given free space. */
    ModelTestEnv supportedDevice(long freeBytes) throws IOException {
        supportedPhone();
        File runtime = new File(app.getFilesDir(), "qnn_runtime");
        for (String name : new String[]{"libQnnHtp.so", "libQnnSystem.so", "libQnnHtpV81Stub.so",
                "cdsp/libQnnHtpV81Skel.so", "cdsp/libtts_impl_skel.so"}) {
            write(new File(runtime, name), "runtime stand-in");
        }
        ShadowStatFs.registerStats(app.getFilesDir(), (int) (4096 * MIB / ShadowStatFs.BLOCK_SIZE),
                (int) (freeBytes / ShadowStatFs.BLOCK_SIZE), (int) (freeBytes / ShadowStatFs.BLOCK_SIZE));
        return this;
    }

    /** Every model file the offline check looks for, already on disk (as left by an earlier install). */
    void writeModelFilesOnDisk() throws IOException {
        for (String path : new String[]{"zipformer/encoder.bin", "zipformer/decoder.bin", "zipformer/joiner.bin",
                "zipformer/tokens.txt", "whisper_base/encoder.bin", "whisper_base/decoder.bin",
                "tts/melo.64_bit.qnn_v2.44.0.qnn", "llm/genie_config.json", "llm/tokenizer.json"}) {
            write(new File(app.getFilesDir(), path), "model");
        }
    }

    /** A debug build: failure messages carry their details. */
    ModelTestEnv showErrorDetails() {
        app.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        return this;
    }

    /** Starts the backend stand-in with the model routes of its own folder. */
    ModelTestEnv startServer() throws IOException {
        server = BackendServer.start();
        routes = new ModelRoutes(ModelRoutes.DEFAULT_FOLDER);
        server.route("/models/", routes);
        return this;
    }

    void close() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty(BackendHost.PROPERTY);
    }

    /** Runs the service as the system would for this intent and waits until its run has ended. */
    ModelDownloadService runService(Intent intent) throws InterruptedException {
        ModelDownloadService service = startService(intent);
        awaitRun(service);
        return service;
    }

    ModelDownloadService startService(Intent intent) {
        ModelDownloadService.currentProgress = new ModelDownloadService.DownloadProgress("running", null, 0);
        return Robolectric.buildService(ModelDownloadService.class, intent).create().startCommand(0, 1).get();
    }

    static void awaitRun(ModelDownloadService service) throws InterruptedException {
        service.executor.shutdown();
        service.executor.awaitTermination(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent action(String name) {
        return new Intent(RuntimeEnvironment.getApplication(), ModelDownloadService.class)
                .setAction("com.cyrato.gameskill.modeldownload." + name);
    }

    /** The states of the PROGRESS broadcasts sent so far, in order. */
    List<String> progressStates() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.cyrato.gameskill.modeldownload.PROGRESS".equals(intent.getAction())) {
                states.add(intent.getStringExtra("state"));
            }
        }
        return states;
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
