/*
 * Holds one shared instance and three field descriptors named "inferenceCommonLogEvent", "options"
 * and "imageInfo". They are built once in the static block from a name and a zo4 tag set to 1, 2
 * and 3 respectively. The numbers must stay distinct and in step with whatever reads these
 * descriptors.
 */
package unnamed;

public final class InferenceLogEncoder implements ad1 {
  public static final InferenceLogEncoder INSTANCE = new InferenceLogEncoder();

  public static final sa0 inferenceCommonLogEventDescriptor;

  public static final sa0 optionsDescriptor;

  public static final sa0 imageInfoDescriptor;

  static {
    // Each descriptor is built the same way: a builder from the name, then b() with the built tag,
    // then a().
    sa0.b inferenceCommonLogEventBuilder = sa0.a("inferenceCommonLogEvent");
    zo4 inferenceCommonLogEventTag = new zo4();
    inferenceCommonLogEventTag.a(1);
    inferenceCommonLogEventDescriptor =
        inferenceCommonLogEventBuilder.b(inferenceCommonLogEventTag.b()).a();

    sa0.b optionsBuilder = sa0.a("options");
    zo4 optionsTag = new zo4();
    optionsTag.a(2);
    optionsDescriptor = optionsBuilder.b(optionsTag.b()).a();

    sa0.b imageInfoBuilder = sa0.a("imageInfo");
    zo4 imageInfoTag = new zo4();
    imageInfoTag.a(3);
    imageInfoDescriptor = imageInfoBuilder.b(imageInfoTag.b()).a();
  }

  @Override
  public final void a(Object obj, Object context) {
    u03.a(obj);
    bd1 ctx = (bd1) context;
    throw null;
  }
}
