/*
 * Parses comma-separated price text into Ohlcv bars, skipping the first line.
 */
package ru.daldatia.assistant.models;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class OhlcvList extends ArrayList<Ohlcv> {

	private static final long serialVersionUID = 8127058692073538357L;
	
	public static OhlcvList parse(String text) throws ParseException {
		// Splitting on an optional carriage return accepts both Unix and Windows line endings.
		String[] lines = text.split("\\r?\\n");
		
		OhlcvList result = new OhlcvList();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		// Lines are read from last to second; the first line is skipped.
		for (int i = lines.length - 1; i > 0; i--) {
			// Each line needs at least six fields, or the indexes below throw
			// ArrayIndexOutOfBoundsException.
			String[] fields = lines[i].split("\\,");
			Ohlcv value = new Ohlcv();
			value.date = dateFormat.parse(fields[0]);
			value.open = Double.parseDouble(fields[1]);
			value.high = Double.parseDouble(fields[2]);
			value.low = Double.parseDouble(fields[3]);
			value.close = Double.parseDouble(fields[4]);
			value.volume = Double.parseDouble(fields[5]);
			// For a header plus rows A and B, i runs 2 then 1, so the result is B, A: reversed
			// order.
			result.add(value);
		}
		
		return result;
	}
	
}
