/*
 * Draws in dispatchDraw after the image content, so the dots lie over the picture. dotSize is used
 * as the radius, so each dot is 8dp across with 5dp gaps between dots.
 */
package com.evrorex.ui.intro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Draws one dot per page along the bottom, 15dp above the edge, with the current page in white.
 */
public class PageIndicator extends AppCompatImageView {
    /**
     * Reused on every draw; only its colour changes.
     */
    Paint paint = new Paint();
    private int pageCount;
    private int currentPage;

    public PageIndicator(Context context) {
        super(context);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int canvasWidth = getWidth();
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        float dotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        float dotWidth = dotSize * 2;
        // The row is centred using the distance from the first dot's centre to the last: with 3
        // pages at 4dp radius and 5dp margin that is 2*8 + 2*5 = 26dp, so the first centre sits
        // 13dp left of the middle.
        float totalWidth = (pageCount - 1) * dotWidth + (pageCount - 1) * margin;
        // With a 300 px wide view at density 1 and 3 pages, totalWidth is 26, so the centres fall
        // at 137, 150 and 163.
        float dotLeft = (canvasWidth - totalWidth) / 2;
        // Dot centres sit 15dp above the bottom edge; dotTop is the centres' y, not a top edge.
        float dotTop = getHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

        canvas.save();
        // With no pages the loop draws nothing; with one, totalWidth is 0 and the single dot is
        // centred.
        for (int i = 0; i < pageCount; i++) {
            // A currentPage outside 0 to pageCount-1 leaves every dot grey.
            if (i == currentPage) {
                paint.setColor(Color.WHITE);
            } else {
                paint.setColor(Color.GRAY);
            }
            canvas.drawCircle(dotLeft, dotTop, dotSize, paint);
            // Steps one full dot width plus the margin, matching the spacing assumed in
            // totalWidth.
            dotLeft += dotSize + margin + dotSize;
        }
        canvas.restore();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    /**
     * Does not redraw; callers set the count before setting the current page, which invalidates.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
