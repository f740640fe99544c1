/*
 * Parcelable description of the POST_NOTIFICATIONS permission, built on ku. CREATOR rebuilds it
 * from a Parcel through the ku(Parcel) constructor. The checks in A, a, s and u all delegate to
 * the object returned by pm1.c(), and V returns the permission name.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class PostNotificationsPermission extends ku {
    public static final Parcelable.Creator<PostNotificationsPermission> CREATOR = new Parcelable.Creator() {
        @Override
        public PostNotificationsPermission createFromParcel(Parcel parcel) {
            return new PostNotificationsPermission(parcel);
        }

        @Override
        public PostNotificationsPermission[] newArray(int i) {
            return new PostNotificationsPermission[i];
        }
    };

    @Override
    public List A(Context context) {
        // Returns a one-element list holding the pm1.c() object, built by jn1.b.
        return jn1.b(new so0[]{pm1.c()});
    }

    @Override
    public String V() {
        return "android.permission.POST_NOTIFICATIONS";
    }

    @Override
    public List a(Context context, boolean z) {
        return pm1.c().a(context, z);
    }

    @Override
    public boolean s(Activity activity) {
        return pm1.c().X(activity);
    }

    @Override
    public boolean u(Context context, boolean z) {
        return pm1.c().x0(context, z);
    }

    @Override
    public int w(Context context) {
        // Returns the constant 33 whatever context is passed.
        return 33;
    }

    public PostNotificationsPermission() {
    }

    public PostNotificationsPermission(Parcel parcel) {
        super(parcel);
    }
}
