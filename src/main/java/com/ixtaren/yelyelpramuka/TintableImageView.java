/*
 * An ImageView that tints its image through a color filter. The color comes from a ColorStateList,
 * read from the tint XML attribute or passed to setTint. The color for the current drawable state
 * is applied again whenever that state changes, so a pressed or selected view can take a different
 * color. SRC_IN keeps the image's shape and replaces its colors with the tint.
 */
package com.ixtaren.yelyelpramuka;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, @Nullable AttributeSet attrs, @StyleRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void loadAttributes(Context context, @Nullable AttributeSet attrs, @StyleRes int defStyleAttr) {
        // With a null context no attributes are read and the view stays untinted. The typed array
        // is recycled before the tint is applied.
        if (context != null) {
            try {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource reference is resolved through AppCompatResources, and otherwise the
                // value is read as an inline color. A missing resource leaves the view untinted.
                int resourceId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (resourceId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
                }
                array.recycle();
                applyTint();
            } catch (Resources.NotFoundException ex) {
                // Just forget tinting.
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list has one color, which is already set as the filter, so only stateful
        // lists need the filter recomputed.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }

    /**
     * Passing null clears the filter. Otherwise the color matching the current drawable state is
     * applied at once; for example, a list with red for pressed and gray by default gives gray
     * until the view is pressed. Color 0 is used when the list has no entry for the state.
     */
    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        tintList = tint;
        this.tintMode = tintMode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        // Unlike setTint, this goes through this class's setColorFilter rather than super, and it
        // does nothing when no tint is set.
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }
}
