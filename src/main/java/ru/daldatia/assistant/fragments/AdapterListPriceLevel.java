/*
 * Binds price-alert rows: the instrument code, the target price, the percent distance between that
 * target and the real_price column, a short date with the days left, and a bell icon that switches
 * the alert on or off. Clicking the icon moves the adapter's cursor back to the clicked row,
 * writes the new disable value through DB, and starts AST_Int_ServicePL with the row id and new
 * value. Disabled rows are drawn grey. In active rows, the change text is red or green by the sign
 * of the percent. The db and imageView fields are shared by all rows and are overwritten by later
 * clicks and binds.
 */
package ru.daldatia.assistant.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.service.AST_Int_ServicePL;
import ru.daldatia.assistant.utils.LOG;

public class AdapterListPriceLevel  extends SimpleCursorAdapter {  
		
	/**
	 * Shared by all rows; each icon click replaces it with a newly opened instance.
	 */
	DB db;
	/**
	 * Holds the icon of whichever row was bound last; bindView overwrites it on each call.
	 */
	ImageView imageView;
	
    public AdapterListPriceLevel(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);

        this.layout = layout;
        // mContext and mCursor are the protected fields inherited from CursorAdapter; the click
        // listener reads them later instead of the cursor passed to bindView.
        mContext = context;
        mCursor = c;
    }
    
	private int layout;
	boolean db_opened = false;
    
	@Override
	public void bindView(View view, Context context, Cursor c) {
		
		int rowId;
		
		long datetime, age, days_left;
		String seccode, price, comment, real_price, flag, disable;
		double price_value, procent, real_price_value;

		
		Integer colorItemSelected = null, colorItemNormal = null, colorItemText = null;
		

    	// Besides the two background colors, a text color is chosen; unknown theme names get the
    	// dark values.
    	switch (Constants_app.theme) {
    		case "dark":
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item_gray);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background_grey);
				colorItemText = ContextCompat.getColor(context, R.color.white);
    			break;
			case "black":
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item_gray);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background_black);
				colorItemText = ContextCompat.getColor(context, R.color.white);
    			break;
			case "light":
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background);
				colorItemText = ContextCompat.getColor(context, R.color.activate_text_color);
    			break;
    		default:
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item_gray);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background_grey);
				colorItemText = ContextCompat.getColor(context, R.color.white);
    	}

		
		
		rowId = c.getInt(c
				.getColumnIndex("_id"));
	    seccode = c.getString(c
				.getColumnIndex("seccode"));

		price = c.getString(c
				.getColumnIndex("price"));     	
		
		// An empty price is treated as 0, which the percent calculation below then divides by.
		if (!price.isEmpty()) {
			price_value = Double.parseDouble(price);
		} else {
			price_value = 0;
		}
		
		comment = c.getString(c
				.getColumnIndex("comment"));      

		real_price = c.getString(c
				.getColumnIndex("real_price"));
		
		// An empty real price is likewise treated as 0.
		if (!real_price.isEmpty()) {
			real_price_value = Double.parseDouble(real_price);
		} else {
			real_price_value = 0;
		}

		flag = c.getString(c
				.getColumnIndex("flag"));    
		
		disable = c.getString(c
				.getColumnIndex("disable"));   

		// datetime and age are stored as numeric strings; parseInt throws on an empty or
		// non-numeric value.
		datetime = Integer.parseInt(c.getString(c.getColumnIndex("datetime")));  
		
		age = Integer.parseInt(c.getString(c.getColumnIndex("age")));

        TextView tvSeccode = view.findViewById(R.id.tvText);
        TextView tvPrice = view.findViewById(R.id.tvText2);
    	
    	if ((Constants_app.theme.equals("dark")) || (Constants_app.theme.equals("black"))) {
			tvSeccode.setTextColor(ContextCompat.getColor(context, R.color.white));     
			tvPrice.setTextColor(ContextCompat.getColor(context, R.color.white));  
    	}
    	
        TextView tvDateComment = view.findViewById(R.id.tvText3);
        TextView tvChange = view.findViewById(R.id.tvText4);
        
        TextView tvComment = view.findViewById(R.id.tvText5);

        // Captured now because the listener runs later, when the cursor may sit on another row.
        int rowPosition = c.getPosition();
        
		// age is compared with the current time in seconds, so it is an expiry moment in epoch
		// seconds. Integer division truncates toward zero: 3 days and 1 hour ahead gives 3 + 1 =
		// 4, and 12 hours past gives 0 + 1 = 1.
		days_left = Math.round(age-(System.currentTimeMillis()/1000)) / 24 / 60/ 60 + 1;
		
		
        imageView = view.findViewById(R.id.imageid);
        
        // A new listener is attached on each bind, so a recycled view always acts on the row it
        // currently shows.
        imageView.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v) {
            	
				// This moves the adapter's own cursor; CursorAdapter repositions it before every
				// bindView, so drawing is not affected.
				mCursor.moveToPosition(rowPosition);

				// The state is read at click time from the cursor, not taken from the value bound
				// earlier.
				String disable = mCursor.getString(mCursor
						.getColumnIndex("disable"));   
				int id_row = mCursor.getInt(mCursor
						.getColumnIndex("_id"));      
            	
  		    	// A new DB is opened on each click and closed once the change is written.
  		    	db = new DB(mContext); 			
  		    	db.open();	    

  		    	// If the id is not positive, the DB is opened and closed with nothing written and
  		    	// no service started.
  		    	if (id_row>0) {
  		    		// Only "1" counts as disabled; any other value is treated as active and
  		    		// switched to "1".
  		    		if (disable.equals("1")) {
  		    			// Если заблокирован
  		    			db.onBtnClick(id_row, "0");
      					// The id is sent as a string, together with the new disable value already
      					// written to DB.
      					Intent intent=new Intent(mContext,AST_Int_ServicePL.class);
      					intent.putExtra("item", ""+id_row);
      					intent.putExtra("disable", "0");
      					mContext.startService(intent);
  		    			
  		    		} else {
  		    			// Если активен
  		    			db.onBtnClick(id_row, "1");
      					Intent intent=new Intent(mContext,AST_Int_ServicePL.class);
      					intent.putExtra("item", ""+id_row);
      					intent.putExtra("disable", "1");
      					mContext.startService(intent);
  		    			
  		    		}
  		    	}
  		    	db.close();

            	// Logged even when id_row is not positive and nothing changed.
            	LOG.v("adapter","onClick "+id_row);
            	
            }
        });  
        
        // The pattern has no year, so a date is shown only as day and month.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");

        Date date = new java.util.Date(datetime*1000L);    
        String data_sdf = sdf.format(date); 

        // Both branches give (real / price - 1) * 100: price 100 and real 90 give -10, while price
        // 100 and real 110 give 10. With price 0, the result is NaN or Infinity, not an exception.
        if (price_value>real_price_value) {
            procent = (1-real_price_value/price_value)*100*-1;
        } else {
            procent = (real_price_value/price_value-1)*100;
        }
        
		// Disabled rows get the green bell and grey text on all four views, using a darker grey on
		// the dark and black themes.
		if (c.getString(c
			.getColumnIndex("disable")).equals("1")) {
			// Если заблокирован
			
    		imageView.setImageResource(R.mipmap.ic_notifications_none_green);  
    		
        	if ((Constants_app.theme.equals("dark")) || (Constants_app.theme.equals("black"))) {
				tvSeccode.setTextColor(ContextCompat.getColor(context, R.color.deactivate_text_color_dark));     
				tvPrice.setTextColor(ContextCompat.getColor(context, R.color.deactivate_text_color_dark));     
				tvDateComment.setTextColor(ContextCompat.getColor(context, R.color.deactivate_text_color_dark));       
				tvChange.setTextColor(ContextCompat.getColor(context, R.color.deactivate_text_color_dark));     
        	} else {
				tvSeccode.setTextColor(ContextCompat.getColor(context, R.color.activate_text_color_gray));     
				tvPrice.setTextColor(ContextCompat.getColor(context, R.color.activate_text_color_gray));     
				tvDateComment.setTextColor(ContextCompat.getColor(context, R.color.activate_text_color_gray));       
				tvChange.setTextColor(ContextCompat.getColor(context, R.color.activate_text_color_gray)); 
        	}

		} else {
			// Если активен
			
    		if ((Constants_app.theme.equals("dark")) || (Constants_app.theme.equals("black"))) {
    			// Active rows on dark themes keep the white text set earlier; only the date line
    			// is greyed.
    			imageView.setImageResource(R.mipmap.ic_notifications_white);  
				tvDateComment.setTextColor(ContextCompat.getColor(context, R.color.activate_text_color_gray));     

        	} else {
        		imageView.setImageResource(R.mipmap.ic_notifications_black); 
				tvSeccode.setTextColor(ContextCompat.getColor(context, R.color.activate_text_color_light_1));     
				tvPrice.setTextColor(ContextCompat.getColor(context, R.color.activate_text_color_light_2));    
				tvDateComment.setTextColor(ContextCompat.getColor(context, R.color.deactivate_text_color_dark));
        	}
    		

	    	// The red or green change color applies only to active rows; disabled rows keep the
	    	// grey set above.
	    	if ((procent)<0) {
				tvChange.setTextColor(ContextCompat.getColor(context, R.color.red));
	    	} else {
				tvChange.setTextColor(ContextCompat.getColor(context, R.color.green));
	    	}			
		}
        
        
        // Убираем нолики
        DecimalFormat priceFormat = new DecimalFormat("#.#####");
        // With pattern "#.#####", 12.5000 shows as "12.5" and 12.0 shows as "12", with no trailing
        // separator.
        priceFormat.setDecimalSeparatorAlwaysShown(false);
        
        tvSeccode.setText(seccode); 
        tvPrice.setText(""+priceFormat.format(price_value));
        
        // Unlike tvPrice, tvChange rounds the target price to three decimals.
        DecimalFormat realPriceFormat = new DecimalFormat("#.###");
        // Example output: "(-10.00% => 90)".
        tvChange.setText("("+String.format("%.2f",procent)+"% => "+realPriceFormat.format(real_price_value)+")");
        
        // Under six days left the date line turns red and the comment goes to tvComment; otherwise
        // the comment joins tvDateComment and tvComment is hidden.
        if (days_left<6) {
			// The count is followed directly by the R.string.term text; the red set here overrides
			// the date color chosen above.
			tvDateComment.setText("["+data_sdf+"]    < "+days_left+context.getResources().getString(R.string.term));
			tvDateComment.setTextColor(ContextCompat.getColor(context, R.color.red));  
			tvComment.setText(comment); 
			tvComment.setVisibility(View.VISIBLE);
			
		} else {
			tvDateComment.setText("["+data_sdf+"] "+comment);   
			tvComment.setVisibility(View.GONE);
		}
		
		//если элемент отмечен - подсвечиваем этот элемент
		if (flag.equals("*")) {
    		// Only a flag exactly equal to "*" marks the row here.
    		view.setBackgroundColor(colorItemSelected);
		} else {
    		view.setBackgroundColor(colorItemNormal);
		}

	}
	
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated unattached; bindView then fills it and attaches the icon listener.
        return ((LayoutInflater) context
    			.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout,
    					parent, false);    	
    }
    
}
