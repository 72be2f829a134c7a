// Stand-in for the old mikepenz MaterialDrawer's DividerDrawerItem: a thin line between items.
package com.mikepenz.materialdrawer.model;

import android.content.Context;
import android.view.View;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public class DividerDrawerItem implements IDrawerItem {

    @Override
    public int getIdentifier() {
        return -1;
    }

    @Override
    public View getView(Context context) {
        View view = new View(context);
        view.setMinimumHeight((int) context.getResources().getDisplayMetrics().density);
        view.setBackgroundColor(0x40888888);
        return view;
    }
}
