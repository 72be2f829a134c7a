/*
 * Binds rows of stored price levels into the layout the alert list also uses, showing the code,
 * price and comment as stored strings with no parsing. The bell icon is hidden and the change text
 * is cleared, so these rows have no toggle action. The theme switch sets the background colors
 * and, for every theme except light, white text.
 */
package ru.daldatia.assistant.fragments;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import ru.daldatia.assistant.R;
import ru.daldatia.assistant.globals.Constants_app;

public class AdapterListPriceLevelLib extends SimpleCursorAdapter {
	
	public AdapterListPriceLevelLib(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		// Kept because newView inflates this layout itself.
		this.layout = layout;
	}
	
	private int layout;
	
    @Override
    public void bindView(View view, Context context, Cursor c) {

		int rowId;
		String seccode, comment, flag, price;

		Integer colorItemSelected = null, colorItemNormal = null;
		

		
		rowId = c.getInt(c
				.getColumnIndex("_id"));
	    seccode = c.getString(c
				.getColumnIndex("seccode"));

		// The price is shown as the stored string, so an empty or long value appears exactly as
		// stored.
		price = c.getString(c
				.getColumnIndex("price"));     	
		
		comment = c.getString(c
				.getColumnIndex("comment"));      

		flag = c.getString(c
				.getColumnIndex("flag"));    
		
        TextView tvSeccode = view.findViewById(R.id.tvText);
        TextView tvPrice = view.findViewById(R.id.tvText2);
        TextView tvComment = view.findViewById(R.id.tvText3);
        TextView tvChange = view.findViewById(R.id.tvText4);
        
            	
    	// The light branch sets only background colors and leaves text colors from the layout; an
    	// unknown theme is drawn like dark.
    	switch (Constants_app.theme) {
    		case "dark":
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item_gray);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background_grey);
				
				tvSeccode.setTextColor(ContextCompat.getColor(context, R.color.white));     
				tvPrice.setTextColor(ContextCompat.getColor(context, R.color.white));     

    			break;
			case "black":
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item_gray);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background_black);
				
				tvSeccode.setTextColor(ContextCompat.getColor(context, R.color.white));     
				tvPrice.setTextColor(ContextCompat.getColor(context, R.color.white));     

    			break;
			case "light":
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background);
    			break;
    		default:
				colorItemSelected = ContextCompat.getColor(context, R.color.color_select_item_gray);
				colorItemNormal = ContextCompat.getColor(context, R.color.window_background_grey);
				
				tvSeccode.setTextColor(ContextCompat.getColor(context, R.color.white));     
				tvPrice.setTextColor(ContextCompat.getColor(context, R.color.white));     

    	}


        tvSeccode.setText(seccode); 
        tvPrice.setText(""+price);
        // tvChange is cleared because this layout is shared with the alert list, where it shows the
        // percent change.
        tvChange.setText("");
			// The comment goes to tvText3, which the alert list uses for its date and comment
			// line.
			tvComment.setText(comment);
        
        ImageView imageView = view.findViewById(R.id.imageid);
        
        // The icon is hidden rather than left inactive, so no click reaches it.
        imageView.setVisibility(View.GONE);
		
		//если элемент отмечен - подсвечиваем этот элемент
		if (flag.equals("*")) {
    		// Only a flag exactly equal to "*" marks the row.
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
