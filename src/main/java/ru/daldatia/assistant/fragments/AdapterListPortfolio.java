/*
 * Binds each portfolio row of a cursor into a list item: it reads the position's fields as
 * strings, formats the open date, works out profit and percent change from the entry price to the
 * current price, and colors text and background by the global theme. newView inflates the layout
 * id kept from the constructor, and bindView then fills that view for the row under the cursor.
 * Profit uses a step-value formula for one section and plain price difference times quantity for
 * all others, and both figures change sign for SELL positions.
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

public class AdapterListPortfolio  extends SimpleCursorAdapter {

	public AdapterListPortfolio(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		// Kept because newView inflates this layout itself.
		this.layout = layout;
	}
	
	private int layout;
	
    @Override
    public void bindView(View view, Context context, Cursor c) {

    	String seccode, operation, comment, price, datetime, flag, quantity, sc_price, _step_price, _price_step,_section;

    	Integer colorItemSelected = null, colorItemNormal = null;
		

    	// Picks the marked and normal background colors for the current theme; any unknown theme
    	// name gets the dark colors.
    	switch (Constants_app.theme) {
    		case "dark":
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item_gray);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background_grey);
    			break;
			case "black":
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item_gray);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background_black);
    			break;
			case "light":
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background);
    			break;
    		default:
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item_gray);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background_grey);
    	}

	    seccode = c.getString(c
				.getColumnIndex("seccode"));

		operation = c.getString(c
				.getColumnIndex("operation"));     	
		
		comment = c.getString(c
				.getColumnIndex("comment"));      

		price = c.getString(c
				.getColumnIndex("price"));     	
		
		datetime = c.getString(c.getColumnIndex("datetime"));  
		
		flag = c.getString(c
				.getColumnIndex("flag"));    
		
		quantity = c.getString(c
				.getColumnIndex("quantity"));    

		sc_price = c.getString(c
				.getColumnIndex("sc_price"));  
		
		_step_price = c.getString(c
				.getColumnIndex("_step_price"));   
		
		_price_step = c.getString(c
			.getColumnIndex("_price_step"));     
      	
		_section = c.getString(c
			.getColumnIndex("_section"));     
		
		// datetime holds epoch seconds; an empty string leaves 0, which formats as the epoch date,
		// and a value outside int range makes parseInt throw.
		long datetime_long = 0;
		
		if (!datetime.isEmpty()) {
			datetime_long = Integer.parseInt(datetime);
		}
		
        // Seconds are turned into milliseconds; the 1000L keeps the product in long arithmetic.
        Date date = new java.util.Date(datetime_long*1000L);  
        
        String data_sdf = new SimpleDateFormat("dd/MM/yy").format(date);        

        TextView tvSeccode = (TextView)view.findViewById(R.id.tvSeccode);
        TextView tvCurPrice = (TextView)view.findViewById(R.id.tvCurPrice);
        TextView tvPoz = (TextView)view.findViewById(R.id.tvPoz);
        TextView tvOperation = (TextView)view.findViewById(R.id.tvOperation);
        TextView tvData = (TextView)view.findViewById(R.id.tvData);
        TextView tvProfit = (TextView)view.findViewById(R.id.tvProfit);
        TextView tvComment = (TextView)view.findViewById(R.id.tvComment);
       
        tvSeccode.setText(seccode);

    	// Only the dark and black themes override text colors; the light theme keeps the colors
    	// from the layout.
    	if ((Constants_app.theme.equals("dark")) || (Constants_app.theme.equals("black"))) {
			tvSeccode.setTextColor(ContextCompat.getColor(context, R.color.white));     
			tvData.setTextColor(ContextCompat.getColor(context, R.color.deactivate_text_color));  
			tvCurPrice.setTextColor(ContextCompat.getColor(context, R.color.white));  
			tvCurPrice.setTypeface(null, Typeface.BOLD);  
    	}
        
        // The current price is not shown in its own view; it appears in brackets inside tvPoz,
        // e.g. "10 х 250.5   [260]".
        tvCurPrice.setText("");
        tvPoz.setText(quantity + " х " + price + "   [" + sc_price + "]");
        tvOperation.setText(operation);
        tvData.setText(data_sdf);
        
        // Percent from entry to current price, e.g. price 100 and sc_price 110 give (1.1 - 1) *
        // 100 = 10. This is floating-point division, so a price of 0 yields Infinity or NaN rather
        // than an exception.
        double procent = (Float.parseFloat(sc_price)/Float.parseFloat(price)-1)*100;
        
        double profit = 0;
        
        // Example: sc_price 105, price 100, _step_price 10, _price_step 0.5 and quantity 2 give 5
        // * 10 / 0.5 * 2 = 200.
        if (_section.equals("ФОРТС")) {
			// Прибыль = (Текущая цена - Цена покупки) * Стоимость шага / Шаг цены * Количество контрактов

        	try {
        		profit = (Float.parseFloat(sc_price)-Float.parseFloat(price))*Float.parseFloat(_step_price)/Float.parseFloat(_price_step)*Float.parseFloat(quantity);
        	} catch (Exception e) {
            	// A parse failure in any of the five fields leaves profit at 0, so the row still
            	// renders.
            	e.printStackTrace();        		
        	}
        	
        } else {
        	// Example: sc_price 260, price 250 and quantity 10 give a profit of 100.
        	profit = (Float.parseFloat(sc_price)-Float.parseFloat(price))*Float.parseFloat(quantity);
        }
        
        // A SELL position gains when the price falls, so a computed profit of 100 is shown as
        // -100, and the percent is negated the same way.
        if (operation.equals("SELL")) {
        	profit = profit*-1;
        	procent = procent*-1;
        }
        
        // String.format uses the default locale, so the decimal separator may be a comma.
        tvProfit.setText(String.format("%.1f", profit)  + "(" + String.format("%.2f", procent) + "%)"); 
        
        tvComment.setText(comment); 
            
		// Zero profit counts as a gain and is shown green.
		if (profit<0) {
			tvProfit.setTextColor(ContextCompat.getColor(context, R.color.red));
		} else {
			tvProfit.setTextColor(ContextCompat.getColor(context, R.color.green));
		}
		
		
		//если элемент отмечен - подсвечиваем этот элемент
		if (flag.contains("*")) {
    		// Any flag that contains an asterisk counts as marked, not only a flag equal to "*".
    		view.setBackgroundColor(colorItemSelected);
		} else {
    		view.setBackgroundColor(colorItemNormal);
		}
    }

    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The view is inflated with attachToRoot false because the list attaches it; bindView
        // fills it afterwards.
        return ((LayoutInflater) context
    			.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout,
    					parent, false);    	
    }	
}
