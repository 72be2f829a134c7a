package ru.daldatia.assistant.Test;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.daldatia.assistant.R;

/**
 * Mixes two row kinds in one list. Person elements become item rows, and every other element
 * becomes a divider. The kind is decided per position from the element's runtime type.
 */
public class PersonAdapter extends BaseAdapter {
    private ArrayList<Object> personArray;
    private LayoutInflater inflater;
    private static final int TYPE_PERSON = 0;
    private static final int TYPE_DIVIDER = 1;

    public PersonAdapter(Context context, ArrayList<Object> persons) {
        this.personArray = persons;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return personArray.size();
    }

    @Override
    public Object getItem(int position) {
        return personArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * This must equal the number of distinct values from getItemViewType (0 and 1). ListView keeps
     * one recycle pool per type and expects types in 0..count-1.
     */
    @Override
    public int getViewTypeCount() {
        //Возвращаем количество типов виджетов в списке
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        //Проверка, какое представление вставлять
        //Если объект типа Person, возвращаем TYPE_PERSON, если
        //строка, то TYPE_DIVIDER

        if(getItem(position) instanceof Person){
            return TYPE_PERSON;
        }else {
            return TYPE_DIVIDER;
        }

    }

    /**
     * Only Person rows can be clicked or selected. Dividers are disabled.
     */
    @Override
    public boolean isEnabled(int position) {
        //Возвращаем, активен ли виджет или нет
        if(getItemViewType(position) == TYPE_PERSON) return true;
        else return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Получаем текущий тип виджета
        int type = getItemViewType(position);
        //Проверяем, инфлейтили ли мы его раньше. Если да, то нет
        //смысла делать это еще раз
        if(convertView == null){
            //Если виджет еще не был создан
            switch (type) {
                case TYPE_PERSON:
                    convertView = inflater.inflate(R.layout.row_item, parent, false);
                    break;
                // ListView only hands back a convertView made for the same view type, so a
                // row_header view never reaches the Person branch below.
                case TYPE_DIVIDER:
                    convertView = inflater.inflate(R.layout.row_header, parent, false);
                    break;
            }
        }
        //Проверяем тип виджета и заполняем соответствующие значения
        //в представлении
        switch (type) {
            case TYPE_DIVIDER:
                TextView headerTitle = convertView.findViewById(R.id.headerTitle);
                // Divider elements are cast to String. Any element that is neither a Person nor a
                // String throws ClassCastException here.
                String item = (String) getItem(position);
                headerTitle.setText(item);
                break;

            case TYPE_PERSON:
                Person person = (Person) getItem(position);

                TextView nameLabel = convertView.findViewById(R.id.nameLabel);
                TextView addressLabel = convertView.findViewById(R.id.addressLabel);

                nameLabel.setText(person.getName());
                addressLabel.setText(person.getAddress());
                break;

        }
        return convertView;
    }
}
