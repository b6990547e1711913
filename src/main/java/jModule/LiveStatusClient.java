/*
 * Fetches a query over HTTP and parses the body as a JSON array, which callers read from jsonArray
 * after getQueryResult returns.
 */
package jModule;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

class LiveStatusClient{
    String authString;
    String hostaddress;
    JSONArray jsonArray;

    public LiveStatusClient(String username, String password, String hostaddress){
        this.authString = username + ":" + password;
        this.hostaddress = hostaddress;
    }

    /**
     * The query is appended straight onto hostaddress. On a malformed URL or an unparsable body
     * the error is printed and jsonArray keeps its prior value, which is null before any success.
     */
    public void getQueryResult(String effectiveQuery){
        String finalQuery = hostaddress + effectiveQuery;
        try {
            URL url = new URL(finalQuery);
            HttpClient httpclient = new HttpClient(authString, url, null);
            httpclient.request("livestatus");
            JSONTokener tokener = new JSONTokener(httpclient.stringBuilder.toString());
            jsonArray = new JSONArray(tokener);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
