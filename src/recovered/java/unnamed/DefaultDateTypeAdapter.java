/*
 * Converts Date values to and from JSON strings with java.text DateFormat instances. The factory
 * hands out an adapter only for the exact raw type Date, built with date and time style 2, which
 * is DateFormat.MEDIUM. Reading tries each stored format in list order, then an ISO parser, and
 * finally reports failure through ParseErrors. Writing always uses the first format, which uses
 * Locale.US, so the output does not depend on the device locale. Parsing and formatting both
 * synchronize on the shared format list.
 */
package unnamed;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public final class DefaultDateTypeAdapter extends TypeAdapter {
    public static final TypeAdapterFactory DEFAULT_STYLE_FACTORY = new TypeAdapterFactory() {
        @Override
        public TypeAdapter create(Gson gson, TypeToken typeToken) {
            // The raw type is compared with ==, so a Date subclass gets null here and must be
            // served by another factory.
            if (typeToken.getRawType() == Date.class) {
                return new DefaultDateTypeAdapter(DateTransformer.DEFAULT, 2, 2);
            }
            return null;
        }

        @Override
        public String toString() {
            return "DefaultDateTypeAdapter#DEFAULT_STYLE_FACTORY";
        }
    };
    public final DateTransformer dateType;
    /**
     * Order matters here: index 0 is the Locale.US format used for writing, and later entries
     * serve only as fallbacks when reading.
     */
    public final List<DateFormat> formats = new ArrayList();

    public abstract static class DateTransformer {
        public static final DateTransformer DEFAULT = new DateTransformer(Date.class) {
            @Override
            public Date adjust(Date date) {
                return date;
            }
        };
        public final Class valueClass;

        public abstract Date adjust(Date date);

        public DateTransformer(Class cls) {
            this.valueClass = cls;
        }
    }

    /**
     * i and i2 are the date and time styles. With default locale Locale.GERMANY and useUsFormat
     * false, the list holds the US and German formats. With default Locale.US it holds just one,
     * because the equals check skips the duplicate.
     */
    public DefaultDateTypeAdapter(DateTransformer dateTransformer, int i, int i2) {
        this.dateType = (DateTransformer) Objects.requireNonNull(dateTransformer);
        this.formats.add(DateFormat.getDateTimeInstance(i, i2, Locale.US));
        if (!Locale.getDefault().equals(Locale.US)) {
            this.formats.add(DateFormat.getDateTimeInstance(i, i2));
        }
        if (PlatformCheck.useUsFormat()) {
            this.formats.add(UsDateFormats.dateTimeFormat(i, i2));
        }
    }

    @Override
    public void write(JsonWriter jsonWriter, Object value) throws IOException {
        writeDate(jsonWriter, (Date) value);
    }

    @Override
    public Date read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }
        return this.dateType.adjust(parse(jsonReader));
    }

    public final Date parse(JsonReader jsonReader) throws IOException {
        String text = jsonReader.nextString();
        // DateFormat objects are not thread-safe, hence the lock around both parse and format.
        synchronized (this.formats) {
            for (DateFormat dateFormat : this.formats) {
                // Parsing text that carries a zone can change the format's time zone. Restoring it
                // in finally keeps later parses and writes on the original zone.
                TimeZone timeZone = dateFormat.getTimeZone();
                try {
                    try {
                        return dateFormat.parse(text);
                    } catch (ParseException ignored) {
                    }
                } finally {
                    dateFormat.setTimeZone(timeZone);
                }
            }
        }
        try {
            return IsoDateParser.parse(text, new ParsePosition(0));
        } catch (ParseException e) {
            ParseErrors.failParse(text, "' as Date; at path ", jsonReader.getPath(), e);
            return null;
        }
    }

    public void writeDate(JsonWriter jsonWriter, Date date) throws IOException {
        if (date == null) {
            jsonWriter.nullValue();
            return;
        }
        DateFormat dateFormat = this.formats.get(0);
        String formatted;
        synchronized (this.formats) {
            formatted = dateFormat.format(date);
        }
        jsonWriter.value(formatted);
    }

    @Override
    public String toString() {
        DateFormat dateFormat = this.formats.get(0);
        if (dateFormat instanceof SimpleDateFormat) {
            return "DefaultDateTypeAdapter(" + ((SimpleDateFormat) dateFormat).toPattern() + ")";
        }
        return "DefaultDateTypeAdapter(" + dateFormat.getClass().getSimpleName() + ")";
    }
}
