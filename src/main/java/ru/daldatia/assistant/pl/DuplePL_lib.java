package ru.daldatia.assistant.pl;

import android.os.Bundle;

import ru.daldatia.assistant.R;

/**
 * Copy of a library level: the library edit screen, posting the values as a new entry and keeping
 * the original.
 */
public class DuplePL_lib extends EditPL_lib {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.menu_duple_pl));
    }

    //исходная запись не удаляется
    @Override
    public void del_item(String id) {
    }
}
