package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Where the downloaded models live. Each model id has its own directory under filesDir (the same
 * directories the bundled asset installer and the engines use); the install bookkeeping
 * (journal/ and backup/) lives under one root next to them.
 */
public final class ModelPaths {

    private ModelPaths() {
    }

    /** Root that holds journal/, backup/ and the staging area of the model install. */
    public static File getRoot(Context context) {
        return new File(context.getFilesDir(), ".model_install");
    }

    /** Directory of one model id: zipformer, whisper, melotts or qwen3. */
    public static File getModelDir(Context context, String modelName) {
        String dir;
        switch (modelName) {
            case "whisper":
                dir = "whisper_base";
                break;
            case "melotts":
                dir = "tts";
                break;
            case "qwen3":
                dir = "llm";
                break;
            default:
                dir = modelName;
                break;
        }
        return new File(context.getFilesDir(), dir);
    }
}
