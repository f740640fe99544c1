/*
 * Component that creates its presenter task through TaskFactory at construction and hands that
 * task to TaskLauncher.launch when destroyed.
 */
package unnamed;

public final class PresenterFragment extends BaseComponent {
    public final Disposable presenter;

    public PresenterFragment(ComponentContext view, PresenterBlock presenter) {
        super(view, false);
        this.presenter = TaskFactory.create(presenter, this, this);
    }



    @Override
    public void onDestroy() {
        TaskLauncher.launch(presenter,this);
    }
}
