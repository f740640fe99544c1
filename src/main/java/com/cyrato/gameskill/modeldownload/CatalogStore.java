/*
 * Keeps the fetched model catalog and the per-model install records in two SharedPreferences
 * files, each value stored as Gson JSON, and answers whether models are present on disk.
 * saveCatalog writes the catalog, a merged name-to-revision map and a fetch time, and loadCatalog
 * and indexCatalog read the catalog back, the latter keyed by model name. saveInstalled and
 * removeInstalled each reload the whole installed map, change one entry and write it back with
 * commit(). isInstalled joins a record with a check that its files still exist. Missing or
 * unparsable JSON is read as empty, not as an error.
 */
package com.cyrato.gameskill.modeldownload;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import unnamed.CatalogItem;

public final class CatalogStore {

    public static final Gson json = new Gson();
    public final Context context;
    public final SharedPreferences catalogPrefs;
    public final SharedPreferences installedPrefs;

    public CatalogStore(Context context) {
        // Only the application context is kept, so a store built from an activity does not hold on
        // to that activity.
        this.context = context.getApplicationContext();
        // Mode 0 is the private mode. The catalog and the install records live in separate files,
        // so rewriting one never touches the other.
        catalogPrefs = this.context.getSharedPreferences("remote_model_catalog_v1_3", 0);
        installedPrefs = this.context.getSharedPreferences("remote_model_installed_v1", 0);
    }

    /** 判断 dir 下的相对路径是否为非空文件。 */
    public static boolean isNonEmptyFile(File dir, String relativePath) {
        File file = new File(dir, relativePath);
        // A directory, a missing path or a zero-length file all count as absent.
        return file.isFile() && file.length() > 0L;
    }

    public synchronized void saveCatalog(List<CatalogItem> entries) {
        // The stored revisions are read first and updated with the revision of every fetched model.
        Map<String, String> revisions = loadObservedRevisions();
        // Every entry is checked before anything is written, so one entry without a name or
        // revision leaves all three stored values unchanged.
        Iterator<CatalogItem> iterator = entries.iterator();
        while (iterator.hasNext()) {
            CatalogItem item = iterator.next();
            if (item == null || item.name == null || item.revision == null) {
                throw new IllegalArgumentException("模型目录条目无效");
            }
        }
        Iterator<CatalogItem> iterator1 = entries.iterator();
        while (iterator1.hasNext()) {
            CatalogItem item = iterator1.next();
            // A later entry with the same name overwrites an earlier revision, and names absent
            // from this fetch keep the revision from an older fetch: stored {whisper: r1} plus a
            // fetch of only qwen3 at r2 gives {whisper: r1, qwen3: r2}.
            revisions.put(item.name, item.revision);
        }
        ObservedRevisions observed = new ObservedRevisions();
        observed.revisions = revisions;
        SharedPreferences.Editor editor = catalogPrefs.edit();
        Gson codec = json;
        // apply() writes in the background and reports no failure, unlike the install records,
        // which use commit(). Catalog, observed revisions and fetch time go out in one edit.
        editor.putString("catalog", codec.toJson(entries)).putString("observed_revisions", codec.toJson(observed))
                .putLong("fetched_at", System.currentTimeMillis()).apply();
    }

    public synchronized void removeInstalled(String modelName) throws IOException {
        // loadInstalled returns a fresh copy, so the removal has no effect until the map is
        // written back. Removing an unknown name still rewrites the same map.
        Map<String, CatalogEntry> records = loadInstalled();
        records.remove(modelName);
        InstalledModels record = new InstalledModels();
        record.installed = records;
        // commit() returns false when the write fails, and that becomes an IOException, so
        // recoverInterrupted stops on it too.
        if (!installedPrefs.edit().putString("installed_models", json.toJson(record)).commit()) {
            throw new IOException("无法清除旧模型安装记录");
        }
    }

    /** Records a model as installed at the given revision, with commit() like removeInstalled. */
    public synchronized void saveInstalled(String modelName, String version, List<CatalogItem.CatalogFile> files) throws IOException {
        // If the stored JSON could not be parsed, loadInstalled gives an empty map, and this write
        // then replaces the unreadable record with only this model.
        Map<String, CatalogEntry> records = loadInstalled();
        CatalogEntry entry = new CatalogEntry();
        entry.modelName = modelName;
        entry.version = version;
        entry.files = files;
        // An existing record for the same name is replaced, file list included.
        records.put(modelName, entry);
        InstalledModels record = new InstalledModels();
        record.installed = records;
        if (!installedPrefs.edit().putString("installed_models", json.toJson(record)).commit()) {
            throw new IOException("无法写入模型安装记录");
        }
    }

    /**
     * Compares only the recorded version string and checks no files. A null version argument never
     * matches.
     */
    public boolean isRevisionCurrent(String modelName, String version) {
        CatalogEntry record = loadInstalled().get(modelName);
        return record != null && record.version != null && record.version.equals(version);
    }

