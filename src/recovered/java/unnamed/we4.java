/*
 * Handles two operations invoked across Binder, each allowed only when dt2.a accepts the calling
 * UID as Google Play services. d() builds a Google sign-in client with the stored account's
 * options, or with the default options when no account is stored, and then calls z() or A()
 * depending on whether an account exists. e() calls b() on v74.a(context).
 */
package unnamed;

import android.content.Context;
import android.os.Binder;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class we4 extends b94 {
    public final Context a_4;

    public we4(Context context) {
        this.a_4 = context;
    }

    @Override
    public final void d() {
        f();
        be2 cache = be2.b(a_4);
        GoogleSignInAccount account = cache.c();
        
        GoogleSignInOptions defaultOpts = GoogleSignInOptions.q;
        GoogleSignInOptions opts = (account != null) ? cache.d() : defaultOpts;
        
        rk0 client = com.google.android.gms.auth.api.signin.a.a(a_4, opts);
        
        if (account != null) {
            client.z();
        } else {
            client.A();
        }
    }

    @Override
    public final void e() {
        f();
        v74.a(a_4).b();
    }

    public final void f() {
        int callingUid = Binder.getCallingUid();
        // A rejection throws SecurityException naming the UID, so neither d() nor e() does any
        // work for other callers.
        if (!dt2.a(a_4, callingUid)) {
            StringBuilder sb = new StringBuilder("Calling UID ");
            sb.append(Binder.getCallingUid());
            sb.append(" is not Google Play services.");
            throw new SecurityException(sb.toString());
        }
    }
}
