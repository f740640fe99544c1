/*
 * Handler extending dm1 that reacts only to results carrying its own request code.
 */
package unnamed;

import android.app.Activity;

import java.util.List;

public final class PermissionRequestHandler extends dm1 {
    public PermissionRequestHandler(do0 delegate) {
        super(delegate);
    }

    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {
        // A result with any other request code is ignored; a match calls rm1.b with that code and
        // then l.
        final int current = g();
        if (requestCode != current) {
            return;
        }
        rm1.b(requestCode);
        l();
    }

    @Override
    public void s(Activity activity, List list, int requestCode) {
        // When kn1.h() is false, j is passed to p with a zero delay and no request is made here.
        if (!kn1.h()) {
            p(this::j, 0L);
            return;
        }
        o(jn1.e(list), requestCode);

        t3.a(list);
    }
}
