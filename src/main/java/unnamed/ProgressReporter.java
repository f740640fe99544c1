package unnamed;

import com.cyrato.gameskill.modeldownload.ModelDownloadService;

/**
 * Turns the bytes downloaded for one model into overall "running" progress. offset is the number
 * of bytes of the models already downloaded in this run and total the bytes of the whole run; the
 * download share of the bar runs from 0 to 95 percent, the rest is left for finalizing.
 */
public final class ProgressReporter implements ProgressListener {
    private final ModelDownloadService service;
    private final long offset;
    private final long total;
    private int lastPercent = -1;

    public ProgressReporter(ModelDownloadService service, long offset, long total) {
        this.service = service;
        this.offset = offset;
        this.total = total;
    }

    @Override
    public void onProgress(long progress) {
        int percent = total <= 0L ? 0 : (int) Math.min(94L, (offset + progress) * 95L / total);
        // Only whole-percent changes are published, so the broadcast and notification are not
        // flooded while bytes stream in.
        if (percent == lastPercent) {
            return;
        }
        lastPercent = percent;
        service.publishProgress("running", service.getString(StringRes.downloadingMessage, percent), percent);
    }
}
