package unnamed;

/** Rejects map entries with a null key or value. */
public abstract class EntryValidator {

    public static void requireEntry(Object key, Object nullValue) {
        if (key == null) {
            NullChecks.throwNullPointer("null key in entry: null=" + nullValue);
        } else if (nullValue == null) {
            NullEntryChecker.throwNullValue(key);
        }
    }
}
