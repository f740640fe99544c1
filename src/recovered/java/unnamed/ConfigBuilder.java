/*
 * Builder over an lt3 message; setLimit calls r() before writing the limit through lt3.H.
 */
package unnamed;

public final class ConfigBuilder extends zf4 implements uh4 {

    public ConfigBuilder(dt3 bindable) {
        super(lt3.G());
    }

    public final ConfigBuilder setLimit(int limit) {
        this.r();
        lt3.H((lt3) this.b, limit);
        return this;
    }
}
