/*
 * Decides whether the on-device pipeline can run now. It checks device support, the QNN runtime,
 * an unfinished model swap and then the installed models, and the first check that fails decides
 * the state. The SupportInfo used goes back with every result, so callers can tell why a device is
 * unsupported.
 */
package com.cyrato.gameskill.modeldownload;

import android.content.Context;

import java.util.Map;

public abstract class ModelReadiness {

    /**
     * The same four names that CatalogStore.hasAllModels and ModelRecovery check in their own
     * fixed lists.
     */
    public static final String[] modelNames = {"zipformer", "whisper", "melotts",
            "qwen3"};

    public enum ReadinessState {
        READY,
        PREPARATION_REQUIRED,
        UNSUPPORTED_DEVICE
    }

    public static final class ReadinessResult {
        public final ReadinessState state;
        public final DeviceSupport.SupportInfo support;

        public ReadinessResult(ReadinessState state,
            DeviceSupport.SupportInfo support) {
            this.state = state;
            this.support = support;
        }
    }

    /**
     * 判断端侧管线是否已就绪：
     *
     * <ul>
     *   <li>云端管线 → READY</li>
     *   <li>设备不在支持列表内 → UNSUPPORTED_DEVICE</li>
     *   <li>设备合规但 QNN runtime 未装 → PREPARATION_REQUIRED</li>
     *   <li>有中断的更新未修复 → PREPARATION_REQUIRED</li>
     *   <li>catalog 非空且有任一模型未安装 → PREPARATION_REQUIRED</li>
     *   <li>catalog 为空，且安装记录与本地文件均不齐 → PREPARATION_REQUIRED</li>
     *   <li>全部齐 → READY</li>
     * </ul>
     */
  public static ReadinessResult checkReadiness(Context context) {
        DeviceSupport.SupportInfo support = DeviceSupport.detectSupport(context);
        // Checked before supported, because a cloud-pipeline result also has supported set to
        // false.
        if (support.status == DeviceSupport.SupportReason.CLOUD_PIPELINE) {
            return new ReadinessResult(ReadinessState.READY, support); // 云端管线无需本地模型
        }
        if (!support.supported) {
            return new ReadinessResult(ReadinessState.UNSUPPORTED_DEVICE, support);
        }

    if (!QnnRuntimes.isRuntimeInstalled(context, support)) {
            return new ReadinessResult(ReadinessState.PREPARATION_REQUIRED, support);
        }

        if (ModelRecovery.hasPendingSwap(context)) {
            return new ReadinessResult(ReadinessState.PREPARATION_REQUIRED, support);
        }

        CatalogStore catalog = new CatalogStore(context);
    Map<String, CatalogStore.CatalogEntry> byModelId = catalog.indexCatalog();

        // With a catalog, the catalog revision is the target. If the catalog lists whisper at r2
        // while r1 is installed, isRevisionCurrent fails and the result is PREPARATION_REQUIRED
        // even though the files exist.
        if (!byModelId.isEmpty()) {
      boolean installed = false;
            for (String modelName : modelNames) {
                CatalogStore.CatalogEntry entry = byModelId.get(modelName);
        // A model missing from the catalog, or installed at another revision, needs preparation.
        installed = entry != null && catalog.isRevisionCurrent(modelName, entry.version)
            && catalog.isInstalled(modelName);
                // Stops at the first model that fails, so installed stays false and decides the
                // result.
                if (!installed) {
                    break;
                }
            }
            return installed
                    ? new ReadinessResult(ReadinessState.READY, support)
                    : new ReadinessResult(ReadinessState.PREPARATION_REQUIRED, support);
        }

        // Without a stored catalog there is no revision to compare, so either complete install
        // records or the fixed file set on disk is enough.
        boolean ready = catalog.hasAllModels() || catalog.hasAllFiles();
        return ready
                ? new ReadinessResult(ReadinessState.READY, support)
                : new ReadinessResult(ReadinessState.PREPARATION_REQUIRED, support);
    }
}
