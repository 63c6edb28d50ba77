/*
 * Handles legacy C2DM/GCM broadcasts of two kinds: registration results and pushed messages. Two
 * static slots, filled by callers through the setters, are shared by every instance of this
 * receiver. onReceive routes each broadcast by its action. A successful registration hands its ID
 * to the listener. A pushed message first goes to the receiver as raw text, then is parsed as JSON
 * and shown as a status-bar notification that opens WizQAPIUnityActivity.
 */
package wizq.unity.social;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
    /**
     * These are static so a callback set before any broadcast arrives is seen by whichever
     * instance handles it; while null, that event is only logged or shown.
     */
    private static OnGCMRegistrationCompletedListener m_Listener = null;
    private static OnGCMReceiver m_Receiver = null;

	public static void SetOnGCMRegistrationCompletedListener( OnGCMRegistrationCompletedListener listener ){
		m_Listener = listener;
    }
    
    public static void SetOnGCMReceiver( OnGCMReceiver receiver ){
    	m_Receiver = receiver;
    }
    
    @Override
    public void onReceive( Context context, Intent intent ){
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if ( action.equals( "com.google.android.c2dm.intent.REGISTRATION" ) ){
            handleRegistration( context, intent );
        }else if ( action.equals( "com.google.android.c2dm.intent.RECEIVE" ) ){
            handleMessage( context, intent );
        }
    }

    private void handleMessage( Context context, Intent intent ) {
    	String action = intent.getAction();
    	
    	// onReceive only calls this for the RECEIVE action, so this check always passes there.
    	if ( action.equals("com.google.android.c2dm.intent.RECEIVE" ) ){
    		String notification = intent.getStringExtra( "notification" );
    		// The receiver runs before the null check and before parsing, so it may get null or
    		// text that later fails to parse as JSON.
    		if ( m_Receiver != null ){
    			m_Receiver.onReceived( notification );
    		}
    		// With no notification extra, nothing is shown.
    		if ( notification == null ) return;
    		
	    	try{
		    	final JSONObject res = new JSONObject(notification);
		    	
		    	// getString throws JSONException if any of the three keys is missing, so that
		    	// message shows no notification and is only logged.
		    	String title = res.getString( "title" );
		    	String content = res.getString( "content" );
		    	String tickerText = res.getString( "tickerText" );
		    	
		        NotificationManager nm = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

		        Intent appIntent = new Intent( context, WizQAPIUnityActivity.class );
		        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        PendingIntent intentBack = PendingIntent.getActivity( context, 0, appIntent, 0 );

		        Notification notif = new Notification();
		        
		        // The icon is looked up by resource name at run time; getIdentifier returns 0 when
		        // no such drawable exists.
		        notif.icon        = context.getResources().getIdentifier("icon72_final3", "drawable", context.getPackageName());
		        notif.tickerText  = tickerText;
		        notif.defaults    = Notification.DEFAULT_ALL; // 소리 / 진동 / 불
		        notif.setLatestEventInfo( context, title, content, intentBack );
		        // ID 0 makes each new push replace the previous one instead of stacking.
		        // NotificationReceiver posts with ID 1, so one of each can be visible at once.
		        nm.notify( 0, notif );
		        
	    	} catch ( JSONException e ) {
	    		e.printStackTrace();
	    		Log.d("Debug", e.toString() );
	    	}
    	}
    }
    
    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra( "registration_id");
        
        // The error extra is checked first, so it wins over a registration_id. Error codes not
        // listed below only log "registration failed".
        if ( intent.getStringExtra( "error" ) != null ){
            Log.d("Debug", "registration failed" );
            
            String error = intent.getStringExtra( "error" );
            
            if ( "SERVICE_NOT_AVAILABLE".equals( error ) ) Log.d( "Debug", "SERVICE_NOT_AVAILABLE" );
            else if ( "ACCOUNT_MISSING".equals( error ) ) Log.d( "Debug", "ACCOUNT_MISSING" );
            else if ( "AUTHENTICATION_FAILED".equals( error ) ) Log.d( "Debug", "AUTHENTICATION_FAILED" );
            else if ( "TOO_MANY_REGISTRATIONS".equals( error ) ) Log.d( "Debug", "TOO_MANY_REGISTRATIONS" );
            else if ( "INVALID_SENDER".equals( error ) ) Log.d( "Debug", "INVALID_SENDER" );
            else if ( "PHONE_REGISTRATION_ERROR".equals( error ) ) Log.d( "Debug", "PHONE_REGISTRATION_ERROR" );
        }else if ( intent.getStringExtra("unregistered") != null ){
            Log.d("Debug", "unregistered" );
        }else if ( registrationId != null ){
            // Only this success branch reaches the listener; errors and unregistration are only
            // logged.
            Log.d("Debug", registrationId );

            if ( m_Listener != null )
            	m_Listener.onSuccess( registrationId );
        }
    }
}
