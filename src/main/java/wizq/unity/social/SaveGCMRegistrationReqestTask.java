/*
 * Sends a device registration id to the server as an OAuth-signed JSON request on a background
 * thread. The constructor keeps the id beside the inherited key, secret and project id.
 * doInBackground builds the request, sends it, and then sets the finished flag that WizQAPI polls.
 */
package wizq.unity.social;

import java.io.IOException;
import java.net.URISyntaxException;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveGCMRegistrationReqestTask extends OAuthRequestTask
{
	private static final String METHOD_SAVE_CGM_REGISTRATION = "saveCGMRegistration";
	
	private String m_RegistrationID;
	
	public SaveGCMRegistrationReqestTask(String consumerKey, String consumerSecret, String projectID, String registrationID)
	{
		super(consumerKey, consumerSecret, projectID);
		m_RegistrationID = registrationID;
	}
	
	/**
	 * The params hold the project id and the registration id; the inherited createJsonRequest
	 * wraps them with the project id and the method name into the request string.
	 */
	private String createSaveGCMRegistrationReqestRequest(String projectID, String registrationID) throws JSONException 
	{
		JSONObject params = new JSONObject();
		params.put("project_id", projectID);
		params.put("registration_id", registrationID);
		
		return createJsonRequest(projectID, METHOD_SAVE_CGM_REGISTRATION, params);
	}

	@Override
	protected Void doInBackground(Object... params) 
	{
		try 
		{
			// Every failure is only printed and leaves the result null, which is how a caller tells a
			// failed send from a sent one.
			String requestJsonString = createSaveGCMRegistrationReqestRequest(m_ProjectID, m_RegistrationID);
			sendJSonRequest(m_ConsumerKey, m_ConsumerSecret, requestJsonString);
		} 
		catch (JSONException e1) 
		{
			e1.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (OAuthMessageSignerException e) 
		{
			e.printStackTrace();
		} 
		catch (OAuthExpectationFailedException e) 
		{
			e.printStackTrace();
		} 
		catch (OAuthCommunicationException e) 
		{
			e.printStackTrace();
		} 
		catch (URISyntaxException e) 
		{
			e.printStackTrace();
		}
		
		// This line is reached after a success or after any caught exception, so a poller stops
		// waiting on a failed send as well.
		m_IsFinished = true;
		return null;
	}
}
