/*
 * Builds a display label that appends the latency rounded down to a 50 ms bucket, plus a signature
 * key. The key joins the label, the entry count and each entry's trimmed value, so equal labels
 * with equal entry values produce equal keys.
 */
package com.cyrato.gameskill.service;

import java.util.List;
import java.util.Locale;

import unnamed.TraceEntry;

/** 标签工具：按 50ms 延迟桶生成标签文本，并把条目压成签名 key。 */
public abstract class TraceLabels {

    public static final class Label {
        public final String text;
        public final String key;

        public Label(String text, String key) {
            this.text = text;
            this.key = key;
        }
    }

    public static Label buildLabel(String base, long latencyMs, List<TraceEntry> traceEntries) {
        // Example: base "Hit", latency 137 and entries with values "a " and null give the text
        // "Hit · 100ms" and the key "Hit · 100ms|count=2|a|-".
        String label = base == null ? "" : base;
        long bucket = bucketMs(latencyMs);
        // A negative latency yields bucket -1, and the label then keeps the base text unchanged.
        if (bucket >= 0) {
            label = String.format(Locale.US, "%s · %dms", label, bucket);
        }
        StringBuilder key = new StringBuilder(label);
        // A null list is recorded as count=0 with no entry segments.
        int size = traceEntries == null ? 0 : traceEntries.size();
        key.append("|count=").append(size);
        if (traceEntries != null) {
            for (TraceEntry entry : traceEntries) {
                key.append('|');
                String value = entry == null ? null : entry.value;
                key.append(value == null ? "-" : value.trim());
            }
        }
        return new Label(label, key.toString());
    }

    public static long bucketMs(long latencyMs) {
        if (latencyMs < 0) {
            return -1;
        }
        // Integer division rounds down to the 50 ms bucket: 137 gives 100, 49 gives 0 and 50 gives
        // 50.
        return (latencyMs / 50) * 50;
    }

}
