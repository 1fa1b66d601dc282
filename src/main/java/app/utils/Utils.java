/*
 * Provides a path helper for the app's files directory and the blocking login call used by
 * MainActivity's SignInTask. Login_by posts the password as a form body to the auth URL, with the
 * encoded username in the query. It treats a reply of "correct", in any letter case, as success.
 * Any other reply, a missing entity or an exception is appended to errString and yields false.
 */
package app.utils;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Utils {
	
	static public	String getMyAppDir(Context context)
	{
		// Example: a files directory of /data/x/files gives /data/x/files/cache/. The directory
		// itself is not created here.
		String appCacheDir =  context.getFilesDir().getAbsolutePath()+"/cache/";
		
		return appCacheDir;
	}
		
	static public Boolean Login_by(String strUsername, String strPassword, StringBuffer errString)
	{
        // A new client is made on every call. The finally block shuts its connection manager down
        // on every path, including the early returns.
        HttpClient Client = new DefaultHttpClient();
        String sRes;
        
        try{
        	// Encode credentials so characters like '&' or '#' cannot alter the query or the form
        	String strurl = RestURL.Request_Auth_Url + URLEncoder.encode(String.valueOf(strUsername), "UTF-8");
            HttpPost httppost = new HttpPost(strurl);
            // The password goes in the form body, kept out of the address that logs record
            httppost.setEntity(new StringEntity("password=" + URLEncoder.encode(String.valueOf(strPassword), "UTF-8"), ContentType.APPLICATION_FORM_URLENCODED));
            
            HttpResponse httpResponse = Client.execute(httppost);
            final HttpEntity httpEntity = httpResponse.getEntity();
            if(httpEntity==null)
            {
            	errString.append("Bad request!");
            	return false;
            }
            
            sRes = EntityUtils.toString(httpEntity);
			// Logs the full reply body at verbose level.
			Log.v("RES:", sRes);
            
        }catch(Exception ex)
        {
        	errString.append(ex.getLocalizedMessage());
        	return false;
        }finally
        {
        	Client.getConnectionManager().shutdown();
        }
        
        Boolean b;
        // sRes is always assigned by this point, because every failure inside the try returns
        // before reaching here.
        if(sRes.equalsIgnoreCase("correct"))
        	b = true;
        else {
        	errString.append(sRes);
        	b = false;
        }
        
        return b;
	}
		
}
