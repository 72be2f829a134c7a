/*
 * Pre-fills the EditPL target-price form for one portfolio trade and posts it with that trade's
 * id. fill reads the trade id from the intent, then looks up the instrument row in the local
 * database and copies its ticker and price into the form; post_pl later sends the form fields
 * along with that id. post_pl depends on fill having run first, because trade_id is only assigned
 * there.
 */
package ru.daldatia.assistant.pl;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import ru.daldatia.assistant.R;

/**
 * New target price tied to a portfolio trade: filled from the instrument in extra "id" and posted
 * with the trade id from extra "trade_id".
 */
public class NewPL_Trade_fromPortfolio extends EditPL {

    /**
     * Stays null until fill runs; post_pl passes it on unchanged.
     */
    String trade_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.menu_add_pl));
    }

    @Override
    void fill() {
        trade_id = getIntent().getStringExtra("trade_id");
        TextView description_pl = (TextView) findViewById(R.id.description_pl);
        description_pl.setText(Html.fromHtml(getResources().getString(R.string.description_pl)));
        // The "id" extra must be numeric text; Long.valueOf throws NumberFormatException on null
        // or on anything else.
        Cursor c = db.getRec("seccode", Long.valueOf(getIntent().getStringExtra("id")));
        // If no instrument row matches, the ticker and price fields keep their current text.
        if (c.moveToFirst()) {
            editSeccode.setText(c.getString(c.getColumnIndex("seccode_trans")));
            editPrice.setText(c.getString(c.getColumnIndex("price")));
        }
        c.close();
    }

    @Override
    Boolean post_pl() {
        // The fields are sent as typed; nothing is parsed or checked here.
        return db.post_new_pl_trade(
                editSeccode.getText().toString(),
                editPrice.getText().toString(),
                editPause.getText().toString(),
                editComment.getText().toString(),
                editTerm.getText().toString(),
                "android",
                "0",
                trade_id);
    }
}
