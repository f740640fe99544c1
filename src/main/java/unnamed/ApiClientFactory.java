/*
 * Returns PackageClient when TftPlugin accepts the base path and DefaultClient otherwise;
 * warmUpClient builds one and installs it in ClientHolder.
 */
package unnamed;

public abstract class ApiClientFactory {
    public static ApiClient createClient(String basePath) {
        if (TftPlugin.isSupportedPackage(basePath)) {
            return new PackageClient();
        }
        return new DefaultClient();
    }

    public static void warmUpClient(String basePath) {
        ClientHolder.install(createClient(basePath));
    }
}
