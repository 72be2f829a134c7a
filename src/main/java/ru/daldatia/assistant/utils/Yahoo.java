/*
 * Fetches market data over HTTP and unwraps the CSV or JSON replies. Every request goes through
 * the one HttpClient this instance owns, either directly or through the JSONParser built on top of
 * it. Historical CSV data and symbol search go to the app's own server at Constants_app.domain.
 * Quote and industry lookups send a YQL query to the public YQL endpoint, and validateResponse
 * strips the query.results wrapper from those replies.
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

public class Yahoo {
    final String LOG_TAG = "Yahoo";

    public static final String PUBLIC_API_URL = "http://query.yahooapis.com/v1/public/yql";
    public static final String DATATABLES_URL = "store://datatables.org/alltableswithkeys";
    public static final String HISTORICAL_URL = "http://ichart.finance.yahoo.com/"
            + "table.csv?a=%d&b=%d&c=%d&d=%d&e=%d&f=%d&s=%s";


    /**
     * The value is fixed when the class is initialized, so later changes to Constants_app.domain
     * do not reach it. In the query string, a, b and c are the start month, day and year, d, e and
     * f are the end month, day and year, s is the symbol, p the period and t the end time in
     * seconds.
     */
    public static final String HISTORICAL_URL_MY = Constants_app.domain+"/android/get_csv.php?a=%d&b=%d&c=%d&d=%d&e=%d&f=%d&s=%s&p=%d&t=%d";

    public static final String SEARCH_URL_CALLBACK = "daldatia.callbacks";
    public static final String SEARCH_URL = "http://d.yimg.com/autoc.finance.yahoo.com/autoc?"
            + "region=US&lang=en-US&callback="+SEARCH_URL_CALLBACK+"&query=";

    private final HttpClient fHttpClient = new HttpClient();
    /**
     * The parser is given this same client instance, so both request paths share one client.
     */
    private final JSONParser fJSONParser = new JSONParser(fHttpClient);

    public HttpClient getHttpClient() {
        return fHttpClient;
    }

    public JSONParser getJSONParser() {
        return fJSONParser;
    }

    public String getHistoricalCsvData(String aSymbol, Date aFrom, Date aTo, int aPeriod)
            throws IOException {
        Calendar c = Calendar.getInstance();
        c.setTime(aFrom);

        // Calendar.MONTH is zero-based, so March is sent as 2 and December as 11.
        int startMonth = c.get(Calendar.MONTH);
        int startDay = c.get(Calendar.DAY_OF_MONTH);
        int startYear = c.get(Calendar.YEAR);

        c.setTime(aTo);

        // end date as Unix time in seconds
        long endTime = c.getTimeInMillis()/1000;

        int endMonth = c.get(Calendar.MONTH);
        int endDay = c.get(Calendar.DAY_OF_MONTH);
        int endYear = c.get(Calendar.YEAR);
        LOG.d("(0)--", "  "+startMonth+"  "+startDay+"  "+startYear+" "+endMonth+" "+endDay+" "+endYear+" "+aSymbol+" "+aPeriod+" "+endTime);
        String url = String.format(HISTORICAL_URL_MY, startMonth, startDay, startYear,
                endMonth, endDay, endYear, aSymbol, aPeriod, endTime);

        return fHttpClient.readString(url);
    }

    public JSONObject executeQuery(String aQuery) throws IOException, JSONException {
        Uri.Builder builder = Uri.parse(PUBLIC_API_URL).buildUpon();
        builder.appendQueryParameter("q", aQuery);
        builder.appendQueryParameter("format", "json");
        builder.appendQueryParameter("env", DATATABLES_URL);
        String url = builder.build().toString();
        return getJSONParser().getJSONFromUrl(url);
    }

    public JSONArray search(String aQuery, String locale) throws IOException, JSONException {
        String response = getJSONParser().getStringFromUrl(Constants_app.domain + "/android/get_search_list.php?locale=" + locale + "&query="+ URLEncoder.encode(aQuery, "UTF-8"));

        LOG.d(LOG_TAG, response);
        // The reply must be JSONP that begins with the callback name; any other reply is rejected
        // as an IOException.
        if (!response.startsWith(SEARCH_URL_CALLBACK)) {
            throw new IOException("Invalid response!");
        }
        // strip the JSONP callback wrapper
        String jsonResponse = response.substring(response.indexOf('(') + 1, response.lastIndexOf(')'));
        // The text between the first '(' and the last ')' is kept, so daldatia.callbacks({...})
        // leaves {...}. A reply that has no ')' makes substring throw.
        JSONObject jobject = new JSONObject(jsonResponse);
        return jobject.getJSONObject("ResultSet").getJSONArray("Result");

    }

    public Object getSymbolInfo(String... aSymbols) throws IOException, JSONException {
        StringBuilder query = new StringBuilder();
        query.append("select Symbol,Name,Change,ChangeinPercent,StockExchange,LastTradePriceOnly,LastTradeTime,LastTradeDate from ");
        query.append("yahoo.finance.quotes where symbol in ("+StringUtils.join(true, aSymbols)+")");
        JSONObject jobject = executeQuery(query.toString());
        // One symbol, or none, yields a single quote object, while several yield an array, so
        // callers get an Object and must check its type.
        if(aSymbols.length > 1){
            return validateResponse(jobject).getJSONArray("quote");
        }else{
            return validateResponse(jobject).getJSONObject("quote");
        }

    }

    public JSONObject getAllSymbols() throws IOException, JSONException {
        StringBuilder query = new StringBuilder();
        query.append("select * from yahoo.finance.industry where id in (select industry.id from "
                + "yahoo.finance.sectors)");
        JSONObject jobject = executeQuery(query.toString());
        return validateResponse(jobject).getJSONObject("industry");
    }

    private JSONObject validateResponse(JSONObject aJobject) throws JSONException {
        // getJSONObject throws JSONException when query or results is missing or is not an object,
        // for example when results is JSON null.
        return aJobject.getJSONObject("query").getJSONObject("results");
    }

}
