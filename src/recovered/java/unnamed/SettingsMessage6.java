package unnamed;

public final class SettingsMessage6 extends zf4 implements uh4 {
    public SettingsMessage6(pe3 builder) {
        super(xe3.F());
    }
}
