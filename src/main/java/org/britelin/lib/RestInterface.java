/*
 * Static HTTP helpers on the Apache HttpClient. GET turns a Bundle into a query string, and POST
 * sends the Bundle as a form-encoded body. Both create a new DefaultHttpClient per call, treat
 * only status 200 as success and read the body into a String with convertStreamToString. Any other
 * status gives null, so callers must check the result.
 */
package org.britelin.lib;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/*
* The RestInterface class is used for communicating
* with the server.
*/
public class RestInterface {

 public static InputStream getInputStreamFromSite(String URL,
   Bundle params) throws ClientProtocolException, IOException {
  DefaultHttpClient httpClient = new DefaultHttpClient();
	  if (params != null) {
	   // Values are appended without encoding. For keys a and b this builds "?a=1&b=2&", and the
	   // substring drops the trailing '&'. An empty Bundle leaves "?", which the cut reduces to
	   // nothing. Because each key is trimmed before containsKey, a key with surrounding spaces
	   // isn't found and is skipped.
	   String paramsString = "?";
	   Set<String> parameters = params.keySet();
	   for (Iterator<String> itr = parameters.iterator(); itr
	     .hasNext();) {
	    String curKey = itr.next();
	    curKey = curKey.trim();
	    if (params.containsKey(curKey))
	     paramsString = paramsString + curKey + "="
	       + params.getString(curKey) + "&";
	   }
	   URL = URL + paramsString.substring(0,paramsString.length()-1);
	  }
  Log.d("doGetRequest: URL->" + URL);
  // Only spaces are replaced, with '+'; every other character in the URL is sent as it stands.
  HttpGet httpGet = new HttpGet(URL.replace(" ", "+"));
  HttpResponse resp = httpClient.execute(httpGet);

  InputStream inStream = null;
  // On a non-200 status the body is left unread and null is returned.
  if (resp.getStatusLine().getStatusCode() == 200) {
   inStream = resp.getEntity().getContent();
  }
  return inStream;
 }

 /**
  * Expects a 200 reply; any other status returns null, as doHttpPostRequest does.
  */
 public static String doHttpGetRequest(String URL,
   Bundle params) throws ClientProtocolException, IOException {
  InputStream inStream = getInputStreamFromSite(URL, params);
  if (inStream == null)
   return null;
  // convertStreamToString already closes the stream in its finally block, so this close comes
  // after that one.
  String response = convertStreamToString(inStream);
  inStream.close();
  Log.d("doGetRequest: response-> ", response);
  return response;
 }

 /**
  * 
  * @param URL
  *            The URL
  * @param params
  *            A Bundle array of key,vaue pairs to send
  * @return The String output
  * @throws IOException
  */
 public static String doHttpPostRequest(String URL,
   Bundle params) throws IOException {
  List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
  if (params != null) {
   Set<String> parameters = params.keySet();
   for (Iterator<String> itr = parameters.iterator(); itr
     .hasNext();) {
    String curKey = itr.next();
    if (params.containsKey(curKey)) {
     postParameters.add(new BasicNameValuePair(curKey,
       params.getString(curKey)));
    }
   }
  }

  // Create a new HttpClient and Post Header
  DefaultHttpClient httpClient = new DefaultHttpClient();
  HttpPost httppost = new HttpPost(URL);
  httppost.setHeader(
    "User-Agent",
    "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");

  // UrlEncodedFormEntity encodes both names and values, unlike the query string built for GET.
  UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
    postParameters);
  httppost.setEntity(entity);

  HttpResponse resp = httpClient.execute(httppost);
  String response = null;
  if (resp.getStatusLine().getStatusCode() == 200) {
   InputStream inStream = resp.getEntity().getContent();
   response = convertStreamToString(inStream);
   inStream.close();
  }
  return response;
 }

 private static String convertStreamToString(InputStream instream) {

  BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
  StringBuilder sb = new StringBuilder();

  String line = null;
  try {
   // Each line gets "\n" appended, so a non-empty result always ends with a newline, and "\r\n"
   // line endings come back as "\n". A read error is printed, and the text read so far is
   // returned.
   while ((line = reader.readLine()) != null) {
    sb.append(line + "\n");
   }
  } catch (IOException e) {
   e.printStackTrace();
  } finally {
   try {
    instream.close();
   } catch (IOException e) {
    e.printStackTrace();
   }
  }
  return sb.toString();
 }
}
