package ru.daldatia.assistant.Tablet;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

/**
 * Tablet menu: the codes "1".."10" drawn by TabletArrayAdapter. A tap hands its position to the
 * hosting activity, which implements onItemClickListener.
 */
public class TitlesFragment extends ListFragment {

    public interface onItemClickListener {
        void itemClick(int position);
    }

    onItemClickListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (onItemClickListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new TabletArrayAdapter(getActivity(), new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"}));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        listener.itemClick(position);
    }
}
