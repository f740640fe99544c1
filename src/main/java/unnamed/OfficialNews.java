/*
 * Loads the official announcement list and each chosen announcement's body over HTTPS, turns the
 * HTML bodies into plain text, and caches the combined result. query() is the entry point: it
 * returns a cached Result younger than five minutes, otherwise it starts or joins one shared
 * background Task on FETCH_EXECUTOR and waits until that task's deadline. The task runs
 * fetchLiveResult, which calls fetchJson for the list and parseOfficialList to pick the newest
 * current-version item plus at most two newer patch items, then calls fetchJson and stripHtml for
 * each item. Within this class, cache and pending are read and written only while holding lock.
 * When the live load times out or fails, cachedOrUnavailable falls back to a cache up to a day old
 * or to an empty UNAVAILABLE result.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

/**
 * Fetches recent official patch/version announcements and caches them.
 * The full official detail body is stored after HTML normalization.
 * Only the newest current version announcement and up to two newer
 * balance patch notes are shown.
 */
public final class OfficialNews {

    /**
     * Supplies wall-clock milliseconds for cache ages, Result timestamps and the stamp in detail
     * URLs.
     */
    public interface Clock { long currentMillis(); }

    /**
     * Transport used by fetchJson: fetch returns the response body as text or null, and cancelTask
     * calls cancel to abort whatever request is in flight.
     */
    public interface Fetcher {
        String fetch(URL url, int timeoutMillis) throws IOException;
        void cancel();
    }

    /**
     * LIVE means a load just finished, FRESH_CACHE a cache under five minutes old, STALE_CACHE a
     * cache up to a day old served after a failed load, and UNAVAILABLE that neither exists.
     */
    public enum Source {
        LIVE, FRESH_CACHE, STALE_CACHE, UNAVAILABLE
    }

    public static final class Result {
        public final Source status;
        public final long timestamp;
        public final List<Article> items;
        public final String message;

        public Result(Source status, long timestamp,
                      List<Article> items, String message) {
            this.status = status;
            this.timestamp = timestamp;
            // Copies the passed list before wrapping it read-only, so later changes to the
            // caller's list do not reach this Result.
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
            this.message = message;
        }
    }

    public static final class Article {
        public final String docId, title, url, content;
        public final long publishTime;
        /**
         * True when content may not hold the full announcement: the detail request failed, the
         * text is under 40 or over 16000 chars, or hasLargeImage found an image that may carry
         * text.
         */
        public final boolean truncated;

        public Article(String docId, String title, long publishTime,
                       String url, String content, boolean truncated) {
            this.docId = docId;
            this.title = title;
            this.publishTime = publishTime;
            this.url = url;
            this.content = content;
            this.truncated = truncated;
        }
    }

