/*
 * Cursor adapter that inflates every row and drop-down row from a layout resource id. Both start
 * with the same layout, and dropDownLayoutId is a public field that can be reassigned to give the
 * drop-down its own layout.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class LayoutCursorAdapter extends BaseCursorAdapter {

    public int dropDownLayoutId;
    public int layoutId;
    public LayoutInflater layoutInflater;

    public LayoutCursorAdapter(Context context, int layoutId, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        this.layoutId = layoutId;
        this.dropDownLayoutId = layoutId;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false for attachToRoot means the parent only supplies layout params; the adapter
        // view adds the returned row itself.
        return this.layoutInflater.inflate(this.layoutId, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return this.layoutInflater.inflate(this.dropDownLayoutId, parent, false);
    }
}
