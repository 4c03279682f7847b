/*
 * Supplies SwipeyTabs with its tab count and a TextView for each tab index.
 */
package org.britelin.lib;

import android.widget.TextView;

public interface SwipeyTabsAdapter {

    public TextView getTab(int index, SwipeyTabs root);

    public int getCount();
    
}