    /**
     * 300,000 ms; query uses a strict less-than, so an age of exactly 300,000 already counts as
     * expired.
     */
    private static final long CACHE_TTL_MILLIS = 5 * 60 * 1000L;
    /**
     * 86,400,000 ms; cachedOrUnavailable uses less-than-or-equal, so the boundary itself is still
     * served.
     */
    private static final long STALE_TTL_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Budget for the whole query, shared by the list request and every detail request rather than
     * applied to each request.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 4500;
    /**
     * 524,288 bytes, enforced while reading in UrlFetcher and again on the UTF-8 length in
     * fetchJson.
     */
    private static final int MAX_RESPONSE_BYTES = 512 * 1024;
    // Bounds the stored text of a single announcement.
    private static final int MAX_TEXT_CHARS = 16000;
    /**
     * Looser version match, consulted only when the title is not a balance title: a number like
     * 14.5 or 14.5b plus the version suffix, or either of two fixed update phrases.
     */
    public static final Pattern VERSION_ANNOUNCE_PATTERN =
            Pattern.compile("[0-9]+\\.[0-9]+[a-zA-Z]?\\s*版本|版本更新|更新公告");
    /**
     * A number like 14.5 or 14.5b followed by the version suffix; together with the update word it
     * marks a version announcement.
     */
    public static final Pattern VERSION_NUMBER_PATTERN =
            Pattern.compile("[0-9]+\\.[0-9]+[a-zA-Z]?\\s*版本");
    public static final Pattern BALANCE_PATTERN =
            Pattern.compile("热更新|平衡|修复|调整公告");
    /**
     * Titles matching this are dropped before any other test, even if they also look like version
     * announcements.
     */
    public static final Pattern PUNISHMENT_PATTERN =
            Pattern.compile("封号|处罚|违规|外挂|赛事|停服|招聘");
    /**
     * Promotional titles are dropped unless they already qualified as version announcements.
     */
    public static final Pattern PROMO_PATTERN =
            Pattern.compile("活动|商城|抽奖|礼包");
    /**
     * hasLargeImage runs this on the lower-cased tag, so group 1 is always lower case and compares
     * directly with "width".
     */
    public static final Pattern SIZE_ATTR_PATTERN =
            Pattern.compile("(?i)\\b(width|height)\\s*=\\s*['\"]?([0-9]+)");
    /**
     * Removes a non-text element together with its contents; \1 requires the closing tag to name
     * the same element, and with no closing tag the match runs to the end of the input.
     */
    public static final Pattern BLOCK_TAG_PATTERN = Pattern.compile(
            "(?is)<(script|style|noscript|iframe|object|template)\\b[^>]*>.*?(?:</\\1\\s*>|$)");
    /**
     * Group 1 is the body between & and ;, which is what decodeEntity receives.
     */
    public static final Pattern ENTITY_PATTERN =
            Pattern.compile("&(#x[0-9a-fA-F]+|#X[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");
    /**
     * At most two loads run at once; the threads are daemons, so they do not keep the JVM from
     * exiting.
     */
    public static final ExecutorService FETCH_EXECUTOR = Executors.newFixedThreadPool(2,
            runnable -> {
                Thread thread = new Thread(runnable, "tft-official-news");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * One daemon thread that fires the hard disconnect timers scheduled by UrlFetcher.
     */
    public static final ScheduledExecutorService DEADLINE_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "tft-official-news-deadline");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Shared instance wired to the real HTTP fetcher and the system clock; getInstance returns it.
     */
    public static final OfficialNews INSTANCE =
            new OfficialNews(new UrlFetcher(), System::currentTimeMillis);

    public final Clock clock;
    public final Fetcher fetcher;
    public final int timeoutMillis;
    public final Object lock = new Object();
    public Result cache;
    /**
     * The task that current callers share, or null when none is running or awaited.
     */
    public Task pending;

    public OfficialNews(Fetcher fetcher, Clock clock) {
        this(fetcher, clock, DEFAULT_TIMEOUT_MILLIS);
    }

    public OfficialNews(Fetcher fetcher, Clock clock, int timeoutMillis) {
        // A null fetcher or clock, or a timeout below 1 ms, goes to Precondition.fail before any
        // field is set.
        if (fetcher == null || clock == null || timeoutMillis < 1) Precondition.fail("fetcher, clock and a positive timeout are required");
        this.fetcher = fetcher;
        this.clock = clock;
        this.timeoutMillis = timeoutMillis;
    }

    public static OfficialNews getInstance() { return INSTANCE; }

    /**
     * A list entry that passed parseOfficialList's filters; current marks a version announcement
     * rather than a balance or patch note.
     */
    public static final class Candidate {
        public final String docId, title;
        public final long publishTime;
        public final boolean current;

        public Candidate(String docId, String title, long publishTime, boolean current) {
            this.docId = docId;
            this.title = title;
            this.publishTime = publishTime;
            this.current = current;
        }
    }

    public Result query() {
        Task task;
        synchronized (lock) {
            // Age is -1 without a cache, and a clock moved backwards also gives a negative age;
            // neither counts as fresh. Example: cached at 1,000,000 and now 1,200,000 gives
            // 200,000, under the TTL, so the cache is returned.
            long age = cache == null ? -1 : clock.currentMillis() - cache.timestamp;
            if (cache != null && age >= 0 && age < CACHE_TTL_MILLIS) {
                return new Result(Source.FRESH_CACHE, cache.timestamp, cache.items,
                        cache.message);
            }
            // Later callers join the running task and inherit its deadline, so a caller arriving
            // 3,000 ms in waits only about 1,500 ms under the default timeout.
            if (pending == null) {
                pending = new Task(System.nanoTime()
                        + TimeUnit.MILLISECONDS.toNanos(timeoutMillis));
                FETCH_EXECUTOR.execute(pending.future);
            }
            task = pending;
            // Counts callers still waiting, so the finally block can tell when the last one
            // leaves.
            ++task.refCount;
        }
        try {
            // The wait is measured from the task's fixed deadline, not from the start of this
            // call.
            long remaining = task.deadline - System.nanoTime();
            if (remaining <= 0) throw new TimeoutException();
            Result result = task.future.get(remaining, TimeUnit.NANOSECONDS);
            synchronized (lock) {
                // Only a LIVE result from a task that was not cancelled replaces the cache.
                if (!task.future.isCancelled() && result.status == Source.LIVE) {
                    cache = result;
                }
            }
            return result;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
            return cachedOrUnavailable("官网公告查询已取消");
        } catch (TimeoutException e) {
            // Disconnects the fetcher and interrupts the worker; other callers waiting on the same
            // task then get a CancellationException and fall back as well.
            synchronized (lock) { cancelTask(task); }
            return cachedOrUnavailable("官网公告查询超时");
        } catch (ExecutionException | CancellationException e) {
            // ExecutionException wraps anything fetchLiveResult threw, including runtime failures
            // from missing data.
            return cachedOrUnavailable("暂时无法读取官网公告");
        } finally {
            synchronized (lock) {
                // When the last waiter leaves while the load is still running, the load is
                // cancelled so it does not continue with nobody waiting for it.
                if (--task.refCount == 0 && !task.future.isDone()) cancelTask(task);
                // Clearing pending lets the next query start a new task; a task that is still
                // running and still has waiters stays shared.
                if (pending == task && (task.future.isDone() || task.refCount == 0)) {
                    pending = null;
                }
            }
        }
    }

    /**
     * An inner class, so the FutureTask body can reach the enclosing OfficialNews; deadline is a
     * System.nanoTime value fixed at creation.
     */
    public final class Task {
        public final long deadline;
        public final FutureTask<Result> future;
        public int refCount;

        public Task(long deadline) {
            this.deadline = deadline;
            this.future = new FutureTask<>(() -> load(deadline));
        }

        public final Result load(long deadline) throws IOException {
            return OfficialNews.fetchLive(OfficialNews.this, deadline);
        }
    }

    /**
     * Both callers hold lock. After the first cancel the future is done, so a repeated call, or a
     * call for a task that is no longer pending, does nothing.
     */
    public final void cancelTask(Task task) {
        if (pending == task && !task.future.isDone()) {
            fetcher.cancel();
            task.future.cancel(true);
        }
    }

    /**
     * Returns the last live items marked STALE_CACHE with the given message, or an UNAVAILABLE
     * result with timestamp 0 and no items.
     */
    public final Result cachedOrUnavailable(String message) {
        synchronized (lock) {
            long age = cache == null ? -1 : clock.currentMillis() - cache.timestamp;
            if (cache != null && age >= 0 && age <= STALE_TTL_MILLIS) {
                return new Result(Source.STALE_CACHE, cache.timestamp, cache.items,
                        message);
            }
            return new Result(Source.UNAVAILABLE, 0,
                    Collections.<Article>emptyList(), message);
        }
    }

    /** Whether an image in the body may hold text missing from the plain text. */
    public static boolean hasLargeImage(String content, int textLength) {
        // Checks each <img tag in turn on a lower-cased copy, so <IMG matches too; the first tag
        // judged large ends the scan with true.
        String lowerCase = content.toLowerCase(Locale.ROOT);
        int offset = 0;
        while (true) {
            int image = lowerCase.indexOf("<img", offset);
            if (image < 0) return false;
            int tagEnd = lowerCase.indexOf('>', image + 4);
            // An unterminated image tag counts as large.
            if (tagEnd < 0) return true;
            // Example: width=200 height=100 gives a ratio of 0.5, so the scan moves past this tag;
            // a tag with only src returns true when textLength is 120 and moves on when it is 500.
            Matcher matcher = SIZE_ATTR_PATTERN.matcher(
                    lowerCase.substring(image, tagEnd));
            long width = 0;
            long height = 0;
            // If an attribute repeats inside one tag, its last value wins.
            while (matcher.find()) {
                try {
                    // Long.parseLong throws on a digit run too long for a long, which lands in the
                    // catch below.
                    long value = Long.parseLong(matcher.group(2));
                    if ("width".equals(matcher.group(1))) width = value;
                    else height = value;
                } catch (NumberFormatException unknownOrOverflow) {
                    // Numeric overflow is conservatively treated as large.
                    return true;
                }
            }
            // A tall image (height at least three times the width) counts as large.
            if (width > 0 && height > 0 && (double) height / width >= 3.0) {
                return true;
            }
            // An image without both sizes counts as large only in a short body.
            if (width > 0 && height > 0 || textLength >= 300) offset = tagEnd + 1;
            else return true;
        }
    }

    public final URL buildDetailUrl(String docId) throws MalformedURLException {
        // Seconds since the epoch; the same stamp goes into both the t parameter and the signed
        // text, so the two match.
        long stamp = clock.currentMillis() / 1000;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    ("SIGN_SALT_PLACEHOLDER" + stamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder sign = new StringBuilder();
            // value & 0xFF turns a negative byte such as -1 into 255, printed as ff, giving 32
            // lowercase hex digits in all.
            for (byte value : digest) sign.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            return new URL(
                    "https://apps.game.qq.com/cmc/complexDetail?ibiz=283&source="
                            + "JK_gw&subBiz=0&t=" + stamp + "&id=" + docId
                            + "&detailFlag=1&sign=" + sign);
        } catch (NoSuchAlgorithmException e) {
            ErrorLog.log("MD5 unavailable", e);
            return null;
        }
    }

    /**
     * Static bridge used by Task.load; it forwards to fetchLiveResult.
     */
    public static Result fetchLive(OfficialNews news, long deadline) throws IOException {
        return news.fetchLiveResult(deadline);
    }

    public final Result fetchLiveResult(long deadline) throws IOException {
        URL listUrl = new URL("https://apps.game.qq.com/cmc/cross?serviceId=283&source=JK_gw"
                + "&tagids=116054&typeids=1&logic=and&start=0&limit=20");
        // The list request and every detail request below draw on one shared deadline, so a slow
        // list leaves less time for the bodies.
        Selection selection = parseOfficialList(fetchJson(listUrl, deadline));
        List<Article> items = new ArrayList<>();
        boolean fullContent = true;
        for (Candidate candidate : selection.items) {
            // These defaults mean a failed detail request leaves empty content that is marked
            // truncated.
            String content = "";
            boolean contentTruncated = true;
            try {
                URL detailUrl = buildDetailUrl(candidate.docId);
                JsonArray detail = fetchJson(detailUrl, deadline).getAsJsonArray("data");
                // Exactly one object must come back and its iDocID must match the candidate;
                // otherwise the item keeps only its metadata.
                if (detail == null || detail.size() != 1 || !detail.get(0).isJsonObject()) {
                    throw new IOException("Missing detail");
                }
                JsonObject object = detail.get(0).getAsJsonObject();
                if (!candidate.docId.equals(getString(object, "iDocID"))) {
                    throw new IOException("Wrong detail");
                }
                String raw = getString(object, "sContent");
                String plain = stripHtml(raw);
                // Example: a 20,000-char body is marked truncated and cut to 16,000 chars; a
                // 30-char body is marked truncated but kept whole.
                contentTruncated = plain.length() < 40 || plain.length() > MAX_TEXT_CHARS
                        || hasLargeImage(raw, plain.length());
                content = truncate(plain, MAX_TEXT_CHARS);
            } catch (IOException | RuntimeException e) {
                // Keep the metadata when the detail request fails.
            }
            // A single incomplete body is enough to add the partial-content note.
            fullContent &= !contentTruncated;
            // Titles are capped at 180 chars, and the page link is built from docId.
            items.add(new Article(candidate.docId, truncate(candidate.title, 180),
                    candidate.publishTime,
                    "https://jcc.qq.com/#/news/" + candidate.docId, content,
                    contentTruncated));
        }
        // An empty message means every body was read in full and no newer patch was left out; the
        // second note is appended after a separator when the first is present.
        String message = fullContent
                ? "" : "部分公告正文未完整读取（可能为图片、抓取失败或内容截断）";
        if (selection.truncated) {
            message += (message.isEmpty() ? "" : "；")
                    + "仅选取最新版本与最近两篇补丁，其余后续补丁未涵盖";
        }
        // The timestamp is taken after all requests finish, so the cache age counts from here.
        return new Result(Source.LIVE, clock.currentMillis(), items, message);
    }

    /**
     * Chosen candidates, newest first; truncated means more than two newer patch notes existed and
     * only two were kept.
     */
    public static final class Selection {
        public final List<Candidate> items;
        public final boolean truncated;

        public Selection(List<Candidate> items, boolean truncated) {
            this.items = items;
            this.truncated = truncated;
        }
    }

    public static Selection parseOfficialList(JsonObject root) throws IOException {
        try {
            JsonObject data = root.getAsJsonObject("data");
            JsonArray source = data == null ? null : data.getAsJsonArray("items");
            if (source == null) throw new IOException("Unknown list schema");
            List<Candidate> candidates = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (JsonElement element : source) {
                // Entries that are not objects are skipped.
                if (!element.isJsonObject()) continue;
                JsonObject object = element.getAsJsonObject();
                String id = getString(object, "iDocID");
                String title = stripHtml(getString(object, "sTitle"));
                long time = parseTimestamp(getString(object, "sIdxTime"));
                // Drops ids that are not 1 to 24 digits, titles without a parseable time, and
                // excluded topics.
                if (!id.matches("[0-9]{1,24}") || time <= 0
                        || PUNISHMENT_PATTERN.matcher(title).find()) {
                    continue;
                }
                // A title counts as a version announcement when it has the version number or the
                // version-update phrase and also the update word, but not the hot-update word.
                boolean version = (VERSION_NUMBER_PATTERN.matcher(title).find()
                        || title.contains("版本更新")) && title.contains("更新")
                        && !title.contains("热更新");
                if (!version && PROMO_PATTERN.matcher(title).find()) continue;
                boolean balance = BALANCE_PATTERN.matcher(title).find();
                // && binds tighter than ||, so this reads version || (loose match && !balance).
                boolean current = version || VERSION_ANNOUNCE_PATTERN.matcher(title).find()
                        && !balance;
                // ids.add runs only for kept entries, so a repeated iDocID keeps its first
                // occurrence.
                if ((current || balance) && ids.add(id)) {
                    candidates.add(new Candidate(id, title, time, current));
                }
            }
            candidates.sort(Comparator.comparingLong(
                    (Candidate candidate) -> candidate.publishTime).reversed());
            Candidate current = null;
            // After the newest-first sort, the first current candidate is the newest one; older
            // current ones are never selected.
            for (Candidate candidate : candidates) {
                if (candidate.current) {
                    current = candidate;
                    break;
                }
            }
            // This IOException is not caught by the RuntimeException handler below and reaches the
            // caller.
            if (current == null) throw new IOException("No current version in official list");
            List<Candidate> selectedItems = new ArrayList<>();
            int newerCount = 0;
            for (Candidate candidate : candidates) {
                // Only non-current candidates at or after the current one's time count, and an
                // equal time counts as newer. Example: current at T and balance notes at T+1, T+2,
                // T+3 give newerCount 3, keep T+3 and T+2, and set truncated.
                if (!candidate.current && candidate.publishTime >= current.publishTime) {
                    ++newerCount;
                    if (selectedItems.size() < 2) selectedItems.add(candidate);
                }
            }
            selectedItems.add(current);
            // A second sort places the current item by its time among the kept patch notes.
            selectedItems.sort(Comparator.comparingLong(
                    (Candidate candidate) -> candidate.publishTime).reversed());
            return new Selection(selectedItems, newerCount > 2);
        } catch (RuntimeException e) {
            ErrorLog.log("Invalid official list", e);
            return null;
        }
    }

    public final JsonObject fetchJson(URL url, long deadline) throws IOException {
        // The request timeout is whatever remains of the shared deadline; 0 makes UrlFetcher give
        // up without connecting.
        String body = fetcher.fetch(url, remainingTimeout(deadline));
        // Measured in UTF-8 bytes of the decoded text, so each common Chinese character counts
        // three bytes.
        if (body == null || body.getBytes(StandardCharsets.UTF_8).length > MAX_RESPONSE_BYTES) {
            AppLog.log("Response too large");
            return null;
        }
        remainingTimeout(deadline);
        try {
            // Malformed JSON raises a runtime exception, which the catch below logs.
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) throw new IOException("Unknown response");
            JsonObject root = parsed.getAsJsonObject();
            // status is compared as a string, so a numeric 0 also passes because getAsString
            // renders it as "0".
            if (!"0".equals(getString(root, "status"))) {
                throw new IOException("API unsuccessful");
            }
            return root;
        } catch (RuntimeException e) {
            ErrorLog.log("Invalid official response", e);
            return null;
        }
    }

