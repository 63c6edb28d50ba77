/*
 * Runs a repeating local notification through a chain of one-shot alarms that fire every minute.
 * Each broadcast carries the ticker text, title, content, interval in seconds and next show time
 * in millis as extras. After a boot these values come instead from the private file
 * "notification". When all five are set, the receiver shows the notification if its time has
 * passed and moves the next time forward by the interval. It then saves the state to the file and
 * schedules itself again one minute later with the current values.
 */
package wizq.unity.social;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver
{    
    private static final String BOOT_ACTION_NAME = "android.intent.action.BOOT_COMPLETED";
    
    // 전달할 데이터
    private Context m_ReceiverContext;
    /**
     * These defaults mean "not set"; any one left empty or zero stops the chain at the guard in
     * onReceive.
     */
    private String m_TickerText = "";
    private String m_Title = "";
    private String m_Content = "";
    private int m_Interval = 0;
    private long m_NextShowTime = 0;
    
    // 예약 메시지를 구별하기 위한 ID 값
    private int m_EventID = 1;
    /**
     * Each alarm fires only once, so onReceive has to schedule the next one itself.
     */
    private AlarmManager m_AlarmManager = null;
        
	public void onReceive( Context context, Intent intent ) {
		// createNotification reads this context, so it must be stored before that call.
		m_ReceiverContext = context;
		Bundle extras = intent.getExtras( );
		
		// Alarms do not survive a reboot, so the state is reloaded from the file. If no file
		// exists, the fields keep their defaults and no alarm is set.
		if ( BOOT_ACTION_NAME.equals(intent.getAction()) ) {             
			loadNotificationData( context );
        }else{                                                                                                     
        	m_TickerText = extras.getString( "tickerText" );                                                                                                                                                        
    		m_Title = extras.getString( "title" );                                                                                                                                                        
    		m_Content = extras.getString( "content" );                                                                                                                                                        
    		// A missing int or long extra reads as 0, which ends the chain at the guard below.
    		m_Interval = extras.getInt( "interval" );                                                                                                                                                        
    		m_NextShowTime = extras.getLong( "nextShowTime" );
        }                                                                                                      

        // If this guard fails, nothing is shown, saved or rescheduled, so the repeating alarm
        // stops.
        if ( ( !"".equals( m_TickerText ) ) && ( !"".equals( m_Title ) ) && ( !"".equals( m_Content ) ) &&                                                                      
        	   ( m_Interval != 0 ) && ( m_NextShowTime != 0 ) )                                                        
        {
        	// Example: interval 3600 and a time already past → show now, then set nextShowTime to
        	// now + 3600 s. The minute ticks after that find the time still ahead and only
        	// reschedule.
        	if ( Calendar.getInstance( ).getTimeInMillis( ) > m_NextShowTime ) {                                                                       
        		createNotification( );
        		
                Calendar cal = Calendar.getInstance( );
                cal.add( Calendar.SECOND, m_Interval );
                m_NextShowTime = cal.getTimeInMillis( );                                                                   
            } 
        	
        	// Saved on every tick, even when nothing was shown, so a reload after boot gets the
        	// latest nextShowTime.
        	saveNotificationData( context );
        	
        	// The next check is always one minute away; the interval only decides when a
        	// notification actually shows.
        	Calendar oCalendar = Calendar.getInstance( );                                                                    
            oCalendar.add( Calendar.MINUTE, 1 );
            
            
    		Intent onceIntent = new Intent( context, NotificationReceiver.class );                                                                    
    		onceIntent.putExtra( "tickerText", m_TickerText );                                                                    
    		onceIntent.putExtra( "title", m_Title );                                                                    
    		onceIntent.putExtra( "content", m_Content );                                                                    
    		onceIntent.putExtra( "interval", m_Interval );                                                                    
    		onceIntent.putExtra( "nextShowTime", m_NextShowTime );
                                                                                                              
    		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent that has the
    		// same request code, rather than keeping its old values.
    		PendingIntent intentOnceSender = PendingIntent.getBroadcast( context, m_EventID,onceIntent, PendingIntent.FLAG_UPDATE_CURRENT );
    		m_EventID = m_EventID + 1;
    		
    		if ( m_AlarmManager == null ) {                                                                   
    			m_AlarmManager = ( AlarmManager )context.getSystemService( Context.ALARM_SERVICE );
			}
    		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
    		m_AlarmManager.set( AlarmManager.RTC_WAKEUP, oCalendar.getTimeInMillis( ), intentOnceSender );

        }
    }
	
	// 설정된 Notification을 생성하고 메시지를 전달한다.
    private void createNotification( ) {
    	// Uses the context stored by onReceive. ID 1 makes each show replace the previous local
    	// notification.
    	NotificationManager nm = ( NotificationManager ) m_ReceiverContext.getSystemService( Context.NOTIFICATION_SERVICE );
		
        Intent appIntent = new Intent( m_ReceiverContext, WizQAPIUnityActivity.class );
        appIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        
        PendingIntent intentBack = PendingIntent.getActivity( m_ReceiverContext, 0, appIntent, 0 );

        Notification notif = new Notification( );
        
        notif.icon = m_ReceiverContext.getResources( ).getIdentifier( "icon72_final3", "drawable", m_ReceiverContext.getPackageName( ) );
        notif.tickerText  = m_TickerText;
        notif.defaults    = Notification.DEFAULT_ALL; // 소리 / 진동 / 불
        notif.setLatestEventInfo( m_ReceiverContext, m_Title, m_Content, intentBack );
        nm.notify( 1, notif ); 
    }
    
    // 현재 설정된 Notification 데이터를 파일에 기록한다.
    private void saveNotificationData( Context context ) {
    	try {
    		try {
    			// All five fields go into one JSON object. MODE_PRIVATE replaces any earlier file
    			// content.
    			JSONObject json = new JSONObject( );
		
    			try {
    				json.put( "tickerText", m_TickerText );
    				json.put( "title", m_Title );
    				json.put( "content", m_Content );
    				json.put( "interval", m_Interval );
    				json.put( "nextShowTime", m_NextShowTime );
    			} catch ( JSONException e ) {
    				e.printStackTrace( );
    			}
		
    			FileOutputStream os = context.openFileOutput( "notification" , Context.MODE_PRIVATE );
    			try {
    				os.write( json.toString( ).getBytes( ) );
    			} finally {
    				os.close( );
    			}
        		
    		} catch ( IOException e ) {
    			e.printStackTrace();
    		}
    	} catch (Exception e) {
    		Toast.makeText( context, "ERROR", Toast.LENGTH_SHORT ).show( );
    		e.printStackTrace( );
    	}
    }
    
    // 파일에 기록된 Notification 데이터를 메모리에 로드한다.
    private void loadNotificationData( Context context ) {
    	String jsonDataString = "";
    	File file = context.getFileStreamPath( "notification" );
		
    	// With no file, the fields stay as they were.
    	if ( file.exists( ) ) {
    		try {
    			InputStream inputStream = context.openFileInput( "notification" );
    			InputStreamReader inputStreamReader = new InputStreamReader( inputStream, "UTF-8" );
    			BufferedReader bufferedReader = new BufferedReader( inputStreamReader );
				
    			String receiveString = "";

    			try {
    				while ( ( receiveString = bufferedReader.readLine( ) ) != null ) {
    					// Lines are joined without separators, which is fine because the saved
    					// JSON is written as one line.
    					jsonDataString += receiveString;
    				}
    			} finally {
    				bufferedReader.close( );
    				inputStreamReader.close( );
    				inputStream.close( );
    			}
            
    			try {
    				JSONObject json = new JSONObject( jsonDataString );
		
    				// Keys are read in order; if a later one is missing, the fields before it are
    				// already overwritten and the rest keep their old values.
    				m_Title = json.getString( "title" );
    				m_Content = json.getString( "content" );
    				m_TickerText = json.getString( "tickerText" );
    				m_Interval = json.getInt( "interval" );
    				m_NextShowTime = json.getLong( "nextShowTime" );
    			} catch ( JSONException e ) {
    				e.printStackTrace( );
    			}
    		} catch ( IOException e ) {
    			e.printStackTrace( );
    		}
    	}
    }
}
