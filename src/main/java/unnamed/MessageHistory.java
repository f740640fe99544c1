/*
 * Keeps a per-account chat history in memory, capped at LIMIT entries, and mirrors it to a JSON
 * file under the app's files directory. init must run first: it records the files directory and
 * moves old unscoped history files aside. bindAccount then loads the account's file into the
 * shared entries list, and append or ensureWelcome add entries that are posted to listeners on the
 * main thread and written to disk on a background executor. List and binding state is guarded by
 * lock, file I/O is serialised by fileLock, and the only nested use takes lock before fileLock.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

public abstract class MessageHistory {
    /**
     * Caps both the in-memory list (trimToLimit drops the oldest) and what readStored keeps from a
     * file; e.g. a file of 250 records loads records 50 to 249.
     */
    private static final int LIMIT = 200;
    /**
     * Oldest first, guarded by lock; ids rise along the list because nextId only grows until
     * bindAccount or unbindSession resets it.
     */
    public static final ArrayList<Entry> entries = new ArrayList<Entry>();
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while posted runnables
     * iterate.
     */
    public static final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    /**
     * Guards entries, nextId, generation, accountId, historyFile, hasWelcome, storageReady and
     * filesDir.
     */
    public static final Object lock = new Object();
    /**
     * Serialises every read, write, delete and legacy move of history files; bindAccount takes it
     * while already holding lock, never the reverse.
     */
    public static final Object fileLock = new Object();
    public static final Gson gson = new Gson();
    // Disk writes and deletes only run while this still holds the value they were issued with.
    public static final AtomicLong revision = new AtomicLong();
    /**
     * Reset to 1 on bind and unbind; toEntry also draws from it while loading, so loaded entries
     * get ids 1 to n and later appends continue at n+1.
     */
    public static long nextId = 1L;
    // Posted notifications and queued writes are dropped once this has moved on.
    public static long generation;
    /**
     * Set once by init and not reset anywhere here.
     */
    public static boolean storageReady;
    public static File filesDir;
    /**
     * Either null while unbound or a string of digits with no leading zero, as returned by
     * validAccountId.
     */
    public static String accountId;
    /**
     * Non-null only while an account is bound; reload and persistAsync read it as the file to
     * touch.
     */
    public static File historyFile;
    /**
     * Set when a loaded or existing entry has type welcome, or when ensureWelcome writes one;
     * cleared by bind, unbind and reload.
     */
    public static boolean hasWelcome;

    /**
     * Callbacks run on the main handler: onChanged signals the visible list was replaced or
     * cleared, onEntry delivers one entry.
     */
    public interface Listener {
        void onEntry(Entry entry);

        void onChanged();
    }

    /**
     * The id is assigned by the store and not persisted, so stored records are renumbered on every
     * load.
     */
    public static final class Entry {
        public final long id;
        public final String source;
        public final String type;
        public final String text;
        public final boolean flag;
        public final long timestamp;

        public Entry(long id, String source, String type, String text,
                     boolean flag, long timestamp) {
            this.id = id;
            // A null or blank source becomes unknown and a null type becomes an empty string; text
            // is kept as passed.
            String cleanSource = cleanText(source);
            this.source = TextUtils.isEmpty(cleanSource) ? "unknown" : cleanSource;
            this.type = type == null ? "" : type;
            this.text = text;
            this.flag = flag;
            this.timestamp = timestamp;
        }

        public long getId() {
            return id;
        }

        public String getSource() {
            return source;
        }

        public String getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        public boolean isFlag() {
            return flag;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Only text and flag survive; id, source, type and timestamp are dropped.
         */
        public Chat.Message toPublic() {
            return new Chat.Message(text, flag);
        }
    }

    /**
     * timestamp holds the id of the newest entry, 0 when empty, which is the form entriesAfter
     * takes as afterId.
     */
    public static final class Snapshot {
        public final List<Chat.Message> entries;
        public final long timestamp;

        public Snapshot(List<Chat.Message> list, long timestamp) {
            entries = list;
            this.timestamp = timestamp;
        }

        public List<Chat.Message> getEntries() {
            return entries;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /** On-disk form of an {@link Entry}. */
    public static final class StoredMessage {
        public String source;
        public String type;
        public String text;
        public boolean flag;
        public long timestamp;

        /**
         * The id is not copied, matching the renumbering done by toEntry on load.
         */
        public static StoredMessage fromEntry(Entry e) {
            StoredMessage m = new StoredMessage();
            m.source = e.getSource();
            m.type = e.getType();
            m.text = e.getText();
            m.flag = e.isFlag();
            m.timestamp = e.getTimestamp();
            return m;
        }
    }

    /**
     * Initializes storage once and moves the old unscoped history files into a
     * {@code legacy_unscoped} directory.
     */
    public static void init(Context context) {
        // The files directory is resolved before taking lock, and init leaves the lock before
        // migrateLegacy runs.
        File nextDir = context.getApplicationContext().getFilesDir();
        synchronized (lock) {
            // Checked and set under lock, so only the first caller stores filesDir and migrates;
            // later calls return even with another Context.
            if (storageReady) {
                return;
            }
            storageReady = true;
            filesDir = nextDir;
        }
        migrateLegacy(nextDir);
    }

    /**
     * Binds the store to {@code targetAccountId}, replacing the previous account's visible
     * history with this account's stored history. Returns false for an invalid id or before
     * {@link #init(Context)}.
     */
    public static boolean bindAccount(String targetAccountId) {
        // Leading and trailing spaces are trimmed; e.g. " 42 " becomes 42, while 042, 0 or 12a
        // make the call return false.
        String normalized = validAccountId(targetAccountId);
        if (normalized == null) {
            return false;
        }
        File file;
        long markerGeneration;
        List<Entry> loaded = new ArrayList<Entry>();
        synchronized (lock) {
            if (!storageReady || filesDir == null) {
                return false;
            }
            // Rebinding the current account returns true without reloading or notifying.
            if (normalized.equals(accountId)) {
                return true;
            }
            // Bumping revision makes any pending write or delete for the old account skip at its
            // check; bumping generation drops its queued posts and writes.
            revision.incrementAndGet();
            markerGeneration = ++generation;
            accountId = normalized;
            file = historyFileFor(filesDir, normalized);
            historyFile = file;
            entries.clear();
            nextId = 1L;
            hasWelcome = false;
            // The file is read under fileLock as well, so it cannot interleave with a write or
            // delete of that file.
            synchronized (fileLock) {
                List<StoredMessage> stored = readStored(file);
                for (StoredMessage record : stored) {
                    // Records that are null or have blank text come back null and are skipped; the
                    // rest take ids from nextId in file order.
                    Entry entry = toEntry(record);
                    if (entry == null) {
                        continue;
                    }
                    entries.add(entry);
                    loaded.add(entry);
                    if ("welcome".equals(entry.getType())) {
                        hasWelcome = true;
                    }
                }
            }
            trimToLimit();
        }
        // Posted outside lock; loaded is a separate list, so later trims of entries don't change
        // what listeners receive. A missing or unreadable file still ends in true with an empty
        // history.
        notifyAppended(loaded, markerGeneration);
        return true;
    }

    /** Clears the visible account immediately and invalidates any old-account disk write. */
    public static void unbindSession() {
        long markerGeneration;
        synchronized (lock) {
            // Same invalidation as bindAccount; the account's file is left on disk.
            revision.incrementAndGet();
            markerGeneration = ++generation;
            accountId = null;
            historyFile = null;
            entries.clear();
            nextId = 1L;
            hasWelcome = false;
        }
        clearView(markerGeneration);
    }

    /** Returns a point-in-time copy of visible entries. */
    public static Snapshot snapshot(Context context) {
        List<Entry> copy;
        long timestamp;
        synchronized (lock) {
            // Copied under lock; the Chat.Message conversion runs after release because entries
            // are immutable. With ids 3, 4, 5 the timestamp is 5.
            copy = new ArrayList<Entry>(entries);
            timestamp = copy.isEmpty() ? 0L : copy.get(copy.size() - 1).getId();
        }
        return new Snapshot(toPublicList(copy), timestamp);
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        // A null listener is ignored rather than passed to the set.
        if (listener != null) listeners.remove(listener);
    }

    public static void append(String target, String source, String message) {
        append(target, source, message, false);
    }

    public static void appendMarked(String target, String source, String message) {
        append(target, source, message, true);
    }

    public static void append(String target, String source, String message, boolean fromPlayer) {
        String clean = cleanText(message);
        // Messages that are null or only whitespace are dropped before taking lock.
        if (TextUtils.isEmpty(clean)) return;
        Entry entry;
        long markerGeneration;
        synchronized (lock) {
            // Nothing is recorded while no account is bound.
            if (accountId == null) return;
            // Arguments land so that target becomes the entry's source and source becomes its
            // type; ensureWelcome relies on this, since its welcome argument becomes the type
            // checked elsewhere.
            entry = new Entry(nextId++, target, source, clean, fromPlayer,
                    System.currentTimeMillis());
            entries.add(entry);
            // With 201 entries this removes the oldest one.
            trimToLimit();
            // Captured so the post is dropped if the account changes before the main thread runs
            // it.
            markerGeneration = generation;
        }
        notifyOne(entry, markerGeneration);
        // persistAsync takes its own snapshot, which may already include appends made after this
        // one.
        persistAsync();
    }

    /** Returns the entries whose id is greater than {@code afterId}. */
    public static List<Entry> entriesAfter(Context context, long afterId) {
        List<Entry> recent = new ArrayList<Entry>();
        synchronized (lock) {
            // Keeps ids strictly greater than afterId; e.g. afterId 5 over ids 4, 5, 6, 7 yields 6
            // and 7.
            for (Entry entry : entries) {
                if (entry.getId() > afterId) {
                    recent.add(entry);
                }
            }
        }
        return recent;
    }

    /** Deletes the current account file (including its temp file) without removing its binding. */
    public static boolean reload() {
        File targetFile;
        long markerRevision;
        long markerGeneration;
        synchronized (lock) {
            // Needs a bound account; otherwise nothing is cleared and false is returned.
            if (accountId == null || historyFile == null) {
                return false;
            }
            // nextId is not reset, so appends after a reload keep numbering upward.
            entries.clear();
            hasWelcome = false;
            targetFile = historyFile;
            // Invalidates writes issued earlier; the delete below runs only if no write, bind or
            // unbind was issued in between.
            markerRevision = revision.incrementAndGet();
            markerGeneration = generation;
        }
        clearView(markerGeneration);
        boolean deleted = true;
        for (File file : asFileList(targetFile)) {
            // Once one deletion fails, the result stays false; it is also false when the revision
            // moved on before the delete ran.
            deleted &= deleteFileAtomically(file, markerRevision);
        }
        return deleted;
    }

    /** Inserts a welcome entry only when the current account's history is empty. */
    public static void ensureWelcome(Context context, String message) {
        // A message of only spaces passes here but is dropped by append after trimming.
        if (TextUtils.isEmpty(message)) return;
        boolean shouldWrite = false;
        synchronized (lock) {
            if (accountId == null) {
                return;
            }
            // Only an empty history gets a welcome; a non-empty one without a welcome entry is
            // left as it is.
            if (entries.isEmpty()) {
                hasWelcome = true;
                shouldWrite = true;
            } else {
                for (Entry entry : entries) {
                    if ("welcome".equals(entry.getType())) {
                        hasWelcome = true;
                        return;
                    }
                }
                shouldWrite = false;
            }
        }
        if (shouldWrite) {
            // Runs outside lock as a marked entry with source home and type welcome.
            appendMarked("home", "welcome", message);
        }
    }

    public static List<File> asFileList(File file) {
        return file == null ? Collections.<File>emptyList()
                : Collections.singletonList(file);
    }

    public static void clearView(final long markerGeneration) {
        // Skipped when nobody is listening at post time; a listener added afterwards does not
        // receive this call.
        if (listeners.isEmpty()) return;
        AppExecutors.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Compared on the main thread under lock, so a post issued before a later bind
                    // or unbind is dropped.
                    if (markerGeneration != generation) return;
                }
                // Iterates a copy in the set's order, so callbacks may add or remove listeners
                // without affecting this loop.
                for (Listener listener : new LinkedHashSet<Listener>(listeners)) {
                    listener.onChanged();
                }
            }
        });
    }

    public static void notifyOne(final Entry entry, final long markerGeneration) {
        if (listeners.isEmpty()) return;
        AppExecutors.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Also dropped when no account is bound by the time the post runs.
                    if (markerGeneration != generation || accountId == null) return;
                }
                for (Listener listener : new LinkedHashSet<Listener>(listeners)) {
                    listener.onEntry(entry);
                }
            }
        });
    }

    public static void notifyAppended(final List<Entry> newEntries, final long markerGeneration) {
        if (listeners.isEmpty()) return;
        // Copied at post time so the caller's list can change afterwards.
        final List<Entry> snapshot = new ArrayList<Entry>(newEntries);
        AppExecutors.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (markerGeneration != generation || accountId == null) return;
                }
                // Each listener gets onChanged and then every loaded entry in order before the
                // next listener starts.
                for (Listener l : new LinkedHashSet<Listener>(listeners)) {
                    l.onChanged();
                    for (Entry e : snapshot) {
                        l.onEntry(e);
                    }
                }
            }
        });
    }

    public static void persistAsync() {
        final File targetFile;
        final String targetId;
        final long writeRevision;
        final long writeGeneration;
        final List<StoredMessage> snapshot;
        synchronized (lock) {
            targetFile = historyFile;
            targetId = accountId;
            // No write is queued before init or while unbound.
            if (!storageReady || targetFile == null || targetId == null) return;
            // Each write rewrites the whole file from the current list.
            snapshot = new ArrayList<StoredMessage>(entries.size());
            for (Entry entry : entries) {
                snapshot.add(StoredMessage.fromEntry(entry));
            }
            // e.g. two appends issue revisions 7 and 8; the write for 7 finds 8 and skips, and the
            // write for 8 already contains both entries.
            writeRevision = revision.incrementAndGet();
            writeGeneration = generation;
        }
        AppExecutors.background.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // A write issued for an account that has since been rebound or unbound is
                    // dropped even if the revision still matches.
                    if (writeGeneration != generation
                            || !targetId.equals(accountId)) {
                        return;
                    }
                }
                writeAtomically(targetFile, snapshot, writeRevision);
            }
        });
    }

    public static List<StoredMessage> readStored(File file) {
        // A missing path or a directory reads as an empty history.
        if (!file.exists() || !file.isFile()) return new ArrayList<StoredMessage>();
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf)) != -1) baos.write(buf, 0, n);
            String json = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            // An empty file parses to null and gives an empty list; JSON null elements are kept
            // and later skipped by toEntry.
            StoredMessage[] arr = (StoredMessage[]) gson.fromJson(json, StoredMessage[].class);
            List<StoredMessage> result = new ArrayList<StoredMessage>();
            if (arr != null) {
                // Keeps only the newest LIMIT records; e.g. 250 records start at index 50.
                int start = Math.max(0, arr.length - LIMIT);
                for (int i = start; i < arr.length; i++) {
                    result.add(arr[i]);
                }
            }
            return result;
        } catch (Throwable ignored) {
            return new ArrayList<StoredMessage>();
        }
    }

    public static boolean deleteFileAtomically(File file, long expectedRevision) {
        // A null file counts as deleted.
        if (file == null) return true;
        synchronized (fileLock) {
            // A stale revision returns false without touching disk.
            if (expectedRevision != revision.get()) {
                return false;
            }
            try {
                File parent = file.getParentFile();
                // Same sibling name that writeAtomically uses for its temporary file.
                File tmp = parent == null ? null : new File(parent, file.getName() + ".tmp");
                boolean deleted = (tmp == null || !tmp.exists() || tmp.delete());
                // If the file cannot be deleted, it is overwritten with an empty JSON array.
                if (file.exists() && !file.delete()) {
                    deleted = writeEmptyArray(file);
                }
                // Once the file is gone, the result reflects only whether the temp file was
                // removed.
                if (!file.exists()) {
                    return deleted;
                }
                // A file still present counts as cleared only if it is at most 2 bytes, the size
                // of the [] written by writeEmptyArray.
                return deleted && file.length() <= 2L;
            } catch (Throwable error) {
                // fileLock is reentrant, so this nested call on the same thread proceeds and
                // checks the same expected revision; success is again judged by the size limit.
                writeAtomically(file, Collections.<StoredMessage>emptyList(), expectedRevision);
                return file.exists() && file.length() <= 2L;
            }
        }
    }

    public static boolean writeEmptyArray(File file) {
        // Opened without append, so any old content is replaced by the 2 bytes [].
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write("[]".getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void writeAtomically(File file, List<StoredMessage> records,
                                       long expectedRevision) {
        synchronized (fileLock) {
            // A stale revision returns silently, leaving the file as it was.
            if (expectedRevision != revision.get()) return;
            try {
                File parent = file.getParentFile();
                // A failed mkdirs is tolerated if the directory exists by the re-check.
                if (parent != null && !parent.exists() && !parent.mkdirs()
                        && !parent.exists()) {
                    return;
                }
                // The full JSON is written to the sibling temp file first, so the target is
                // replaced only after serialisation succeeds.
                File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(gson.toJson(records)
                            .getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                // The target is deleted first because File.renameTo is not guaranteed to replace
                // an existing file; if the delete fails, the temp file is removed and the old
                // content stays.
                if (file.exists() && !file.delete()) {
                    tmp.delete();
                    return;
                }
                if (!tmp.renameTo(file)) {
                    tmp.delete();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static void migrateLegacy(File filesRoot) {
        // Three fixed file names directly under files/chat are moved into
        // files/chat/legacy_unscoped.
        File chatDir = new File(filesRoot, "chat");
        File legacyDir = new File(chatDir, "legacy_unscoped");
        List<File> oldFiles = new ArrayList<File>();
        oldFiles.add(new File(chatDir, "message_history.json"));
        oldFiles.add(new File(chatDir, "message_history_zh.json"));
        oldFiles.add(new File(chatDir, "message_history_en.json"));
        synchronized (fileLock) {
            for (File oldFile : oldFiles) {
                if (!oldFile.exists() || !oldFile.isFile()) {
                    continue;
                }
                // The directory is created only once an old file exists; if it cannot be created,
                // the remaining files are left in place.
                if (!legacyDir.exists() && !legacyDir.mkdirs() && !legacyDir.exists()) {
                    return;
                }
                File target = new File(legacyDir, oldFile.getName());
                if (target.exists()) {
                    // Keep the existing file by giving the moved one a timestamped name.
                    target = new File(legacyDir,
                            System.currentTimeMillis() + "_" + oldFile.getName());
                }
                // The result is not checked; a file that fails to move stays where it was.
                oldFile.renameTo(target);
            }
        }
    }

    public static void trimToLimit() {
        // Removes from the front, oldest first; callers hold lock.
        while (entries.size() > LIMIT) {
            entries.remove(0);
        }
    }

    public static List<Chat.Message> toPublicList(List<Entry> entryList) {
        List<Chat.Message> list = new ArrayList<Chat.Message>(entryList.size());
        for (Entry entry : entryList) {
            list.add(entry.toPublic());
        }
        return list;
    }

    public static File historyFileFor(File filesRoot, String accountId) {
        // Resolves to files/chat/accounts/<id>/message_history.json, where the id has passed
        // validAccountId in bindAccount and is a plain run of digits.
        File accountsDir = new File(filesRoot, "chat/accounts");
        File accountDir = new File(accountsDir, accountId);
        return new File(accountDir, "message_history.json");
    }

    public static Entry toEntry(StoredMessage record) {
        if (record == null || TextUtils.isEmpty(trimOrEmpty(record.text))) return null;
        // A zero or negative stored timestamp is replaced with the current time.
        long timestamp = record.timestamp > 0L ? record.timestamp
                : System.currentTimeMillis();
        // Consumes nextId, so callers must hold lock; bindAccount does.
        return new Entry(nextId++, record.source, record.type,
                trimOrEmpty(record.text), record.flag, timestamp);
    }

    public static String trimOrEmpty(String text) {
        return text == null ? "" : text.trim();
    }

    public static String cleanText(String text) {
        return trimOrEmpty(text);
    }

    public static String validAccountId(String value) {
        String id = trimOrEmpty(value);
        // e.g. 7 and 1200 pass, while 0, -3 and 12a give null.
        return TextUtils.isEmpty(id) || !id.matches("[1-9][0-9]*") ? null : id;
    }
}
