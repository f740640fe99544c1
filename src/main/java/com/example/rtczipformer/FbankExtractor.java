/*
 * Turns 16 kHz PCM16 samples into log-mel filterbank features. The constructor builds the tapered
 * window and the 80 triangular mel weight rows once. compute slices the input into overlapping
 * frames, then for each frame removes the mean, applies pre-emphasis and the window, and zero-pads
 * to 512 points. It transforms the frame with the in-place FFT and sums weighted power per filter
 * before taking the log. The instance holds only these tables; compute's scratch arrays are local
 * to each call.
 */
package com.example.rtczipformer;

/**
 * Kaldi-style log-mel filterbank features for the Zipformer encoder: 16 kHz PCM16 in, 80 floats per
 * 10 ms frame (25 ms Povey window, pre-emphasis 0.97, 512-point FFT, HTK mel bins 20 Hz..8 kHz),
 * frame-major, as ZipformerEngine.transcribe takes them.
 */
public final class FbankExtractor {
    private static final int SAMPLE_RATE = 16000;
    /**
     * At 16 kHz, 400 samples are 25 ms and 160 samples are 10 ms. 512 is the next power of two
     * above 400, which fft needs.
     */
    private static final int FRAME_LENGTH = 400;
    private static final int FRAME_SHIFT = 160;
    private static final int FFT_SIZE = 512;
    private static final int NUM_BINS = 80;
    private static final float LOW_FREQ = 20f;
    private static final float PREEMPHASIS = 0.97f;
    /**
     * Float machine epsilon. It is the smallest energy allowed into the log, so silent frames give
     * a finite value rather than negative infinity.
     */
    private static final float LOG_FLOOR = 1.1920929e-07f;

    private final float[] window = new float[FRAME_LENGTH];
    private final float[][] melWeights = new float[NUM_BINS][FFT_SIZE / 2 + 1];

    public FbankExtractor() {
        for (int i = 0; i < FRAME_LENGTH; i++) {
            // A Hann window over 400 points raised to the power 0.85; both end values are 0.
            window[i] = (float) Math.pow(0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FRAME_LENGTH - 1)), 0.85);
        }
        double melLow = mel(LOW_FREQ);
        double melHigh = mel(SAMPLE_RATE / 2f);
        // The range from mel(20 Hz) ≈ 31.8 to mel(8000 Hz) ≈ 2840 is cut into 81 equal steps of
        // about 34.7 mel. Filter b spans steps b to b+2 and peaks at step b+1.
        double melDelta = (melHigh - melLow) / (NUM_BINS + 1);
        for (int bin = 0; bin < NUM_BINS; bin++) {
            double left = melLow + bin * melDelta;
            double center = left + melDelta;
            double right = center + melDelta;
            for (int k = 0; k <= FFT_SIZE / 2; k++) {
                // FFT bin k lies at k * 31.25 Hz, covering 0 to 8000 Hz for k = 0..256.
                double m = mel((double) k * SAMPLE_RATE / FFT_SIZE);
                // The strict bounds give both triangle ends and all bins outside a weight of 0,
                // which lets compute skip them.
                if (m > left && m < right) {
                    melWeights[bin][k] = (float) (m <= center ? (m - left) / (center - left) : (right - m) / (right - center));
                }
            }
        }
    }

    private static double mel(double hz) {
        return 1127.0 * Math.log(1.0 + hz / 700.0);
    }

    /** Returns frames * 80 values; fewer than 400 samples give an empty array. */
    public float[] compute(short[] pcm) {
        // Only full frames count. For example, 16000 samples give 1 + 15600/160 = 98 frames (7840
        // floats), and the last 80 samples are not used.
        int numFrames = pcm == null || pcm.length < FRAME_LENGTH ? 0 : 1 + (pcm.length - FRAME_LENGTH) / FRAME_SHIFT;
        float[] features = new float[numFrames * NUM_BINS];
        double[] re = new double[FFT_SIZE];
        double[] im = new double[FFT_SIZE];
        float[] frame = new float[FRAME_LENGTH];
        for (int f = 0; f < numFrames; f++) {
            int offset = f * FRAME_SHIFT;
            float mean = 0f;
            for (int i = 0; i < FRAME_LENGTH; i++) {
                frame[i] = pcm[offset + i];
                mean += frame[i];
            }
            mean /= FRAME_LENGTH;
            for (int i = 0; i < FRAME_LENGTH; i++) {
                frame[i] -= mean;
            }
            // Runs backward so each step uses the previous sample before that sample is itself
            // changed. The first sample has no predecessor, so it is scaled by 1 - 0.97.
            for (int i = FRAME_LENGTH - 1; i > 0; i--) {
                frame[i] -= PREEMPHASIS * frame[i - 1];
            }
            frame[0] -= PREEMPHASIS * frame[0];
            for (int i = 0; i < FFT_SIZE; i++) {
                re[i] = i < FRAME_LENGTH ? frame[i] * window[i] : 0.0;
                im[i] = 0.0;
            }
            fft(re, im);
            for (int bin = 0; bin < NUM_BINS; bin++) {
                double energy = 0.0;
                float[] weights = melWeights[bin];
                for (int k = 0; k <= FFT_SIZE / 2; k++) {
                    if (weights[k] != 0f) {
                        energy += weights[k] * (re[k] * re[k] + im[k] * im[k]);
                    }
                }
                // Frame-major layout: frame f's 80 values sit at indices f*80 through f*80+79.
                features[f * NUM_BINS + bin] = (float) Math.log(Math.max(energy, LOG_FLOOR));
            }
        }
        return features;
    }

    /** In-place radix-2 FFT; the length is a power of two. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        // Bit-reversal reorder. j tracks the bit-reversed index of i by adding one from the top
        // bit downward. Swapping only when i < j exchanges each pair once.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        // Butterflies for sizes 2, 4, ... up to n. The twiddle factor cr + i*ci is advanced by
        // multiplying it by e^(-2πi/len), rather than recomputing cos and sin for each k.
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            double wr = Math.cos(angle);
            double wi = Math.sin(angle);
            for (int i = 0; i < n; i += len) {
                double cr = 1.0;
                double ci = 0.0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k;
                    int b = a + len / 2;
                    double xr = re[b] * cr - im[b] * ci;
                    double xi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                    double next = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = next;
                }
            }
        }
    }
}
