/*
 * Runs as a started service that every ten minutes measures what share of RAM is in use and, when
 * it is at least 40 percent, posts a notification that opens MainActivity. onCreate posts a
 * Runnable on a Handler that reposts itself, calls mymem for the percentage and calls
 * showNotification, which posts under id 1. onDestroy removes the Runnable and cancels that same
 * id through clearnote, so both places must keep using id 1.
 */
package com.briritec.mobilebooster;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

public class autonotification extends Service {
	
	MediaRecorder recorder = null;
	Handler handler;
	int delay;
	String fb;
	String state;
	Context con;
	Calendar c;
	File dir;
	String fileName;
	SQLiteDatabase db;
	String starttime;
	String recdate;
	int day,year,hour,min,sec,mili,month;
	String sysDate;
	String sysTime;
	
	public static Boolean isRecording;
	
	
	public static String endtime;
	String realDate;
	Cursor cur1;
	
	
	public static SharedPreferences spval;
	public static SharedPreferences.Editor editrecord;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so the service runs only when started.
		throw new UnsupportedOperationException("Not yet to implemented");
	}

	@Override
	public void onCreate() {
		// 60 * 10000 = 600000 ms, so the check repeats every ten minutes.
		delay = 1 * (60 * 10000);
    	handler = new Handler();
    	// Periodically check RAM usage and notify when it is high
    	handler.post(new Runnable() {
			public void run() {
					// The cast truncates, so 39.9 percent gives 39 and posts nothing; a NaN result
					// from mymem casts to 0 and also posts nothing. The percentage is measured
					// again for the message text.
					if((int) mymem(getApplicationContext()) >= 40)
					showNotification(getApplicationContext(),"Phone is lag phase,boost now!",(int) mymem(getApplicationContext())+"% of RAM used,boost now!",R.drawable.ic_launcher);
				// The delay field is read on every run, so a change made in onStart applies
				// from the next scheduling.
				handler.postDelayed(this, delay);
				
			}
		});
		
		
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Passing null removes every pending post of the repeating Runnable, which would otherwise
		// keep rescheduling itself after the service is gone.
		handler.removeCallbacksAndMessages(null);
		clearnote(getApplicationContext());
		super.onDestroy();
	}
	
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {	
		super.onStart(intent,startId);
		delay = 1 * (60 * 10000);
	}
	
	/**
	 * Returns used RAM as a percentage of total RAM, taken from ActivityManager on Jelly Bean and
	 * later, and otherwise from the first two lines of /proc/meminfo.
	 */
	public double mymem(Context paramContext)
	{

	    ActivityManager activity_man = (ActivityManager)paramContext.getSystemService(Context.ACTIVITY_SERVICE);
	    ActivityManager.MemoryInfo mem_info = new ActivityManager.MemoryInfo();
	    activity_man.getMemoryInfo(mem_info);
	    String memInfoPath = "/proc/meminfo";
	    String memInfo;
	    memInfo = "";
	    double initial_memory = 0;
	    double free_memory = 0;
	    double used_memory = 0;
	    double used_mem = 0;
	    double avail_mem = 0;
	    double memSize = 0;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    {
	        // Dividing the long byte counts by 1048576 truncates them to whole megabytes before
	        // the percentage is taken.
	        avail_mem = mem_info.availMem/(1024*1024);
	        memSize = mem_info.totalMem/(1024*1024);
	        used_mem = memSize-avail_mem;
	        Log.v("Memory","" + used_mem/memSize*100);
	    }
	    else
	    {
	        try
	        {
	            FileReader localFileReader = new FileReader(memInfoPath);
	            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
	            for (int i = 0; i < 2; i++)
	            {
	                memInfo = memInfo + " " + localBufferedReader.readLine();
	            }
	            // The leading space makes token 0 empty, so for the lines "MemTotal: 2048000 kB"
	            // and "MemFree: 512000 kB" token 2 is the total and token 5 the free amount,
	            // giving 75 percent used.
	            String [] m = memInfo.split("\\s+");
	            for (String substr : m)
	                Log.i(memInfo, substr + "\t");
	            memSize = Integer.valueOf(m[2]).intValue();
	            avail_mem = Integer.valueOf(m[5]).intValue();
	            used_mem = memSize - avail_mem;

	            double st = initial_memory/(1024);       // initial memory
	            double st2 = free_memory/(1024);
	            Log.v("bhahahhha", "init"+st + "freee\n" +st2+"used\n"+used_memory);
	            Log.v("Memory", "" + used_mem/memSize*100);
	            localBufferedReader.close();

	        }
	        catch (IOException e)
	        {
	        }
	    }
	    // If reading the file failed, memSize is still 0, and 0/0 yields NaN.
	    return used_mem/memSize*100;
	}
	
	public void clearnote(Context ct)
	{
		NotificationManager mNM = (NotificationManager)ct.getSystemService(NOTIFICATION_SERVICE);
		// Id 1 matches the id that showNotification posts under.
		mNM.cancel(1);
	}
	
	public void showNotification(Context ctx, String title, String msg, int icon)
    {
        NotificationManager notificationManager = (NotificationManager) 
        getSystemService(Context.NOTIFICATION_SERVICE);
        // Open MainActivity on notification click
        Notification notify = new Notification(icon, getResources().getString(R.string.app_name), System.currentTimeMillis());
         Intent notificationIntent = new Intent(getApplicationContext(),
                 MainActivity.class);
         PendingIntent pending = PendingIntent.getActivity(
                 getApplicationContext(), 0, notificationIntent,
                 PendingIntent.FLAG_IMMUTABLE);
         
         notify.setLatestEventInfo(getApplicationContext(), title, msg, pending);

       // Posting under the fixed id 1 replaces any earlier notification instead of adding another
       // one.
       notificationManager.notify(1, notify);
    }
}
