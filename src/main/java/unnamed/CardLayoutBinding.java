/*
 * Data binding for a card layout made of a root linear layout, three image views and a text view.
 * The static id table tells mapBindings which slot of the views array each view fills, and the
 * constructor casts those slots into the base class fields. Binding state is one dirty-flag word
 * read and written under the instance lock.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class CardLayoutBinding extends CardLayoutBindingBase {
   public static final ViewDataBinding.IncludedLayouts INCLUDES = null;
   /**
    * Slot 0 holds the root layout, so the four mapped views take slots 1 to 4 and mapBindings is
    * asked for five slots.
    */
   public static final SparseIntArray VIEWS_WITH_IDS;
   public long dirtyFlags;

   static {
      SparseIntArray ids = new SparseIntArray();
      VIEWS_WITH_IDS = ids;
      ids.put(ResIds.firstIcon, 1);
      VIEWS_WITH_IDS.put(ResIds.secondIcon, 2);
      VIEWS_WITH_IDS.put(ResIds.thirdIcon, 3);
      VIEWS_WITH_IDS.put(ResIds.label, 4);
   }

   public CardLayoutBinding(DataBindingComponent component, View root) {
      this(component, root, ViewDataBinding.mapBindings(component, root, 5, INCLUDES, VIEWS_WITH_IDS));
   }

   public CardLayoutBinding(DataBindingComponent component, View root, Object[] views) {
      super(component, root, 0, (LinearLayout) views[0], (ImageView) views[1], (ImageView) views[2], (ImageView) views[3], (TextView) views[4]);
      // All bits set so the binding reads as pending; invalidateAll below narrows it to 1 and
      // requests a rebind.
      this.dirtyFlags = -1L;
      this.rootLayout.setTag(null);
      this.setRootTag(root);
      this.invalidateAll();
   }

   @Override
   public void executeBindings() {
      synchronized (this) {
         // There are no bound variables, so executing only clears the flags, after which
         // hasPendingBindings returns false.
         this.dirtyFlags = 0L;
      }
   }

   @Override
   public boolean hasPendingBindings() {
      synchronized (this) {
         if (this.dirtyFlags == 0L) {
            return false;
         }
      }

      return true;
   }

   @Override
   public void invalidateAll() {
      synchronized (this) {
         this.dirtyFlags = 1L;
      }

      this.requestRebind();
   }
}
