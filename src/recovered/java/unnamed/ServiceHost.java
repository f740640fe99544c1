package unnamed;

/**
 * Binding built on the instance that ServiceLocator.getInstance returns.
 */
public final class ServiceHost extends AbstractBinding implements uh4 {
    public ServiceHost(RequestContext requestContext) {
        super(ServiceLocator.getInstance());
    }
}
