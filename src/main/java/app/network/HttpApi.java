/*
 * Wraps one GET over Apache HttpClient; each call builds its own client, and the finally block
 * shuts its connection manager down on every path, so nothing is shared between calls.
 */
package app.network;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpApi {

	// Answers the body of a GET, or "" when the request fails
	static public String sendRequestGet(String strUrl)
	{
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = client.execute(new HttpGet(strUrl));
			// Any status but 200, or a response with no entity, falls through to "" without
			// logging.
			if(httpResponse.getStatusLine().getStatusCode() == 200 && httpResponse.getEntity() != null)
				return EntityUtils.toString(httpResponse.getEntity());
		} catch(Exception ex) {
			Log.e("HttpApi", strUrl, ex);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return "";
	}
}
