/*
 * Binding that hands AbstractBinding a value from BindingFactory.create() and adds no behaviour of
 * its own.
 */
package unnamed;

public final class SchedulerBinding extends AbstractBinding implements MessageLiteOrBuilder {

    public SchedulerBinding(BindingContext bindingContext) {
        super(BindingFactory.create());
    }

}
