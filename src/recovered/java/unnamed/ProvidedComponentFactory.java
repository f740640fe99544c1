/*
 * Builds a ProvidedComponent from the container's ComponentDependency and ComponentSupport
 * entries, casting whatever the lookup returns.
 */
package unnamed;

public final class ProvidedComponentFactory implements Converter {
   @Override
   public final Object apply(ComponentLookup container) {
      Object dependency = container.get(ComponentDependency.class);
      Object support = container.get(ComponentSupport.class);
      return new ProvidedComponent((ComponentDependency) dependency, (ComponentSupport) support);
   }
}
