/*
 * Creates a ServiceWrapper around the RequiredService fetched from the given lookup.
 */
package unnamed;

public final class ComponentFactory implements Converter {
	@Override
	public final Object apply(ComponentLookup componentLookup) {
		return new ServiceWrapper((RequiredService) componentLookup.get(RequiredService.class));
	}
}