    public boolean hasAllModels() {
        // Each call reloads and parses the installed JSON again, once per model name.
        return isInstalled("zipformer") && isInstalled("whisper") && isInstalled("melotts") && isInstalled("qwen3");
    }

    public boolean hasAllFiles() {
        // A fixed set of paths under the app files directory, checked without any install record
        // or catalog file list.
        File filesDir = context.getFilesDir();
        return isNonEmptyFile(filesDir, "zipformer/encoder.bin") && isNonEmptyFile(filesDir, "zipformer/decoder.bin")
                && isNonEmptyFile(filesDir, "zipformer/joiner.bin") && isNonEmptyFile(filesDir, "zipformer/tokens.txt")
                && isNonEmptyFile(filesDir, "whisper_base/encoder.bin") && isNonEmptyFile(filesDir, "whisper_base/decoder.bin")
                && isNonEmptyFile(filesDir, "tts/melo.64_bit.qnn_v2.44.0.qnn") && isNonEmptyFile(filesDir, "llm/genie_config.json")
                && isNonEmptyFile(filesDir, "llm/tokenizer.json");
    }

    public boolean isInstalled(String modelName) {
        CatalogEntry record = loadInstalled().get(modelName);
        // A record without a file list counts as not installed, even when it has a version.
        if (record == null || record.version == null || record.files == null) {
            return false;
        }
        // Every recorded file must still be a non-empty file in the model directory.
        File modelDir = unnamed.ModelPaths.getModelDir(context, modelName);
        // An empty file list passes this loop, so such a record counts as installed.
        for (CatalogItem.CatalogFile file : record.files) {
            if (file == null || file.path == null || !isNonEmptyFile(modelDir, file.path)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a new mutable HashMap every time, empty when nothing is stored or the JSON is
     * malformed, so callers may change it freely.
     */
    public synchronized Map<String, CatalogEntry> loadInstalled() {
        String string = installedPrefs.getString("installed_models", null);
        if (string == null) {
            return new HashMap<>();
        }
        try {
            InstalledModels models = (InstalledModels) json.fromJson(string, InstalledModels.class);
            // A JSON literal null parses to null, and an object without the installed field leaves
            // it null. Both give an empty map.
            return models != null && models.installed != null ? new HashMap<>(models.installed) : new HashMap<>();
        } catch (JsonParseException e) {
            return new HashMap<>();
        }
    }

    /**
     * Returns an immutable empty list when nothing is stored or parsing fails, and a mutable
     * ArrayList otherwise. Entries are not validated here, so items may be null or lack fields.
     */
    public synchronized List<CatalogItem> loadCatalog() {
        String string = catalogPrefs.getString("catalog", null);
        if (string == null) {
            return Collections.emptyList();
        }
        try {
            CatalogItem[] items = (CatalogItem[]) json.fromJson(string, CatalogItem[].class);
            if (items == null) {
                return Collections.emptyList();
            }
            ArrayList<CatalogItem> list = new ArrayList<>();
            Collections.addAll(list, items);
            return list;
        } catch (JsonParseException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Reads with the same empty-on-missing-or-malformed rule as loadInstalled. saveCatalog merges
     * into the copy it returns.
     */
    public final Map<String, String> loadObservedRevisions() {
        String string = catalogPrefs.getString("observed_revisions", null);
        if (string == null) {
            return new HashMap<>();
        }
        try {
            ObservedRevisions observed = (ObservedRevisions) json.fromJson(string, ObservedRevisions.class);
            if (observed != null && observed.revisions != null) {
                return new HashMap<>(observed.revisions);
            }
            return new HashMap<>();
        } catch (JsonParseException e) {
            return new HashMap<>();
        }
    }

    /**
     * Entries without a name are skipped, and the map keeps catalog order. A repeated name takes
     * the later revision and files but keeps its first position, and the revision may be null
     * because loadCatalog does not validate.
     */
    public synchronized Map<String, CatalogEntry> indexCatalog() {
        LinkedHashMap<String, CatalogEntry> map = new LinkedHashMap<>();
        Iterator<CatalogItem> iterator = loadCatalog().iterator();
        while (iterator.hasNext()) {
            CatalogItem item = iterator.next();
            if (item == null || item.name == null) {
                continue;
            }
            CatalogEntry entry = new CatalogEntry();
            entry.modelName = item.name;
            entry.version = item.revision;
            entry.files = item.files;
            map.put(item.name, entry);
        }
        return map;
    }

  public static class CatalogEntry {

    public String modelName;
    public String version;
    public List<CatalogItem.CatalogFile> files;
  }

  public abstract static class InstalledRecord {

    public String version;
    public long installedAtMs;
  }

  public static final class InstalledModels {

    public Map<String, CatalogEntry> installed;
  }

  public static final class ObservedRevisions {

    public Map<String, String> revisions;
  }
}
