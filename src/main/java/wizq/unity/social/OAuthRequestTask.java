/*
 * Serves as the base for background API calls. A subclass implements doInBackground: it builds the
 * JSON envelope with createJsonRequest and posts it with sendJSonRequest, which stores the
 * response body in m_Result. Callers poll isFinished and getResult. Nothing here sets
 * m_IsFinished, so it stays false unless a subclass sets it.
 */
package wizq.unity.social;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OAuthRequestTask extends AsyncTask<Object, Void, Void>
{
	protected boolean m_IsFinished = false;
	/**
	 * Null after a non-200 reply; otherwise the raw response text.
	 */
	protected String m_Result;
	
	protected String m_ConsumerKey;
	protected String m_ConsumerSecret;
	protected String m_ProjectID;
	
	public OAuthRequestTask( String consumerKey, String consumerSecret, String projectID ) {	
		m_ConsumerKey = consumerKey;
		m_ConsumerSecret = consumerSecret;
		m_ProjectID = projectID;
	}
	
	abstract protected Void doInBackground(Object... params);
	
	public String getResult(){
		return m_Result;
	}
	
	public boolean isFinished(){
		return m_IsFinished;
	}
	
	/**
	 * Example: method "login" with params {} gives
	 * {"project_id":id,"version":"1.0","type":"json","method":"login","params":{}}. put throws
	 * JSONException if a value is invalid.
	 */
	protected String createJsonRequest( String projectID, String method, JSONObject params ) throws JSONException{
		JSONObject rtn = new JSONObject();
		rtn.put( "project_id", projectID );
		rtn.put( "version", "1.0" );
		rtn.put( "type", "json" );
		rtn.put( "method", method);
		rtn.put( "params", params );
		
		return rtn.toString();
	}
	
	protected void sendJSonRequest( String consumerKey, String consumerSecret, String json ) throws URISyntaxException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, ClientProtocolException, IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost postRequest = new HttpPost();
		
		// The endpoint host is chosen from WizQAPI's sandbox flag on every call.
		if (WizQAPI.isSandboxMode()) {
			Log.d( "Debug", "=====isSandboxMode" );
			postRequest.setURI( new URI("https://api.internaldev.example/api/mobile/apiRequest.php" ) );
		} else {
			Log.d( "Debug", "=====isNotSandboxMode" );
			postRequest.setURI( new URI("https://api.example/api/mobile/apiRequest.php" ) );
		}

		StringEntity se = new StringEntity( json );
		postRequest.setEntity( se );
		postRequest.setHeader( "Accept", "application/json" );
		postRequest.setHeader( "Content-type", "application/json" );

		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer( consumerKey, consumerSecret );
		// With an empty token, the request is signed using only the consumer key and secret.
		consumer.setTokenWithSecret( "", "" );
		// Signing must come after the body and headers are set, because it reads the finished
		// request.
		consumer.sign( postRequest );
		HttpResponse response = httpclient.execute( postRequest );

		// A non-200 status leaves a null result and drops the body. Network failures throw before
		// this point, leaving m_Result as it was.
		if( response.getStatusLine( ).getStatusCode() != 200 ){
			m_Result = null;
		}else{
			HttpEntity entity = response.getEntity();
			m_Result = EntityUtils.toString(entity);
		}
	}
}
