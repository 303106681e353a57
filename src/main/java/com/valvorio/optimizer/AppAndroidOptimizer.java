/*
 * Application class that starts crash reporting and the bundled SDK at process start, then hands
 * out one Google Analytics tracker per TrackerId. Trackers are created lazily and cached for the
 * life of the process.
 */
package com.valvorio.optimizer;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.obletia.setup.SdkInitializer;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.util.HashMap;

// Crash reports are collected but sent nowhere: no form, URI or mail address is set.
@ReportsCrashes(formKey = "")
public class AppAndroidOptimizer extends Application 
{
  public static int instanceCount = 0;
  HashMap<TrackerId,Tracker> trackers = new HashMap<TrackerId, Tracker>();
    
      @Override
      public void onCreate()
      {
         super.onCreate();
         ACRA.init(this);
         SdkInitializer.initialize(this);
      }
            
      /**
       * Synchronized so that concurrent callers cannot create two trackers for the same id; later
       * calls return the cached one.
       */
      public synchronized Tracker getTracker(TrackerId trackerId)
      {
         if(!trackers.containsKey(trackerId))
         {
            GoogleAnalytics manager = GoogleAnalytics.getInstance(this);
            // Dispatch period is 1800 seconds, set each time a new tracker is created.
            manager.setLocalDispatchPeriod(1800);
            
            Tracker t;
            if (trackerId == TrackerId.APP_TRACKER)
            {
          	t = manager.newTracker(R.xml.app_tracker);
            }  
            else if (trackerId == TrackerId.GLOBAL_TRACKER)
            {
            	t = manager.newTracker("UA-XXXXXXXX-X");
            }
            else 
            {
               t = manager.newTracker(R.xml.ecommerce_tracker);
            }

            // Every new tracker reports uncaught exceptions and collects the advertising id.
            t.enableExceptionReporting(true);
            t.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, t);
         }
  	    return trackers.get(trackerId);
      }
    
      public enum TrackerId 
      {
          APP_TRACKER
          ,GLOBAL_TRACKER
          ,ECOMMERCE_TRACKER
      }
    
  }
