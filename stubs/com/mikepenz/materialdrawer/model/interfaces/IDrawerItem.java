// Stand-in for the old mikepenz MaterialDrawer's IDrawerItem.
package com.mikepenz.materialdrawer.model.interfaces;

import android.content.Context;
import android.view.View;

public interface IDrawerItem {
    int getIdentifier();

    View getView(Context context);
}
