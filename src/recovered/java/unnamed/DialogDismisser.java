/*
 * When a() runs, it first calls v93.r with the owner's b field, then dismisses the dialog only if
 * it is still showing.
 */
package unnamed;

import android.app.Dialog;

public final class DialogDismisser extends b73 {
    public final Dialog dialog;
    public final r93 owner;

    public DialogDismisser(r93 owner, Dialog dialog) {
        super();
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void a() {
        v93.r(this.owner.b);
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }
}
