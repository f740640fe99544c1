/*
 * Fluent holder for request info, an enabled flag and scopes. Each setter stores its value and
 * returns the same builder for chaining, and build passes this builder to ServiceConfig. The
 * static getters expose those fields for a given builder, and any field never set stays null.
 */
package unnamed;

public final class ClientConfigBuilder {
    public static ClientSettings getRequestInfo(ClientConfigBuilder clientConfigBuilder) {
        return clientConfigBuilder.requestInfo;
    }

    public static ScopeList getScopes(ClientConfigBuilder clientConfigBuilder) {
        return clientConfigBuilder.scopes;
    }

    public static Boolean getEnabled(ClientConfigBuilder clientConfigBuilder) {
        return clientConfigBuilder.enabled;
    }

    public ClientSettings requestInfo;
    public Boolean enabled;
    public ScopeList scopes;

    public final ClientConfigBuilder setRequestInfo(ClientSettings clientSettings) {
        this.requestInfo = clientSettings;
        return this;
    }

    public final ClientConfigBuilder setEnabled(Boolean bool) {
        this.enabled = bool;
        return this;
    }

    public final ClientConfigBuilder setScopes(ScopeList scopeList) {
        this.scopes = scopeList;
        return this;
    }

    public final ServiceConfig build() {
        return new ServiceConfig(this, null);
    }
}
