/*
 * An options object tagged with Marker whose base always comes from
 * SourceMessage.defaultInstance().
 */
package unnamed;

public final class DelegatingSource extends BaseOptions implements Marker {
    public DelegatingSource(SourceAccess access) {
        super(SourceMessage.defaultInstance());
    }
}
