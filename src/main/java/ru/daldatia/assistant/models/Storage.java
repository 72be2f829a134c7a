/*
 * Keeps one shared in-memory cache of price-bar lists keyed by security code.
 */
package ru.daldatia.assistant.models;

import java.util.HashMap;

public class Storage {

	public static final Storage one = new Storage();
	
	private final HashMap<String, OhlcvList> fData = new HashMap<String, OhlcvList>();
	
	/**
	 * Unknown codes get a new empty list that is stored, so the result is never null.
	 */
	public OhlcvList getData(String seccode) {
		OhlcvList result = fData.get(seccode);
		if (result == null) {
			result = new OhlcvList();
			fData.put(seccode, result);
		} 
		return result;
	}
	
}
