/*
 * Keeps a user's memory records in step between the local MemoryDatabase and a backend, as a
 * WorkManager job. enqueueSync schedules one unique run that needs a network connection. doWork
 * pulls server changes page by page from a per-user cursor stored in SharedPreferences, queues
 * local candidates into an outbox, uploads pending outbox entries as insert or delete calls, then
 * pulls once more. On an upload conflict the entry is requeued, after a fresh pull for code 40901,
 * and transient failures get a later retry time through markRetry. buildRequest makes every call a
 * JSON POST that carries the user's bearer token.
 */
package com.cyrato.gameskill.data.local.memory;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrato.gameskill.data.local.memory.vo.MemorySyncOutboxVO;
import com.cyrato.gameskill.data.model.vo.LoginData;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import unnamed.AppLogger;
import unnamed.BackendHost;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import com.google.gson.Gson;
import okhttp3.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import okhttp3.MediaType;
import unnamed.MemoryDatabase;
import androidx.work.NetworkType;
import okhttp3.OkHttpClient;
import androidx.work.OneTimeWorkRequest;
import okhttp3.RequestBody;
import okhttp3.Response;
import unnamed.UserStore;
import androidx.work.WorkManager;

public final class MemorySyncWorker extends Worker {
    public final Gson gson = new Gson();
    /**
     * callTimeout caps the whole call, connect included, at 20 s, so the 30 s connect timeout can
     * never be reached in full. Every call goes through the BackendHost interceptor.
     */
    public final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(new BackendHost())
            .build();

    public MemorySyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * All runs share the unique name "memory_sync_immediate". APPEND_OR_REPLACE chains a new
     * request after unfinished work of that name, and replaces the chain if that work already
     * failed or was cancelled. When doWork returns retry, the run is retried with exponential
     * backoff from 10 s. The tag records the caller's reason.
     */
    public static void enqueueSync(@NonNull Context context, @NonNull String reason) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MemorySyncWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .addTag("memory_sync_reason:" + reason)
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork("memory_sync_immediate", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        LoginData loginData = UserStore.getInstance().getLoginData();
        // With no usable login there is nothing to sync, so the job reports success rather than
        // retry and WorkManager does not keep rescheduling it.
        if (loginData == null || loginData.getUserId() == null || loginData.getUserId() <= 0
                || loginData.getAccessToken() == null || loginData.getAccessToken().trim().isEmpty()) {
            return Result.success();
        }
        String userId = String.valueOf(loginData.getUserId());
        String baseUrl = "https://admin.sync.example";
        String accessToken = loginData.getAccessToken();
        AppLogger.info("MemorySyncWorker", "memory sync start: userId=" + userId + ", baseUrl=" + baseUrl);
        // The first pull brings local revisions up to date before outbox entries are sent. The
        // second pull brings in server state after the uploads. Any step that returns false ends
        // the run with a retry.
        try (MemoryDatabase database = MemoryDatabase.open3(getApplicationContext())) {
            if (!pullAll(database, userId, baseUrl, accessToken)) {
                return Result.retry();
            }
            int queuedStructured = database.enqueueSyncCandidates(userId, 100);
            if (queuedStructured > 0) {
                AppLogger.info("MemorySyncWorker", "queued structured memories: " + queuedStructured);
            }
            if (!uploadPending(database, userId, baseUrl, accessToken)) {
                return Result.retry();
            }
            if (!pullAll(database, userId, baseUrl, accessToken)) {
                return Result.retry();
            }
            AppLogger.info("MemorySyncWorker", "memory sync completed: userId=" + userId);
            // Entries that markRetry left as PENDING, or that did not fit in this pass, keep the
            // job in retry until the outbox drains.
            return database.hasPendingOutbox(userId) ? Result.retry() : Result.success();
        } catch (Exception exception) {
            AppLogger.error("MemorySyncWorker", "memory sync failed", exception);
            return Result.retry();
        }
    }

