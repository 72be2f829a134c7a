// Stand-in for the old mikepenz MaterialDrawer's AccountHeader: a header band showing the given background.
package com.mikepenz.materialdrawer.accountswitcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

public class AccountHeader {
    private Activity activity;
    private int headerBackground;

    public AccountHeader withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public AccountHeader withHeaderBackground(int headerBackground) {
        this.headerBackground = headerBackground;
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
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (148 * activity.getResources().getDisplayMetrics().density)));
        return new Result(view);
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
