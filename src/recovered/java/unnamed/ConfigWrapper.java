/*
 * Builder-style wrapper seeded through zf4 with ConfigMessage's shared default instance.
 */
package unnamed;

public final class ConfigWrapper extends zf4 implements uh4 {
    public ConfigWrapper(CredentialResult credentials) {
        super(ConfigMessage.getDefaultInstance());
    }
}
