/*
 * Holds final references to every view of one data-bound layout: twenty-nine linear layouts, five
 * round avatar images, three plain images, two scroll views, nineteen text views, one button and
 * one edit text. Subclasses pass each view into the single constructor. The constructor forwards
 * the first three binding arguments to ViewDataBinding and stores each view exactly once. Nothing
 * in the class reads or replaces the fields afterwards, so the binding keeps the same views for
 * its whole life.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.ViewDataBinding;

import com.cyrato.gameskill.ui.view.RoundImageView;

/**
 * Abstract, so instances come only from subclasses, and each of them must supply every view
 * through the constructor below.
 */
public abstract class GameBinding extends ViewDataBinding {
  public final AppCompatButton button;
  public final EditText editText;
  public final ImageView image1;
  public final ImageView image2;
  public final ImageView image3;
  /**
   * The numbering of layout1 to layout29 follows the field names, not the constructor's parameter
   * order, which interleaves these layouts with other views.
   */
  public final LinearLayout layout1;
  public final LinearLayout layout2;
  public final LinearLayout layout3;
  public final LinearLayout layout4;
  public final LinearLayout layout5;
  public final LinearLayout layout6;
  public final LinearLayout layout7;
  public final LinearLayout layout8;
  public final LinearLayout layout9;
  public final LinearLayout layout10;
  public final LinearLayout layout11;
  public final LinearLayout layout12;
  public final LinearLayout layout13;
  public final LinearLayout layout14;
  public final LinearLayout layout15;
  public final LinearLayout layout16;
  public final LinearLayout layout17;
  public final LinearLayout layout18;
  public final LinearLayout layout19;
  public final LinearLayout layout20;
  public final LinearLayout layout21;
  public final LinearLayout layout22;
  public final LinearLayout layout23;
  public final LinearLayout layout24;
  public final LinearLayout layout25;
  public final LinearLayout layout26;
  public final LinearLayout layout27;
  public final LinearLayout layout28;
  public final LinearLayout layout29;
  /**
   * Five avatar slots use the custom round image view type rather than a plain ImageView, so code
   * that sets them can rely on that subclass's API.
   */
  public final RoundImageView avatar1;
  public final RoundImageView avatar2;
  public final RoundImageView avatar3;
  public final RoundImageView avatar4;
  public final RoundImageView avatar5;
  /**
   * Two scrollable regions. Which content each one wraps is decided by the layout, not by this
   * class.
   */
  public final ScrollView scroll1;
  public final ScrollView scroll2;
  /**
   * Text fields are declared in string order (text1, text10 to text19, then text2 to text9), but
   * the constructor assigns them in numeric order, so look them up by name rather than by
   * position.
   */
  public final TextView text1;
  public final TextView text10;
  public final TextView text11;
  public final TextView text12;
  public final TextView text13;
  public final TextView text14;
  public final TextView text15;
  public final TextView text16;
  public final TextView text17;
  public final TextView text18;
  public final TextView text19;
  public final TextView text2;
  public final TextView text3;
  public final TextView text4;
  public final TextView text5;
  public final TextView text6;
  public final TextView text7;
  public final TextView text8;
  public final TextView text9;

  /**
   * Parameter order matters because callers pass views by position. button and editText come after
   * layout15, layout16 follows them, image1 follows layout16, the avatars sit between layout21 and
   * layout22, and image2 and image3 come last after text19. Reordering parameters of the same type
   * would silently swap views without any compile error.
   */
  public GameBinding(Object component, View root, int fieldCount, LinearLayout layout1, LinearLayout layout2,
      LinearLayout layout3, LinearLayout layout4, LinearLayout layout5, LinearLayout layout6, LinearLayout layout7,
      LinearLayout layout8, LinearLayout layout9, LinearLayout layout10, LinearLayout layout11, LinearLayout layout12,
      LinearLayout layout13, LinearLayout layout14, LinearLayout layout15, AppCompatButton button, EditText editText,
      LinearLayout layout16, ImageView image1, LinearLayout layout17, LinearLayout layout18, LinearLayout layout19,
      LinearLayout layout20, LinearLayout layout21, RoundImageView avatar1, RoundImageView avatar2,
      RoundImageView avatar3, RoundImageView avatar4, RoundImageView avatar5, LinearLayout layout22,
      LinearLayout layout23, LinearLayout layout24, LinearLayout layout25, LinearLayout layout26,
      LinearLayout layout27, LinearLayout layout28, LinearLayout layout29, ScrollView scroll1, ScrollView scroll2,
      TextView text1, TextView text2, TextView text3, TextView text4, TextView text5, TextView text6, TextView text7,
      TextView text8, TextView text9, TextView text10, TextView text11, TextView text12, TextView text13,
      TextView text14, TextView text15, TextView text16, TextView text17, TextView text18, TextView text19,
      ImageView image2, ImageView image3) {
    // Runs first, as Java requires, so the base class receives the binding component, the root
    // view and the field count before any view is stored.
    super(component, root, fieldCount);
    this.layout1 = layout1;
    this.layout2 = layout2;
    this.layout3 = layout3;
    this.layout4 = layout4;
    this.layout5 = layout5;
    this.layout6 = layout6;
    this.layout7 = layout7;
    this.layout8 = layout8;
    this.layout9 = layout9;
    this.layout10 = layout10;
    this.layout11 = layout11;
    this.layout12 = layout12;
    this.layout13 = layout13;
    this.layout14 = layout14;
    this.layout15 = layout15;
    // button and editText arrive between layout15 and layout16 in the argument list. Their
    // assignments here mirror that position.
    this.button = button;
    this.editText = editText;
    this.layout16 = layout16;
    this.image1 = image1;
    this.layout17 = layout17;
    this.layout18 = layout18;
    this.layout19 = layout19;
    this.layout20 = layout20;
    this.layout21 = layout21;
    this.avatar1 = avatar1;
    this.avatar2 = avatar2;
    this.avatar3 = avatar3;
    this.avatar4 = avatar4;
    this.avatar5 = avatar5;
    this.layout22 = layout22;
    this.layout23 = layout23;
    this.layout24 = layout24;
    this.layout25 = layout25;
    this.layout26 = layout26;
    this.layout27 = layout27;
    this.layout28 = layout28;
    this.layout29 = layout29;
    this.scroll1 = scroll1;
    this.scroll2 = scroll2;
    this.text1 = text1;
    this.text2 = text2;
    this.text3 = text3;
    this.text4 = text4;
    this.text5 = text5;
    this.text6 = text6;
    this.text7 = text7;
    this.text8 = text8;
    this.text9 = text9;
    this.text10 = text10;
    this.text11 = text11;
    this.text12 = text12;
    this.text13 = text13;
    this.text14 = text14;
    this.text15 = text15;
    this.text16 = text16;
    this.text17 = text17;
    this.text18 = text18;
    this.text19 = text19;
    // image2 and image3 are the final two arguments, after all nineteen text views.
    this.image2 = image2;
    this.image3 = image3;
  }
}
