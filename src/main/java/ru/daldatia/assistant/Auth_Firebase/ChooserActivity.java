/*
 * Shows a list with one row per activity in CLASSES, titled by its simple class name and described
 * by the string at the same index in DESCRIPTION_IDS, and starts the tapped activity. The two
 * arrays are parallel because a row position indexes both, so they must keep the same length and
 * order.
 */
package ru.daldatia.assistant.Auth_Firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.daldatia.assistant.R;

public class ChooserActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Row order here is list order, and onItemClick maps a tapped position straight back into this
     * array.
     */
    private static final Class[] CLASSES = new Class[]{
            EmailPasswordActivity.class,
            CustomAuthActivity.class,
    };

    private static final int[] DESCRIPTION_IDS = new int[]{
            R.string.desc_emailpassword,
            R.string.desc_custom_auth,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chooser);

        ListView listView = findViewById(R.id.list_view);

        MyArrayAdapter adapter = new MyArrayAdapter(this,
                android.R.layout.simple_list_item_2, CLASSES);
        // Must be set before the list draws, because getView reads description ids by position.
        adapter.setDescriptionIds(DESCRIPTION_IDS);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Class clicked = CLASSES[position];
        startActivity(new Intent(this, clicked));
    }

    public static class MyArrayAdapter extends ArrayAdapter<Class> {
        private Context mContext;
        /**
         * Same array passed to the superclass, kept here to read titles by position.
         */
        private Class[] mClasses;
        private int[] mDescriptionIds;

        public MyArrayAdapter(Context context, int resource, Class[] objects) {
            super(context, resource, objects);

            mContext = context;
            mClasses = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one, and inflates the two-line platform
            // layout only when there is none.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)
                        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(android.R.layout.simple_list_item_2, null);
            }

            TextView text1 = view.findViewById(android.R.id.text1);
            TextView text2 = view.findViewById(android.R.id.text2);

            // Position 0 shows EmailPasswordActivity as the title, with the first description id
            // below it.
            text1.setText(mClasses[position].getSimpleName());
            text2.setText(mDescriptionIds[position]);

            return view;
        }

        public void setDescriptionIds(int[] descriptionIds) {
            mDescriptionIds = descriptionIds;
        }
    }
}
