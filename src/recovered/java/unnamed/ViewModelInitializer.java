/*
 * Supplies the view model for viewModelLazy by passing the stored view model store owner to
 * androidx.lifecycle.p.b.
 */
package unnamed;

public final class ViewModelInitializer extends dv0 implements jf0 {
    public final ox2 $viewModelStoreOwner;

    public ViewModelInitializer(ox2 viewModelStoreOwner) {
        super(0);
        this.$viewModelStoreOwner = viewModelStoreOwner;
    }

    @Override
    public final f62 b() {
        return androidx.lifecycle.p.b(this.$viewModelStoreOwner);
    }
}
