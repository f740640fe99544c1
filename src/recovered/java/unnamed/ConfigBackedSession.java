/*
 * BaseOptions subclass, tagged with Marker, whose constructor passes tz3.F() to the base.
 */
package unnamed;

public final class ConfigBackedSession extends BaseOptions implements Marker {
    public ConfigBackedSession(kz3 scope) {
        super(tz3.F());
    }
}
