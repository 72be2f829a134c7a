package ru.daldatia.assistant.pl;

import android.database.Cursor;

import ru.daldatia.assistant.R;

/**
 * Editing the portfolio trade in "item_id" of the "system" preferences. post_trade.php takes no
 * trade id, so the edit is a post of the edited trade followed by a delete of the old one.
 */
public class EditTrade extends AddNewTrade {

    String item_id;

    @Override
    void fill() {
        setTitle(getResources().getString(R.string.menu_edit_trade));
        item_id = getSharedPreferences("system", MODE_PRIVATE).getString("item_id", "");
        // Precondition: "item_id" holds the numeric id of a trade row. The empty default makes
        // Long.valueOf throw NumberFormatException.
        Cursor rec = db.getRec("trade", Long.valueOf(item_id));
        if (rec.moveToFirst()) {
            editSeccode.setText(rec.getString(rec.getColumnIndex("seccode")));
            editPrice.setText(rec.getString(rec.getColumnIndex("price")));
            editQuantity.setText(rec.getString(rec.getColumnIndex("quantity")));
            editComment.setText(rec.getString(rec.getColumnIndex("comment")));
            radioSell.setChecked("SELL".equals(rec.getString(rec.getColumnIndex("operation"))));
            date.setTimeInMillis(rec.getLong(rec.getColumnIndex("datetime")) * 1000);
        }
        rec.close();
    }

    //сначала отправляем новую сделку, затем удаляем старую
    @Override
    Boolean post_trade() {
        // If the new trade was not posted, the old one is left in place, so a failed edit loses
        // nothing.
        if (!super.post_trade())
            return false;
        // The local row goes first. The result reported is only that of the server-side delete.
        db.delRec("trade", Long.valueOf(item_id));
        return db.post_del_item_portfolio(item_id);
    }
}
