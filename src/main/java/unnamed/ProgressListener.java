/*
 * Callback interface that receives each progress update as a single long value.
 */
package unnamed;

public interface ProgressListener {
    void onProgress(long progress);
}
