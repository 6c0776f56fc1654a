/*
 * Lays out a flat list as sections, where each category takes one header row followed by
 * itemsInSection rows. getView maps each row position to a header or an item and hands it to the
 * abstract view builders. It also records each built item view under its category in itemViews.
 * Per-category visibility toggles live in a map and default to false. When categories are off, or
 * while searching, positions map straight to items.
 */
package com.evrorex.ui.builder.module;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CategorizedAdapter extends BaseAdapter implements ListAdapter {
    public static final String      STORY_TEMPLATE                = "storyTemplate";
    /**
     * Holds the category of the row getView handled last. itemForRowPos reads it, so it must be
     * set before that call.
     */
    private int                     currentCat                    = -1;
    public Boolean                  isSearching                   = false;
    protected ArrayList<ArrayList<View>> itemViews                = new ArrayList<ArrayList<View>>();
    private HashMap<Integer, Boolean>    catVisibility            = new HashMap<Integer, Boolean>();

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;

        if (isCategoriesEnabled() && !isSearching) {
            parent.setDrawingCacheEnabled(false);
            int potentialCat = catForRowPos(position);

            // Example with sections of 2 and 3 items: row 0 is a header, rows 1 and 2 are items,
            // row 3 is the next header, and rows 4 to 6 are items. Row 3 gives 3-3=0, so it is a
            // header.
            if (!isAnItem(position)) {
                currentCat = potentialCat;
                itemView = getCategoryView(convertView, currentCat);
            } else {
                // This must be set before itemForRowPos, which subtracts one header per category
                // up to this one.
                currentCat = potentialCat;
                int item = itemForRowPos(position);
                itemView = getListItemView(convertView, item, currentCat);
                // Adds empty lists until index currentCat exists, so categories can be reached in
                // any order.
                while (itemViews.size() <= currentCat) {
                    itemViews.add(new ArrayList<View>());
                }
                // A view is added each time an item row is built, including redraws of the same
                // position.
                itemViews.get(currentCat).add(itemView);
            }
        } else {
            itemView = getListItemView(convertView, position, 0);
        }

        return itemView;
    }

    public void triggerCatVisibility(int catPosition) {
        boolean value = getCatVisibility(catPosition);
        catVisibility.put(catPosition, !value);
        this.notifyDataSetChanged();
    }

    public boolean getCatVisibility(int catPosition) {
        Boolean value = catVisibility.get(catPosition);
        // A category that was never toggled reads as false.
        return (value == null) ? false : value.booleanValue();
    }

    private boolean isAnItem(int pos) {
        if (isCategoriesEnabled()) {
            int temp = pos;
            int catIndex = 0;
            while (temp > 0) {
                temp -= (itemsInSection(catIndex) + 1);
                if (temp < 0) {
                    return true;
                } else if (temp == 0) {
                    return false;
                } else {
                    catIndex++;
                }
            }

            // Position 0, or a loop that ends with temp at 0 before any step, is the first header.
            return false;
        } else {
            return true;
        }
    }

    private int itemForRowPos(int pos) {
        if (isCategoriesEnabled()) {
            // Removes the headers up to and including the current one, giving a flat index across
            // all items. For example, row 4 in category 1 gives 4-2=2, which is the first item of
            // the second section.
            pos -= (currentCat + 1);
        }
        return pos;
    }

    private int catForRowPos(int pos) {
        if (!isCategoriesEnabled() || pos == 0) {
            return 0;
        } else {
            int temp = pos;
            int catIndex = 0;
            while (temp > 0) {
                temp -= (itemsInSection(catIndex) + 1);
                if (temp < 0) {
                    return catIndex;
                } else if (temp == 0) {
                    // Landing exactly on zero means the row is the next category's header, which
                    // is why the index is one higher.
                    return catIndex + 1;
                } else {
                    catIndex++;
                }
            }

            return catIndex;
        }
    }

    public ArrayList<ArrayList<View>> getItemViews() {
        return itemViews;
    }

    public abstract View getCategoryView(View convertView, int catPosition);

    public abstract View getListItemView(View convertView, int itemPosition, int catPosition);

    public abstract boolean isCategoriesEnabled();

    public abstract int itemsInSection(int sectionIndex);
}
