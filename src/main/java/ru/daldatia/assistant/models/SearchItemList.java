/*
 * Turns a JSON array of search results into SearchItem objects, in array order.
 */
package ru.daldatia.assistant.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchItemList extends ArrayList<SearchItem> {

	private static final long serialVersionUID = -2549623916600626807L;

	/**
	 * An empty array gives an empty list; any item missing one of the six keys makes getString
	 * throw JSONException, and nothing is returned.
	 */
	public static SearchItemList parse(JSONArray array) throws JSONException {
    	
		SearchItemList list = new SearchItemList();
    	for(int i = 0; i< array.length(); i++) {        		
    		JSONObject item = array.getJSONObject(i);
    		SearchItem element = new SearchItem();
    		element.symbol = item.getString("symbol");
    		element.name = item.getString("name");
    		element.section = item.getString("section");
    		element.seccode_trans = item.getString("seccode_trans");
    		element.seccode = item.getString("seccode");
    		element.id = item.getString("id");
    		list.add(element);
    	}
    	
    	return list;
	}
}
