/*
 * Builds the rows of a tablet menu list. Each element of the values array is a code string, and
 * getView inflates a fresh tablet_menu row and maps that code to a localized label and icon. Codes
 * "1" through "10" each select one menu entry; any other code shows "----" with the help icon. The
 * row text size is set from a dimension resource on every call.
 */
package ru.daldatia.assistant.Tablet;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;

public class TabletArrayAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;
    String lang;
    DB db;

    public TabletArrayAdapter(Context context, String[] values) {
        super(context, R.layout.tablet_menu, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new DB instance is created on each call, and lang is reloaded from it before the row
        // is built.
        db = new DB(context);
        lang = db.set_lang(); // Выбор значения для языка

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is never reused, so every call inflates a new row. It is attached to parent
        // only for layout parameters (attachToRoot is false), because the ListView adds the row
        // itself.
        View rowView = inflater.inflate(R.layout.tablet_menu, parent, false);

        TextView textView = rowView.findViewById(R.id.label);
        ImageView imageView = rowView.findViewById(R.id.logo);

        // COMPLEX_UNIT_PX is used because getDimension already returns the dimension converted to
        // pixels; passing it as sp would scale it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowView.getResources().getDimension(R.dimen.text_very_little));

        String code = values[position];
        System.out.println(code);
        // Matching is on exact strings, so "01" or " 1" fall to default. For example, values
        // {"3","7"} gives the market string with the trending-up icon at position 0 and the
        // settings title with the settings icon at position 1.
        switch (code) {
            case "1":
                textView.setText(rowView.getResources().getString(R.string.notifications));
                imageView.setImageResource(R.mipmap.ic_announcement_black);
                break;
            case "2":
                textView.setText(rowView.getResources().getString(R.string.target_price));
                imageView.setImageResource(R.mipmap.ic_settings_input_antenna_black);
                break;
            case "3":
                textView.setText(rowView.getResources().getString(R.string.market));
                imageView.setImageResource(R.mipmap.ic_trending_up_black);
                break;
            case "4":
                textView.setText(rowView.getResources().getString(R.string.menu_favorites));
                imageView.setImageResource(R.mipmap.ic_star_black);
                break;
            case "5":
                textView.setText(rowView.getResources().getString(R.string.menu_portfolio));
                imageView.setImageResource(R.mipmap.ic_work_black);
                break;
            case  "6":
                textView.setText(rowView.getResources().getString(R.string.pay));
                imageView.setImageResource(R.mipmap.ic_payment_black);
                break;
            case  "7":
                textView.setText(rowView.getResources().getString(R.string.title_settings));
                imageView.setImageResource(R.mipmap.ic_settings_black);
                break;
            case  "8":
                textView.setText(rowView.getResources().getString(R.string.help));
                imageView.setImageResource(R.mipmap.ic_help_black);
                break;
            case  "9":
                textView.setText(rowView.getResources().getString(R.string.feedback));
                imageView.setImageResource(R.mipmap.ic_mail_black);
                break;
            case  "10":
                textView.setText(rowView.getResources().getString(R.string.rate_app));
                imageView.setImageResource(R.mipmap.ic_thumb_up_black);
                break;
            // Unknown codes still produce a row rather than failing, using placeholder text and
            // the help icon.
            default:
                textView.setText("----");
                imageView.setImageResource(R.mipmap.ic_help_black);
                break;
        }

        return rowView;
    }
}
