/*
 * Creates BaseOptions seeded with the default RecognitionSettingsV2 instance.
 */
package unnamed;

public final class SessionFactoryV2 extends BaseOptions
    implements Marker {
  public SessionFactoryV2(SessionOptionsV2 options) {
    super(RecognitionSettingsV2.getDefaultInstance());
  }
}
