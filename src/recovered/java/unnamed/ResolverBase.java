/*
 * Resolves a message name through the subclass lookup, falling back to DefaultResolver.create when
 * that returns null.
 */
package unnamed;

public abstract class ResolverBase {
    public abstract Resolution findResolver(String name);

    public final Resolution resolve(String messageName) {
        Resolution resolver = findResolver(messageName);
        return resolver == null ? DefaultResolver.create(messageName) : resolver;
    }
}
