/*
 * One price bar: date, open, high, low, close and volume.
 */
package ru.daldatia.assistant.models;

import java.util.Date;

public class Ohlcv {

	public Date date;
	public double open;
	public double high;
	public double low;
	public double close;
	public double volume;

}
