package com.evrorex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.evrorex.ui.builder.module.ShellAdapter;

/**
 * This class is used to provide the grid view used by the shell. The grid view
 * keeps the items of a row at the same height so they align to the top.
 */
public class ShellGridView extends GridView {

    public ShellGridView(Context context) {
        super(context);
    }

    public ShellGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ShellGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Column heights are reset only when the layout bounds change and the adapter can take a
        // column width.
        if (changed && this.getAdapter() instanceof ShellAdapter) {
            final ShellAdapter adapter = (ShellAdapter) this.getAdapter();
            final int numColumns = super.getNumColumns();
            
            ShellGridViewItemLayout.initColumnHeights(numColumns, adapter.getCount());
            
            // For example, a measured width of 900 with 3 columns gives each column 300 pixels.
            // Single-column grids keep the adapter's existing width.
            if (numColumns > 1)
                adapter.measureItems(this.getMeasuredWidth() / numColumns);
        }
        super.onLayout(changed, l, t, r, b);
    }
}
