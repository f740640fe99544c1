/*
 * Builds an event that describes the library variant. The flag selects the thick or thin type, and
 * the stored client settings are wrapped in an info object. EventFactory turns both into a
 * SliceBuilder, and each getInfo call creates new objects.
 */
package unnamed;

public final class ThicknessMetadataProvider
    implements ResultProvider {
  public final boolean thickType;
  public final ClientSettings metadata;

  public ThicknessMetadataProvider(boolean thickType, ClientSettings metadata) {
    this.thickType = thickType;
    this.metadata = metadata;
  }

  @Override
  public final SliceBuilder getInfo() {
    EventParams params = new EventParams();
    LibraryType type = thickType ? LibraryType.TYPE_THICK : LibraryType.TYPE_THIN;
    ClientSettings md = metadata;
    params.setType(type);

    InfoBuilder info = new InfoBuilder();
    info.setSettings(md);
    params.setInfo(info.build());
    return EventFactory.create(params);
  }
}
