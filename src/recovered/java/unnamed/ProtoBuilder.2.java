package unnamed;

public final class ProtoBuilder extends zf4 implements uh4 {

    public ProtoBuilder(BuilderMarker marker) {
        super(SettingsParams.getDefaultInstance());
    }
}
