/*
 * Turns text into speech by posting it with cloud-config credentials to a TTS HTTP endpoint,
 * decoding the Base64 PCM in the JSON reply, and playing it through an AudioTrack at 24 kHz,
 * 16-bit mono. synthesizeAndPlay blocks the calling thread for the request and the playback. It
 * hands the bytes to playPcm, which streams them in chunks or switches to a static track for short
 * clips; both paths wait in drainPlayback. Between steps the callback is polled through
 * cancelIfRequested, and it gets onStart, onFirstAudio with latency, and onComplete with the clip
 * length.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class DoubaoTtsPlayer
{
public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
/**
 * One client shared by every call: 10 s connect timeout, 30 s read timeout, and the BackendHost
 * interceptor on each request.
 */
public static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
		.connectTimeout(10L, TimeUnit.SECONDS)
		.readTimeout(30L, TimeUnit.SECONDS)
		.addInterceptor(new BackendHost())
		.build();

/**
 * The result is discarded, so the call only loads the config and logs if the credentials are
 * incomplete.
 */
public static void prefetchCredentials()
{
	loadCredentials();
}

@SuppressWarnings("EmptyMethod")
public static void releaseIdle()
{
}

@SuppressWarnings("EmptyMethod")
public static void releaseAll()
{
}

/**
 * Only logs; the interrupt flag stays set and the method returns normally, so callers keep
 * running.
 */
public static void checkInterrupted()
{
	if (!Thread.currentThread().isInterrupted()) return;
	AppLog.log("Doubao TTS playback interrupted");
}

public static void synthesizeAndPlay(String text, CartesiaTtsPlayer.PlaybackCallback callback) throws IOException
{
	String trimmedText = text == null ? "" : text.trim();
	// Blank or null text returns before any callback or network work.
	if (TextUtils.isEmpty(trimmedText) || cancelIfRequested(callback)) return;
	CloudConfigManager.CloudConfig config = loadCredentials();

	if (callback != null) callback.onStart();
	if (cancelIfRequested(callback)) return;
	JSONObject json;
	try
	{
		// The audio block asks for raw PCM at 24000 Hz, which must match the fixed AudioTrack
		// format in createAudioTrack; reqid is a fresh UUID per call.
		json = new JSONObject()
		.put("app", new JSONObject()
		.put("appid", config.getVolcanoAppId())
		.put("token", config.getVolcanoAccessToken())
		.put("cluster", "volcano_tts"))
		.put("user", new JSONObject().put("uid", "gameskill_android"))
		.put("audio", new JSONObject()
		.put("voice_type", config.getVolcanoTtsVoiceType())
		.put("encoding", "pcm")
		.put("speed_ratio", 1.05d)
		.put("sample_rate", 24000))
		.put("request", new JSONObject()
		.put("reqid", UUID.randomUUID().toString())
		.put("text", text)
		.put("text_type", "plain")
		.put("operation", "query"));
	}
	catch (Exception e)
	{
		// JSON build errors are rethrown as IOException so callers handle a single exception type.
		ErrorLog.log("build Doubao TTS request failed", e);
		throw new IOException("build Doubao TTS request failed", e);
	}
	// The token goes both in the body and in an Authorization header whose scheme is joined to it
	// by a semicolon.
	Request request = new Request.Builder()
	.url("https://openspeech.bytedance.com/api/v1/tts")
	.header("Authorization", "Bearer;" + config.getVolcanoAccessToken())
	.post(RequestBody.create(json.toString(), JSON_MEDIA_TYPE))
	.build();
	// Taken before the call so the latency passed to onFirstAudio includes network time.
	long startedAt = System.currentTimeMillis();
	try (Response response = HTTP_CLIENT.newCall(request).execute())
	{
		if (cancelIfRequested(callback)) return;
		if (!response.isSuccessful() || response.body() == null)
		{
			throw new IOException("Doubao TTS HTTP " + response.code());
		}
		JSONObject responseBody = new JSONObject(response.body().string());
		// A missing or empty data field becomes an IOException rather than an empty clip.
		String audioBase64 = responseBody.optString("data", "");
		if (audioBase64.isEmpty()) throw new IOException("Doubao TTS returned no audio");
		byte[] pcm = Base64.decode(audioBase64, Base64.DEFAULT);
		// onComplete fires only if playback finished; e.g. 48000 bytes give 48000 × 1000 / 48000 =
		// 1000 ms.
		if (!playPcm(pcm, callback, startedAt) || callback == null) return;
		// 16-bit mono PCM at 24 kHz: two bytes per frame
		callback.onComplete(pcm.length * 1000L / (24000L * 2L));
	}
	catch (JSONException e)
	{
		ErrorLog.log("parse Doubao TTS response failed", e);
		throw new IOException("parse Doubao TTS response failed", e);
	}
}

