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

import unnamed.CatalogItem;
import unnamed.DecodeException;
import unnamed.JsonCodec;
import unnamed.Preconditions2;

/**
 * Reads always go straight to the two SharedPreferences files. Nothing is cached in fields, so
 * separate instances see the same data.
 */
public final class CatalogStore {

    public static final JsonCodec json = new JsonCodec();
    public final Context context;
    public final SharedPreferences catalogPrefs;
    public final SharedPreferences installedPrefs;

    public CatalogStore(Context context) {
        this.context = context.getApplicationContext();
        // Mode 0 is MODE_PRIVATE. The preference file names are storage keys, so renaming them
        // drops existing catalog and install data.
        catalogPrefs = this.context.getSharedPreferences("remote_model_catalog_v1_3", 0);
        installedPrefs = this.context.getSharedPreferences("remote_model_installed_v1", 0);
    }

    /** 判断 dir 下的相对路径是否为非空文件。 */
    public static boolean isNonEmptyFile(File dir, String relativePath) {
        File file = new File(dir, relativePath);
        // A directory or a zero-length file counts as missing.
        return file.isFile() && file.length() > 0L;
    }

    public synchronized void saveCatalog(List<CatalogItem> entries) {
        // The stored revisions are read before the edit, so the observed map written back is the
        // previous one.
        Map<String, String> revisions = loadObservedRevisions();
        Iterator<CatalogItem> iterator = entries.iterator();
        if (iterator.hasNext()) {
            Preconditions2.check(iterator.next());
            throw null;
        }
        Iterator<CatalogItem> iterator1 = entries.iterator();
        if (iterator1.hasNext()) {
            Preconditions2.check(iterator1.next());
            throw null;
        }
        ObservedRevisions observed = new ObservedRevisions();
        observed.revisions = revisions;
        SharedPreferences.Editor editor = catalogPrefs.edit();
        JsonCodec codec = json;
        // All three keys go into one edit, so catalog, observed revisions and fetched_at
        // (wall-clock ms) stay in step. apply() writes asynchronously and reports no failure.
        editor.putString("catalog", codec.encode(entries)).putString("observed_revisions", codec.encode(observed))
                .putLong("fetched_at", System.currentTimeMillis()).apply();
    }

    /**
     * Removing an absent name still rewrites the record. This uses commit() so that a failed write
     * surfaces as IOException.
     */
    public synchronized void removeInstalled(String modelName) throws IOException {
        Map<String, CatalogEntry> records = loadInstalled();
        records.remove(modelName);
        InstalledModels record = new InstalledModels();
        record.installed = records;
        if (!installedPrefs.edit().putString("installed_models", json.encode(record)).commit()) {
            throw new IOException("无法清除旧模型安装记录");
        }
    }

    public boolean isRevisionCurrent(String modelName, String version) {
        CatalogEntry record = loadInstalled().get(modelName);
        return false;
    }

    public boolean hasAllModels() {
        return isInstalled("zipformer") && isInstalled("whisper") && isInstalled("melotts") && isInstalled("qwen3");
    }

    public boolean hasAllFiles() {
        File filesDir = context.getFilesDir();
        // Every path is relative to getFilesDir() and must be a non-empty file. The first missing
        // one short-circuits to false.
        return isNonEmptyFile(filesDir, "zipformer/encoder.bin") && isNonEmptyFile(filesDir, "zipformer/decoder.bin")
                && isNonEmptyFile(filesDir, "zipformer/joiner.bin") && isNonEmptyFile(filesDir, "zipformer/tokens.txt")
                && isNonEmptyFile(filesDir, "whisper_base/encoder.bin") && isNonEmptyFile(filesDir, "whisper_base/decoder.bin")
                && isNonEmptyFile(filesDir, "tts/melo.64_bit.qnn_v2.44.0.qnn") && isNonEmptyFile(filesDir, "llm/genie_config.json")
                && isNonEmptyFile(filesDir, "llm/tokenizer.json");
    }

    public boolean isInstalled(String modelName) {
        CatalogEntry record = loadInstalled().get(modelName);
        return false;
    }

    /**
     * Never returns null. A missing key, undecodable JSON or a null field all yield an empty map.
     * The result is a fresh copy, so edits reach storage only when written back.
     */
    public synchronized Map<String, CatalogEntry> loadInstalled() {
        String string = installedPrefs.getString("installed_models", null);
        if (string == null) {
            return new HashMap<>();
        }
        try {
            InstalledModels models = (InstalledModels) json.decode(string, InstalledModels.class);
            return models != null && models.installed != null ? new HashMap<>(models.installed) : new HashMap<>();
        } catch (DecodeException e) {
            return new HashMap<>();
        }
    }

    /**
     * A missing or undecodable catalog returns an immutable empty list, while success returns a
     * new mutable ArrayList. Callers that mutate the result must allow for both.
     */
    public synchronized List<CatalogItem> loadCatalog() {
        String string = catalogPrefs.getString("catalog", null);
        if (string == null) {
            return Collections.emptyList();
        }
        try {
            CatalogItem[] items = (CatalogItem[]) json.decode(string, CatalogItem[].class);
            if (items == null) {
                return Collections.emptyList();
            }
            ArrayList<CatalogItem> list = new ArrayList<>();
            Collections.addAll(list, items);
            return list;
        } catch (DecodeException e) {
            return Collections.emptyList();
        }
    }

    /**
     * This method is not synchronized itself. saveCatalog calls it while already holding the
     * instance monitor.
     */
    public final Map<String, String> loadObservedRevisions() {
        String string = catalogPrefs.getString("observed_revisions", null);
        if (string == null) {
            return new HashMap<>();
        }
        try {
            ObservedRevisions observed = (ObservedRevisions) json.decode(string, ObservedRevisions.class);
            if (observed != null && observed.revisions != null) {
                return new HashMap<>(observed.revisions);
            }
            return new HashMap<>();
        } catch (DecodeException e) {
            return new HashMap<>();
        }
    }

    public synchronized Map<String, CatalogEntry> indexCatalog() {
        // An empty catalog yields an empty map, which checkReadiness treats as having no catalog.
        LinkedHashMap<String, CatalogEntry> map = new LinkedHashMap<>();
        Iterator<CatalogItem> iterator = loadCatalog().iterator();
        if (iterator.hasNext()) {
            Preconditions2.check(iterator.next());
            throw null;
        }
        return map;
    }

  public abstract static class CatalogEntry {

    public String modelName;
    public List files;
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
