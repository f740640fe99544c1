/*
 * Wraps an Android LocaleList behind a LocaleListImpl, so locale lists are queried, compared and
 * printed through one type. Factory methods build the platform list from Locale values or from a
 * comma-separated tag string. Every instance method delegates to impl.
 */
package unnamed;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {

    public static final LocaleListCompat EMPTY;

    public final LocaleListImpl impl;

    public static LocaleListCompat forLocales(Locale... locales) {
        return wrap(PlatformLocales.toLocaleList(locales));
    }

    /**
     * Null or empty input returns the shared EMPTY instance. split with limit -1 keeps trailing
     * empty pieces, so "en,fr," yields three tags.
     */
    public static LocaleListCompat forLanguageTags(String tagsList) {
        if (tagsList == null || tagsList.isEmpty()) {
            return getEmpty();
        }
        String[] tags = tagsList.split(",", -1);
        Locale[] locales = new Locale[tags.length];
        for (int i = 0; i < locales.length; ++i) {
            locales[i] = LocaleTags.forLanguageTag(tags[i]);
        }
        return forLocales(locales);
    }

    public static LocaleListCompat getEmpty() {
        return EMPTY;
    }

    public static LocaleListCompat wrap(LocaleList localeList) {
        return new LocaleListCompat(new PlatformLocaleList(localeList));
    }

    public abstract static class LocaleTags {
        public static Locale forLanguageTag(String str) {
            return Locale.forLanguageTag(str);
        }

        /**
         * These are the Android pseudo-locales en-XA and ar-XB, used to test long text and
         * right-to-left layout.
         */
        public static final Locale[] PSEUDO_LOCALES = new Locale[] {
                new Locale("en", "XA"),
                new Locale("ar", "XB"),
        };
    }

    public LocaleListCompat(LocaleListImpl impl) {
        this.impl = impl;
    }

    public Locale get(int index) {
        return impl.get(index);
    }

    public boolean isEmpty() {
        return impl.isEmpty();
    }

    public int size() {
        return impl.size();
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashing depend only on impl, so two wrappers around equal lists are equal.
        return other instanceof LocaleListCompat
                && impl.equals(((LocaleListCompat) other).impl);
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }

    @Override
    public String toString() {
        return impl.toString();
    }

    public String toLanguageTags() {
        return impl.toLanguageTags();
    }

    static {
        // Built with no locales, so EMPTY wraps a zero-length platform list.
        EMPTY = forLocales();
    }

    public abstract static class PlatformLocales {
        public static LocaleList toLocaleList(Locale... locales) {
            return new LocaleList(locales);
        }
    }
}
