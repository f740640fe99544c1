/*
 * Turns 16 kHz 16-bit PCM into an 80 × 3000 log-mel spectrogram. The constructor builds three
 * lookup tables once: a Hann window, cosine and sine tables for a 400-point DFT keeping 201 bins,
 * and a triangular mel filter bank. computeMelSpectrogram reuses these tables for every frame. It
 * pads or trims the input to 480000 samples, cuts 3000 frames 160 samples apart, computes each
 * power spectrum by direct DFT, applies the filters, takes log10, then clamps and rescales the
 * values.
 */
package unnamed;

public final class MelSpectrogram {
    private static final int N_FFT = 400;
    private static final int N_FRAMES = 3000;
    private static final int N_MELS = 80;
    private static final int TARGET_SAMPLES = 480000;
    public final double[][] cosTable;
    public final float[][] melFilterBank;
    public final double[] hannWindow = new double[N_FFT];
    public final double[][] sinTable;

    public MelSpectrogram() {
        // 201 is N_FFT/2 + 1, the bins 0..200 of a real 400-point DFT; the remaining bins mirror
        // these.
        this.cosTable = new double[201][];
        this.sinTable = new double[201][];
        this.melFilterBank = new float[N_MELS][];
        initHannWindow();
        initTrigTables();
        initMelFilterBank();
    }

    public final void initHannWindow() {
        for (int i = 0; i < N_FFT; i++) {
            // Periodic window, dividing by N_FFT rather than N_FFT-1, so w[0] = 0 and w[200] = 1.
            this.hannWindow[i] = 0.5d - (Math.cos((6.283185307179586d * i) / N_FFT) * 0.5d);
        }
    }

    public final void initTrigTables() {
        int bin = 0;
        while (bin < 201) {
            this.cosTable[bin] = new double[N_FFT];
            this.sinTable[bin] = new double[N_FFT];
            for (int n = 0; n < N_FFT; n++) {
                // Angle 2π·bin·n/400; for example bin 1, n 100 gives π/2, with cos 0 and sin 1.
                double angle = (((bin * 6.283185307179586d) * n) / N_FFT);
                this.cosTable[bin][n] = Math.cos(angle);
                this.sinTable[bin][n] = Math.sin(angle);
            }
            bin++;
        }
    }

    /**
     * Linear below 1000 Hz at 200/3 Hz per mel, so 1000 Hz maps to 15 mel. Above that the scale is
     * logarithmic with 27 mel per factor of 6.4, so 6400 Hz maps to 42.
     */
    public static double hzToMel(double hz) {
        if (hz < 1000.0d) {
            return hz / 66.66666666666667d;
        }
        return (Math.log(hz / 1000.0d) / (Math.log(6.4d) / 27.0d)) + 14.999999999999998d;
    }

    public static double melToHz(double mel) {
        // 15 mel is the image of 1000 Hz, so the two branches meet there and this inverts hzToMel.
        if (mel < 14.999999999999998d) {
            return 66.66666666666667d * mel;
        }
        return 1000.0d * Math.exp((Math.log(6.4d) / 27.0d) * (mel - 14.999999999999998d));
    }

    public final void initMelFilterBank() {
        // 80 filters need 82 edge points, because filter m spans points m, m+1 and m+2.
        int pointCount = N_MELS + 1 + 1;
        double[] melPoints = new double[pointCount];
        // The top edge is 8000 Hz, the Nyquist frequency at 16 kHz; hzToMel(8000) ≈ 15 +
        // 27·ln8/ln6.4 ≈ 45.25.
        double maxMel = hzToMel(8000.0d);
        for (int i = 0; i < pointCount; i++) {
            // Points are spaced evenly in mel, about 45.25/81 ≈ 0.56 mel apart, so the low filters
            // are narrow in Hz and the high ones wider.
            melPoints[i] = (i * maxMel) / (pointCount - 1.0d);
        }
        double[] hzPoints = new double[pointCount];
        for (int i = 0; i < pointCount; i++) {
            hzPoints[i] = melToHz(melPoints[i]);
        }
        for (int mel = 0; mel < N_MELS; mel++) {
            double lowerHz = hzPoints[mel];
            double centerHz = hzPoints[mel + 1];
            double upperHz = hzPoints[mel + 2];
            this.melFilterBank[mel] = new float[201];
            double bandWidth = Math.max(1.0E-12d, upperHz - lowerHz);
            for (int bin = 0; bin < 201; bin++) {
                // Bins are 40 Hz apart, so bin 200 sits at 8000 Hz.
                double binHz = (bin * 16000.0d) / N_FFT;
                // A triangle rising from 0 at lowerHz to 1 at centerHz and falling to 0 at
                // upperHz, with negatives clamped to 0. It is then scaled by 2/(upper−lower), so
                // wider filters get lower peaks. The 1e-12 clamps avoid division by zero when
                // edges coincide.
                this.melFilterBank[mel][bin] = (float) (Math.max(0.0d, Math.min((binHz - lowerHz) / Math.max(1.0E-12d, centerHz - lowerHz), (upperHz - binHz) / Math.max(1.0E-12d, upperHz - centerHz))) * (2.0d / bandWidth));
            }
        }
    }

