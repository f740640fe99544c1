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
        this.cosTable = new double[201][];
        this.sinTable = new double[201][];
        this.melFilterBank = new float[N_MELS][];
        initHannWindow();
        initTrigTables();
        initMelFilterBank();
    }

    public final void initHannWindow() {
        for (int i = 0; i < N_FFT; i++) {
            this.hannWindow[i] = 0.5d - (Math.cos((6.283185307179586d * ((double) i)) / 400.0d) * 0.5d);
        }
    }

    public final void initTrigTables() {
        int i = 0;
        while (i < 201) {
            this.cosTable[i] = new double[N_FFT];
            this.sinTable[i] = new double[N_FFT];
            for (int i2 = 0; i2 < N_FFT; i2++) {
                double d = (((((double) i) * 6.283185307179586d) * ((double) i2)) / 400.0d);
                this.cosTable[i][i2] = Math.cos(d);
                this.sinTable[i][i2] = Math.sin(d);
            }
            i++;
        }
    }

    public static double hzToMel(double d) {
        if (d < 1000.0d) {
            return d / 66.66666666666667d;
        }
        return (Math.log(d / 1000.0d) / (Math.log(6.4d) / 27.0d)) + 14.999999999999998d;
    }

    public static double melToHz(double d) {
        if (d < 14.999999999999998d) {
            return 66.66666666666667d * d;
        }
        return 1000.0d * Math.exp((Math.log(6.4d) / 27.0d) * (d - 14.999999999999998d));
    }

    public final void initMelFilterBank() {
        int i = N_MELS;
        int i2 = i + 1 + 1;
        double[] melPoints = new double[i2];
        double maxMel = hzToMel(8000.0d);
        for (int i3 = 0; i3 < i2; i3++) {
            melPoints[i3] = (((double) i3) * maxMel) / (((double) i2) - 1.0d);
        }
        double[] hzPoints = new double[i2];
        for (int i4 = 0; i4 < i2; i4++) {
            hzPoints[i4] = melToHz(melPoints[i4]);
        }
        for (int i5 = 0; i5 < i; i5++) {
            double d = hzPoints[i5];
            double d2 = hzPoints[i5 + 1];
            double d3 = hzPoints[i5 + 2];
            this.melFilterBank[i5] = new float[201];
            double max = Math.max(1.0E-12d, d3 - d);
            for (int i6 = 0; i6 < 201; i6++) {
                double d4 = (((double) i6) * 16000.0d) / 400.0d;
                this.melFilterBank[i5][i6] = (float) (Math.max((double) 0.0f, Math.min((d4 - d) / Math.max(1.0E-12d, d2 - d), (d3 - d4) / Math.max(1.0E-12d, d3 - d2))) * (2.0d / max));
            }
        }
    }

    public float[] computeMelSpectrogram(short[] pcm) {
        float[] samples = new float[TARGET_SAMPLES];
        if (pcm != null) {
            int min = Math.min(pcm.length, (int) TARGET_SAMPLES);
            for (int i = 0; i < min; i++) {
                samples[i] = ((float) pcm[i]) / 32768.0f;
            }
        }
        float[] logMel = new float[240000];
        double[] frame = new double[N_FFT];
        float[] power = new float[201];
        float f = -3.4028235E38f;
        for (int i2 = 0; i2 < 3000; i2++) {
            fillWindowedFrame(samples, (i2 * 160) - 200, frame);
            computePowerSpectrum(frame, power);
            for (int i3 = 0; i3 < N_MELS; i3++) {
                float f2 = 0.0f;
                for (int i4 = 0; i4 < 201; i4++) {
                    f2 += power[i4] * this.melFilterBank[i3][i4];
                }
                float log10 = (float) Math.log10((double) Math.max(1.0E-10f, f2));
                logMel[(i3 * N_FRAMES) + i2] = log10;
                if (log10 > f) {
                    f = log10;
                }
            }
        }
        float f3 = f - 8.0f;
        for (int i5 = 0; i5 < 240000; i5++) {
            logMel[i5] = (Math.max(logMel[i5], f3) + 4.0f) / 4.0f;
        }
        return logMel;
    }

    // Copies one frame with reflect padding at both ends and applies the Hann window.
    public final void fillWindowedFrame(float[] samples, int start, double[] frame) {
        for (int i2 = 0; i2 < N_FFT; i2++) {
            int i3 = start + i2;
            if (i3 < 0) {
                i3 = -i3;
            } else if (i3 >= samples.length) {
                i3 = (samples.length * 2) - i3 - 2;
            }
            frame[i2] = (i3 < 0 || i3 >= samples.length ? 0.0f : samples[i3]) * this.hannWindow[i2];
        }
    }

    public final void computePowerSpectrum(double[] frame, float[] power) {
        for (int i = 0; i < 201; i++) {
            double d = 0.0d;
            double d2 = 0.0d;
            for (int i2 = 0; i2 < N_FFT; i2++) {
                double d3 = this.cosTable[i][i2];
                double d4 = frame[i2];
                d += d3 * d4;
                d2 -= d4 * this.sinTable[i][i2];
            }
            power[i] = (float) ((d * d) + (d2 * d2));
        }
    }
}