    public static int checkDeadline(long deadline) {
        return remainingTimeout(deadline);
    }

    /**
     * Converts the nanosecond deadline to ms clamped to 1..Integer.MAX_VALUE, and returns 0 once
     * the deadline has passed or the thread is interrupted. Example: 2,500,000 ns left gives 2;
     * 300,000 ns left gives 0, which is raised to 1.
     */
    public static int remainingTimeout(long deadline) {
        long remaining = deadline - System.nanoTime();
        if (Thread.currentThread().isInterrupted() || remaining <= 0) {
            AppLog.log("Query deadline reached");
            return 0;
        }
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, remaining / 1_000_000L));
    }

    /**
     * A missing member, or a member that is an object, array or JSON null, reads as "".
     */
    public static String getString(JsonObject object, String name) {
        JsonElement member = object.get(name);
        return member == null || !member.isJsonPrimitive() ? "" : member.getAsString();
    }

    /**
     * The regex fixes the shape, non-lenient parsing rejects out-of-range fields such as month 13,
     * and the text is read as Asia/Shanghai local time; the result is epoch ms, or -1 on any
     * failure.
     */
    public static long parseTimestamp(String value) {
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}")) {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        format.setLenient(false);
        // Requiring the parse position to reach the end rejects input with trailing text.
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        return date == null || position.getIndex() != value.length()
                ? -1 : date.getTime();
    }

    public static String stripHtml(String html) {
        if (html == null || html.isEmpty()) return "";
        // Remove non-text blocks, comments and tags before decoding entities.
        String text = BLOCK_TAG_PATTERN.matcher(html).replaceAll("");
        // Comments go before tags so their text is not left behind. Line-breaking tags become
        // newlines before all other tags vanish. Decoding entities afterwards keeps an encoded tag
        // such as &lt;b&gt; as visible text. An unterminated comment removes everything after it.
        text = text.replaceAll("(?s)<!--.*?(?:-->|$)", "")
                .replaceAll("(?i)<br\\b[^>]*>|<hr\\b[^>]*>"
                                + "|</(?:p|div|h[1-6]|li|tr|section|"
                                + "article|blockquote)\\s*>", "\n")
                .replaceAll("(?s)<[^>]*>", "");
        // Entities are replaced one match at a time, so each can map to a different string.
        Matcher entities = ENTITY_PATTERN.matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (entities.find()) {
            // quoteReplacement keeps a decoded $ or backslash, for example from &#36;, from being
            // read as a group reference.
            entities.appendReplacement(decoded, Matcher.quoteReplacement(
                    decodeEntity(entities.group(1), entities.group())));
        }
        entities.appendTail(decoded);
        // No-break and zero-width spaces become plain spaces, so the collapse below treats them as
        // whitespace.
        text = decoded.toString()
                .replace('\u00A0', ' ').replace('\u200B', ' ');
        // Collapse whitespace and runs of blank lines.
        text = text.replaceAll("[\\t\\x0B\\f\\r ]+", " ")
                .replaceAll(" *\n *", "\n").replaceAll("\n{3,}", "\n\n").trim();
        // Example: "a  \r\n\n\n\n  b" first becomes "a \n\n\n\n b", then "a\n\n\n\nb", and finally
        // "a\n\nb".
        return text;
    }

    public static String decodeEntity(String type, String original) {
        if (type.startsWith("#")) {
            try {
                // Only a # followed by x or X is hex; ENTITY_PATTERN guarantees at least one digit
                // after the prefix.
                boolean hex = type.length() > 2
                        && (type.charAt(1) == 'x' || type.charAt(1) == 'X');
                int code = Integer.parseInt(type.substring(hex ? 2 : 1),
                        hex ? 16 : 10);
                // Code points above 0x10FFFF and lone surrogates are refused. Example: #x41 gives
                // "A", while #xD800 and a number too large for an int return the original text.
                if (Character.isValidCodePoint(code)
                        && (code < Character.MIN_SURROGATE || code > Character.MAX_SURROGATE)) {
                    return new String(Character.toChars(code));
                }
            } catch (NumberFormatException ignored) {
                // Preserve unmappable numeric references instead of guessing.
            }
            return original;
        }
        // Named entities outside this fixed table are kept as their original text, & and ;
        // included.
        switch (type) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": case "ensp": case "emsp": case "thinsp": return " ";
            case "middot": case "bull": return "·";
            case "hellip": return "…";
            case "mdash": return "—";
            case "ndash": return "–";
            case "lsquo": case "rsquo": return "\'";
            case "ldquo": case "rdquo": return "\"";
            case "copy": return "©";
            case "reg": return "®";
            case "times": return "×";
            case "divide": return "÷";
            case "plusmn": return "±";
            case "ne": return "≠";
            case "le": return "≤";
            case "ge": return "≥";
            case "larr": return "←";
            case "rarr": return "→";
            case "harr": return "↔";
            case "lArr": return "⇐";
            case "rArr": return "⇒";
            default: return original;
        }
    }

    /**
     * Cuts to at most maximum chars, stepping back one when the cut would split a surrogate pair.
     * Example: maximum 3 on "ab" plus an emoji keeps only "ab". A value longer than maximum needs
     * maximum of at least 1.
     */
    public static String truncate(String value, int maximum) {
        if (value.length() <= maximum) return value;
        int cut = Character.isHighSurrogate(value.charAt(maximum - 1))
                ? maximum - 1 : maximum;
        return value.substring(0, cut);
    }

    public static final class UrlFetcher implements Fetcher {
        /**
         * Holds the connection in progress so cancel() can disconnect it from another thread.
         */
        public final AtomicReference<HttpURLConnection> active = new AtomicReference<>();

        public UrlFetcher() {}

        @Override
        public String fetch(URL url, int timeoutMillis) throws IOException {
            // Only HTTPS to the fixed host on the default port, with no user info, and only the
            // list or detail path pass; anything else returns null without a request.
            boolean allowedListEndpoint = "/cmc/cross".equals(url.getPath());
            boolean allowedDetailEndpoint = "/cmc/complexDetail".equals(url.getPath());
            if (!"https".equals(url.getProtocol())
                    || !"apps.game.qq.com".equals(url.getHost())
                    || url.getPort() != -1 && url.getPort() != 443
                    || url.getUserInfo() != null
                    || !allowedListEndpoint && !allowedDetailEndpoint) {
                AppLog.log("Disallowed official endpoint");
                return null;
            }
            // A timeout of 0 would mean no limit at all, so an expired deadline ends the request.
            if (timeoutMillis <= 0) throw new IOException("Official request deadline reached");
            // Deadline used while reading the body, separate from the caller's deadline.
            long deadline = System.nanoTime()
                    + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            // The host setting (BackendHost) may point the checked URL at another server.
            HttpURLConnection connection = (HttpURLConnection) new URL(BackendHost.resolve(url.toString())).openConnection();
            active.set(connection);
            // The connect and read timeouts each cover a single step, so this timer also
            // disconnects the connection once the total time runs out.
            Future<?> deadlineFuture = getDeadlineExecutor().schedule(
                    connection::disconnect, timeoutMillis, TimeUnit.MILLISECONDS);
            try {
                connection.setRequestMethod("GET");
                // A redirect is not followed, and since it is not a 200 response the request
                // fails.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
                connection.setRequestProperty("Accept", "application/json");
                // Asks for an uncompressed body, so the byte limit counts the bytes actually
                // received.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", "JccOfficialNews/1.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Official HTTP unsuccessful");
                }
                // -1 when the length is not declared; that passes here and the read loop enforces
                // the limit instead.
                long declared = connection.getContentLengthLong();
                if (declared > MAX_RESPONSE_BYTES) {
                    throw new IOException("Official response too large");
                }
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        checkDeadline(deadline);
                        // Example: with 520,000 bytes already read, a full 8,192-byte chunk gives
                        // 528,192, above 524,288, so reading stops with an error.
                        if (output.size() + read > MAX_RESPONSE_BYTES) {
                            throw new IOException("Official response too large");
                        }
                        output.write(buffer, 0, read);
                    }
                    return new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                // Stops the timer, clears active only if it still holds this connection, then
                // disconnects on every path.
                deadlineFuture.cancel(false);
                active.compareAndSet(connection, null);
                connection.disconnect();
            }
        }

        @Override
        public void cancel() {
            // getAndSet(null) hands each connection to only one canceller.
            HttpURLConnection connection = active.getAndSet(null);
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Scheduler for the hard disconnect timers in UrlFetcher.fetch.
     */
    public static ScheduledExecutorService getDeadlineExecutor() {
        return DEADLINE_EXECUTOR;
    }
}