    public float[] computeMelSpectrogram(short[] pcm) {
        // Zero-filled buffer: shorter input is padded with silence, longer input is cut at 480000
        // samples, and null input gives an all-silence spectrogram.
        float[] samples = new float[TARGET_SAMPLES];
        if (pcm != null) {
            int count = Math.min(pcm.length, TARGET_SAMPLES);
            for (int i = 0; i < count; i++) {
                // Scales 16-bit samples into [-1, 1).
                samples[i] = ((float) pcm[i]) / 32768.0f;
            }
        }
        // 80 × 3000 values stored mel-major, at index mel·3000 + frame.
        float[] logMel = new float[240000];
        double[] frame = new double[N_FFT];
        float[] power = new float[201];
        // Starts at the most negative float, so the first value always becomes the maximum.
        float maxLogMel = -3.4028235E38f;
        for (int frameIndex = 0; frameIndex < N_FRAMES; frameIndex++) {
            // Frame f is centred on sample 160·f and so starts 200 samples earlier. Frame 0 starts
            // at -200 and depends on reflect padding.
            fillWindowedFrame(samples, (frameIndex * 160) - 200, frame);
            computePowerSpectrum(frame, power);
            for (int mel = 0; mel < N_MELS; mel++) {
                float energy = 0.0f;
                for (int bin = 0; bin < 201; bin++) {
                    energy += power[bin] * this.melFilterBank[mel][bin];
                }
                // Energy is floored at 1e-10 before log10, so a silent frame yields -10 instead of
                // -infinity.
                float log10 = (float) Math.log10(Math.max(1.0E-10f, energy));
                logMel[(mel * N_FRAMES) + frameIndex] = log10;
                if (log10 > maxLogMel) {
                    maxLogMel = log10;
                }
            }
        }
        float floor = maxLogMel - 8.0f;
        for (int i = 0; i < 240000; i++) {
            // With maximum m, values are clamped to [m−8, m] and then mapped by (x+4)/4; for
            // example, m = 0 maps the range to [-1, 1].
            logMel[i] = (Math.max(logMel[i], floor) + 4.0f) / 4.0f;
        }
        return logMel;
    }

    // Copies one frame with reflect padding at both ends and applies the Hann window.
    public final void fillWindowedFrame(float[] samples, int start, double[] frame) {
        for (int n = 0; n < N_FFT; n++) {
            int index = start + n;
            if (index < 0) {
                // Reflects without repeating the edge sample: -1 becomes 1 and -200 becomes 200.
                index = -index;
            } else if (index >= samples.length) {
                // Mirrors around the last sample: length becomes length−2, and length+1 becomes
                // length−3.
                index = (samples.length * 2) - index - 2;
            }
            // Any index still out of range after one reflection reads as 0.
            frame[n] = (index < 0 || index >= samples.length ? 0.0f : samples[index]) * this.hannWindow[n];
        }
    }

    /**
     * Direct DFT costing 201 × 400 multiply-adds per frame, using the precomputed tables. |X[k]|²
     * for bins 0..200 is written into the caller's array.
     */
    public final void computePowerSpectrum(double[] frame, float[] power) {
        for (int bin = 0; bin < 201; bin++) {
            double real = 0.0d;
            double imag = 0.0d;
            for (int n = 0; n < N_FFT; n++) {
                double sample = frame[n];
                real += this.cosTable[bin][n] * sample;
                imag -= sample * this.sinTable[bin][n];
            }
            power[bin] = (float) ((real * real) + (imag * imag));
        }
    }
}
