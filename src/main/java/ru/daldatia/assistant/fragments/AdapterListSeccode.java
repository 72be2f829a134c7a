/*
 * Binds quote rows: the translated code, an optional raw code, the price, a time or date stamp
 * joined with the full name, and a daily percent colored by its sign. bindView reads every column
 * first, then builds the stamp by comparing the quote's calendar day with today, then applies the
 * theme colors and the texts. The adapter keeps no state beyond the layout id used by newView.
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

public class AdapterListSeccode  extends SimpleCursorAdapter {

	public AdapterListSeccode(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		// Kept because newView inflates this layout itself.
		this.layout = layout;
	}
	
	private int layout;
	
    @Override
    public void bindView(View view, Context context, Cursor c) {

    	
		Integer colorItemSelected = null, colorItemNormal = null;
		
		String section, seccode_trans, seccode, full_name, price, flag, time, percent;
		int sort;
		long time_long;
	    
		section = c.getString(c.getColumnIndex("section"));
		seccode_trans = c.getString(c.getColumnIndex("seccode_trans"));
		seccode = c.getString(c.getColumnIndex("seccode"));
		full_name = c.getString(c.getColumnIndex("full_name"));
		price = c.getString(c.getColumnIndex("price"));     	
		sort = c.getInt(c.getColumnIndex("sort"));
		time = c.getString(c.getColumnIndex("time"));		
		
		// time is in epoch seconds; an empty value becomes 0, which the date cutoff below hides.
		if (!time.isEmpty()) {
			time_long = Integer.parseInt(time);
		} else {
			time_long = 0;
		}
		
		flag = c.getString(c.getColumnIndex("flag"));    
		
		int data_date_int,today_date_int;
		
        // Writing both days as yyyyMMdd digits makes numeric order match calendar order, in the
        // default time zone.
        data_date_int = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(time_long*1000L)));
        // Dividing by 1000 and multiplying back drops the milliseconds, so today is truncated to
        // whole seconds like the stored time.
        today_date_int = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()/1000*1000L)));
        
        // Сегодняшние котировки показываем временем, более старые - датой
        String data_date = new SimpleDateFormat("HH:mm").format(new Date(time_long*1000L));        
        // A quote from today shows HH:mm, and any earlier quote shows dd/MM.
        if (data_date_int<today_date_int) {
            data_date = new SimpleDateFormat("dd/MM").format(new Date(time_long*1000L));   
        }
                
        // Stamps before the 20150101 cutoff, including the 0 used for an empty time, show no stamp
        // at all.
        if (data_date_int < 20150101) {
            data_date = "";    
        }
		
		
		// percent is later parsed with Float.parseFloat, so an empty or non-numeric value throws
		// there.
		percent = c.getString(c.getColumnIndex("percent"));   
        
        TextView tvSeccodeTrans = view.findViewById(R.id.tvSeccode_trans);
        TextView tvSeccode = view.findViewById(R.id.tvSeccode);
        TextView tvPrice = view.findViewById(R.id.tvPrice);
        TextView tvFullName = view.findViewById(R.id.tvFullName);
        
        TextView tvPercent = view.findViewById(R.id.tvPercent);
           	
    	// Non-light themes make the code and price white and bold the price; unknown theme names
    	// are drawn like dark.
    	switch (Constants_app.theme) {
    		case "dark":
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item_gray);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background_grey);
				tvSeccodeTrans.setTextColor(ContextCompat.getColor(context, R.color.white));     
				tvPrice.setTextColor(ContextCompat.getColor(context, R.color.white));    
				tvPrice.setTypeface(null, Typeface.BOLD); 
    			break;
			case "black":
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item_gray);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background_black);
				tvSeccodeTrans.setTextColor(ContextCompat.getColor(context, R.color.white));     
				tvPrice.setTextColor(ContextCompat.getColor(context, R.color.white));    
				tvPrice.setTypeface(null, Typeface.BOLD); 
    			break;
			case "light":
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background);
    			break;
    		default:
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item_gray);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background_grey);
				tvSeccodeTrans.setTextColor(ContextCompat.getColor(context, R.color.white));     
				tvPrice.setTextColor(ContextCompat.getColor(context, R.color.white));    
				tvPrice.setTypeface(null, Typeface.BOLD); 
    	}
    	

    	tvSeccodeTrans.setText(seccode_trans);
    	
    	// Only this section shows the raw seccode in brackets, and only when it differs; other
    	// sections show none.
    	tvSeccode.setText("");
    	if (section.equals("ФОРТС")) {
    		if (seccode_trans.equals(seccode)) {
    			tvSeccode.setText("");
    		} else {
    			tvSeccode.setText("("+seccode+")");
    		}
    	}
    	
        // For US, EU and FOREX only the stamp is shown; other sections get "stamp  |  name", which
        // starts with the separator when the stamp is empty.
        if ((section.equals("US")) || (section.equals("EU"))  || (section.equals("FOREX"))) {
        	full_name = data_date;
        } else {
        	full_name = data_date + "  |  " + full_name;
        }
        
        tvPrice.setText(price);
        tvFullName.setText(full_name);
        
    	// A zero percent counts as a rise and is shown green.
    	if (Float.parseFloat(percent)<0) {
    		tvPercent.setTextColor(ContextCompat.getColor(context, R.color.red));     
    	} else {
    		tvPercent.setTextColor(ContextCompat.getColor(context, R.color.green));    
    	}
    	
    	// Formatted to two decimals in the default locale, so the separator may be a comma.
    	tvPercent.setText(String.format("%.2f",Float.parseFloat(percent)) + "%");       		
		
		//если элемент отмечен - подсвечиваем этот элемент
		if (flag.contains("*")) {
    		// Any flag that contains an asterisk counts as marked.
    		view.setBackgroundColor(colorItemSelected);
		} else {
    		view.setBackgroundColor(colorItemNormal);
		}
    }

    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated unattached; bindView fills it afterwards.
        return ((LayoutInflater) context
    			.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout,
    					parent, false);    	
    }	
}