    /**
     * Fetches at most 10 pages of up to 200 items each per call. The cursor is saved after each
     * page, so an interrupted pull resumes where it stopped. If has_more is still true after 10
     * pages, true is returned anyway and the rest waits for the next pull.
     */
    public final boolean pullAll(@NonNull MemoryDatabase database, @NonNull String userId,
                                 @NonNull String baseUrl, @NonNull String accessToken) throws IOException {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("memory_sync_state", Context.MODE_PRIVATE);
        String cursor = preferences.getString("cursor_" + userId, null);
        for (int page = 0; page < 10; page++) {
            JsonObject request = new JsonObject();
            request.addProperty("user_id", userId);
            if (cursor != null && !cursor.isEmpty()) {
                request.addProperty("since_cursor", cursor);
            }
            request.addProperty("limit", 200);
            Request httpRequest = buildRequest(baseUrl + "/app-api/system/memory/v1/pull", accessToken, gson.toJson(request));
            try (Response response = httpClient.newCall(httpRequest).execute()) {
                // Only a non-empty cursor is reset, and it is set to null at once, so this branch
                // runs at most once per call. page-- cancels the loop's increment: a 410 on page 3
                // moves page to 2, and continue brings it back to 3, so the retry uses no page.
                if (response.code() == 410 && cursor != null && !cursor.isEmpty()) {
                    // The stored cursor was rejected: drop it and pull this page again without one.
                    preferences.edit().remove("cursor_" + userId).apply();
                    cursor = null;
                    page--;
                    continue;
                }
                // The session is cleared and false is returned, so doWork ends with a retry.
                if (response.code() == 401) {
                    UserStore.getInstance().clearSession();
                    return false;
                }
                if (!response.isSuccessful() || response.body() == null) {
                    AppLogger.error("MemorySyncWorker", "memory pull failed: http=" + response.code());
                    return false;
                }
                JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                // The envelope's "code" must be 0. If "code" is missing, get returns null and
                // getAsInt throws, which doWork turns into a retry.
                if (body.get("code").getAsInt() != 0) {
                    AppLogger.error("MemorySyncWorker", "memory pull rejected: code=" + body.get("code").getAsInt());
                    return false;
                }
                JsonObject data = body.getAsJsonObject("data");
                for (JsonElement item : data.getAsJsonArray("items")) {
                    upsertPulledRecord(database, userId, item.getAsJsonObject());
                }
                cursor = data.get("next_cursor").getAsString();
                preferences.edit().putString("cursor_" + userId, cursor).apply();
                if (!data.get("has_more").getAsBoolean()) {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Records of type match_review go to saveMatchReview and all other types go to
     * applyRemoteRecord. A missing or null text or game_id becomes "", and metadata that is not a
     * JSON object becomes "{}". The same "" default for game_id is used when uploadPending looks
     * up revisions, so both sides match the same row.
     */
    public final void upsertPulledRecord(@NonNull MemoryDatabase database, @NonNull String userId,
                                         @NonNull JsonObject item) {
        String memoryType = item.get("memory_type").getAsString();
        String metadata = item.has("metadata") && item.get("metadata").isJsonObject()
                ? gson.toJson(item.getAsJsonObject("metadata")) : "{}";
        String text = item.has("text") && !item.get("text").isJsonNull()
                ? item.get("text").getAsString() : "";
        String gameId = item.has("game_id") && !item.get("game_id").isJsonNull()
                ? item.get("game_id").getAsString() : "";
        if ("match_review".equals(memoryType)) {
            database.saveMatchReview(userId, item.get("scope").getAsString(), gameId,
                    item.get("record_id").getAsString(), text, metadata,
                    item.get("event_time").getAsLong(), item.get("revision").getAsInt(),
                    item.get("deleted").getAsBoolean());
            return;
        }
        database.applyRemoteRecord(userId, item.get("scope").getAsString(), gameId, memoryType,
                item.get("record_id").getAsString(), text, metadata,
                item.get("event_time").getAsLong(), item.get("revision").getAsInt(),
                item.get("deleted").getAsBoolean());
    }

    // Returns false when at least one entry has to be retried later.
    public final boolean uploadPending(@NonNull MemoryDatabase database, @NonNull String userId,
                                       @NonNull String baseUrl, @NonNull String accessToken) {
        boolean success = true;
        for (MemorySyncOutboxVO outbox : database.pendingOutbox(userId, 20)) {
            JsonObject payload;
            try {
                // A payload that cannot be parsed is marked FAILED with no next-attempt time. It
                // does not clear success, because retrying would not help.
                payload = JsonParser.parseString(outbox.getPayloadJson()).getAsJsonObject();
            } catch (RuntimeException exception) {
                database.updateOutboxState(outbox.getId(), "FAILED",
                        outbox.getRetryCount() + 1, 0, "invalid_local_payload");
                continue;
            }
            // "_operation" is a local marker and is removed before sending. serializeForUpload
            // puts it back when an entry is requeued. A delete carries the local revision as
            // expected_revision, but only when that revision is above 0.
            boolean delete = payload.has("_operation") && "delete".equals(payload.get("_operation").getAsString());
            payload.remove("_operation");
            if (delete) {
                int localRevision = database.currentRevision(userId, payload.get("scope").getAsString(),
                        payload.has("game_id") && !payload.get("game_id").isJsonNull()
                                ? payload.get("game_id").getAsString() : "",
                        payload.get("memory_type").getAsString(),
                        payload.get("record_id").getAsString());
                if (localRevision > 0) {
                    payload.addProperty("expected_revision", localRevision);
                }
            }
            // user_id and client_request_id are added on each send. serializeForUpload strips them
            // again, so a requeued entry gets a fresh request id on its next attempt.
            payload.addProperty("user_id", userId);
            payload.addProperty("client_request_id", outbox.getClientRequestId());
            String path = delete ? "/app-api/system/memory/v1/delete" : "/app-api/system/memory/v1/insert";
            Request request = buildRequest(baseUrl + path, accessToken, gson.toJson(payload));
            try (Response response = httpClient.newCall(request).execute()) {
                // The body is read before the HTTP status is checked, so conflict codes in an
                // error response are still seen. A body that is not JSON leaves body null and code
                // 0.
                String responseText = response.body() == null ? "{}" : response.body().string();
                JsonObject body = null;
                int code;
                try {
                    body = JsonParser.parseString(responseText).getAsJsonObject();
                    code = body.has("code") ? body.get("code").getAsInt() : 0;
                } catch (RuntimeException ignored) {
                    code = 0;
                }
                if (code == 40901 || code == 40902) {
                    AppLogger.error("MemorySyncWorker", "memory upload conflict: code=" + code);
                    if (code == 40901) {
                        // Refresh local revisions first, then requeue with the latest known revision.
                        if (pullAll(database, userId, baseUrl, accessToken)) {
                            // The revision is read after the pull, so the requeued entry expects
                            // the server's latest known revision. It is requeued under the same
                            // outbox id with a new client request id.
                            int nextRevision = database.currentRevision(userId, payload.get("scope").getAsString(),
                                    payload.has("game_id") && !payload.get("game_id").isJsonNull()
                                            ? payload.get("game_id").getAsString() : "",
                                    payload.get("memory_type").getAsString(),
                                    payload.get("record_id").getAsString());
                            if (nextRevision > 0) {
                                payload.addProperty("expected_revision", nextRevision);
                            }
                            database.enqueueOutbox(outbox.getId(), UUID.randomUUID().toString(), nextRevision,
                                    serializeForUpload(payload, delete), "api_40901");
                        } else {
                            markRetry(database, outbox, "api_40901_pull_failed");
                        }
                    } else {
                        // For 40902 the payload is requeued unchanged, keeping any
                        // expected_revision it already had, or 0 when it has none.
                        int expectedRevision = payload.has("expected_revision") ? payload.get("expected_revision").getAsInt() : 0;
                        database.enqueueOutbox(outbox.getId(), UUID.randomUUID().toString(), expectedRevision,
                                serializeForUpload(payload, delete), "api_40902");
                    }
                    success = false;
                    continue;
                }
                if (!response.isSuccessful()) {
                    AppLogger.error("MemorySyncWorker", "memory upload failed: http=" + response.code());
                    // After a 401 the loop stops, so entries not yet reached this pass stay as
                    // they are.
                    if (response.code() == 401) {
                        UserStore.getInstance().clearSession();
                        markRetry(database, outbox, "http_401");
                        return false;
                    }
                    // 429 and 5xx are treated as transient and retried later. Other non-2xx
                    // statuses mark the entry FAILED with no next-attempt time, and success stays
                    // unchanged.
                    if (response.code() == 429 || response.code() >= 500) {
                        markRetry(database, outbox, "http_" + response.code());
                        success = false;
                        continue;
                    }
                    database.updateOutboxState(outbox.getId(), "FAILED",
                            outbox.getRetryCount() + 1, 0, "http_" + response.code());
                    continue;
                }
                // A 2xx reply without a JSON "code" is retried, because there is no proof the
                // server stored the entry.
                if (body == null || !body.has("code")) {
                    markRetry(database, outbox, "invalid_response");
                    success = false;
                    continue;
                }
                // A nonzero code other than 40901 or 40902 is final, so the entry is marked
                // FAILED.
                if (code != 0) {
                    AppLogger.error("MemorySyncWorker", "memory upload rejected: code=" + code);
                    database.updateOutboxState(outbox.getId(), "FAILED",
                            outbox.getRetryCount() + 1, 0, "api_" + code);
                    continue;
                }
                // On success the entry is marked SENT and its retry count is left unchanged.
                database.updateOutboxState(outbox.getId(), "SENT",
                        outbox.getRetryCount(), 0, null);
            } catch (IOException exception) {
                // Network errors such as timeouts are retried later. The reason recorded is the
                // exception's simple class name.
                markRetry(database, outbox, exception.getClass().getSimpleName());
                success = false;
            }
        }
        return success;
    }

    @NonNull
    public final String serializeForUpload(@NonNull JsonObject payload, boolean delete) {
        // A deep copy is used, so removing fields here leaves the caller's payload unchanged.
        JsonObject copy = payload.deepCopy();
        copy.remove("user_id");
        copy.remove("client_request_id");
        if (delete) {
            copy.addProperty("_operation", "delete");
        }
        return gson.toJson(copy);
    }

    @NonNull
    public final Request buildRequest(@NonNull String url, @NonNull String accessToken, @NonNull String json) {
        return new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + accessToken)
                .addHeader("tenant-id", UserStore.getInstance().getTenantId())
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")))
                .build();
    }

    public final void markRetry(@NonNull MemoryDatabase database, @NonNull MemorySyncOutboxVO outbox,
                                @NonNull String error) {
        // The delay uses the retry count from before the increment. For example, count 2 waits 20
        // s and stores 3.
        database.updateOutboxState(outbox.getId(), "PENDING",
                outbox.getRetryCount() + 1, System.currentTimeMillis() + retryDelayMillis(outbox.getRetryCount()), error);
    }

    // 5 s doubled per retry, capped at 5 minutes.
    public static long retryDelayMillis(int retryCount) {
        // Worked values: count 0 gives 5000 ms, count 3 gives 40000 ms, and count 5 or more gives
        // 160000 ms, because the shift is capped at 5.
        long delay = 5000L * (1L << Math.min(retryCount, 5));
        return Math.min(delay, 5 * 60 * 1000L);
    }
}
