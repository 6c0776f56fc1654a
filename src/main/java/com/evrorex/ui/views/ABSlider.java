/*
 * A slider made of a tick-marked seek bar stacked over a row of text labels inside one vertical
 * container. Ticks and labels use the same spacing, the available width divided by the seek bar's
 * max, so label i sits under tick i. The addView override drops every child except the internal
 * container, so children declared in XML are ignored. setLabels must be given exactly max + 1
 * labels, or drawing throws.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evrorex.iCamViewer.R;

public class ABSlider extends FrameLayout {

    private TickSeekBar tickSeekBar;
    private LabelView labelView;
    private LinearLayout container;
    private String[] labels;

    // ===========================================================
    // Constructors methods
    // ===========================================================

    public ABSlider(Context context) {
        super(context);

        initViews(context);
    }

    public ABSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public ABSlider(Context context, AttributeSet attrs, int attr) {
        super(context, attrs, attr);

        initViews(context);
    }

    /**
     * The container is assigned before addView is called, because the overridden addView only lets
     * the container through.
     */
    private void initViews(Context context) {
        container = new LinearLayout(context);
        tickSeekBar = new TickSeekBar(context);

        labelView = new LabelView(context);

        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(tickSeekBar);
        container.addView(labelView);

        addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Also runs during the super constructor, while container is still null, so nothing is added
     * then.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (container != null && child == container) {
            super.addView(child, index, params);
        }
    }


    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public AppCompatSeekBar getSeekbar() {
        return tickSeekBar;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
        // requestLayout is needed because the label row's height changes from 0 to at least 30 dp
        // once labels exist.
        labelView.requestLayout();
        labelView.invalidate();
    }


    // ===========================================================
    // Label View
    // ===========================================================

    private class LabelView extends View {

        private Paint textPaint = new Paint();
        private int minHeight;

        public LabelView(Context context) {
            super(context);

            textPaint.setColor(Color.BLACK);
            // 12 sp text size, scaled by the user's font scale. Labels are centered horizontally
            // on each tick position.
            textPaint.setTextSize((12 * context.getResources().getDisplayMetrics().scaledDensity));
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);

            minHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    context.getResources().getDisplayMetrics());
        }

        private void drawLabels(Canvas c) {
            final int max = tickSeekBar.getMax();
            if (max > 1) {
                // For example, a width of 400, paddings of 16 on each side and a max of 4 give 92
                // px spacing, so labels sit at x = 16, 108, 200, 292 and 384.
                float tickSpacing = (float) (getWidth()
                        - tickSeekBar.getPaddingLeft() - tickSeekBar.getPaddingRight()) / max;

                int save = c.save();

                Rect clipBounds = c.getClipBounds();
                // Widens the clip by the view width on every side and replaces the current clip,
                // so the halves of the end labels that stick past the edges are not cut off.
                clipBounds.inset(-getWidth(), -getWidth());
                c.clipRect(clipBounds, Region.Op.REPLACE);

                // Moves the origin to the first tick position at the vertical center, where the
                // text baseline sits.
                c.translate(tickSeekBar.getPaddingLeft(), getHeight() / 2);

                for (int i = 0; i <= max; i++) {
                    c.drawText(labels[i], 0, 0, textPaint);
                    c.translate(tickSpacing, 0);
                }
                c.restoreToCount(save);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (labels != null) {
                // Enforces the rule of one label per tick, meaning max + 1 labels.
                if (labels.length - 1 != tickSeekBar.getMax()) {
                    throw new IllegalStateException("Number of labels doesn't match number ticks.");
                }

                drawLabels(canvas);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int newWidth = super.getMeasuredWidth();
            int newHeight = 0;

            if (labels != null) {
                // With no labels the height stays 0 and the row collapses. With labels it is at
                // least 30 dp, and both sizes are resolved against the parent's measure specs.
                newHeight = Math.max(minHeight, super.getMeasuredHeight());
            }
            setMeasuredDimension(resolveSizeAndState(newWidth, widthMeasureSpec, 0),
                    resolveSizeAndState(newHeight, heightMeasureSpec, 0));
        }
    }



    // ===========================================================
    // Tick Seek Bar
    // ===========================================================

    private class TickSeekBar extends AppCompatSeekBar {

        private Drawable tickDrawable;

        public TickSeekBar(Context context) {
            super(context);

            tickDrawable = context.getResources().getDrawable(R.drawable.tickmark);
        }

        private void drawTicks(Canvas c) {

            if (tickDrawable != null) {

                final int max = getMax();

                if (max > 1) {
                    int w = tickDrawable.getIntrinsicWidth();
                    int h = tickDrawable.getIntrinsicHeight();
                    // A negative intrinsic size, meaning the drawable has none, falls back to a
                    // half-size of 1. The bounds are centered on the origin, so each translate
                    // lands on a tick center.
                    final int halfW = w >= 0 ? w / 2 : 1;
                    final int halfH = h >= 0 ? h / 2 : 1;

                    tickDrawable.setBounds(-halfW, -halfH, halfW, halfH);

                    // Uses the same spacing formula as the labels, so ticks and labels line up.
                    final float spacing = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / max;
                    // Starting point
                    int count = c.save();

                    c.translate(getPaddingLeft(), getHeight() / 2);
                    for (int i = 0; i <= max; i++) {
                        tickDrawable.draw(c);
                        c.translate(spacing, 0);
                    }
                    c.restoreToCount(count);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Ticks are drawn first so that the track and thumb paint over them.
            drawTicks(canvas);
            super.onDraw(canvas);
        }
    }


}
