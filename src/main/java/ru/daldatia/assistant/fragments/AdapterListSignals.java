/*
 * Binds each row of a signal cursor to a recycled list item. It turns the row's epoch-seconds
 * "datetime" into a dd/MM/yy HH:mm label and shows the message. It then styles the item from the
 * app-wide theme string and the row's "readed", "flag" and "color" columns. newView only inflates
 * the layout given to the constructor, so bindView must reset every style it touches, because the
 * list reuses views that showed other rows.
 */
package ru.daldatia.assistant.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.daldatia.assistant.R;
import ru.daldatia.assistant.globals.Constants_app;

public class AdapterListSignals extends SimpleCursorAdapter {
    /**
     * Layout resource kept so newView can inflate it; the superclass receives it as well.
     */
    private int layout;
    public AdapterListSignals(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.layout=layout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String readed = cursor.getString(cursor.getColumnIndex("readed"));
        String normal_date = cursor.getString(cursor.getColumnIndex("normal_date"));
        String datetime = cursor.getString(cursor.getColumnIndex("datetime"));
        String strMessage = cursor.getString(cursor.getColumnIndex("message"));
        // Prefixing with "" turns a SQL NULL into the text "null", so the contains/equals checks
        // below need no null check. Only a stored empty string reaches the red case at the end.
        String strFlag = ""+cursor.getString(cursor.getColumnIndex("flag"));
        String strColor = ""+cursor.getString(cursor.getColumnIndex("color"));

        TextView tvNew = view.findViewById(R.id.tvNew);
        TextView tvText3 = view.findViewById(R.id.tvText3);
        TextView tvText2 = view.findViewById(R.id.tvText2);

        long epoch = 0;
        // Empty text leaves epoch at 0. epoch is a long, so the multiply by 1000 below does not
        // overflow int: "1000" seconds becomes 1,000,000 ms.
        if(!datetime.isEmpty()) epoch= Integer.parseInt(datetime);
        Date date = new Date(epoch * 1000);//Conv Time
        // Formats in the device's default locale and time zone, so the same row can show different
        // times on different devices.
        SimpleDateFormat dateFormat=new SimpleDateFormat("dd/MM/yy HH:mm");
        String dateText = dateFormat.format(date);

        // tvNew is cleared on every bind so that a recycled view does not keep text from another
        // row.
        tvNew.setText("");
        tvText2.setText(dateText);
        tvText3.setText(strMessage);

        int back_color,select_color;
        // The "light" branch leaves the date color as the layout has it and gives the message the
        // same, since a recycled view may carry the red of a row without a color.
        switch (Constants_app.theme) {
            case "black":
                select_color = ContextCompat.getColor(context, R.color.color_select_item_gray);
                back_color = ContextCompat.getColor(context, R.color.window_background_black);
                tvText2.setTextColor(ContextCompat.getColor(context, R.color.deactivate_text_color));
                tvText3.setTextColor(ContextCompat.getColor(context, R.color.white));
                break;
            case "light":
                select_color = ContextCompat.getColor(context, R.color.color_select_item);
                back_color = ContextCompat.getColor(context, R.color.window_background);
                tvText3.setTextColor(tvText2.getTextColors());
                break;
            case "dark":
                select_color = ContextCompat.getColor(context, R.color.color_select_item_gray);
                back_color = ContextCompat.getColor(context, R.color.window_background_grey);
                tvText2.setTextColor(ContextCompat.getColor(context, R.color.deactivate_text_color));
                tvText3.setTextColor(ContextCompat.getColor(context, R.color.white));
                break;
            default:
                select_color = ContextCompat.getColor(context, R.color.color_select_item_gray);
                back_color = ContextCompat.getColor(context, R.color.window_background_grey);
                tvText2.setTextColor(ContextCompat.getColor(context, R.color.deactivate_text_color));
                tvText3.setTextColor(ContextCompat.getColor(context, R.color.white));
                break;
        }
        // звездочкой отмечаем непрочитанные сообщения
        if(readed.contains("*")){
            tvText3.setTypeface(null, Typeface.BOLD);
        }else{
            tvText3.setTypeface(null, Typeface.NORMAL);
        }
// засвечиваем выбранные сообщения
        // избранное отмечаем символом *
        if(strFlag.contains("*")){
            // select_color and back_color come from the theme switch above, so the highlight
            // follows the theme.
            view.setBackgroundColor(select_color);
        }else{
            view.setBackgroundColor(back_color);
        }
        // без цвета выводим красным
        if(strColor.equals("")){
            tvText3.setTextColor(ContextCompat.getColor(context, R.color.red));
        }
    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false: the ListView adds the returned view itself, while parent still
        // supplies the layout params.
        return inflater.inflate(layout, parent, false);
    }
}
