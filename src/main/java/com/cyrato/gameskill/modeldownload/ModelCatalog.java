/*
 * Serializes catalog refreshes and catalog-dependent work on one static lock. loadCatalog fetches
 * and stores a new catalog under it, and prefetchCatalog runs that on a background thread.
 * withCatalog runs a task only while the stored revisions still match the ones the caller
 * downloaded.
 */
package com.cyrato.gameskill.modeldownload;

import android.content.Context;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.CatalogFetcher;
import unnamed.CatalogItem;

public abstract class ModelCatalog {

  /**
   * A single daemon thread, so prefetches run one after another and never keep the process alive.
   */
  public static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "gameskill-model-catalog");
    t.setDaemon(true);
    return t;
  });

  public static final Object lock = new Object();

  /** 在 catalog 锁内执行 task。 */
  public static void withCatalog(Context context, List<CatalogItem> modelNamesToProtect,
    Task task) {
    // Holding the lock through both the check and the task means no catalog refresh can land
    // between them.
    synchronized (lock) {
      Map<String, CatalogStore.CatalogEntry> index = new CatalogStore(context).indexCatalog();

      Iterator<CatalogItem> iterator = modelNamesToProtect.iterator();
      while (iterator.hasNext()) {
        CatalogItem item = iterator.next();
        // 安装前确认 catalog 中仍是下载时的 revision
        CatalogStore.CatalogEntry entry = index.get(item.name);
        if (entry == null || entry.version == null || !entry.version.equals(item.revision)) {
          throw new IllegalStateException("模型目录已更新，请重试: " + item.name);
        }
      }

      task.run();
    }
  }

  public interface Task {
    void run();
  }

  /**
   * 在后台 executor 上预先加载 catalog。
   */
  public static void prefetchCatalog(Context context) {
    Context appCtx = context.getApplicationContext();
    executor.execute(() -> {
      try {
        loadCatalog(appCtx);
      } catch (IOException e) {
        // 预取失败时忽略
      }
    });
  }

  public static List<CatalogItem> loadCatalog(Context context)
    throws IOException {
    synchronized (lock) {
      // The fetch runs inside the lock, so a slow network call delays withCatalog. If the fetch
      // throws, the stored catalog stays as it was.
      List<CatalogItem> entries = new CatalogFetcher().fetch(context);
      CatalogStore store = new CatalogStore(context);
      store.saveCatalog(entries);
      return entries;

    }
  }
}