public static boolean playPcm(byte[] pcm, CartesiaTtsPlayer.PlaybackCallback callback, long requestStartedAt) throws IOException
{
	if (cancelIfRequested(callback)) return false;
	int sampleRate = 24000;
	int channelMask = AudioFormat.CHANNEL_OUT_MONO;
	int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	// A value of zero or below is an error code from getMinBufferSize, not a size.
	int minimumBuffer = AudioTrack.getMinBufferSize(sampleRate, channelMask, audioFormat);
	if (minimumBuffer <= 0) {
		AppLog.log("invalid AudioTrack buffer");
		return false;
	}
	// Twice the minimum, but never under 8192 bytes.
	int bufferSize = Math.max(minimumBuffer * 2, 8192);
	AudioTrack track = null;
	try
	{
		track = createAudioTrack(bufferSize, AudioTrack.MODE_STREAM);
		if (cancelIfRequested(callback)) return false;
		// The start threshold covers at most the first 4096 bytes; e.g. a 1000-byte clip gives 500
		// frames, and the floor of 1 frame keeps the threshold valid.
		int startupBytes = Math.min(pcm.length, 4096);
		int targetStartFrames = Math.max(1, startupBytes / 2);
		// Before API 31 there is no start threshold, so the buffer size in frames is set instead;
		// either call returns the value actually applied, which can exceed the request.
		int actualStartFrames = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
		? track.setStartThresholdInFrames(targetStartFrames)
		: track.setBufferSizeInFrames(targetStartFrames);
		if (actualStartFrames <= 0) throw new IOException("AudioTrack start threshold failed");
		// The clip is shorter than the start threshold: play it from a static buffer instead
		if (actualStartFrames > pcm.length / 2)
		{
			track.release();
			// Cleared first so that if building the static track throws, the finally block does
			// not release the old track a second time.
			track = null;
			track = createAudioTrack(pcm.length, AudioTrack.MODE_STATIC);
			return playStaticBuffer(track, pcm, callback, requestStartedAt);
		}
		if (cancelIfRequested(callback)) return false;
		track.play();
		// Writes at most 4096 bytes per call and advances by the count actually written, which can
		// be smaller.
		for (int offset = 0; offset < pcm.length;)
		{
			checkInterrupted();
			// Cancellation is polled only before the first chunk; once audio is flowing the loop
			// runs to the end.
			if (offset == 0 && cancelIfRequested(callback)) return false;

			int written = track.write(pcm, offset, Math.min(4096, pcm.length - offset));
			if (written <= 0) throw new IOException("AudioTrack write failed");
			// Reported once, after the first successful write, clamped at zero in case the wall
			// clock moves backwards.
			if (offset == 0 && callback != null)
			{
				callback.onFirstAudio(Math.max(0L, System.currentTimeMillis() - requestStartedAt));
			}
			offset += written;
		}
		// Waits for queued audio to finish before stop.
		drainPlayback(track, pcm.length);
		track.stop();
		return true;
	}
	finally
	{
		// Releases whichever track is current, on success, early return or exception.
		if (track != null) track.release();
	}
}

public static AudioTrack createAudioTrack(int bufferSize, int mode)
{
	return new AudioTrack.Builder()
	.setAudioAttributes(new AudioAttributes.Builder()
	.setUsage(AudioAttributes.USAGE_ASSISTANT)
	.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
	.build())
	.setAudioFormat(new AudioFormat.Builder()
	.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
	.setSampleRate(24000)
	.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
	.build())
	.setBufferSizeInBytes(bufferSize)
	.setTransferMode(mode)
	.build();
}

public static boolean playStaticBuffer(AudioTrack track, byte[] pcm, CartesiaTtsPlayer.PlaybackCallback callback, long requestStartedAt)
{
	if (cancelIfRequested(callback)) return false;
	checkInterrupted();
	// A static track must hold the whole clip before play, so it is written in one call.
	int written = track.write(pcm, 0, pcm.length);
	if (written != pcm.length) {
		AppLog.log("AudioTrack static write incomplete");
		return false;
	}
	if (cancelIfRequested(callback)) return false;
	checkInterrupted();
	track.play();
	if (callback != null)
	{
		callback.onFirstAudio(Math.max(0L, System.currentTimeMillis() - requestStartedAt));
	}
	drainPlayback(track, written);
	track.stop();
	return true;
}

/**
 * Polls the playback head every 20 ms until it reaches the written frame count, or until the clip
 * length plus 500 ms passes; e.g. 48000 bytes give 24000 frames and a 1500 ms deadline.
 */
public static void drainPlayback(AudioTrack track, int writtenBytes)
{
	long totalFrames = writtenBytes / 2L;
	long estimatedDurationMillis = 1000L * totalFrames / 24000L + 500L;
	long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(estimatedDurationMillis);
	while (true)
	{
		checkInterrupted();
		// The playback head is an unsigned 32-bit frame counter
		long playbackFrame = track.getPlaybackHeadPosition() & 0xffffffffL;
		if (playbackFrame >= totalFrames) return;
		if (System.nanoTime() >= deadline) {
			AppLog.log("Doubao TTS playback drain timed out");
			return;
		}

		try
		{
			Thread.sleep(20L);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag that sleep cleared, then stops waiting.
			Thread.currentThread().interrupt();
			ErrorLog.log("Doubao TTS playback interrupted", e);
			return;
		}
	}
}

public static CloudConfigManager.CloudConfig loadCredentials()
{
	CloudConfigManager.CloudConfig config = CloudConfigManager.getConfig();
	if (config.isVolcanoComplete()) return config;
	AppLog.log("Doubao TTS credentials are incomplete");
	// Callers receive null when the credentials are incomplete.
	return null;
}

public static boolean cancelIfRequested(CartesiaTtsPlayer.PlaybackCallback callback)
{
	// A null callback never cancels; each check that finds a stop request sends onStop, and every
	// caller returns right after.
	if (callback == null || callback.shouldContinue()) return false;
	callback.onStop();
	return true;
}
}
