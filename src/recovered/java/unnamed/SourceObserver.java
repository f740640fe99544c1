/*
 * On each change notification, asks the owning ContentSource to reload and then calls
 * ContentSource.notifyChanged for it. Reloading comes first so that whatever is notified sees the
 * fresh data.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

public final class SourceObserver extends ContentObserver {
    public final ContentSource owner;

    public SourceObserver(ContentSource contentSource, Handler handler) {
        super(null);
        this.owner = contentSource;
    }

    @Override
    public final void onChange(boolean z) {
        this.owner.reload();
        ContentSource.notifyChanged(this.owner);
    }
}
