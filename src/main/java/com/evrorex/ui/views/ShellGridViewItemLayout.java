package com.evrorex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that assists the ShellGridView with aligning grid items to the top
 * of the view.
 */
public class ShellGridViewItemLayout extends LinearLayout {
    /**
     * Shared static state means only one ShellGridView can use this alignment at a time. Another
     * grid's onLayout resets the heights for all grids.
     */
    private static int columnCount;
    private static int[] columnHeights;

    private int position;

    // <editor-fold desc="Constructors">
    public ShellGridViewItemLayout(final Context context) {
        super(context);
    }

    public ShellGridViewItemLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    // </editor-fold>

    /**
     * This method sets the number of columns and resets the stored heights.
     * @param columns     The number of columns.
     * @param itemCount   The number of items in the grid.
     */
    public static void initColumnHeights(final int columns, final int itemCount) {
        ShellGridViewItemLayout.columnCount = columns;
        // The array is sized by item count, not by row count, so every row index fits.
        ShellGridViewItemLayout.columnHeights = new int[itemCount];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (columnCount > 1 && columnHeights != null) {
            // This is the row index: position 7 with 3 columns gives row 2.
            final int column = position / columnCount;
            final int height = this.getMeasuredHeight();

            // Get the current largest element in the row and make sure each element in the row uses that height.
            if (columnHeights.length != 0 && columnHeights.length > column) {
                // Each row keeps the tallest item measured so far. An item measured before a
                // taller neighbour keeps its shorter height until it is measured again.
                if (height > columnHeights[column])
                    columnHeights[column] = height;

                this.setMeasuredDimension(this.getMeasuredWidth(), columnHeights[column]);
            }
        }
    }

    // <editor-fold desc="Setters and Getters">
    public void setPosition(final int position) {
        this.position = position;
    }
    // </editor-fold>
}
