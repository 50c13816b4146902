/*
 * Runs a once-per-second countdown of six timers kept in the TimeToNotify preferences and posts a
 * notification as each one crosses zero. onCreate posts mUpdateTime on mHandler, and each run
 * calls updateTime. On its first pass updateTime loads the counters; each pass then decrements and
 * saves them and calls showPush for any counter now in its window. It then either reposts itself
 * or stops the service. The static StopService flag, read at each tick, makes that tick reset
 * every stored counter to -1 and stop instead, and showPush builds a notification that opens the
 * app named by PackageName.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

	/**
	 * Static, so it is shared across service instances; onCreate clears it so each new instance
	 * reloads the counters on its first tick.
	 */
	public static boolean isServiceActive = false;
	
	/**
	 * Read at the start of every tick; when true, that tick wipes the stored counters and stops
	 * the service instead of counting.
	 */
	public static boolean StopService = false; 
	
	public final String PackageName = "com.tgb.prison.silent.breakout"; 
	
	public static String EnergyText = null;
	public static String ReminderText = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		isServiceActive = false;
		StopService = false;
		// Drops any tick still queued on this handler before posting the first one, so a single
		// chain of ticks runs.
		stopTimer();
		Log.e("", " Service Start");
		// Starts the one-second chain; each later tick is posted from the end of updateTime.
		mHandler.postDelayed(mUpdateTime, 1 * 1000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; onCreate then
		// restarts the chain and the counters resume from their saved values.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	 
    private final Handler mHandler = new Handler();
	Runnable mUpdateTime = new Runnable() {
        public void run() {
        	try
        	{
        		updateTime();
        	}
        	catch(Exception e)
        	{
        		// Any exception inside a tick stops the service, and the chain ends because the
        		// repost at the end of updateTime was never reached.
        		MyService.this.stopSelf();
        	}
		}
	};
	
	/**
	 * In-memory copies of the six stored counters; each tick writes every one back under its own
	 * preference key.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weaklyTimeLeft;
	int monthlyTimeLeft;
	
	void updateTime()
	{
		Log.e("", " timer started ");
		// The stop request sets every stored counter to -1, past its firing window, before stopping,
		// so the next run posts only what is written after this.
		if(StopService)
		{
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
					
			prefEditor.putInt("TimeInMilis", -1);
			prefEditor.commit();
					
			prefEditor.putInt("ReminderCallDuration", -1);
			prefEditor.commit();
			
			prefEditor.putInt("healthTimer", -1);
			prefEditor.commit();
			
			prefEditor.putInt("dailyLeaderBoardTimer", -1);
			prefEditor.commit();
			
			prefEditor.putInt("weaklyLeaderBoardTimer", -1);
			prefEditor.commit();
			
			prefEditor.putInt("MonthlyLeaderBoardTimer", -1);
			prefEditor.commit();
			
			isServiceActive = false;
			// isServiceActive is cleared first so a later instance reloads from preferences;
			// StopService stays true here but is reset by onCreate.
			this.stopSelf();
			
		}
		else
		{
			// Counters are read from preferences once per service instance. After that the
			// in-memory values lead and are written back every tick, so a recreated service
			// resumes from the last saved value. An unset counter reads as -1, past its window.
			if(!isServiceActive)
			{
				isServiceActive = true;
				SharedPreferences settings = this.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
				int energyPushTime  = settings.getInt("TimeInMilis", -1);
				Log.e("", " energyPushTime = " + energyPushTime);
				int timeReminder  = settings.getInt("ReminderCallDuration", -1);
				Log.e("", " timeReminder = " + timeReminder);
				energyPushTimeLeft = energyPushTime;
				reminderTimeLeft = timeReminder;
				
				healthTimeLeft = settings.getInt("healthTimer", -1);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", -1);
				weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", -1);
				monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", -1);
			}
			// energy timer counts milliseconds, the other timers count ticks of one second
			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", "" + energyPushTimeLeft);
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();
			
			reminderTimeLeft = reminderTimeLeft - 1;
			Log.e("" ,"" +  reminderTimeLeft);		
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();
			
			healthTimeLeft = healthTimeLeft - 1;
			Log.e("Health Time Left", "" + healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();
			
			dailyTimeLeft = dailyTimeLeft - 1;
			Log.e("Daily Time Left", "" + dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();
			
			weaklyTimeLeft = weaklyTimeLeft - 1;
			Log.e("Weekly Time Left", "" + weaklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();
			
			monthlyTimeLeft = monthlyTimeLeft - 1;
			Log.e("Monthly Time Left", "" + monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();
			
			
			// The window is one tick wide, so each notification fires once: energy at 500 ms
			// becomes -500 and fires, the next tick gives -1500 and does not. An unset value of -1
			// becomes -1001 and never fires.
			if(energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000)
			{
				showPush("Energy is Full", "Your Energy is now Full!!\nCome back and continue your escape quest.", 1);
			}
			
			// Second-based counters fire when they reach exactly -1, the tick after reaching 0. An
			// unset counter starts at -1, reads -2 on the first tick and so never fires.
			if(reminderTimeLeft < 0 && reminderTimeLeft >= -1)
			{
				showPush("Come Back!", "The word about your escape is spreading. Come and continue your escape quest.", 2);
			}
			
			if(healthTimeLeft < 0 && healthTimeLeft >= -1 ){
				showPush("Your purchase is complete", "Your purchase is complete", 3);
			}

			if(dailyTimeLeft < 0 && dailyTimeLeft >= -1 ){
				showPush("Your upgrade is complete", "Your upgrade is complete", 4 );
			}

			if(weaklyTimeLeft < 0 && weaklyTimeLeft >= -1 )
			{
				showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5 );
			}

			if(monthlyTimeLeft < 0 && monthlyTimeLeft >= -1 )
			{
				showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6 );
			}
						
			// The service stops only once all six counters are past their windows; while any
			// counter is still counting down or has just fired, the chain continues.
			if((monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1  && healthTimeLeft < -1 )&&
					(reminderTimeLeft < -1 && energyPushTimeLeft < -1000))
			{
				Log.e("", " Stopping Service ");
				this.stopSelf();
			}
			else{
				mHandler.postDelayed(mUpdateTime, 1 * 1000);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	void showPush(CharSequence title,final CharSequence disc,final int id)
    {
    	  Log.e("showPush", title.toString() );
    	  NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	  
    	  int icon = 0;
	      try 
	      {
			  // Uses the target app's own icon; if that package is not installed, it falls back to
			  // a drawable named app_icon looked up under the same package name.
			  icon  = getPackageManager().getApplicationInfo(PackageName, 0).icon;
	      } 
	      catch (PackageManager.NameNotFoundException e) 
	      {
		      icon =  getResources().getIdentifier("app_icon", "drawable",PackageName);
		      e.printStackTrace();
	      }
    	  
    	  
    	  Notification notification = new Notification(icon, title, System.currentTimeMillis());
		  
      		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(PackageName);
    		// The request code is the notification id, so each of the six kinds keeps its own
    		// PendingIntent, and FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
    		PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
    		notification.setLatestEventInfo(this, title, disc, contentIntent);
    		// Auto-cancel removes the notification once it is tapped.
    		notification.flags |= Notification.FLAG_AUTO_CANCEL; 
 	  	    notification.defaults |= Notification.DEFAULT_SOUND;
    	    notification.defaults |= Notification.DEFAULT_VIBRATE;
    	    if(mNotificationManager != null)
    	    {
    	    // Reusing the id replaces an earlier notification of the same kind rather than
    	    // stacking a second one.
    	    mNotificationManager.notify(id, notification);
    	    }
    	  
    }	
    public void stopTimer() 
    {
        try{mHandler.removeCallbacks(mUpdateTime);}catch(Exception e){}
     }

}
