package com.cyrato.gameskill.modeldownload;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;

import unnamed.AudioRouting;
import unnamed.LocalRtcAssetInstaller;

/**
 * 判断设备是否具备运行端侧模型管线的条件。
 */
public abstract class DeviceSupport {

  /**
   * - ELIGIBLE: 支持；端侧管线被允许
   * - CLOUD_PIPELINE: 使用云端管线
   * - UNSUPPORTED_ABI: ABI 列表中没有 arm64-v8a
   * - UNKNOWN_SOC: 无 SoC 名称
   * - UNSUPPORTED_SOC: 不在支持列表内的 SoC
   */
  public enum SupportReason {

    ELIGIBLE,
    CLOUD_PIPELINE,
    UNSUPPORTED_ABI,
    UNKNOWN_SOC,
    UNSUPPORTED_SOC
  }

  public static final class SupportInfo {

    public final boolean supported;
    public final SupportReason status;
    public final String socName;
    /**
     * 当 {@link #supported} 为 {@code true} 时非空，
     * 取值范围 {"V81", "V85"}。
     * 否则为 null。
     */
    public final String variant;

    public SupportInfo(boolean supported, SupportReason status, String socName, String variant) {
      this.supported = supported;
      this.status = status;
      this.socName = socName;
      this.variant = variant;
    }
  }

  /**
   * 评估设备是否处于支持列表内的辅助方法。
   *
   * @param context 用于判断是否使用云端管线
   * @return 支持结果，包含 SupportReason 与 socName
   */
  public static SupportInfo detectSupport(Context context) {
    return evaluate(AudioRouting.isCloudPipeline(context), Build.SUPPORTED_ABIS, LocalRtcAssetInstaller.getSocModel());
  }

  /** Whether this device can run the QNN models at all (SoC and ABI only, no pipeline choice). */
  public static boolean isSupported() {
    return evaluate(false, Build.SUPPORTED_ABIS, LocalRtcAssetInstaller.getSocModel()).supported;
  }

  /** The SoC name used by the support rule, for log lines. */
  public static String socModel() {
    return normalizeSoc(LocalRtcAssetInstaller.getSocModel());
  }

  /** 根据云端管线标志、ABI 列表与 SoC 名称计算支持结果。 */
  public static SupportInfo evaluate(
    boolean isCloudPipeline, String[] supportedAbis, String socName) {
    // The cloud check runs first, so a cloud device reports CLOUD_PIPELINE even without arm64 or a
    // known SoC. The name is still normalized so callers always get a non-null socName.
    if (isCloudPipeline) {
      return new SupportInfo(false, SupportReason.CLOUD_PIPELINE, normalizeSoc(socName), null);
    }

    // A null ABI array counts as having no arm64 rather than throwing.
    boolean hasArm64 = supportedAbis != null && Arrays.asList(supportedAbis).contains("arm64-v8a");

    if (!hasArm64) {
      return new SupportInfo(false, SupportReason.UNSUPPORTED_ABI, normalizeSoc(socName), null);
    }

    String normalizedSoc = normalizeSoc(socName);
    // Null and whitespace-only names both normalize to empty, so "  " gives UNKNOWN_SOC.
    if (normalizedSoc.isEmpty()) {
      return new SupportInfo(false, SupportReason.UNKNOWN_SOC, normalizedSoc, null);
    }

    // Matching ignores case after trimming, so " sm8850 " maps to V81. socName keeps the trimmed
    // input's own casing.
    if ("SM8850".equalsIgnoreCase(normalizedSoc)) {
      return new SupportInfo(true, SupportReason.ELIGIBLE, normalizedSoc, "V81");
    }
    if ("SM8975".equalsIgnoreCase(normalizedSoc)) {
      return new SupportInfo(true, SupportReason.ELIGIBLE, normalizedSoc, "V85");
    }

    return new SupportInfo(false, SupportReason.UNSUPPORTED_SOC, normalizedSoc, null);
  }

  /**
   * Never returns null. Null becomes "" and any other input is trimmed.
   */
  public static String normalizeSoc(String raw) {
    return raw == null ? "" : raw.trim();
  }
}
