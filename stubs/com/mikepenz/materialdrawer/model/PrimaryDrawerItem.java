// Stand-in for the old mikepenz MaterialDrawer's PrimaryDrawerItem: a row with a placeholder icon and a name.
package com.mikepenz.materialdrawer.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public class PrimaryDrawerItem implements IDrawerItem {
    private String name;
    private GoogleMaterial.Icon icon;
    private int identifier = -1;

    public PrimaryDrawerItem withName(String name) {
        this.name = name;
        return this;
    }

    public PrimaryDrawerItem withIcon(GoogleMaterial.Icon icon) {
        this.icon = icon;
        return this;
    }

    public PrimaryDrawerItem withIdentifier(int identifier) {
        this.identifier = identifier;
        return this;
    }

    @Override
    public int getIdentifier() {
        return identifier;
    }

    @Override
    public View getView(Context context) {
        float dp = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setText(name);
        view.setTextSize(14);
        TypedArray a = context.obtainStyledAttributes(new int[]{this instanceof SecondaryDrawerItem ? android.R.attr.textColorSecondary : android.R.attr.textColorPrimary});
        view.setTextColor(a.getColorStateList(0));
        a.recycle();
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight((int) (48 * dp));
        view.setPadding((int) (16 * dp), 0, (int) (16 * dp), 0);
        view.setCompoundDrawablePadding((int) (32 * dp));
        if (icon != null) {
            ColorDrawable square = new ColorDrawable(Color.HSVToColor(new float[]{icon.ordinal() * 40, 0.6f, 0.8f}));
            square.setBounds(0, 0, (int) (24 * dp), (int) (24 * dp));
            view.setCompoundDrawables(square, null, null, null);
        }
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(0x33888888));
        view.setBackground(background);
        return view;
    }
}
