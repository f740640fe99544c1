package unnamed;

import java.util.List;

/**
 * One model of the remote model catalog: the model id (zipformer, whisper, melotts or qwen3), its
 * 36-character revision id and the files that make it up. Stored verbatim as JSON in the
 * "catalog" preference.
 */
public final class CatalogItem {
    public String name;
    public String revision;
    public List<CatalogFile> files;

    /** Sum of the declared file sizes in bytes. */
    public long totalSize() {
        long total = 0L;
        if (files != null) {
            for (CatalogFile file : files) {
                if (file != null && file.size > 0L) {
                    total += file.size;
                }
            }
        }
        return total;
    }

    /** One file of a model: path relative to the model directory, download URL, size and SHA-256. */
    public static final class CatalogFile {
        public String path;
        public String url;
        public long size;
        public String sha256;
    }
}
