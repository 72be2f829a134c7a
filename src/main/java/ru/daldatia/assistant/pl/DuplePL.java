package ru.daldatia.assistant.pl;

import android.os.Bundle;

import ru.daldatia.assistant.R;

/**
 * Copy of a target price: the edit form filled from the chosen level, posted as a new level.
 */
public class DuplePL extends EditPL {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.menu_duple_pl));
        //копия уходит на сервер как новая запись
        item_id = "0";
    }
}
