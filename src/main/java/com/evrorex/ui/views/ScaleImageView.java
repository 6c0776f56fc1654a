package com.evrorex.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ImageView that scales the image based on the view's width and height reported by Android and the
 * image's dimensions reported by Android.
 */
public class ScaleImageView extends AppCompatImageView {
    // <editor-fold desc="Constructors">
    public ScaleImageView(final Context context) {
        super(context);
    }
    
    public ScaleImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ScaleImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    // </editor-fold>
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Any failure in the aspect-ratio path, such as an ArithmeticException when a zero
        // intrinsic dimension is used as a divisor, falls back to the stock ImageView measurement.
        try {
            final Drawable d = this.getDrawable();
            
            if (d == null) {
                this.setMeasuredDimension(0, 0);
            } else {
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                int height = View.MeasureSpec.getSize(heightMeasureSpec);
                if ((height != 0) || (width != 0)) {
                    // Only scale when at least one dimension is known
                    if (height == 0) {
                        // Height follows the width by the drawable's aspect ratio, for example
                        // width 300 with a 200x100 image gives 300 * 100 / 200 = 150. Integer
                        // division truncates.
                        height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
                    } else if (width == 0) {
                        width = height * d.getIntrinsicWidth() / d.getIntrinsicHeight();
                    }
                }
                // When both sizes are zero the view measures 0x0; when both are set they are used
                // as given and the drawable's ratio is ignored.
                this.setMeasuredDimension(width, height);
            }
        } catch (final Exception e) {
            // Try super if the above fails
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
