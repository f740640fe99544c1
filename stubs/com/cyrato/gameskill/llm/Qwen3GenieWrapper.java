/*
 * Stand-in for the Qwen3 wrapper around Qualcomm Genie (the on-device LLM runtime: GenieDialog create, query,
 * reset, free over the QNN HTP backend). The Genie SDK and its native library cannot be had, so this keeps the
 * wrapper's surface only: it checks the model directory it is given and reports that generation is unavailable.
 */
package com.cyrato.gameskill.llm;

import java.io.File;
import java.io.IOException;

public class Qwen3GenieWrapper implements AutoCloseable {

    /** Receives each generated token while a reply streams. */
    public interface TokenCallback {
        void onToken(String token);
    }

    public final String modelDir;
    public final String htpConfigPath;
    public final String runtimeDir;
    private volatile boolean closed;

    public Qwen3GenieWrapper(String modelDir, String htpConfigPath, String runtimeDir) throws IOException {
        if (!new File(modelDir, "genie_config.json").isFile()) {
            throw new IOException("Missing genie_config.json in " + modelDir);
        }
        this.modelDir = modelDir;
        this.htpConfigPath = htpConfigPath;
        this.runtimeDir = runtimeDir;
    }

    public String generate(String prompt, TokenCallback callback) throws IOException {
        if (closed) {
            throw new IOException("Qwen3 dialog is closed");
        }
        throw new IOException("Qualcomm Genie runtime is not available in this build");
    }

    public void resetConversation() {
    }

    @Override
    public void close() {
        closed = true;
    }
}
