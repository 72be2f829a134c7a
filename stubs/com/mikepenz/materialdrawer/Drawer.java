// Stand-in for the old mikepenz MaterialDrawer's Drawer builder: wraps the activity's content in a DrawerLayout with a list of the items.
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mikepenz.materialdrawer.accountswitcher.AccountHeader;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Drawer {
    private Activity activity;
    private Toolbar toolbar;
    private int headerRes;
    private AccountHeader.Result accountHeader;
    private final List<IDrawerItem> items = new ArrayList<>();
    private OnDrawerListener onDrawerListener;

    public Drawer withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public Drawer withToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public Drawer withHeader(int headerRes) {
        this.headerRes = headerRes;
        return this;
    }

    public Drawer withAccountHeader(AccountHeader.Result accountHeader) {
        this.accountHeader = accountHeader;
        return this;
    }

    public Drawer addDrawerItems(IDrawerItem... drawerItems) {
        items.addAll(Arrays.asList(drawerItems));
        return this;
    }

    public Drawer withOnDrawerListener(OnDrawerListener onDrawerListener) {
        this.onDrawerListener = onDrawerListener;
        return this;
    }

    public Result build() {
        return new Result();
    }

    public interface OnDrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    public interface OnDrawerItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem);
    }

    public class Result {
        private final DrawerLayout layout = new DrawerLayout(activity);
        private final ListView list = new ListView(activity);
        private OnDrawerItemClickListener listener;

        Result() {
            ViewGroup root = activity.findViewById(android.R.id.content);
            View content = root.getChildAt(0);
            root.removeView(content);
            layout.addView(content, new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT));

            if (accountHeader != null) list.addHeaderView(accountHeader.getView(), null, false);
            if (headerRes != 0) list.addHeaderView(LayoutInflater.from(activity).inflate(headerRes, list, false), null, false);
            list.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int position) {
                    return items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return items.get(position).getIdentifier();
                }

                @Override
                public boolean isEnabled(int position) {
                    return !(items.get(position) instanceof DividerDrawerItem);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return items.get(position).getView(activity);
                }
            });
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (listener != null) listener.onItemClick(parent, view, position, id, (IDrawerItem) parent.getItemAtPosition(position));
                layout.closeDrawer(list, false);
            });
            TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            list.setBackground(a.getDrawable(0));
            a.recycle();
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int width = (int) Math.min(dm.widthPixels - 56 * dm.density, 320 * dm.density);
            layout.addView(list, new DrawerLayout.LayoutParams(width, DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START));
            root.addView(layout);

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, layout, toolbar, 0, 0) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (onDrawerListener != null) onDrawerListener.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    if (onDrawerListener != null) onDrawerListener.onDrawerClosed(drawerView);
                }
            };
            layout.addDrawerListener(toggle);
            toggle.syncState();
            // Opens and closes without animation: the drawer only slides while it is drawn, which a headless run never does.
            toolbar.setNavigationOnClickListener(v -> {
                if (isDrawerOpen()) layout.closeDrawer(list, false);
                else openDrawer();
            });
        }

        public void setOnDrawerItemClickListener(OnDrawerItemClickListener listener) {
            this.listener = listener;
        }

        public void setSelectionByIdentifier(int identifier, boolean fireOnClick) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getIdentifier() != identifier) continue;
                int position = i + list.getHeaderViewsCount();
                list.setItemChecked(position, true);
                if (fireOnClick && listener != null) listener.onItemClick(list, null, position, identifier, items.get(i));
                return;
            }
        }

        public boolean isDrawerOpen() {
            return layout.isDrawerOpen(list);
        }

        public void openDrawer() {
            layout.openDrawer(list, false);
        }
    }
}
