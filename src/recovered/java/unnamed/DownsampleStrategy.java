package unnamed;

/**
 * Strategies that decide how far a decoded image is sampled and scaled towards a requested size.
 */
public abstract class DownsampleStrategy {

  public static final DownsampleStrategy FIT_INSIDE = new FitInsideStrategy();

  public static final DownsampleStrategy MEMORY_FIRST = new MemoryStrategy();

  public static final DownsampleStrategy ADAPTIVE = new AdaptiveStrategy();

  public static final DownsampleStrategy SCALE_DOWN = new ScaleDownStrategy();

  public static final DownsampleStrategy FILL = new FillStrategy();

  public static final DownsampleStrategy NO_SCALE = new NoScaleStrategy();

  public static final DownsampleStrategy DEFAULT_STRATEGY = FILL;

  /** Option holding the strategy used when downsampling. */
  public static final Option DOWNSAMPLE_STRATEGY_OPTION =
      Option.memory("com.bumptech.glide.load.resource.bitmap.Downsampler.DownsampleStrategy",
          DEFAULT_STRATEGY);

  /**
   * The flag is always true, so AdaptiveStrategy always returns QUALITY and an exact ratio.
   */
  public static final boolean USE_ADAPTIVE;

  static {
    USE_ADAPTIVE = true;
  }

  /** Returns the scale factor to be applied to the image. */
  public abstract float computeScale(
      int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight);

  /**
   * Returns {@link SampleMode#MEMORY} if the sample size should favour less memory, or
   * {@link SampleMode#QUALITY} if it should favour keeping more pixels.
   */
  public abstract SampleMode selectSampleMode(
      int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight);

  /** Rounds the sample size up to a power of two, favouring low memory use. */
  public static class MemoryStrategy extends DownsampleStrategy {
    @Override
    public float computeScale(
        int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      // Example: 500x500 to 200x200 gives ratios 2.5 and 2.5, and ceil gives 3.
      int maximumSize = (int) Math.ceil(Math.max(sourceHeight / (float) requestedHeight,
          sourceWidth / (float) requestedWidth));
      // The max with 1 keeps the sample at least 1 when the ratio rounds to 0.
      int powerOfTwoSample = Math.max(1, Integer.highestOneBit(maximumSize));
      // If the ratio is not already a power of two, the sample is doubled. Example: 3 gives sample
      // 2, which doubles to 4, for a scale of 0.25.
      return 1f / (powerOfTwoSample << (powerOfTwoSample < maximumSize ? 1 : 0));
    }

    @Override
    public SampleMode selectSampleMode(
        int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      return SampleMode.MEMORY;
    }
  }

  /**
   * Samples by the largest power of two that keeps the image at least as large as the requested
   * size in both dimensions.
   */
  public static class FitInsideStrategy extends DownsampleStrategy {
    @Override
    public SampleMode selectSampleMode(
        int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      return SampleMode.QUALITY;
    }

    @Override
    public float computeScale(
        int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      // Integer division truncates, so a source smaller than the request in either dimension gives
      // 0 and no scaling. Example: 1000x800 to 300x300 gives min(2, 3) = 2, for a scale of 0.5.
      int minIntegerFactor = Math.min(sourceHeight / requestedHeight, sourceWidth / requestedWidth);
      return minIntegerFactor == 0 ? 1f : 1f / Integer.highestOneBit(minIntegerFactor);
    }
  }

  /** Uses the adaptive scale, but never scales the image up. */
  public static class ScaleDownStrategy extends DownsampleStrategy {
    @Override
    public SampleMode selectSampleMode(
        int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      float computedScaleFactor =
          computeScale(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
      // A scale of exactly 1 means the source already fits, so pixels are kept.
      return computedScaleFactor == 1f ? SampleMode.QUALITY : ADAPTIVE.selectSampleMode(
          sourceWidth, sourceHeight, requestedWidth, requestedHeight);
    }

    @Override
    public float computeScale(
        int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      float computedScaleFactor =
          ADAPTIVE.computeScale(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
      // Capping at 1 keeps a small source from being enlarged.
      return Math.min(computedScaleFactor, 1f);
    }
  }

  /**
   * Scale and sample the image to match either the exact width or the exact height without going
   * under on that dimension or the other dimension.
   */
  public static class FillStrategy extends DownsampleStrategy {
    @Override
    public float computeScale(
        int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      // This uses the larger ratio so the result covers the request. Example: 1000x800 to 300x300
      // gives max(0.3, 0.375), which is 375x300.
      float widthPercentage = requestedWidth / (float) sourceWidth;
      float heightPercentage = requestedHeight / (float) sourceHeight;
      return Math.max(widthPercentage, heightPercentage);
    }

    @Override
    public SampleMode selectSampleMode(
        int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      return SampleMode.QUALITY;
    }
  }

  public static class AdaptiveStrategy extends DownsampleStrategy {
    @Override
    public SampleMode selectSampleMode(
        int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      return USE_ADAPTIVE ? SampleMode.QUALITY : SampleMode.MEMORY;
    }

    @Override
    public float computeScale(
        int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      if (USE_ADAPTIVE) {
        float widthPercentage = requestedWidth / (float) sourceWidth;
        float heightPercentage = requestedHeight / (float) sourceHeight;
        // This uses the smaller ratio so the result fits inside the request. Example: 1000x800 to
        // 300x300 gives 0.3, which is 300x240.
        return Math.min(widthPercentage, heightPercentage);
      } else {
        int maximumSize = Math.max(sourceHeight / requestedHeight, sourceWidth / requestedWidth);
        return maximumSize == 0 ? 1f : 1f / Integer.highestOneBit(maximumSize);
      }
    }
  }

  public static class NoScaleStrategy extends DownsampleStrategy {

    @Override
    public float computeScale(
        int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      return 1f;
    }

    @Override
    public SampleMode selectSampleMode(
        int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      return SampleMode.QUALITY;
    }
  }

  public enum SampleMode {

    MEMORY,

    QUALITY,
  }
}
