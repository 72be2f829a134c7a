/*
 * Plain record for one search result, all fields kept as strings.
 */
package ru.daldatia.assistant.models;

public class SearchItem {
	public String symbol;
	public String name;
	public String section;
	public String seccode_trans;
	public String seccode;
	public String id;
}
