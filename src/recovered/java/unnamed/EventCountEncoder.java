/*
 * Encoder singleton. Its static block creates three sa0 builders named logEventKey, eventCount and
 * inferenceDurationStats, each given an i25 tag numbered 1, 2 and 3. encode passes the first
 * argument to u03.a and casts the second to bd1.
 */
package unnamed;

public final class EventCountEncoder implements BirthEventListener {
    public static final EventCountEncoder instance = new EventCountEncoder();

    static {
        sa0.b logEventKeyBuilder = sa0.a("logEventKey");
        i25 logEventKeyTag = new i25();
        logEventKeyTag.a(1);
        logEventKeyBuilder.b(logEventKeyTag.b()).a();

        sa0.b eventCountBuilder = sa0.a("eventCount");
        i25 eventCountTag = new i25();
        eventCountTag.a(2);
        eventCountBuilder.b(eventCountTag.b()).a();

        sa0.b inferenceDurationStatsBuilder = sa0.a("inferenceDurationStats");
        i25 inferenceDurationStatsTag = new i25();
        inferenceDurationStatsTag.a(3);
        inferenceDurationStatsBuilder.b(inferenceDurationStatsTag.b()).a();
    }

    @Override
    public final void encode(Object object, Object object2) {
        u03.a(object);
        // A second argument that is not a bd1 fails here with ClassCastException, before the throw
        // below.
        bd1 context = (bd1) object2;
        // Always throws.
        throw null;
    }

}
