/*
 * Creates BaseOptions seeded with the default RecognitionSettings instance.
 */
package unnamed;

public final class SessionFactory extends BaseOptions
    implements Marker {
  public SessionFactory(SessionOptions options) {
    super(RecognitionSettings.getDefaultInstance());
  }
}
