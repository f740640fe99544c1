/*
 * Swaps a prepared model directory into place through a per-model journal file and a backup
 * directory, and repairs the state after an interrupted swap. recoverInterrupted reads each
 * leftover journal and checks whether the install record already holds the journal's version. It
 * then keeps the new directory or restores the backup. hasPendingSwap reports any journal still
 * present, which ModelReadiness treats as needing preparation.
 */
package com.cyrato.gameskill.modeldownload;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import com.google.gson.Gson;

import unnamed.AppLog;
import unnamed.CatalogItem;
import unnamed.ValueLogger;
import unnamed.ModelPaths;

public final class ModelRecovery {

    public static final Pattern sha256Pattern = Pattern.compile("[0-9a-f]{64}");

    public static final class SwapJournal {
        public final String version; public final boolean committed;
        public SwapJournal(String version, boolean committed) { this.version = version; this.committed = committed; }
    }

    public static class ModelDirectory { public File directory; }

    public static final Gson json = new Gson();

    public static SwapJournal readSwapJournal(File target) throws IOException {
        // Journals larger than 256 bytes are rejected without being read and give null, the same
        // as a malformed one.
        if (target.length() > 256) {
            AppLog.log("模型安装日志过大");
            return null;
        }
        try (InputStream input = new FileInputStream(target);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[256];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // 日志按行切分，保留末尾空串，须恰好四段
            String[] parts = output.toString(StandardCharsets.UTF_8.name()).split("\\n", -1);
            // A journal from writeSwapJournal, "v2\n<version>\n1\n", gives v2, the version, 1 and
            // an empty string. The version must be exactly 36 hex digits or hyphens, so a version
            // of any other shape reads as null.
            if (parts.length != 4 || !"v2".equals(parts[0])
        || !parts[1].matches("[0-9a-fA-F-]{36}")) return null;
            if (!("0".equals(parts[2]) || "1".equals(parts[2]))) return null;
            return new SwapJournal(parts[1], "1".equals(parts[2]));
        }
    }

    public static boolean hasPendingSwap(Context context) {
        File journal = new File(ModelPaths.getRoot(context), "journal");
        String[] modelNames = {"zipformer", "whisper", "melotts", "qwen3"};
        for (String modelName : modelNames) {
      // Only the existence of a journal counts and its content is not read, so a malformed journal
      // is still pending.
      if (new File(journal, modelName + ".swap").exists()) return true;
        }
    return false;
  }

  public interface SwapListener {}

  public static void recoverInterrupted(Context context) throws IOException {
    File modelsRoot = ModelPaths.getRoot(context);
    CatalogStore catalog = new CatalogStore(context);
    String[] modelNames = {"zipformer", "whisper", "melotts", "qwen3"};
      for (String modelName : modelNames) {
      File modelDirectory = ModelPaths.getModelDir(context, modelName);
      File backupDirectory = new File(modelsRoot, "backup/" + modelName);
      File journal = new File(modelsRoot, "journal/" + modelName + ".swap");
      if (!journal.exists()) continue;
      SwapJournal entry = readSwapJournal(journal);
      CatalogStore.CatalogEntry installed = catalog.loadInstalled().get(modelName);
      // A match means the install record already names the journal's version, so the directory in
      // place is kept and only the backup is removed.
      boolean matchesInstalled = (entry != null
          && catalog.isRevisionCurrent(modelName, entry.version));
      if (matchesInstalled) deleteRecursively(backupDirectory);
      else if (backupDirectory.exists()) {
        deleteRecursively(modelDirectory);
        if (modelDirectory.exists() || !backupDirectory.renameTo(modelDirectory)) {
          // Returning here leaves this journal and those of the remaining models for a later run.
          ValueLogger.log("无法恢复旧模型: ", modelName); return;
        }
        // With an unreadable journal the version is unknown, so the install record is removed and
        // isInstalled then reports the model missing.
        if (entry == null) catalog.removeInstalled(modelName);
      } else if (entry == null) catalog.removeInstalled(modelName);
      else if (!entry.committed && installed == null) {
        deleteRecursively(modelDirectory);
        if (modelDirectory.exists()) { ValueLogger.log("无法清除未提交模型: ", modelName); return; }
      }
      // The journal is deleted only once no backup remains. A failed delete of a file that is
      // already gone still counts as done.
      if (!backupDirectory.exists() && (journal.delete() || !journal.exists())) continue;
      ValueLogger.log("无法完成模型安装恢复: ", modelName); return;
    }
  }

  /**
   * Swaps a fully downloaded model directory in. The steps are ordered for recoverInterrupted: the
   * journal is written uncommitted first, the old directory moves to backup/, the prepared one
   * takes its place, the journal is marked committed, the install record is written, and only then
   * are the backup and the journal removed.
   */
  public void install(Context context, CatalogStore catalog, String modelName, String version,
      List<CatalogItem.CatalogFile> files, File preparedDirectory) throws IOException {
    File modelsRoot = ModelPaths.getRoot(context);
    File modelDirectory = ModelPaths.getModelDir(context, modelName);
    File backupDirectory = new File(modelsRoot, "backup/" + modelName);
    File journal = new File(modelsRoot, "journal/" + modelName + ".swap");
    File journalDir = journal.getParentFile();
    File backupParent = backupDirectory.getParentFile();
    if ((!journalDir.isDirectory() && !journalDir.mkdirs()) || (!backupParent.isDirectory() && !backupParent.mkdirs())) {
      throw new IOException("无法创建模型安装目录");
    }
    // A backup left from an earlier attempt is removed first so the rename below has a free
    // target.
    deleteRecursively(backupDirectory);
    writeSwapJournal(journal, version, false);
    // A first install has no old directory, so nothing is moved and recovery later finds no
    // backup.
    if (modelDirectory.exists() && !modelDirectory.renameTo(backupDirectory)) {
      throw new IOException("无法备份旧模型: " + modelName);
    }
    if (!preparedDirectory.renameTo(modelDirectory)) {
      throw new IOException("无法安装新模型: " + modelName);
    }
    // If the process stops after this write but before saveInstalled, recovery finds the journal's
    // version not yet recorded and a backup present, so the old model comes back.
    writeSwapJournal(journal, version, true);
    catalog.saveInstalled(modelName, version, files);
    deleteRecursively(backupDirectory);
    if (!journal.delete() && journal.exists()) {
      throw new IOException("无法完成模型安装: " + modelName);
    }
  }

  /** Writes the "v2\n<version>\n0|1\n" journal that readSwapJournal reads. */
  public static void writeSwapJournal(File target, String version, boolean committed) throws IOException {
    try (FileOutputStream output = new FileOutputStream(target)) {
      // getFD().sync() pushes the journal to storage before the directories are renamed.
      output.write(("v2\n" + version + "\n" + (committed ? "1" : "0") + "\n").getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
  }

  public static void deleteRecursively(File target) {
    // Null or missing targets are ignored. Delete results are not checked, so recoverInterrupted
    // checks exists() again after deleting a model directory.
    if (target == null || !target.exists()) return;
    File[] children = target.listFiles();
    // Children go first because File.delete cannot remove a non-empty directory. listFiles gives
    // null for a plain file, which ends the recursion.
    if (children != null) for (File child : children) deleteRecursively(child);
    //noinspection ResultOfMethodCallIgnored
    target.delete();
  }
}
