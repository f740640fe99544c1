/*
 * Holds a MaterialButton's styling values: insets, corner radius, stroke, background tint and
 * ripple color. It builds the button's layered background and passes later changes into the
 * drawables it built. loadFromAttributes reads the values and builds the background, unless a
 * background attribute sends tinting to the button instead. The built background is a
 * RippleDrawable whose first layer is an InsetDrawable around a LayerDrawable, with the stroke
 * shape below the fill shape, and backgroundLayer as the second layer. getShapeDrawable and
 * getStrokeLayer find drawables by those positions. Until a background exists they return null,
 * and setters then only store values.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import com.google.android.material.button.MaterialButton;

public class MaterialButtonHelper {

  public static final boolean IS_LOLLIPOP_OR_LATER = true;
  public static final boolean IS_PRE_LOLLIPOP = false;

  public final MaterialButton materialButton;
  /**
   * Replaced through setShapeAppearanceModel and used for every shape that
   * createBackgroundDrawable builds.
   */
  public h92 shapeAppearanceModel;

  public int insetLeft;
  public int insetRight;
  public int insetTop;
  public int insetBottom;
  public int cornerRadius;
  public PorterDuff.Mode backgroundTintMode;
  public ColorStateList backgroundTint;
  public ColorStateList strokeColor;
  public ColorStateList rippleColor;
  public int strokeWidth;
  public boolean checkable;

  /**
   * Decides whether the stroke shape gets the checked color or transparent, in both updateStroke
   * and createBackgroundDrawable.
   */
  public boolean checked = false;

  /**
   * Created anew on each createBackgroundDrawable call and placed as the ripple's second layer.
   */
  public Drawable backgroundLayer;
  public int elevation;
  /**
   * The outer drawable of the last built background. Stays null if the background was never built,
   * for example when loadFromAttributes took the setSupportBackgroundTint path.
   */
  public LayerDrawable layers;

  /**
   * Once true, updateInsets no longer rebuilds the background; nothing in this code resets it to
   * false.
   */
  public boolean backgroundOverwritten = false;
  /**
   * Lets setCornerRadius tell an explicit value from the default, so the first call always
   * applies, even when it equals the stored radius.
   */
  public boolean cornerRadiusSet = false;
  public boolean shouldDrawOutline = true;

  public MaterialButtonHelper(MaterialButton button, h92 shapeAppearanceModel) {
    materialButton = button;
    this.shapeAppearanceModel = shapeAppearanceModel;
  }

  //region Getters
  public int getInsetTop() {
    return insetTop;
  }

  public int getInsetBottom() {
    return insetBottom;
  }

  public int getCornerRadius() {
    return cornerRadius;
  }

  public h92 getShapeAppearanceModel() {
    return shapeAppearanceModel;
  }

  public int getStrokeWidth() {
    return strokeWidth;
  }

  public PorterDuff.Mode getBackgroundTintMode() {
    return backgroundTintMode;
  }

  public ColorStateList getBackgroundTintList() {
    return backgroundTint;
  }

  public ColorStateList getStrokeColor() {
    return strokeColor;
  }

  public ColorStateList getRippleColor() {
    return rippleColor;
  }

  public o41 getMaterialShapeDrawable() {
    return getShapeDrawable(false);
  }

  public final o41 getStrokeShapeDrawable() {
    return getShapeDrawable(true);
  }

  public boolean isBackgroundOverwritten() {
    return backgroundOverwritten;
  }

  public boolean isCheckable() {
    return checkable;
  }

  public boolean shouldDrawOutline() {
    return shouldDrawOutline;
  }
  //endregion

  //region Init
  public void loadFromAttributes(TypedArray attributes) {
    // Missing inset attributes give 0; these values later feed both createInsetDrawable and the
    // padding adjustment below.
    insetLeft = attributes.getDimensionPixelOffset(pw1.a2, 0);
    insetRight = attributes.getDimensionPixelOffset(pw1.b2, 0);
    insetTop = attributes.getDimensionPixelOffset(pw1.c2, 0);
    insetBottom = attributes.getDimensionPixelOffset(pw1.d2, 0);

    if (attributes.hasValue(pw1.h2)) {
      // Read only when the attribute exists. The shape model is rebuilt with this radius through
      // w(), and cornerRadiusSet is marked.
      cornerRadius = attributes.getDimensionPixelSize(pw1.h2, -1);
      // Manually invalidate for the purpose of updating corner radius
      setShapeAppearanceModel(shapeAppearanceModel.w(cornerRadius));
      cornerRadiusSet = true;
    }

    strokeWidth = attributes.getDimensionPixelSize(pw1.r2, 0);
    backgroundTintMode =
        iy2.h(attributes.getInt(pw1.g2, -1), PorterDuff.Mode.SRC_IN);
    backgroundTint = n41.b(materialButton.getContext(), attributes, pw1.f2);
    strokeColor = n41.b(materialButton.getContext(), attributes, pw1.q2);
    rippleColor = n41.b(materialButton.getContext(), attributes, pw1.p2);
    checkable = attributes.getBoolean(pw1.e2, false);

    elevation = attributes.getDimensionPixelSize(pw1.i2, 0);
    shouldDrawOutline = attributes.getBoolean(pw1.s2, true);

    // The padding is captured before the background is replaced and then set again with the insets
    // added. For example, top padding 8 and insetTop 6 give 14, so the content moves in by the
    // same amount the InsetDrawable leaves around the shape.
    int paddingStart = zw2.F(materialButton);
    int paddingTop = materialButton.getPaddingTop();
    int paddingEnd = zw2.E(materialButton);
    int paddingBottom = materialButton.getPaddingBottom();
    // With this attribute present, no background is built here, so layers stays null and the shape
    // getters return null.
    if (attributes.hasValue(pw1.Z1)) {
      setSupportBackgroundTint();
    } else {
      updateBackground();
    }
    zw2.B0(
        materialButton,
        paddingStart + insetLeft,
        paddingTop + insetTop,
        paddingEnd + insetRight,
        paddingBottom + insetBottom);
  }
  //endregion

  //region Setters
  public void setBackgroundColor(int color) {
    // Does nothing while no background exists; getMaterialShapeDrawable walks layers again on each
    // call.
    if (getMaterialShapeDrawable() != null) {
      getMaterialShapeDrawable().setTint(color);
    }
  }

  public void setSupportBackgroundTint() {
    // Marks the background as set from outside, which stops updateInsets from rebuilding it.
    backgroundOverwritten = true;
    materialButton.setSupportBackgroundTintList(backgroundTint);
    materialButton.setSupportBackgroundTintMode(backgroundTintMode);
  }

  public void setCheckable(boolean checkable) {
    this.checkable = checkable;
  }

  public void setChecked(boolean checked) {
    // The stroke color depends on checked, so it is pushed to the drawables immediately.
    this.checked = checked;
    updateStroke();
  }

  public void setCornerRadius(int cornerRadius) {
    // Returns early only after an earlier value was set and the new one is equal; otherwise the
    // shape model is rebuilt with the new radius.
    if (cornerRadiusSet && this.cornerRadius == cornerRadius) {
      return;
    }

    this.cornerRadius = cornerRadius;
    cornerRadiusSet = true;
    // Manually invalidate for the purpose of updating corner radius
    setShapeAppearanceModel(shapeAppearanceModel.w(cornerRadius));
  }

  public void setInsetBottom(int insetBottom) {
    // Passes the new bottom with the current top; the field changes inside updateInsets, which
    // also needs the old value.
    updateInsets(insetTop, insetBottom);
  }

  public void setInsetTop(int insetTop) {
    // Here the parameter shadows the field, so this is the new top with the current bottom.
    updateInsets(insetTop, insetBottom);
  }

  public void setRippleColor(ColorStateList rippleColor) {
    // Compares by reference, so an equal but separate ColorStateList is still applied.
    if (this.rippleColor != rippleColor) {
      this.rippleColor = rippleColor;
      // IS_LOLLIPOP_OR_LATER is true, so only a RippleDrawable background is recolored here, using
      // the color passed through a22.a.
      if (IS_LOLLIPOP_OR_LATER && materialButton.getBackground() instanceof RippleDrawable) {
        ((RippleDrawable) materialButton.getBackground()).setColor(a22.a(rippleColor));
      } else if (!IS_LOLLIPOP_OR_LATER && materialButton.getBackground() instanceof z12) {
        ((z12) materialButton.getBackground()).setTintList(a22.a(rippleColor));
      }
    }
  }

  public void setShouldDrawOutline(boolean shouldDrawOutline) {
    this.shouldDrawOutline = shouldDrawOutline;
  }

  public void setStrokeColor(ColorStateList strokeColor) {
    // Compares by reference, and updates the live drawables only when the instance changes.
    if (this.strokeColor != strokeColor) {
      this.strokeColor = strokeColor;
      updateStroke();
    }
  }

  public void setStrokeWidth(int strokeWidth) {
    if (this.strokeWidth != strokeWidth) {
      this.strokeWidth = strokeWidth;
      updateStroke();
    }
  }

  public void setBackgroundTintList(ColorStateList backgroundTint) {
    // Compares by reference; the new tint is applied through j40.o only if a fill shape exists.
    if (this.backgroundTint != backgroundTint) {
      this.backgroundTint = backgroundTint;
      if (getMaterialShapeDrawable() != null) {
        j40.o(getMaterialShapeDrawable(), this.backgroundTint);
      }
    }
  }

  public void setBackgroundTintMode(PorterDuff.Mode backgroundTintMode) {
    if (this.backgroundTintMode != backgroundTintMode) {
      this.backgroundTintMode = backgroundTintMode;
      // A null mode is stored but not applied, so the drawable keeps its previous mode.
      if (getMaterialShapeDrawable() != null && this.backgroundTintMode != null) {
        j40.p(
            getMaterialShapeDrawable(), this.backgroundTintMode);
      }
    }
  }

  /**
   * Sets a new shape to manage the background drawable.
   *
   * <p>It will also handle updating the stroke drawable, and any other layer drawables within the
   * button's background.
   *
   * @param shapeAppearanceModel shape model to be applied to any background drawable managed by
   *     this class.
   */
  public void setShapeAppearanceModel(h92 shapeAppearanceModel) {
    this.shapeAppearanceModel = shapeAppearanceModel;
    updateShapeAppearance(shapeAppearanceModel);
  }
  //endregion

  //region Utils
  public final InsetDrawable createInsetDrawable(Drawable drawable) {
    // Uses the current inset fields, so a rebuilt background reflects inset changes made before
    // it.
    return new InsetDrawable(drawable, insetLeft, insetTop, insetRight, insetBottom);
  }

  public final void updateBackground() {
    // Setting our wrapped background drawable onto the MaterialButton.
    materialButton.setInternalBackground(createBackgroundDrawable());
    o41 gtd = getMaterialShapeDrawable();
    if (gtd != null) {
      // The new fill shape gets the elevation and the button's current drawable state, so it
      // matches the button at once.
      gtd.S(elevation);
      gtd.setState(materialButton.getDrawableState());
    }
  }

  public final void updateShapeAppearance(h92 shapeAppearanceModel) {
    if (IS_PRE_LOLLIPOP && !backgroundOverwritten) {
      // On older API levels the background is recreated and the padding restored afterwards.
      int paddingStart = zw2.F(materialButton);
      int paddingTop = materialButton.getPaddingTop();
      int paddingEnd = zw2.E(materialButton);
      int paddingBottom = materialButton.getPaddingBottom();
      updateBackground();
      zw2.B0(materialButton, paddingStart, paddingTop, paddingEnd, paddingBottom);
    } else {
      // Pushes the model into the existing fill and stroke shapes and the second ripple layer; any
      // that is null is skipped.
      if (getMaterialShapeDrawable() != null) {
        getMaterialShapeDrawable().setShapeAppearanceModel(shapeAppearanceModel);
      }
      if (getStrokeShapeDrawable() != null) {
        getStrokeShapeDrawable().setShapeAppearanceModel(shapeAppearanceModel);
      }
      if (getStrokeLayer() != null) {
        getStrokeLayer().setShapeAppearanceModel(shapeAppearanceModel);
      }
    }
  }

  public final void updateStroke() {
    o41 btnMsd = getMaterialShapeDrawable();
    o41 btnStrokeDrawable = getStrokeShapeDrawable();

    // Nothing changes until a background exists. The fill shape gets width and stroke color; the
    // stroke shape gets the same width with a color from k41.d when checked, or transparent
    // otherwise.
    if (btnMsd != null) {
      btnMsd.Y(strokeWidth, strokeColor);
      if (btnStrokeDrawable != null) {
        btnStrokeDrawable.X(
            strokeWidth, checked ? k41.d(materialButton, qu1.l) : Color.TRANSPARENT);
      }
    }
  }

  public final void updateInsets(int insetTop, int insetBottom) {
    int paddingStart = zw2.F(materialButton);
    int paddingTop = materialButton.getPaddingTop();
    int paddingEnd = zw2.E(materialButton);
    int paddingBottom = materialButton.getPaddingBottom();

    // The old insets are kept so that only the change is added to the padding. For example, top
    // padding 20 with the inset going from 6 to 10 becomes 24.
    int oldInsetTop = this.insetTop;
    int oldInsetBottom = this.insetBottom;
    this.insetBottom = insetBottom;
    this.insetTop = insetTop;
    // The background is rebuilt only while this helper owns it, but the padding shift below
    // applies either way.
    if (!backgroundOverwritten) {
      updateBackground();
    }
    zw2.B0(
        materialButton,
        paddingStart,
        paddingTop + insetTop - oldInsetTop,
        paddingEnd,
        paddingBottom + insetBottom - oldInsetBottom);
  }

  public final Drawable createBackgroundDrawable() {
    // Fill shape: context, tint, tint mode when non-null, and stroke from the current fields.
    o41 drawableCompontentShape = new o41(shapeAppearanceModel);

    // Initialize the corresponding background properties.
    drawableCompontentShape.J(materialButton.getContext());
    j40.o(drawableCompontentShape, backgroundTint);
    if (backgroundTintMode != null) {
      j40.p(drawableCompontentShape, backgroundTintMode);
    }
    drawableCompontentShape.Y(strokeWidth, strokeColor);

    // The stroke shape sits under the background shape and has a transparent fill.
    o41 strokeCompontentShape  = new o41(shapeAppearanceModel);
    strokeCompontentShape.setTint(Color.TRANSPARENT);
    strokeCompontentShape.X(strokeWidth, checked ? k41.d(materialButton, qu1.l) : Color.TRANSPARENT);

    if (IS_LOLLIPOP_OR_LATER) {
      backgroundLayer  = new o41(shapeAppearanceModel);
      j40.n(backgroundLayer, -1);
      ColorStateList rippleColor = a22.a(
              this.rippleColor);
      // The ripple uses the inset stack as content and backgroundLayer as its mask, which makes
      // two layers; getShapeDrawable and getStrokeLayer rely on this layout.
      RippleDrawable mp = new RippleDrawable(rippleColor, createInsetDrawable(new LayerDrawable(
              new Drawable[]{strokeCompontentShape, drawableCompontentShape})), backgroundLayer);
      layers = mp;
      return mp;
    } else {
      backgroundLayer  = new z12(shapeAppearanceModel);
      j40.o(backgroundLayer,
              a22.a(
                      rippleColor));
      layers =
          new LayerDrawable(
              new Drawable[]{
                strokeCompontentShape, drawableCompontentShape, backgroundLayer
              });
      return createInsetDrawable(layers);
    }
  }

  public k92 getStrokeLayer() {
    // Returns the third layer when there are more than two, otherwise the second; with the ripple
    // layout that is backgroundLayer.
    if (layers != null && layers.getNumberOfLayers() > 1) {
      return (k92)
          (layers.getNumberOfLayers() > 2 ? layers.getDrawable(2) : layers.getDrawable(1));
    }
    return null;
  }

  public final o41 getShapeDrawable(boolean getStroke) {
    if (layers != null && layers.getNumberOfLayers() > 0) {
      // With a ripple, the shapes sit in a LayerDrawable inside the ripple's first (inset) layer
      if (IS_LOLLIPOP_OR_LATER) {
        // Goes from the ripple's first layer through the InsetDrawable to the LayerDrawable, then
        // takes index 1 for the fill or 0 for the stroke.
        return (o41)
            ((LayerDrawable) ((InsetDrawable) layers.getDrawable(0)).getDrawable())
                .getDrawable(!getStroke ? 1 : 0);
      }
      return (o41) layers.getDrawable(!getStroke ? 1 : 0);
    }
    return null;
  }
  //endregion
}
