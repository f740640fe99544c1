/*
 * Sends recorded speech to a remote speech-recognition service over a WebSocket and returns the
 * recognized text. recognize opens the socket with the shared OkHttpClient. Its listener runs on
 * an OkHttp thread: it sends a gzip-compressed JSON config frame, then the audio in
 * gzip-compressed chunks, and incoming result frames update one-element arrays. The calling thread
 * reads those arrays after a CountDownLatch is released or 20 seconds pass. Every frame has a
 * 12-byte header written by buildFrame and read through readFrameInt. A separate lock-guarded
 * buffer collects little-endian PCM bytes between startUtterance and endUtterance or
 * clearUtterance.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import lombok.SneakyThrows;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public abstract class DoubaoAsrClient {
    /**
     * One client shared by every recognize call: 10 s to connect, 30 s per read, with a
     * BackendHost interceptor added.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10L, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30L, java.util.concurrent.TimeUnit.SECONDS)
            .addInterceptor(new BackendHost())
            .build();

    /**
     * Only runs the credential check for its log line; the result is dropped and nothing is thrown
     * when credentials are incomplete.
     */
    public static void validateCredentials() {
        getCredentials();
    }

    /**
     * Returns null, after logging, unless isVolcanoComplete holds, so every caller must handle
     * null.
     */
    public static CloudConfigManager.CloudConfig getCredentials() {
        CloudConfigManager.CloudConfig credentials = CloudConfigManager.getConfig();
        if (!credentials.isVolcanoComplete()) {
            AppLog.log("Doubao ASR credentials are incomplete");
            return null;
        }
        return credentials;
    }

    /**
     * Guards every read and write of utteranceBuffer.
     */
    public static final Object lock = new Object();
    /**
     * Null means no utterance is open; writeAudio then throws.
     */
    public static java.io.ByteArrayOutputStream utteranceBuffer;

    /**
     * Replaces any earlier buffer with an empty one, so bytes from an unfinished utterance are
     * lost; the credential result is ignored.
     */
    public static void startUtterance() {
        getCredentials();
        synchronized (lock) {
            utteranceBuffer = new java.io.ByteArrayOutputStream();
        }
    }

    /**
     * Null audio or a length of zero or less is ignored. Only min(length, audio.length) samples
     * are written, two bytes each with the low byte first: 0x1234 gives 0x34 then 0x12, and -1
     * gives 0xFF, 0xFF.
     */
    public static void writeAudio(short[] audio, int length) throws IOException {
        if (audio == null || length <= 0) {
            return;
        }
        synchronized (lock) {
            if (utteranceBuffer == null) throw new IOException("ASR utterance not started");
            for (int i = 0; i < Math.min(length, audio.length); i++) {
                utteranceBuffer.write(audio[i] & 0xFF);
                utteranceBuffer.write((audio[i] >>> 8) & 0xFF);
            }
        }
    }

    /**
     * Drops the buffered bytes without returning them.
     */
    public static void endUtterance() {
        clearUtterance();
    }

    public static void clearUtterance() {
        synchronized (lock) {
            utteranceBuffer = null;
        }
    }

    @SneakyThrows
    public static String recognize(byte[] pcm) {
        CloudConfigManager.CloudConfig credentials = getCredentials();
        if (pcm.length == 0) return "";
        if (credentials == null) return null;
        // One-element arrays let the listener callbacks, on another thread, hand results back. The
        // latch is released by whichever comes first: a final result, an error frame, a close, a
        // failure or a send error.
        CountDownLatch latch = new CountDownLatch(1);
        String[] text = {""};
        String[] error = {""};
        Throwable[] failure = {null};
        Request request = new Request.Builder()
                .url("wss://openspeech.bytedance.com/api/v3/sauc/bigmodel")
                .header("X-Api-App-Key", credentials.getVolcanoAppId())
                .header("X-Api-Access-Key", credentials.getVolcanoAccessToken())
                .header("X-Api-Resource-Id", credentials.getVolcanoAsrResourceId())
                .header("X-Api-Connect-Id", UUID.randomUUID().toString())
                .build();
        WebSocket socket = httpClient.newWebSocket(request, new WebSocketListener() {
            // Starts at 2 because the config frame uses sequence 1.
            public int sequence = 2;

            @Override
            public void onOpen(WebSocket s, Response response) {
                try {
                    JSONObject user = new JSONObject().put("uid", "gameskill_android");
                    JSONObject audioMeta = new JSONObject()
                            .put("format", "pcm")
                            .put("rate", 16000)
                            .put("bits", 16)
                            .put("channel", 1)
                            .put("codec", "raw");
                    JSONObject requestObject = new JSONObject()
                            .put("model_name", "bigmodel")
                            .put("enable_punc", true)
                            .put("enable_itn", true);
                    JSONObject config = new JSONObject()
                            .put("user", user)
                            .put("audio", audioMeta)
                            .put("request", requestObject);
                    // Config frame: message type 1, flags 1, serialization 1, compression 1
                    // (gzip), sequence 1.
                    s.send(ByteString.of(buildRequestFrame(0x1, 0x1, 0x1, 0x1, 0x1, gzipPayload(config.toString().getBytes(StandardCharsets.UTF_8)))));

                    int offset = 0;
                    while (offset < pcm.length) {
                        // Chunks are at most 3200 bytes of pcm. For 7000 bytes this sends 3200
                        // with sequence 2, 3200 with sequence 3, then 600 with flags 3 and
                        // sequence -4.
                        int sampleCount = Math.min(3200,
                                pcm.length - offset);
                        boolean last = offset + sampleCount >= pcm.length;
                        byte[] chunk = new byte[sampleCount];
                        System.arraycopy(pcm, offset, chunk, 0, sampleCount);
                        int flags = last ? 0x3 : 0x1;
                        // The final audio packet carries the negated sequence number.
                        int sequenceValue = last ? -sequence : sequence;
                        s.send(ByteString.of(buildRequestFrame(0x2, flags, 0x1, 0x1, sequenceValue, gzipPayload(chunk))));
                        if (!last) sequence++;
                        offset += sampleCount;
                    }
                } catch (Throwable throwable) {
                    // A failure while building or sending ends the wait with the error text and
                    // closes with normal code 1000.
                    error[0] = throwable.toString();
                    latch.countDown();
                    s.close(1000, "send_failed");
                }
            }

            @Override
            public void onMessage(WebSocket s, ByteString bytes) {
                handleFrame(bytes.toByteArray());
            }

            @Override
            public void onClosed(WebSocket s, int code, String reason) {
                // If the socket closes before a final frame, text holds the last non-empty partial
                // result, or "".
                latch.countDown();
            }

            @Override
            public void onFailure(WebSocket s, Throwable t, Response res) {
                // Checked before error, so a connection failure takes precedence in the result.
                failure[0] = t;
                latch.countDown();
            }

            public final void handleFrame(byte[] data) {
                try {
                    // Frames shorter than the 12-byte header are ignored. Bytes 4-7 are read as
                    // the sequence and bytes 8-11 as the payload size, both big-endian.
                    if (data.length < 12) return;
                    int messageType = (data[1] >>> 4) & 0x0F;
                    int flags = data[1] & 0x0F;
                    // This is the low nibble of byte 2, the position buildFrame fills with
                    // compression; a value of 1 means the payload is gunzipped below.
                    int serialization = data[2] & 0x0F;
                    int sequenceValue = readFrameInt(data, 4);
                    int payloadSize = readFrameInt(data, 8);
                    if (messageType == 0x0F) {
                        // Type 0x0F carries UTF-8 error text, cut to the bytes actually present.
                        error[0] = new String(data, 12, Math.min(payloadSize, data.length - 12), StandardCharsets.UTF_8);
                        latch.countDown();
                        return;
                    }
                    // Only types 0x09 and 0x0B are parsed for text; other types are skipped.
                    if (messageType != 0x09 && messageType != 0x0B) return;
                    // Clamps the declared size to between 0 and the bytes after the header, so a
                    // wrong size cannot read past the array.
                    int safeSize = Math.max(0, Math.min(payloadSize, data.length - 12));
                    byte[] payload = new byte[safeSize];
                    System.arraycopy(data, 12, payload, 0, payload.length);
                    if (payload.length > 0) {
                        byte[] json = serialization == 0x1 ? gunzipPayload(payload) : payload;
                        JSONObject object = new JSONObject(new String(json, StandardCharsets.UTF_8));
                        JSONObject result = object.optJSONObject("result");
                        String value = result == null ? object.optString("text", "") : result.optString("text", "");
                        // Empty text never overwrites an earlier value, so the latest non-empty
                        // result wins.
                        if (!value.isEmpty()) text[0] = value;
                    }
                    // A negative sequence or flags 3 marks the last response and ends the wait.
                    if (sequenceValue < 0 || flags == 0x3) {
                        latch.countDown();
                    }
                } catch (Throwable throwable) {
                    // Gunzip or JSON failures become the error result.
                    error[0] = throwable.toString();
                    latch.countDown();
                }
            }
        });
        try {
            // A timeout throws rather than returning null.
            if (!latch.await(20, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new IOException("Doubao ASR response timeout");
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
            throw new IOException("Doubao ASR interrupted", exception);
        } finally {
            // Runs on every path, including success, so the socket never outlives the call.
            socket.cancel();
        }
        if (failure[0] != null) {
            ErrorLog.log("Doubao ASR connection failed", failure[0]);
            return null;
        }
        if (!android.text.TextUtils.isEmpty(error[0])) {
            ValueLogger.log("Doubao ASR: ", error[0]);
            return null;
        }
        // Logs only the text length.
        Log.i("VolcanoAsr", "recognized Chinese audio chars=" + text[0].length());
        return text[0].trim();
    }

    /**
     * Converts every sample to two little-endian bytes; null returns "", and an empty array
     * reaches recognize's empty-input case.
     */
    public static String recognizeShorts(short[] audio) {
        if (audio == null) return "";
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(audio.length * 2);
        for (short sample : audio) {
            output.write(sample & 0xFF);
            output.write((sample >>> 8) & 0xFF);
        }
        return recognize(output.toByteArray());
    }

    /**
     * Delegates to buildFrame unchanged.
     */
    public static byte[] buildRequestFrame(int messageType, int flags, int serialization, int compression, int sequence, byte[] payload) throws IOException {
        return buildFrame(messageType, flags, serialization, compression, sequence, payload);
    }

    /**
     * Delegates to gunzip.
     */
    public static byte[] gunzipPayload(byte[] data) throws IOException {
        return gunzip(data);
    }

    /**
     * Delegates to gzip.
     */
    public static byte[] gzipPayload(byte[] data) throws IOException {
        return gzip(data);
    }

    /**
     * Delegates to readInt32.
     */
    public static int readFrameInt(byte[] value, int start) {
        return readInt32(value, start);
    }

    // Header bytes: version/header size, type/flags, serialization/compression, reserved.
    public static byte[] buildFrame(int messageType, int flags, int serialization, int compression, int sequence, byte[] payload) throws IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        // The frame is 12 + payload.length bytes long. Type/flags and serialization/compression
        // are packed as nibbles, so each value must fit in 0-15; the config frame starts 0x11 0x11
        // 0x11 0x00.
        output.write(0x11);
        output.write((messageType << 4) | flags);
        output.write((serialization << 4) | compression);
        output.write(0);
        writeInt32Be(output, sequence);
        writeInt32Be(output, payload.length);
        output.write(payload);
        return output.toByteArray();
    }

    /**
     * Big-endian read of bytes start to start+3; all four must exist. FF FF FF FC gives -4.
     */
    public static int readInt32(byte[] value, int start) {
        return ((value[start] & 0xFF) << 24)
                | ((value[start + 1] & 0xFF) << 16)
                | ((value[start + 2] & 0xFF) << 8)
                | (value[start + 3] & 0xFF);
    }

    /**
     * Big-endian write: -4 becomes FF FF FF FC.
     */
    public static void writeInt32Be(java.io.ByteArrayOutputStream output, int value) {
        output.write((value >>> 24) & 0xFF);
        output.write((value >>> 16) & 0xFF);
        output.write((value >>> 8) & 0xFF);
        output.write(value & 0xFF);
    }

    public static byte[] gzip(byte[] data) throws IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so toByteArray must come after the try
        // block.
        try (java.io.OutputStream gzip = new java.util.zip.GZIPOutputStream(output)) {
            gzip.write(data);
        }
        return output.toByteArray();
    }

    /**
     * Reads until end of stream; input that is not gzip throws an IOException.
     */
    public static byte[] gunzip(byte[] data) throws IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPInputStream gzip = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(data))) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = gzip.read(buffer)) >= 0) output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
