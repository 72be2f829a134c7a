/*
 * Shows a SearchItemList as list rows, each with an item's name and symbol, inflating
 * search_result_item only when no recycled view is given. The list is kept by reference, so size
 * and items reflect its contents whenever the list refreshes.
 */
package ru.daldatia.assistant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.daldatia.assistant.R;
import ru.daldatia.assistant.models.SearchItem;
import ru.daldatia.assistant.models.SearchItemList;

public class SearchAdapter extends BaseAdapter {

  private Context fContext;
  private SearchItemList fSearchResult;

  public SearchAdapter(Context context, SearchItemList searchResult) {
    fContext = context;
    fSearchResult = searchResult;
  }

  @Override
  public int getCount() {
    return fSearchResult.size();
  }

  @Override
  public Object getItem(int i) {
    return fSearchResult.get(i);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Cache cache;
    // The row is inflated with a null parent, so layout params from the XML root are not applied.
    // The Cache in the tag spares later findViewById calls.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater)fContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.search_result_item, null);
      cache = new Cache(convertView);
      convertView.setTag(cache);
    } else {
      cache = (Cache)convertView.getTag();
    }

    SearchItem item = (SearchItem)getItem(position);
    cache.nameTextView.setText(item.name);
    cache.symbolTextView.setText(item.symbol);

    return convertView;
  }

  /**
   * Holds the symbol and name TextViews, looked up once per inflated row.
   */
  private static class Cache {
    public final View view;
    public final TextView symbolTextView;
    public final TextView nameTextView;

    public Cache(View v) {
      view = v;
      symbolTextView = view.findViewById(R.id.symbolTextView);
      nameTextView = view.findViewById(R.id.nameTextView);
    }
  }
}
