/*
 * Fetches stock data over HTTP and returns it as parsed JSON or raw CSV text. The constructor
 * makes one HttpClient and hands it to the JSONParser, so every request in the class goes through
 * that client. Quote and industry lookups are YQL statements sent through executeQuery, whose
 * reply validateResponse narrows to the query.results object. Symbol search and historical prices
 * are fetched from the app's own domain instead.
 */
package ru.daldatia.assistant.utils;

import android.net.Uri;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.daldatia.assistant.globals.Constants_app;

public class Yahoo_en {
	final String LOG_TAG = "Yahoo";

	public static final String PUBLIC_API_URL = "http://query.yahooapis.com/v1/public/yql";
	public static final String DATATABLES_URL = "store://datatables.org/alltableswithkeys";
	
	public static final String HISTORICAL_URL = "http://ichart.finance.yahoo.com/table.csv?a=%d&b=%d&c=%d&d=%d&e=%d&f=%d&s=%s";
	/**
	 * The nine placeholders are filled in this order: start month, day and year, then end month,
	 * day and year, then symbol, period and end time in seconds.
	 */
	public static final String HISTORICAL_URL_MY = Constants_app.domain + "/android/get_csv.php?a=%d&b=%d&c=%d&d=%d&e=%d&f=%d&s=%s&p=%d&t=%d";
	public static final String SEARCH_URL = "http://d.yimg.com/autoc.finance.yahoo.com/autoc?region=US&lang=en-US&callback=daldatia.callbacks&query=";
	public static final String SEARCH_URL_CALLBACK = "daldatia.callbacks";
	
	
	private final HttpClient fHttpClient;
	private final JSONParser fJSONParser;
	
	public Yahoo_en(){
		this.fHttpClient = new HttpClient();		
		this.fJSONParser = new JSONParser(fHttpClient);
	}
	
	public HttpClient getHttpClient() {
	    return fHttpClient;
	}
	
	public JSONParser getJSONParser() {
	    return fJSONParser;
	}
	
	public String getHistoricalCsvData(String symbol, Date startDate, Date endDate,int period) throws IOException {
		Calendar c = Calendar.getInstance();
		c.setTime(startDate);
		
		// Calendar.MONTH counts from zero, so a January date is sent as 0.
		int startMonth = c.get(Calendar.MONTH);
		int startDay = c.get(Calendar.DAY_OF_MONTH);
		int startYear = c.get(Calendar.YEAR);
		c.setTime(endDate);
		int endMonth = c.get(Calendar.MONTH);
		int endDay = c.get(Calendar.DAY_OF_MONTH);
		int endYear = c.get(Calendar.YEAR);
		// Only endDate's instant goes into the URL as epoch seconds; for example, 1500 ms becomes
		// 1.
		long endTime = c.getTimeInMillis() / 1000;

		final String csvUrl = String.format(HISTORICAL_URL_MY, startMonth, startDay, startYear, endMonth, endDay, endYear, symbol,period,endTime);
		// This call and the return below each call readString, so the URL is requested twice and
		// the logged text may differ from what is returned.
		LOG.v("(1)--", this.fHttpClient.readString(csvUrl));
		
		return this.fHttpClient.readString(csvUrl);
	}
	
	public JSONObject executeQuery(String query) throws IOException, JSONException {
        Uri.Builder builder = Uri.parse(PUBLIC_API_URL).buildUpon();
        builder.appendQueryParameter("q", query);
        builder.appendQueryParameter("format", "json");
        builder.appendQueryParameter("env", DATATABLES_URL);
        String url = builder.build().toString();
        return getJSONParser().getJSONFromUrl(url);
     }
	
	public JSONArray search(String query) throws IOException, JSONException {
		String url = Constants_app.domain + "/android/get_search_list.php?query=" + URLEncoder.encode(query, "UTF-8"); 
        
		String jsonString = getJSONParser ().getStringFromUrl(url);
        
        LOG.d(LOG_TAG,"http://d.yimg.com/autoc.finance.yahoo.com/autoc?region=US&lang=en-US&callback=daldatia.callbacks&query="
        		+ URLEncoder.encode(query, "UTF-8") );
        LOG.d(LOG_TAG,jsonString);
        
        // The reply has to begin with the callback name; anything else raises an IOException
        // before any parsing happens.
        if(!jsonString.startsWith(SEARCH_URL_CALLBACK))
          throw new IOException("Invalid response!");
        // strip the JSONP callback wrapper
        jsonString = jsonString.substring(jsonString.indexOf('(') + 1, jsonString.lastIndexOf(')'));
        // The JSON is the text between the first '(' and the last ')', so
        // daldatia.callbacks({...}) becomes {...}.
        JSONObject jsonObject = new JSONObject(jsonString);
        
        return jsonObject.getJSONObject("ResultSet").getJSONArray("Result");
     }
	
	public Object getSymbolInfo(String... symbol) throws IOException, JSONException{
        JSONObject jsonObject = executeQuery("select Symbol,Name,Change,ChangeinPercent,StockExchange,LastTradePriceOnly,LastTradeTime,LastTradeDate from yahoo.finance.quotes where symbol in (" + StringUtils.join(true, symbol) + ")");
        
        // With several symbols "quote" is read as an array, and with one it is read as a single
        // object.
        if(symbol.length > 1) {
           return validateResponse(jsonObject).getJSONArray("quote");
        } else {
           return validateResponse(jsonObject).getJSONObject("quote");
        }
	}
	
	public JSONObject getAllSymbols() throws IOException, JSONException{
		JSONObject jsonObject = executeQuery("select * from yahoo.finance.industry where id in (select industry.id from yahoo.finance.sectors)");
		
		return validateResponse(jsonObject).getJSONObject("industry");
	}
	
	/**
	 * Throws JSONException when either "query" or "results" is missing, for example when the query
	 * returns nothing.
	 */
	private JSONObject validateResponse(JSONObject jsonObject) throws JSONException {
        return jsonObject.getJSONObject("query").getJSONObject("results");
    }

	
	
}
