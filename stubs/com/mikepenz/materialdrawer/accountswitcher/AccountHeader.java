// Stand-in for the old mikepenz MaterialDrawer's AccountHeader: a header band showing the given background and the profiles' names and e-mails.
package com.mikepenz.materialdrawer.accountswitcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.ProfileDrawerItem;

public class AccountHeader {
    private Activity activity;
    private int headerBackground;
    private String profiles = "";

    public AccountHeader withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public AccountHeader withHeaderBackground(int headerBackground) {
        this.headerBackground = headerBackground;
        return this;
    }

    public AccountHeader addProfiles(ProfileDrawerItem... items) {
        for (ProfileDrawerItem item : items) profiles += item.getName() + "\n" + item.getEmail() + "\n";
        return this;
    }

    public AccountHeader withProfileImagesClickable(boolean clickable) {
        return this;
    }

    public AccountHeader withProfileImagesVisible(boolean visible) {
        return this;
    }

    public AccountHeader withSavedInstance(Bundle savedInstance) {
        return this;
    }

    public Result build() {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageResource(headerBackground);
        TextView text = new TextView(activity);
        text.setText(profiles.trim());
        text.setTextColor(0xFFFFFFFF);
        text.setPadding(24, 24, 24, 24);
        FrameLayout header = new FrameLayout(activity);
        header.addView(view);
        header.addView(text);
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (148 * activity.getResources().getDisplayMetrics().density)));
        return new Result(header);
    }

    public static class Result {
        private final View view;

        Result(View view) {
            this.view = view;
        }

        public View getView() {
            return view;
        }
    }
}
