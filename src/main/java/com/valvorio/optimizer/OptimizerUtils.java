/*
 * Static helpers for the optimizer app, built around a few shared stores: the default
 * SharedPreferences, which the typed get and put wrappers at the top read and write for the whole
 * class, the app-private "store" directory for serialized lists and maps, and static fields in
 * OptimizerSettings and MainActivity. Device probes measure RAM, storage, network, location, CPU
 * temperature and screen size, falling back to shell commands such as df, free and cat or to
 * reflection when a platform call gives nothing. File helpers list storage volumes, delete or copy
 * trees and walk persisted document-tree grants to reach a DocumentFile. Most other methods build
 * dialogs, share and store intents, notifications and ads on the given Activity, so they belong on
 * the UI thread, and initMainScreen must run before refreshShareAnimation because it fills the two
 * static share fields. Nearly every method swallows exceptions, so a failure usually shows only as
 * a missing dialog or a default result.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.valvorio.optimizer.animations.ShareDemo.ShareContainer;
import com.valvorio.optimizer.animations.ShareDemo.ShareAnimationBuilder;
import com.valvorio.optimizer.boost.OKBoostedActivity;
import com.valvorio.optimizer.boostnotif.ScreenOnService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

@SuppressLint({"NewApi", "SimpleDateFormat"})
public class OptimizerUtils {
	// Built by initMainScreen for the activity passed there and reused by its click handlers and
	// by refreshShareAnimation; animation mode 0 is used to expand the share panel and mode 1 to
	// collapse it.
	protected static ShareAnimationBuilder shareAnimator;
	// Share panel whose items fire the per-app share intents; it is created in initMainScreen and
	// stays null until that method has run at least once.
	protected static ShareContainer shareContainer;
			
	// Removes every named key in one editor and commits once, so all removals are written
	// together; names that are not stored are ignored.
	public static void removePreferences(Context context,String preferenceNames[]) {
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = settings.edit();
	    for (String name: preferenceNames) {
	      editor.remove(name);
	    }
	    editor.commit();
	}
	
	// Every get and put wrapper here uses the same default preferences file, so a key written by
	// one put method is visible to all the matching get methods across the app.
	public static boolean getBooleanPreference(Context context,String preferenceName,boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(preferenceName,defaultValue);
	}
	
	// commit() writes synchronously and blocks the calling thread until the value is on disk,
	// unlike apply(); each put wrapper below commits the same way.
	public static void putBooleanPreference(Context context,String preferenceName,boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(preferenceName, value).commit();
	}
	
	public static int getIntPreference(Context context,String preferenceName,int defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(preferenceName,defaultValue);
	}
	
	public static void putIntPreference(Context context,String preferenceName,int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(preferenceName, value).commit();
	}
	
	public static String getStringPreference(Context context,String preferenceName,String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(preferenceName, defaultValue);
	}
	
	public static void putStringPreference(Context context,String preferenceName,String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(preferenceName, value).commit();
	}

	public static void putLongPreference(Context context,String preferenceName,long value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(preferenceName, value).commit();
	}
	
	// Returns a boxed Long that holds the default when the key is missing; a key stored under
	// another type makes getLong throw ClassCastException, which this wrapper does not catch.
	protected static Long getLongPreference(Context context,String preferenceName,long defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(preferenceName, defaultValue);
	}
	
	// Returns total RAM in megabytes. The first non-zero result is cached as a string under
	// "total_memory", so later calls skip the system query; a zero result is not cached and is
	// worked out again on the next call. Any exception, including a cached value that does not
	// parse, yields 0.
	public static long getTotalMemory(Context context) {
		long totalRAM = 0;
		try {
			String preferencedata = getStringPreference(context,"total_memory",null);
			if (preferencedata==null) {
				// API 16 and later report totalMem directly; dividing by 0x100000 (1,048,576
				// bytes) turns bytes into megabytes, so 2,147,483,648 bytes gives 2048.
				if (Build.VERSION.SDK_INT>15) {
					final ActivityManager activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
					ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
					activityManager.getMemoryInfo(memoryInfo);		
					totalRAM = memoryInfo.totalMem/0x100000L;
				} else {
					RandomAccessFile reader = null;
					String load = null;
					String[] toks = null;
					try {
			            // Older devices: the second line of the shell's free output is split on
			            // whitespace and token 1 is taken as the total in kilobytes.
			            ArrayList<String> res = ShellUtils.runCommand(new String[] {"sh","-c","free"});  
			            load = res.get(1);
			            toks = load.split("\\s+");
					} catch (Exception ex) {
						try {
				            // If free fails, the first line of /proc/meminfo is used; for
				            // "MemTotal:  1955740 kB" token 1 is 1955740, which the division below
				            // turns into 1909 MB.
				            reader = new RandomAccessFile("/proc/meminfo", "r");		            	
				            load = reader.readLine();
				            toks = load.split("\\s+");
						} catch (Exception ex2) {
						} finally {
						   if(reader!=null)
							   reader.close();
					    }
					}
					// Kilobytes to megabytes. If both sources failed, toks is still null, the
					// exception here reaches the outer catch and 0 is returned.
					totalRAM = Integer.valueOf(toks[1])/1024;
				}
				if (totalRAM!=0)
					putStringPreference(context,"total_memory",String.valueOf(totalRAM));
			} else {
				// Cached path: the stored string is parsed back, and a non-numeric value throws so
				// the method returns 0.
				totalRAM = Long.valueOf(preferencedata);
			}
		} catch (Exception ex) {
			totalRAM = 0;
		}
        return totalRAM;
	}
		
	// Returns total bytes over all volumes from listStorageVolumes, summed with
	// File.getTotalSpace. Only when that sum is 0, and only on API 19 or later, does it parse the
	// output of df instead.
	protected static long getTotalStorageSize(Activity activity) {
		long totalSize = 0;
		ArrayList<String> storageDirs = listStorageVolumes(activity);
	    if (storageDirs!=null) {
	    	try {
	    		for (String dir: storageDirs) {
	    			File folder = new File(dir);
	    			// Math.abs turns a negative size report into its magnitude; an exception on
	    			// one volume ends the loop and keeps the partial sum.
	    			totalSize = totalSize + Math.abs(folder.getTotalSpace());
	    		}
			} catch (Exception ex) {}
	    }
	    try {
			  if (totalSize==0) {
				  if (Build.VERSION.SDK_INT>=19) {
					  // Each df row is split on whitespace; column 0 must equal one of the listed
					  // paths exactly, and column 1 holds the size with a unit suffix.
					  ArrayList<String> availableStorageInfo = ShellUtils.runCommand(new String[] {"sh","-c","df"}); // works for Android >= 4.4
					  if (availableStorageInfo!=null) {
						 for (String info: availableStorageInfo) {			 				
						   String[] storageInfoArray = info.split("\\s+");
						   if (storageDirs.contains(storageInfoArray[0])) { // if we have this storage dir
							   // A K, M or G suffix is stripped and the number scaled by 1024,
							   // 1024² or 1024³, so "1.5G" adds 1,610,612,736 bytes; without one
							   // of those letters the last character is still dropped and the rest
							   // is read as a plain long.
							   if (storageInfoArray[1].indexOf('K')>-1)
								   totalSize = totalSize + (long)(Double.valueOf(storageInfoArray[1].substring(0,storageInfoArray[1].length()-1))*1024);
							   else if (storageInfoArray[1].indexOf('M')>-1)
								   totalSize = totalSize + (long)(Double.valueOf(storageInfoArray[1].substring(0,storageInfoArray[1].length()-1))*1024*1024);
							   else if (storageInfoArray[1].indexOf('G')>-1)
								   totalSize = totalSize + (long)(Double.valueOf(storageInfoArray[1].substring(0,storageInfoArray[1].length()-1))*1024*1024*1024);
							   else
								   totalSize = totalSize + Long.valueOf(storageInfoArray[1].substring(0,storageInfoArray[1].length()-1));
						   }							   
						 }
					  }
				  }
			  }
		   } catch (Exception ex2) {}
		
		return totalSize;
	}
	
	// Returns free bytes over the listed volumes from File.getFreeSpace. When that sum is 0 on API
	// 19 or later, it parses the used column of df and subtracts the summed used bytes from
	// getTotalStorageSize, which may itself run df again.
	@SuppressWarnings("deprecation")
	protected static long getFreeStorageSize(Activity activity) {
		 long freeSize = 0;
		 ArrayList<String> storageDirs = listStorageVolumes(activity);
		 if (storageDirs!=null) {
			 try {
		    	for (String dir: storageDirs) {
		    		File folder = new File(dir);
	    			freeSize = freeSize + Math.abs(folder.getFreeSpace());
		    	}
			 } catch (Exception ex) {}
		 }
		 try {
			  if (freeSize==0) {
				  if (Build.VERSION.SDK_INT>=19) {
					  ArrayList<String> availableStorageInfo = ShellUtils.runCommand(new String[] {"sh","-c","df"}); // works for Android >= 4.4
					  if (availableStorageInfo!=null) {
						 long usedSize = 0;
						 for (String info: availableStorageInfo) {			 				
						   String[] storageInfoArray = info.split("\\s+");
						   if (storageDirs.contains(storageInfoArray[0])) { // if we have this storage dir
							   // Column 2 of a df row is the used size; the suffix rules match
							   // getTotalStorageSize, so "512M" adds 536,870,912 bytes.
							   if (storageInfoArray[2].indexOf('K')>-1)
								   usedSize = usedSize + (long)(Double.valueOf(storageInfoArray[2].substring(0,storageInfoArray[2].length()-1))*1024);
							   else if (storageInfoArray[2].indexOf('M')>-1)
								   usedSize = usedSize + (long)(Double.valueOf(storageInfoArray[2].substring(0,storageInfoArray[2].length()-1))*1024*1024);
							   else if (storageInfoArray[2].indexOf('G')>-1)
								   usedSize = usedSize + (long)(Double.valueOf(storageInfoArray[2].substring(0,storageInfoArray[2].length()-1))*1024*1024*1024);
							   else
								   usedSize = usedSize + Long.valueOf(storageInfoArray[2].substring(0,storageInfoArray[2].length()-1));	   						
						   }							   
						 }
						 // Free space is derived as total minus used because only the used column
						 // is read in this loop.
						 freeSize = getTotalStorageSize(activity) - usedSize;
					  }
				  }
			  }
		 } catch (Exception ex2) {
	 
		}
		return freeSize;
	}
	
	// Reads a text file line by line and stops after 502 lines: n equals the lines added minus
	// one, and the loop breaks once n passes 500 right after a line is added. A missing or
	// unreadable file yields an empty list; a read error partway keeps the lines read so far.
	protected static ArrayList<String> readFileLines(String filePath) {
		RandomAccessFile reader = null;
		String line = null;
		int n = 0;
		ArrayList<String> lines = new ArrayList<String>();
		try {
			 reader = new RandomAccessFile(filePath, "r");
			 while((line=reader.readLine())!=null) {
				 lines.add(line);
				 if (n>500)
					 break;
				 n++;
			 }
		} catch (Exception ex) {
		} finally {
			if(reader!=null) {
				try {
					reader.close();
				} catch (Exception e) {}
			}				
		}
		return lines;
	}
	
	// Returns available RAM in megabytes (availMem bytes divided by 1,048,576). Unlike
	// getTotalMemory it queries the system on every call and catches no exceptions.
	public static long getAvailableMemory(Context context) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);		
        return memoryInfo.availMem/0x100000L;
	}
	
	// Picks the unit from the base-1024 logarithm of the size and formats the scaled value with
	// the caller's DecimalFormat pattern: 1536 with "#.#" gives a log ratio of 1.06, unit index 1
	// and "1.5 KB". Zero prints "0 KB" and negative sizes are shown by magnitude.
	public static String formatSizeWithPattern(long size,String pattern) {
		String sizeString = null;
		if (size==0) {
			sizeString = "0 KB";
		} else {
			if (size<0)
				size = Math.abs(size);
			String[] units = new String[] { "B", "KB", "MB", "GB", "TB" }; 
			int digitGroups = (int) (Math.log10(size)/Math.log10(1024)); 
			sizeString = new DecimalFormat(pattern).format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups]; 
		}
		
		return sizeString;
	}
	
	// Like formatSizeWithPattern but chooses the pattern itself: sizes up to 1 GiB (0x40000000
	// bytes) round to a whole number, larger ones keep up to two decimals with grouping. So 1536
	// gives "2 KB" (1.5 rounded half-even) and 1,610,612,736 gives "1.5 GB".
	public static String formatSize(long size) {
		String sizeString = null;
		if (size==0) {
			sizeString = "0 KB";
		} else {
			if (size<0)
				size = Math.abs(size);
			String pattern = "#";
			if (size>0x40000000L)
				pattern = "#,##0.##";
			String[] units = new String[] { "B", "KB", "MB", "GB", "TB" }; 
			int digitGroups = (int) (Math.log10(size)/Math.log10(1024)); 
			sizeString = new DecimalFormat(pattern).format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups]; 
		}
		
		return sizeString;
	}
	
	// From 60 seconds up only whole minutes are shown, the rest dropped, so 125 gives "2 min" and
	// 45 gives "45 sec"; zero uses the short "0 s" form.
	protected static String formatSeconds(int seconds) {
		String timer = null;
		if (seconds==0) {
			timer = "0 s";
		} else {
			if (seconds>=60) {
				timer = String.valueOf(seconds/60)+" min";
			} else {
				timer = String.valueOf(seconds)+" sec";
			}
		}
		return timer;
	}
	
	// Builds an h/m/s label from a count of seconds: 3725 gives sec 5, min 62, hours 1 and
	// remainder 2, hence "1h 2m 05s"; 125 gives "2m 05s"; 45 gives "45s". Zero returns an empty
	// string. Locale.US keeps the digits ASCII on every device.
	public static String formatElapsedTime(long seconds) {
		String elapsedTime = "";
        if (seconds == 0)
                return elapsedTime;
        int sec = (int) (seconds % 60);
        int min = (int) seconds / 60;
        int hours = (int) seconds / 3600;
        int remainder = min % 60;
        if (sec == 0)
                sec = sec + 1;
        if (hours != 0)
                elapsedTime = String.format(Locale.US, "%dh %dm %02ds", hours,
                                remainder, sec);
        else if (min == 0)
                elapsedTime = String.valueOf(sec) + "s";
        else
                elapsedTime = String.format(Locale.US, "%dm %02ds",
                                remainder == 0 ? min : min % 60, sec);

        return elapsedTime;
	}

	
	// Wires the main screen's share button and share panel, starts ScreenOnService, clears the
	// sensor values kept in OptimizerSettings and then runs the first-start logic.
	// handleFirstStart sits outside the try, so it still runs when any part of the view setup
	// throws, though the setup steps after the failing one are skipped.
	public static void initMainScreen(final Activity activity) {
		try {
			ImageButton shareButton = (ImageButton) activity.findViewById(R.id.imageButton1);
	        // The animator keeps the trigger button and the two colours; it is stored in the
	        // static field so the listeners below and refreshShareAnimation can reach it later.
	        shareAnimator = new ShareAnimationBuilder(activity).setTriggerButton(shareButton).setPrimaryColor(Color.parseColor("#0988C3")).setSecondaryColor(Color.parseColor("#2086D9"));
	        
	        shareContainer = new ShareContainer(activity);
	        // Each share item prefers a direct ACTION_SEND to one social app, which must be both
	        // installed and launchable; if either check fails it falls back to the generic chooser
	        // in shareApp. Only a direct send is reported to the analytics tracker.
	        shareContainer.getFaceBookItem().setOnClickListener(new View.OnClickListener() {
	            @Override public void onClick(View v) {
	            	try {
		            	// The full package is tried before the lite one; only the first installed
		            	// package is used, even if the other is also present.
		            	if (isPackageInstalled("com.facebook.katana",activity)) {
		            		if (activity.getPackageManager().getLaunchIntentForPackage("com.facebook.katana")!=null) {
		            			Intent shareIntent = new Intent();
		        			    shareIntent.setAction(Intent.ACTION_SEND);
		        			    shareIntent.setPackage("com.facebook.katana");
		        			    shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, "Share");    
		        			    shareIntent.setType("text/plain");
		        			    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Check out Mobile Optimizer https://play.google.com/store/apps/details?id=com.valvorio.optimizer");
		        			    // The tracking event is sent after this call, so a failed launch
		        			    // skips the event and the surrounding catch ends the handler
		        			    // silently.
		        			    activity.startActivity(shareIntent);
		        			    ((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
						            .setCategory("Share")
						            .setAction("Facebook Share")
						            .setLabel("Facebook")
						            .setValue(1)
						            .build());
		            		} else {
		            			shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
		            		}
		    			} else if (isPackageInstalled("com.facebook.lite",activity)) {
		    				if (activity.getPackageManager().getLaunchIntentForPackage("com.facebook.lite")!=null) {
		            			Intent shareIntent = new Intent();
		        			    shareIntent.setAction(Intent.ACTION_SEND);
		        			    shareIntent.setPackage("com.facebook.lite");
		        			    shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, "Share");    
		        			    shareIntent.setType("text/plain");
		        			    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Check out Mobile Optimizer https://play.google.com/store/apps/details?id=com.valvorio.optimizer");
		        			    activity.startActivity(shareIntent);
		        			    ((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
						            .setCategory("Share")
						            .setAction("Facebook Lite Share")
						            .setLabel("Facebook Lite")
						            .setValue(1)
						            .build());
		            		} else {
		            			shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
		            		}
		    			} else {
		    				shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
		    			}
	            	} catch (Exception e) {}
	            }
	        });
	        // Same direct-send-or-chooser pattern for a single social package with no lite
	        // variant; the event carries its own action and label.
	        shareContainer.getTwitterItem().setOnClickListener(new View.OnClickListener() {
	            @Override public void onClick(View v) {
	            	try {
		            	if (isPackageInstalled("com.twitter.android",activity)) {
		            		if (activity.getPackageManager().getLaunchIntentForPackage("com.twitter.android")!=null) {
		            			Intent shareIntent = new Intent();
		        			    shareIntent.setAction(Intent.ACTION_SEND);
		        			    shareIntent.setPackage("com.twitter.android");
		        			    shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, "Share");    
		        			    shareIntent.setType("text/plain");
		        			    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Check out Mobile Optimizer https://play.google.com/store/apps/details?id=com.valvorio.optimizer");
		        			    activity.startActivity(shareIntent);
		        			    ((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
						            .setCategory("Share")
						            .setAction("Twitter Share")
						            .setLabel("Twitter")
						            .setValue(1)
						            .build());
		            		} else {
		            			shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
		            		}
		    			} else {
		    				shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
		    			}
	            	} catch (Exception e) {}
	            }
	        });
	        // Third share item with the same pattern; each item logs under the "Share" category
	        // with its own action and label.
	        shareContainer.getGooglePlusItem().setOnClickListener(new View.OnClickListener() {
	            @Override public void onClick(View v) {
	            	try {
		            	if (isPackageInstalled("com.google.android.apps.plus",activity)) {
		            		if (activity.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.plus")!=null) {
		            			Intent shareIntent = new Intent();
		        			    shareIntent.setAction(Intent.ACTION_SEND);
		        			    shareIntent.setPackage("com.google.android.apps.plus");
		        			    shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, "Share");    
		        			    shareIntent.setType("text/plain");
		        			    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Check out Mobile Optimizer https://play.google.com/store/apps/details?id=com.valvorio.optimizer");
		        			    activity.startActivity(shareIntent);
		        			    ((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
						            .setCategory("Share")
						            .setAction("Google+ Share")
						            .setLabel("Google+")
						            .setValue(1)
						            .build());
		            		} else {
		            			shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
		            		}
		    			} else {
		    				shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
		    			}
	            	} catch (Exception e) {}
	            }
	        });
	        // Cancelling the panel hides it first and then plays the collapse animation in mode 1
	        // back toward the share button.
	        shareContainer.setShareCallback(new ShareContainer.ShareCallback() {
	            @Override
	            public void onCancel() {
	            	shareContainer.hide();
	            	shareAnimator.setAnimationMode(1).collapseContainer(shareContainer).start();
	            }
	        });
	        
	        shareButton.setOnClickListener(new View.OnClickListener() {
	            @Override public void onClick(View v) {
	                    // Expanding uses mode 0, and the panel content is shown only in
	                    // onAnimationEnd, so it appears after the expansion has finished.
	                    shareAnimator.setAnimationMode(0).expandContainer(shareContainer,(new ShareAnimationBuilder.ShareAnimatorListener(){

	                            @Override
	                            public void onAnimationStart()
	                            {
	                            }

	                            @Override
	                            public void onAnimationEnd()
	                            {
	                                if(shareContainer != null)
	                                    shareContainer.show(); 

	                            }

	                            @Override
	                            public void onAnimationProgress(int i)
	                            {
	                            }

	                    })).start();

	            }
	        });
	        // Started on every call; starting a service that is already running just delivers
	        // another start request to it.
	        activity.startService(new Intent(activity, ScreenOnService.class));
	        // These shared sensor values are cleared on every main-screen setup, so readings
	        // gathered before it are discarded.
	        OptimizerSettings.sensorReadingCount = 0;
			OptimizerSettings.ambientTemperature = 0f;
		} catch (Exception ex) {}
		// Runs on every main-screen setup; the first-start and release checks inside decide which
		// prompt, if any, appears.
		handleFirstStart(activity);
	}
	
	// Collapses the share panel built by initMainScreen; before that method has run both static
	// fields are null and the resulting exception is swallowed.
	protected static void refreshShareAnimation() {
		try {
			shareContainer.hide();
	    	shareAnimator.setAnimationMode(1).collapseContainer(shareContainer).start();
		} catch (Exception e) {}
	}
	
	// Writes the map with Java object serialization to a file in the app-private "store"
	// directory, replacing any earlier file. On failure the partly written file is deleted so
	// loadStringMap reports null instead of reading a truncated stream.
	protected static void saveStringMap(HashMap<String,String> map,Context context,String fileName) {
        try {
            ObjectOutputStream ostream = new ObjectOutputStream(
                    new FileOutputStream(new File(context.getDir("store", Context.MODE_PRIVATE),fileName)));
            ostream.writeObject(map);
            ostream.close();
        }  catch (Exception e) { // delete the partly written file
        	try {
        		new File(context.getDir("store", Context.MODE_PRIVATE),fileName).delete();
        	} catch (Exception ex) {}
        }     
    }
    
    @SuppressWarnings("unchecked")
	public static HashMap<String,String> loadStringMap(Context context,String fileName) {
        HashMap<String,String> map = null;

        try {
            ObjectInputStream istream = new ObjectInputStream(
                    new FileInputStream(new File(context.getDir("store", Context.MODE_PRIVATE).toString()+File.separator+fileName)));
            map = (HashMap<String,String>)istream.readObject();
            istream.close();
        }  catch (Exception e) {
        	map = null;
        }
        return map;
    }
	
	// List counterpart of saveStringMap sharing its directory, so a map and a list saved under one
	// fileName overwrite each other.
	public static void saveStringList(ArrayList<String> list,Context context,String fileName) {
        try {
            ObjectOutputStream ostream = new ObjectOutputStream(
                    new FileOutputStream(new File(context.getDir("store", Context.MODE_PRIVATE),fileName)));
            ostream.writeObject(list);
            ostream.close();
        }  catch (Exception e) { // delete the partly written file
        	try {
        		new File(context.getDir("store", Context.MODE_PRIVATE),fileName).delete();
        	} catch (Exception ex) {}
        }     
    }
    
    @SuppressWarnings("unchecked")
	public static ArrayList<String> loadStringList(Context context,String fileName) {
		ArrayList<String> list = null;

        try {
            ObjectInputStream istream = new ObjectInputStream(
                    new FileInputStream(new File(context.getDir("store", Context.MODE_PRIVATE).toString()+File.separator+fileName)));
            list = (ArrayList<String>)istream.readObject();
            istream.close();
        }  catch (Exception e) {
        	list = null;
        }
        return list;
    }
	
	// Formats a duration as HH:MM:SS with hours not wrapped at 24: 3,725,000 ms gives 01:02:05 and
	// 90,000,000 ms gives 25:00:00. Zero returns an empty string; String.format here uses the
	// default locale.
	protected static String formatMillisAsClock(long millis) {
		String formattedClock = "";
		int seconds,minutes,hours;
		if (millis!=0) {
			seconds = (int)(millis / 1000) % 60 ;
	        minutes = (int)((millis / (60000)) % 60);
	        hours   = (int)((millis / (3600000)));
	        formattedClock = String.format("%02d", hours)+":"+String.format("%02d", minutes)+":"+String.format("%02d", seconds);
		}
		return formattedClock;
	}
	
	// Builds a new request on every call; the listed IDs are registered as test devices, so those
	// devices receive test ads instead of live ones.
	public static AdRequest buildAdRequest() {
    	return new AdRequest.Builder()
		.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
		.addTestDevice("0156EBE55FC1288B76CA0BDA508DE9D8")
		.addTestDevice("A19642F4F8F20BC971771CCE87F11062")
		.addTestDevice("6FA6C7FF615102F1F605D7065F199A62")
		.addTestDevice("23FAF89D79FFE200A7EE997A4521CCCE")
		.addTestDevice("17FCC222CB42E043311B0D7D6F82515A")
		.addTestDevice("764036621D78997DC1A5C66E26FCCFB0")
		.addTestDevice("C55B2EF03408E6E753780C6357D35D16")
		.addTestDevice("FF9D3CEA5561816185773CE39413803E")
        .addTestDevice("345EBA05AD67C95187945EF4FBEDF38D")
        .addTestDevice("68EF4393D59639FAE776CFB623E0036E")
        .build();
    }
	        
    // Sends plain text through the system chooser: the subject is the check_out string filled with
    // appName, the body is the url, and the chooser title shows the app name in quotes. Any
    // failure, such as no app handling ACTION_SEND, is swallowed.
    public static void shareApp(Activity activity,String url,String appName) {
        try { 
            Intent i = new Intent(Intent.ACTION_SEND);        
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.check_out,appName));
            i.putExtra(Intent.EXTRA_TEXT, url);
            activity.startActivity(Intent.createChooser(i, activity.getString(R.string.share_via, "\""+appName+"\""))); 
        } catch(Exception e) { 
        } 
    }
	
	// Opens a mail chooser prefilled with device model, API level, Android release and app
	// version; the message/rfc822 type limits the choice to apps that handle e-mail. If the
	// version lookup fails, both the version line and the closing separator are left out. The
	// startActivity call here is not wrapped in a try.
	public static void sendFeedbackEmail(Activity activity) {
	   Intent i = new Intent(Intent.ACTION_SEND);
	   
	   String info = "--- Info ---\n";	   
	   info += "Phone model: " + Build.MODEL + "\n";
	   info += "Api level: " + Build.VERSION.SDK_INT + "\n";	
	   info += "Android version: " + Build.VERSION.RELEASE + "\n";
	   try {
		   PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
		   info += "App version: " + pinfo.versionName+"\n";
		   info += "------------\n\n\n";
	   } catch(PackageManager.NameNotFoundException e) {
		   
	   }
	   
	   i.setType("message/rfc822");
	   i.putExtra(android.content.Intent.EXTRA_SUBJECT,activity.getString(R.string.app_name)+" "+activity.getString(R.string.feedback));
	   i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"feedback@appstudio.example"});
	   i.putExtra(Intent.EXTRA_TEXT, info);
	   activity.startActivity(Intent.createChooser(i, activity.getString(R.string.send)));
	}
	
	// Loads the regular font from assets once into the shared OptimizerSettings.regularTypeface
	// field and reuses it afterwards; every apply method below shares that cache, so the asset is
	// read only on the first call. A failed load leaves the field null and the view keeps its
	// font.
	public static void applyTypeface(TextView view, Context context) {
		try {
			if (OptimizerSettings.regularTypeface==null) {
				OptimizerSettings.regularTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/Exo2_Regular.ttf");
			}
			view.setTypeface(OptimizerSettings.regularTypeface);
		} catch (Exception e) {}
	}
	
	// Applies the BOLD style to the regular face; since no bold font file is loaded, the platform
	// derives the bold look from the regular face.
	public static void applyBoldTypeface(TextView view, Context context) {
		try {
			if (OptimizerSettings.regularTypeface==null) {
				OptimizerSettings.regularTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/Exo2_Regular.ttf");
			}
			view.setTypeface(OptimizerSettings.regularTypeface,Typeface.BOLD);
		} catch (Exception e) {}
	}
	
	// EditText, Button and RadioButton are TextView subclasses, so this method and the two after
	// it match applyTypeface and share its cached font.
	public static void applyEditTextTypeface(EditText view, Context context) {
		try {
			if (OptimizerSettings.regularTypeface==null) {
				OptimizerSettings.regularTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/Exo2_Regular.ttf");
			}
			view.setTypeface(OptimizerSettings.regularTypeface);
		} catch (Exception e) {}
	}
	
	public static void applyButtonTypeface(Button view, Context context) {
		try {
			if (OptimizerSettings.regularTypeface==null) {
				OptimizerSettings.regularTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/Exo2_Regular.ttf");
			}
			view.setTypeface(OptimizerSettings.regularTypeface);
		} catch (Exception e) {}
	}
	
	public static void applyRadioButtonTypeface(RadioButton view, Context context) {
		try {
			if (OptimizerSettings.regularTypeface==null) {
				OptimizerSettings.regularTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/Exo2_Regular.ttf");
			}
			view.setTypeface(OptimizerSettings.regularTypeface);
		} catch (Exception e) {}
	}
		
	// Returns an unshown, untitled dialog with the given layout and a transparent background; the
	// caller finds views, adds listeners and calls show(). requestWindowFeature must come before
	// setContentView because window features cannot be requested once content is set.
	public static Dialog createDialog(Activity activity,int rId,boolean cancelable) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
	      dialog.setContentView(rId);
	      dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
	      dialog.setCancelable(cancelable);
	      return dialog;
	}
	
    // Shows a one-button message in the custom_dialog_11 layout. With finish set, both the button
    // and the Back key close the calling activity as well as the dialog.
    public static void showMessageDialog(final Activity activity,String message,final boolean finish){
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_11);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    TextView mess = (TextView) dialog.findViewById(R.id.dMessage);
		    mess.setText(message);
		
		    Button button = (Button) dialog.findViewById(R.id.button1);
		    button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (finish)
						activity.finish();
			        dialog.dismiss();
				}
			});
		    applyButtonTypeface(button,activity);
		    applyTypeface((TextView) dialog.findViewById(R.id.app_name),activity);
		    applyTypeface(mess,activity);
		    
		    dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialogInterface, int keyCode,
	                    KeyEvent event) {
	                // Only the key-up of an uncancelled Back press is handled and consumed; the
	                // key-down returns false so the dialog still tracks the press, and returning
	                // true on release stops the dialog's own cancel from running again.
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                    if (event.getAction() == KeyEvent.ACTION_UP
	                            && !event.isCanceled()) {
	                        dialogInterface.cancel();
	                        if (finish)
								activity.finish();
	                        return true;
	                    }
	                }
	                return false; 
	            }
	        });
		    dialog.show();
		} catch(Exception e){
		
		}
	}
	
	// Like showMessageDialog, but closing by button or Back finishes the activity and starts it
	// again from its own launch intent, so it is recreated with the same extras.
	public static void showMessageDialogRestart(final Activity activity,String message) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_11);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    TextView mess = (TextView) dialog.findViewById(R.id.dMessage);
		    mess.setText(message);
		
		    Button button = (Button) dialog.findViewById(R.id.button1);
		    button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
			        activity.finish();
			        activity.startActivity(activity.getIntent());
				}
			});
		    applyButtonTypeface(button,activity);
		    applyTypeface((TextView) dialog.findViewById(R.id.app_name),activity);
		    applyTypeface(mess,activity);
		    
		    dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialogInterface, int keyCode,
	                    KeyEvent event) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                    if (event.getAction() == KeyEvent.ACTION_UP
	                            && !event.isCanceled()) {
	                        dialogInterface.cancel();
	                        activity.finish();
			                activity.startActivity(activity.getIntent());
	                        return true;
	                    }
	                }
	                return false; 
	            }
	        });
		    dialog.show();
		} catch(Exception e){
		
		}
	}
	
	// After dismissal, an interstitial is shown only when ads are enabled, fewer than 2 have been
	// shown since interstitialsShown was last reset, and the ad has loaded.
	protected static void showInterstitialDialog(final Activity activity,String message, final InterstitialAd iad,final boolean finishActivity) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_11);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    TextView mess = (TextView) dialog.findViewById(R.id.dMessage);
		    mess.setText(message);
		
		    Button button = (Button) dialog.findViewById(R.id.button1);
		    button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					try {
						if (OptimizerUtils.getBooleanPreference(activity,"ads",true)) {
							// interstitialsShown is a process-wide counter shared by every caller;
							// handleFirstStart sets it back to 0, so the cap of 2 counts from the
							// last main-screen setup.
							if (OptimizerSettings.interstitialsShown<2) {
								if (iad!=null) {
									if (iad.isLoaded()){
										iad.show();
										// Incremented only after show(), so an ad that has not
										// loaded does not use up one of the two slots.
										OptimizerSettings.interstitialsShown++;
									}
								}
							}
						}
						// The activity is finished after the ad step whether or not an ad was
						// shown; the Back handler below follows the same order after cancelling
						// the dialog.
						if (finishActivity)
							activity.finish();
					} catch (Exception e) {}
				}
			});
		    applyButtonTypeface(button,activity);
		    applyTypeface((TextView) dialog.findViewById(R.id.app_name),activity);
		    applyTypeface(mess,activity);
		    dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialogInterface, int keyCode,
	                    KeyEvent event) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                    if (event.getAction() == KeyEvent.ACTION_UP
	                            && !event.isCanceled()) {
	                        dialogInterface.cancel();
	                        try {
								if (OptimizerUtils.getBooleanPreference(activity,"ads",true)) {
									if (OptimizerSettings.interstitialsShown<2) {
										if (iad!=null) {
											if (iad.isLoaded()){
												iad.show();
												OptimizerSettings.interstitialsShown++;
											}
										}
									}
								}
								if (finishActivity)
									activity.finish();
							} catch (Exception e) {}
	                        return true;
	                    }
	                }
	                return false; 
	            }
	        });
		    dialog.show();
		} catch(Exception e){
		
		}
	}
	
	// Same as showMessageDialog but sets appName as the title before the shared font is applied to
	// it.
	protected static void showTitledMessageDialog(final Activity activity,String message, String appName,final boolean finish){
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_11);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    TextView mess = (TextView) dialog.findViewById(R.id.dMessage);
		    TextView titleView = (TextView) dialog.findViewById(R.id.app_name);
		    titleView.setText(appName);
		    mess.setText(message);
		
		    Button button = (Button) dialog.findViewById(R.id.button1);
		    button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (finish)
						activity.finish();
			        dialog.dismiss();
				}
			});
		    applyButtonTypeface(button,activity);
		    applyTypeface((TextView) dialog.findViewById(R.id.app_name),activity);
		    applyTypeface(mess,activity);
		    
		    dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialogInterface, int keyCode,
	                    KeyEvent event) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                    if (event.getAction() == KeyEvent.ACTION_UP
	                            && !event.isCanceled()) {
	                        dialogInterface.cancel();
	                        if (finish)
								activity.finish();
	                        return true;
	                    }
	                }
	                return false; 
	            }
	        });
		    dialog.show();
		} catch(Exception e){
		
		}
	}
	
	// Uses the long custom_dialog_16 layout when the device language starts with "en" and resizes
	// its scroll area; other languages, or any error in that branch, fall back to custom_dialog_2.
	// If even the fallback cannot be set the method returns without showing anything.
	public static void showAboutDialog(final Activity activity){
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			String deviceLang = Locale.getDefault().getLanguage();
			// A language code shorter than two characters makes charAt throw, which routes to the
			// fallback layout.
			if ((deviceLang.charAt(0) == 'e') && (deviceLang.charAt(1) == 'n')) {
				dialog.setContentView(R.layout.custom_dialog_16);
				DisplayMetrics displaymetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				// The scroll area gets the screen height minus a third in portrait or minus half
				// in landscape; on a 1920 px tall portrait screen that is 1920 − 640 = 1280 px.
				int height = displaymetrics.heightPixels/3;
				if (activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
					height = displaymetrics.heightPixels/2;
				}
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, displaymetrics.heightPixels-height);
				ScrollView scroll = (ScrollView) dialog.findViewById(R.id.m_scrool);
				scroll.setLayoutParams(layoutParams);
			} else {
				dialog.setContentView(R.layout.custom_dialog_2);
			}
		} catch (Exception e) {
			try {
				dialog.setContentView(R.layout.custom_dialog_2);
			} catch (Exception ex) {
				return;
			}
		}
		
		try {
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			Button btn = (Button) dialog.findViewById(R.id.button2);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
					  
			Button btn2 = (Button) dialog.findViewById(R.id.button1);
			btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Opens the app's own store listing; NO_HISTORY keeps the store screen
						// from staying in the back stack once the user leaves it.
						Intent showprofile = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.valvorio.optimizer"));
						showprofile.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						activity.startActivity(showprofile);
					} catch (Exception e) {}
					dialog.dismiss();
				}
			});		    	     
					  
			TextView tv = (TextView) dialog.findViewById(R.id.dMessage);		    	    
			tv.setText(R.string.aboutmessage);		    		    
			dialog.show();
		} catch (Exception e) {}
	}
	
	// Opens the system page for packageName: API 9 and later use the standard application-details
	// action with a package: URI, older releases the Settings app's InstalledAppDetails screen
	// with a "pkg" extra. Failures are ignored.
	protected static void openAppSettings(Activity activity,String packageName) {
		try {
			if (Build.VERSION.SDK_INT>8) {
				final Intent i = new Intent();
			    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			    i.addCategory(Intent.CATEGORY_DEFAULT);
			    i.setData(Uri.parse("package:" + packageName));
			    activity.startActivity(i);  
			} else {
				final Intent intent = new Intent();
			    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			    intent.setAction(Intent.ACTION_VIEW);
			    intent.putExtra("pkg", packageName);
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // this is to give the settings activity a separate task ID - it is a new activity
			    activity.startActivity(intent); // start the new activity
			}
		} catch (Exception e) {}
	
	}
	
	// True only for MEDIA_MOUNTED, so storage mounted read-only counts as not mounted.
	protected static boolean isExternalStorageMounted() {
		if(android.os.Environment.getExternalStorageState().equals(
	            android.os.Environment.MEDIA_MOUNTED)){
			return true;
		}
		
		return false;
	}
	
	// Returns the primary external storage path followed by each sibling folder of it that passes
	// the check below, such as a second card mounted next to the primary one. Nothing is added
	// when storage is not mounted, so the list can be empty but is never null.
	protected static ArrayList<String> listStorageVolumes(Activity activity) {
		ArrayList<String> storageDirs = new ArrayList<String>();
		try {	
			String state = Environment.getExternalStorageState();
			
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File defaultExternalStorage = Environment.getExternalStorageDirectory();
			    storageDirs.add(defaultExternalStorage.getAbsolutePath());
		
			    String dirName = defaultExternalStorage.getParent();
			    if (dirName != null) {
				   File f = new File(dirName);
				   File[] files = f.listFiles();
		
				   for (File file : files) {
				     // Siblings must be writable, non-empty folders other than the primary path,
				     // which was added first; a null listing throws and the catch falls back to
				     // the primary path alone.
				     if (file.isDirectory() && file.canWrite() && file.listFiles().length>0 && 
				    	 !(file.getAbsolutePath().contentEquals(defaultExternalStorage.getAbsolutePath()))) {
				       storageDirs.add(file.getAbsolutePath());
				     }
				   }
			    }
			}
		} catch (Exception ex) {
			if (isExternalStorageMounted()) {
				storageDirs.clear();
				storageDirs.add(Environment.getExternalStorageDirectory().toString());
			}
		}
		
		return storageDirs;
	}
	
	// Probes writability by creating the file at filePath and deleting it again, so the path must
	// not name a file worth keeping. Missing parent folders are created, and if that fails on API
	// 19 or later the answer is false. Among exceptions, only one whose stack trace mentions
	// "Permission denied" gives false; any other error still returns true.
	public static boolean canWriteToPath(Context context,String filePath) {
		try {
	        File f = new File(filePath);
	        if (!f.getParentFile().exists()) {
	        	if (!f.getParentFile().mkdirs()) {
	        		if (Build.VERSION.SDK_INT>=19) {
	        			return false;
	        		}
	        	}
	        }
			FileOutputStream fos = new FileOutputStream(f);
			if (fos!=null)
				fos.close();
			if (f!=null)
				f.delete();
		} catch (Exception ex) {
			try {
				StringWriter errors = new StringWriter();
		        ex.printStackTrace(new PrintWriter(errors));
		        if(errors.toString().contains("Permission denied")) {
		        	return false;
		        }
			} catch(Exception e) {}
		}
		return true;
	}

	// Collects the same candidate paths as listStorageVolumes, then drops any path whose total,
	// free and used sizes match a path already kept, treating both as one volume. If one volume
	// remains on API 19 or later, entries from getExternalFilesDirs not under it are added, which
	// reaches secondary cards the sibling scan missed. If the size pass throws, the unfiltered
	// list is returned.
	@SuppressWarnings("deprecation")
	@TargetApi(19)
	public static ArrayList<String> listUniqueStorageDirs(Activity activity) {
		ArrayList<String> storageDirs = new ArrayList<String>();
		ArrayList<String> uniqueStorageDirs = null;
		try {
			String state = Environment.getExternalStorageState();
			
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File defaultExternalStorage = Environment.getExternalStorageDirectory();
			    storageDirs.add(defaultExternalStorage.getAbsolutePath());
			    String dirName = defaultExternalStorage.getParent();
			    if (dirName != null) {
				   File f = new File(dirName);
				   File[] files = f.listFiles();
		
				   for (File file : files) {
				     if (file.isDirectory() && file.canWrite() && file.listFiles().length>0 && 
				    	 !(file.getAbsolutePath().contentEquals(defaultExternalStorage.getAbsolutePath()))) {
				       storageDirs.add(file.getAbsolutePath());
				     }
				   }
			    }
			}
		} catch (Exception ex) {
			if (isExternalStorageMounted()) {
				storageDirs.clear();
				storageDirs.add(Environment.getExternalStorageDirectory().toString());
			}
		}
		try {
			ArrayList<String> sizeList = new ArrayList<String>();
			uniqueStorageDirs = new ArrayList<String>();
			for (String path: storageDirs) {
				File file = new File(path);
				if (file!=null) {
					// A zero size from the File API is retried through df for that exact path.
					long totalSpace = Math.abs(file.getTotalSpace());
					long freeSpace = Math.abs(file.getFreeSpace());
					if (totalSpace == 0) {
						totalSpace = getTotalSpaceFromDf(activity,file.getPath());
					}
					if (freeSpace == 0) {
						freeSpace = getFreeSpaceFromDf(activity,file.getPath());
					}
					long usedSpace = totalSpace - freeSpace;
					// The key is total, free and used concatenated as text, so two paths onto one
					// volume produce equal keys and only the first is kept.
					if (!sizeList.contains(String.valueOf(totalSpace)+String.valueOf(freeSpace)+String.valueOf(usedSpace))) {
						sizeList.add(String.valueOf(totalSpace)+String.valueOf(freeSpace)+String.valueOf(usedSpace));
						uniqueStorageDirs.add(path);
					}
				}
			}
		} catch (Exception ex) {
			return storageDirs;
		}
		try {
			if (Build.VERSION.SDK_INT>=19) { // capture all paths if api level >= 19
				if (uniqueStorageDirs.size()==1) {
					File f[] = activity.getExternalFilesDirs(null);
					if (f!=null) {
						for (File d: f) {
							// getExternalFilesDirs can return null entries for unavailable
							// volumes; one of those throws here and ends the scan, keeping what
							// was already added.
							if (!d.getPath().contains(uniqueStorageDirs.get(0))) {
								uniqueStorageDirs.add(d.getPath());
							}
						}
					}
				}
			}
		} catch (Exception ex) {}
		return uniqueStorageDirs;
	}
	
	// Same selection as listUniqueStorageDirs, taking a Context instead of an Activity. The paths
	// added from getExternalFilesDirs have this app's "/Android/data/<package>/files" tail removed
	// so they name the volume root, which findDocumentFileForPath needs when stripping volume
	// prefixes.
	@SuppressWarnings("deprecation")
	@TargetApi(19)
	public static ArrayList<String> listUniqueStorageDirsStripped(Context context) {
		ArrayList<String> storageDirs = new ArrayList<String>();
		ArrayList<String> uniqueStorageDirs = null;
		try {
			String state = Environment.getExternalStorageState();
			
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File defaultExternalStorage = Environment.getExternalStorageDirectory();
			    storageDirs.add(defaultExternalStorage.getAbsolutePath());
			    String dirName = defaultExternalStorage.getParent();
			    if (dirName != null) {
				   File f = new File(dirName);
				   File[] files = f.listFiles();
		
				   for (File file : files) {
				     if (file.isDirectory() && file.canWrite() && file.listFiles().length>0 && 
				    	 !(file.getAbsolutePath().contentEquals(defaultExternalStorage.getAbsolutePath()))) {
				       storageDirs.add(file.getAbsolutePath());
				     }
				   }
			    }
			}
		} catch (Exception ex) {
			if (isExternalStorageMounted()) {
				storageDirs.clear();
				storageDirs.add(Environment.getExternalStorageDirectory().toString());
			}
		}
		try {
			ArrayList<String> sizeList = new ArrayList<String>();
			uniqueStorageDirs = new ArrayList<String>();
			for (String path: storageDirs) {
				File file = new File(path);
				if (file!=null) {
					long totalSpace = Math.abs(file.getTotalSpace());
					long freeSpace = Math.abs(file.getFreeSpace());
					if (totalSpace == 0) {
						totalSpace = getTotalSpaceFromDf(context,file.getPath());
					}
					if (freeSpace == 0) {
						freeSpace = getFreeSpaceFromDf(context,file.getPath());
					}
					long usedSpace = totalSpace - freeSpace;
					if (!sizeList.contains(String.valueOf(totalSpace)+String.valueOf(freeSpace)+String.valueOf(usedSpace))) {
						sizeList.add(String.valueOf(totalSpace)+String.valueOf(freeSpace)+String.valueOf(usedSpace));
						uniqueStorageDirs.add(path);
					}
				}
			}
		} catch (Exception ex) {
			return storageDirs;
		}
		try {
			if (Build.VERSION.SDK_INT>=19) { // capture all paths if api level >= 19
				if (uniqueStorageDirs.size()==1) {
					File f[] = context.getExternalFilesDirs(null);
					if (f!=null) {
						for (File d: f) {
							if (!d.getPath().contains(uniqueStorageDirs.get(0))) {
								uniqueStorageDirs.add(d.getPath().replaceFirst("/Android/data/com.valvorio.optimizer/files", ""));
							}
						}
					}
				}
			}
		} catch (Exception ex) {}
		return uniqueStorageDirs;
	}
	
	// Runs df and sums column 1 of each row whose first column equals path exactly, scaling K, M
	// and G suffixes by powers of 1024; returns 0 when df fails or no row matches.
	public static long getTotalSpaceFromDf(Context context,String path) {
		long totalSize = 0;
		try {
			 ArrayList<String> availableStorageInfo = ShellUtils.runCommand(new String[] {"sh","-c","df"}); // works for Android >= 4.4
			 if (availableStorageInfo!=null) {
				 for (String info: availableStorageInfo) {			 				
					 String[] storageInfoArray = info.split("\\s+");
					 if (path.contentEquals(storageInfoArray[0])) { // if we have this storage dir
					   if (storageInfoArray[1].indexOf('K')>-1)
						   totalSize = totalSize + (long)(Double.valueOf(storageInfoArray[1].substring(0,storageInfoArray[1].length()-1))*1024);
					   else if (storageInfoArray[1].indexOf('M')>-1)
						   totalSize = totalSize + (long)(Double.valueOf(storageInfoArray[1].substring(0,storageInfoArray[1].length()-1))*1024*1024);
					   else if (storageInfoArray[1].indexOf('G')>-1)
						   totalSize = totalSize + (long)(Double.valueOf(storageInfoArray[1].substring(0,storageInfoArray[1].length()-1))*1024*1024*1024);
					   else
						   totalSize = totalSize + Long.valueOf(storageInfoArray[1].substring(0,storageInfoArray[1].length()-1));
					 }							   
				 }
			 }
		} catch (Exception ex) {}
		return totalSize;
	}
	
	// For each df row matching path, adds its used size from column 2 and sets the result to
	// getTotalSpaceFromDf(path) minus the used total, so df runs again once per matching row. With
	// no matching row the result is 0.
	protected static long getFreeSpaceFromDf(Context context,String path) {
		long freeSpace = 0;
		try {
			ArrayList<String> availableStorageInfo = ShellUtils.runCommand(new String[] {"sh","-c","df"}); // works for Android >= 4.4
			if (availableStorageInfo!=null) {
				long usedSize = 0;
				for (String info: availableStorageInfo) {			 				
					 String[] storageInfoArray = info.split("\\s+");
					 if (path.contentEquals(storageInfoArray[0])) { // if we have this storage dir
						   if (storageInfoArray[2].indexOf('K')>-1)
							   usedSize = usedSize + (long)(Double.valueOf(storageInfoArray[2].substring(0,storageInfoArray[2].length()-1))*1024);
						   else if (storageInfoArray[2].indexOf('M')>-1)
							   usedSize = usedSize + (long)(Double.valueOf(storageInfoArray[2].substring(0,storageInfoArray[2].length()-1))*1024*1024);
						   else if (storageInfoArray[2].indexOf('G')>-1)
							   usedSize = usedSize + (long)(Double.valueOf(storageInfoArray[2].substring(0,storageInfoArray[2].length()-1))*1024*1024*1024);
						   else
							   usedSize = usedSize + Long.valueOf(storageInfoArray[2].substring(0,storageInfoArray[2].length()-1));
						   
						   freeSpace = getTotalSpaceFromDf(context,path) - usedSize;
						 }
				}
			}
		} catch(Exception e) {}
		return freeSpace;
	}
	
	// Probes writing through MediaFileHelper to a tmpFile under the path. A null stream or an
	// exception returns false.
	public static boolean canWriteViaResolver(Context context,String path) {
		try {
			MediaFileHelper mediaFileHelper = new MediaFileHelper(context.getContentResolver());	
			// Drops the app-package segment so the probe file lands one level up;
			// ".../Android/data/com.valvorio.optimizer/files" becomes ".../Android/data".
			String newPath = path.replaceFirst("/com.valvorio.optimizer/files", "");
			File tmpFile = new File(newPath+"/tmpFile");
			OutputStream fos = mediaFileHelper.openOutputStream(tmpFile);
			if (fos==null) {
				return false;
			}
			// Only opening is tested; the stream is closed without writing anything.
			fos.close();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	
	protected static void installApk(Activity activity,String apkPath) {
		try {
			File apkFile = new File(apkPath);
			Intent install = new Intent();
			install.setAction(android.content.Intent.ACTION_VIEW);
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			activity.startActivityForResult(install, 1000);
		} catch(Exception ex) {}
	}
	
	// packageLocation is used as a package name and wrapped in a package: URI; request code 1001
	// tags the uninstall request for the calling activity.
	protected static void uninstallPackage(Activity activity,String packageLocation) {
		try {
			Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageLocation, null));
			activity.startActivityForResult(intent, 1001);
		} catch(Exception ex) {}
	}
	
	protected static void openTextFile(Activity activity,String filePath) {
		try {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.parse("file://"+filePath), "text/*");
			activity.startActivity(intent);
		} catch(Exception ex) {}
	}
	
	protected static void openImageFile(Activity activity,String filePath) {
		try {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.parse("file://"+filePath), "image/*");
			activity.startActivity(intent);
		} catch(Exception ex) {}
	}

	protected static void openAudioFile(Activity activity,String filePath) {
		try {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.parse("file://"+filePath), "audio/*");
			activity.startActivity(intent);
		} catch(Exception ex) {}
	}
	
	protected static void openVideoFile(Activity activity,String filePath) {
		try {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.parse("file://"+filePath), "video/*");
			activity.startActivity(intent);
		} catch(Exception ex) {}
	}

	protected static void openAnyFile(Activity activity,String filePath) {
		try {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.parse("file://"+filePath), "*/*");
			activity.startActivity(intent);
		} catch(Exception ex) {}
	}
	
	// Copies in 4 KB chunks, overwriting newPath if it exists. Both streams are closed in the
	// finally block even when a read or write fails; true is returned only when the loop ends
	// normally. A missing source throws before the destination is opened, so nothing is created.
	protected static boolean copyFile(String oldPath, String newPath) { 
		boolean copyStatus = false;
		try { 
	        InputStream inStream = null; 
	        OutputStream outStream = null; 
	        File old_file = new File(oldPath); 
	        File new_file = new File(newPath); 
	        inStream = new FileInputStream(old_file); 
	        outStream = new FileOutputStream(new_file); 
	         
            byte[] buffer = new byte[4096]; 
            int length; 
            
            try {
            	while ( (length = inStream.read(buffer)) > 0) { 
                    outStream.write(buffer, 0, length); 
           		} 
            } finally {
            	 inStream.close(); 
                 outStream.close(); 
            }
            copyStatus = true;
           
	    } catch (Exception e) { 
	    } 
		return copyStatus;
	} 
	
	// Copies a file into a stream the caller opened and, on success, closes that stream too, so
	// the caller must not use it afterwards. If a read or write fails, only the input is closed
	// and false is returned, leaving the caller's stream open for it to close.
	public static boolean copyFileToStream(String oldPath, OutputStream outStream) { 
		boolean copyStatus = false;
		try { 
	        InputStream inStream = null; 
	        File old_file = new File(oldPath); 
	        inStream = new FileInputStream(old_file); 
	         
            byte[] buffer = new byte[4096]; 
            int length; 
            
            try {
            	while ( (length = inStream.read(buffer)) > 0) { 
                    outStream.write(buffer, 0, length); 
           		} 
            	
            	inStream.close(); 
            	outStream.close();
            	copyStatus = true;
            } catch (Exception ex) {
            	inStream.close();
            } 
           
	    } catch (Exception e) { 
	    } 
		return copyStatus;
	} 
	
	// nextInt(3) picks 0, 1 or 2 with equal chance, one per case; the default branch cannot be
	// reached. Every choice is forced to 500 ms whatever duration the resource sets.
	protected static Animation getRandomExitAnimation(Activity activity) {
		Animation exitAnimation = null;
		final int min = 0;
	    final int max = 2;
		final Random random = new Random();
		final int randomAnimInt = random.nextInt((max - min) + 1) + min;
		switch (randomAnimInt) {
			case 0: exitAnimation=AnimationUtils.loadAnimation(activity, R.anim.fade_out);
			        break;
			case 1: exitAnimation=AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right);
			        break;
			case 2: exitAnimation=AnimationUtils.loadAnimation(activity, R.anim.tr_from_right_to_left_300);
	                break;
			default: exitAnimation=AnimationUtils.loadAnimation(activity, R.anim.fade_out);		   		
		}
		exitAnimation.setDuration(500);	
		return exitAnimation;
	}
	
	// Lists each PATH directory through the shell and records "<dir>/find" under the "findpath"
	// preference when an entry named find is present. The break only leaves the inner loop, so
	// scanning goes on and a later PATH directory holding find overwrites an earlier one.
	protected static boolean locateFindBinary(Activity activity) {
		boolean findPresence = false;
		Map<String, String> envMap = System.getenv();
		String path = envMap.get("PATH");
		String pathArray[] = path.split(":");
		for (String s : pathArray) {
			ArrayList<String> pathDir = ShellUtils.runCommand(new String[] {"ls",s});
			if (pathDir!=null) {
				for (String line: pathDir) {
					if (line.contentEquals("find")) {
						putStringPreference(activity,"findpath",s+"/find");
						findPresence = true;
						break;
					}
				}
			}
		}
				
		return findPresence;
	}
	
	// Depth-first walk adding each file whose name ends with the suffix to foundFiles, which is
	// both filled and returned, so repeated calls with one list accumulate results. Folders whose
	// listing is null are skipped; an OutOfMemoryError or other exception ends only the current
	// folder's loop and keeps paths already added.
	protected static ArrayList<String> findFilesBySuffix(File dir, String substring,ArrayList<String> foundFiles) {
		try {
			if (dir.exists()) {
			    File[] files = dir.listFiles();
			    if (files!=null) {
				    for (int i = 0; i < files.length; ++i) {
				        File file = files[i];
				        if (file.isDirectory()) {
				            findFilesBySuffix(file, substring,foundFiles);
				        } else {
				            if (file!=null) {
				            	if (file.getName().endsWith(substring))
				            		foundFiles.add(file.getPath());
				            }
				        }
				    }
			    }
			}
		} catch (OutOfMemoryError ex) { 
		} catch (Exception exs) {}
		return foundFiles;
	}
	
	// Same walk as findFilesBySuffix, keeping files strictly larger than size bytes, so a file of
	// exactly size is left out.
	protected static ArrayList<String> findFilesLargerThan(File dir, long size,ArrayList<String> foundFiles) {
		try {
			if (dir.exists()) {
			    File[] files = dir.listFiles();
			    if (files!=null) {
				    for (int i = 0; i < files.length; ++i) {
				        File file = files[i];
				        if (file.isDirectory()) {
				            findFilesLargerThan(file, size, foundFiles);
				        } else {
				            if (file!=null) {
				            	if (file.length()>size)
				            		foundFiles.add(file.getPath());
				            }
				        }
				    }
			    }
			}
		} catch (Exception ex) {}
		return foundFiles;
	}
	
	// Deletes files, recurses into subfolders, then deletes dir and returns only that last result,
	// so a failure deeper down shows up as a non-empty dir that cannot be removed. A dir whose
	// listing is null returns true without being deleted, and a path that does not exist returns
	// false.
	public static boolean deleteRecursively(File dir) {
		if( dir.exists() ){
			try {
		        File[] files = dir.listFiles();
		        if (files==null) {
		        	return true;
		        }
		        for(int i=0; i<files.length; i++) {
		        	if(files[i].isDirectory()) {
		        		deleteRecursively(files[i]);
		        	} else {
		        		files[i].delete();
		        	}
		        }
	        } catch (Exception ex) {}
	    }
	    return(dir.delete());
	}
	
	// Also deletes dir itself once its contents are gone. The first file here that cannot be
	// deleted makes it try removing dir and return false; results from subfolders are ignored, so
	// a failure nested deeper still ends in true.
	protected static boolean deleteDirectoryContents(File dir) {
		File[] contents; 
		try {
			if( dir.exists() ){
				contents = dir.listFiles();
			    if (contents!=null) {
			    	try {
				        for(int i=0; i<contents.length; i++) {
				            if (contents[i].isDirectory()) {
				            	deleteDirectoryContents(contents[i]);
				            } else {
				                if (!(contents[i].delete())) {
				                	// a file could not be deleted: still try the folder, then report failure
				                	try {
				                		dir.delete();
				                	} catch (Exception ex) {}
				                    return false;
				                }
				            }
				        }
			    	} catch (Exception ex) {}
			    }
			    dir.delete();
			}
    	} catch(Exception ex) {}
	    return true;
	}
	
	// Recursive delete in which each file or folder the File API cannot remove is passed to
	// mediaFileHelper.deleteFile; the helper's result is not checked and nothing is returned.
	protected static void deleteWithMediaFallback(File dir,MediaFileHelper mediaFileHelper) {
		try {
		    if( dir.exists() ){
		        File[] files = dir.listFiles();
		        if (files!=null) { 
		        	try {
				        for(int i=0; i<files.length; i++) {
				           if(files[i].isDirectory()) {
				               deleteWithMediaFallback(files[i],mediaFileHelper);
				           } else {
				        	   if(!(files[i].delete()))
				        		   mediaFileHelper.deleteFile(files[i]);
				           }
				        }
		        	} catch (Exception e) {
		        		
		        	}
		        }
		        if (!(dir.delete()))
		      	      mediaFileHelper.deleteFile(dir);
		    }
	    } catch (Exception ex) {}
	}
	
	// True whenever an active network is reported, without checking isConnected(), so a network
	// that is still connecting also counts; any exception gives false.
	public static boolean hasNetworkConnection(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            return networkInfo != null;
        } catch (Exception e) {}
        return false;
    }
	
	// Calls the connectivity service's hidden getMobileDataEnabled method through reflection after
	// making it accessible; a missing method or any other failure returns false.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static boolean isMobileDataEnabled(Context context) {
		try{
			ConnectivityManager mgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			Method m = Class.forName(mgr.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
			m.setAccessible(true);
			return (Boolean) m.invoke(mgr);
		} catch (Exception e) {}

		return false;
	}
	
	// Checks the Wi-Fi NetworkInfo only; missing info or a state other than connected both give
	// false.
	protected static boolean isWifiConnected(Context context) {
		try {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info == null || !info.isConnected()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ex) {
			return false;
		}	 
	}
	
	// Reads the Wi-Fi sleep policy from Settings.System below API 17 and from Settings.Global from
	// 17 on; an unset value or an error leaves 0.
	@SuppressWarnings("deprecation")
	protected static int getWifiSleepPolicy(Activity activity) {
		int wifiPolicy = 0;
		if (Build.VERSION.SDK_INT<17) {
			try {
				wifiPolicy = Settings.System.getInt(activity.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
			} catch (Exception ex) {}
		} else {
			try {
				wifiPolicy = Settings.Global.getInt(activity.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY);
			} catch (Exception ex) {}
		}
		return wifiPolicy;
	}
	
	// Reports only the GPS provider; network-based location does not count.
	protected static boolean isGpsEnabled(Activity activity) {
		boolean status = false;
		try {
			final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE );
		    status = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		} catch (Exception ex) {}
		return status;
	}
	
	// LOCATION_MODE is read only on API 19 and later; earlier releases and read errors return 0.
	protected static int getLocationMode(Activity activity) {
		int locationMode = 0;
		try {
			if (Build.VERSION.SDK_INT>=19) {
				locationMode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE);
			}
		} catch (Exception ex) {}
		return locationMode;
	}
	
	// getWallpaperInfo() is non-null only while a live wallpaper is set, so a static image gives
	// false.
	protected static boolean hasLiveWallpaper(Activity activity) {
		try {
			WallpaperManager manager = WallpaperManager.getInstance(activity);  
			WallpaperInfo info = manager.getWallpaperInfo ();
			if (info!=null)
				return true;
		} catch (Exception ex) {}
		return false;
	}
	
	// Opens the store listing for pkgName through the market: scheme; without an app handling it
	// the exception is swallowed.
	protected static void openMarketPage(Activity activity,String pkgName) {
		try {
			final Intent showprofile = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+pkgName));
			showprofile.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			activity.startActivity(showprofile);
		} catch (Exception ex) {}
	}
	
	// Starts the package's launcher activity; a package without one gives a null intent and
	// nothing happens.
	protected static void launchApp(Activity activity,String appPackage) {
		try {
			Intent i = activity.getPackageManager().getLaunchIntentForPackage(appPackage);
			if (i!=null)
			   activity.startActivity(i);
		} catch (Exception e) {}
	}
	
	// The pattern {0, ms} means no initial delay followed by one pulse of the given length; -1
	// turns repeating off.
	public static void vibrate(int milliseconds,Context context) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(new long[] { 0, milliseconds }, -1);
	}
	
	// On the first run it records the install time and current release number and, one second
	// later, offers a memory boost. On later runs a stored release number other than 33 counts as
	// an update and queues the rate dialog; the number is then refreshed and the launch counters
	// for the rate and share prompts advance. new Handler() binds to the calling thread's Looper,
	// so this must run on the UI thread.
	private static void handleFirstStart(final Activity activity) {
		try {
			if (getBooleanPreference(activity,"first_start",true)) {
				putBooleanPreference(activity,"first_start",false);
				putStringPreference(activity,"app_installed_date",String.valueOf(System.currentTimeMillis()));
				// The value written here and the two uses below must stay equal, or every later
				// launch would count as an update.
				putIntPreference(activity,"last_version",33); // set this release number
				new Handler().postDelayed(new Runnable() {
				    public void run() {
				       showBoostMemoryDialog(activity);
				    }
				}, 1000);
			} else {
				int lastVersion = getIntPreference(activity,"last_version",1);
				if (lastVersion!=33) { // if this is newly installed updated app
					new Handler().postDelayed(new Runnable() {
					    public void run() {
					       showRateAppDialog(activity);
					    }
					}, 1000);	
				}
				putIntPreference(activity,"last_version",33); // set this release number
				checkRateAndSharePrompts(activity);
			}
			// Reset on every call, so the interstitial cap in showInterstitialDialog counts from
			// the latest main-screen setup.
			OptimizerSettings.interstitialsShown = 0;
		} catch (Exception ex) {}
	}
	
	// Counts launches until each prompt is due. The rate counter advances while it is at most 5,
	// so its prompt appears on the seventh call; the share counter advances while at most 9, so
	// its dialog appears on the eleventh. Each "not_asked" flag is cleared before its prompt
	// shows, so each appears only once.
	private static void checkRateAndSharePrompts(Activity activity) {
		try {
			boolean firstRate = getBooleanPreference(activity,"not_asked_rate",true);
			boolean firstShare = getBooleanPreference(activity,"not_asked_share",true);
			if (firstRate || firstShare) {
				int runCount = getIntPreference(activity,"run_count_rate",0);
				if ((runCount>5)&&firstRate) {
					putBooleanPreference(activity,"not_asked_rate",false);
					showRateAppPrompt(activity);
				} else {
					if (firstRate)
					  putIntPreference(activity,"run_count_rate", runCount+1);
				}
				
				runCount = getIntPreference(activity,"run_count_share",0);
				if ((runCount>9)&&firstShare) {
					putBooleanPreference(activity,"not_asked_share",false);
					showShareAppDialog(activity);
				} else {
					if (firstShare) {
					  runCount++;
					  putIntPreference(activity,"run_count_share", runCount);
					}
				}
			}
		} catch (Exception ex) {}
	}
	
	// Two-button prompt: button1, relabelled with the sure string, opens the generic share chooser
	// through shareApp, and button2 only closes the dialog.
	private static void showShareAppDialog(final Activity activity) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_2);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    TextView dMes = (TextView) dialog.findViewById(R.id.dMessage);
		    dMes.setText(Html.fromHtml("<br>"+activity.getString(R.string.ask_to_share_app)+"<br>"));
		    
		    Button btn = (Button) dialog.findViewById(R.id.button2);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			Button btn2 = (Button) dialog.findViewById(R.id.button1);
			btn2.setText(R.string.sure);
			btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					OptimizerUtils.shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
					dialog.dismiss();
				}
			});
			applyButtonTypeface(btn2,activity);
			applyButtonTypeface(btn,activity);
		    applyTypeface((TextView) dialog.findViewById(R.id.app_name),activity);
		    applyTypeface(dMes,activity);
		    dialog.show();
		} catch (Exception ex) {}
	}
	
	// Rate prompt queued after an update: button2 opens the store listing, while cancel and Back
	// log a "No" event. All outcomes are logged under a category distinct from
	// showRateAppPrompt's.
	protected static void showRateAppDialog(final Activity activity) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_2);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    TextView dMes = (TextView) dialog.findViewById(R.id.dMessage);
		    dMes.setText(Html.fromHtml("<br>"+activity.getString(R.string.ask_to_rate_app_2)+"<br>"));
		    
		    Button btn = (Button) dialog.findViewById(R.id.button2);
		    // Here button2 carries the positive action, the reverse of the share and boost
		    // dialogs, where button1 does.
		    btn.setText(R.string.rate_it);
		    btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					try {
						Intent showprofile = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.valvorio.optimizer"));
						showprofile.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						activity.startActivity(showprofile);
		  	        } catch (Exception ex) {}
					try {
						((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
				            .setCategory("OnUpdateAksToRate")
				            .setAction("RateApp")
				            .setLabel("Yes")
				            .setValue(1)
				            .build());
					} catch (Exception ex) {}
				}
			});
			
			Button btn2 = (Button) dialog.findViewById(R.id.button1);
			btn2.setText(R.string.cancel);
			btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					try {
						((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
				            .setCategory("OnUpdateAksToRate")
				            .setAction("RateApp")
				            .setLabel("No")
				            .setValue(1)
				            .build());
					} catch (Exception ex) {}
				}
			});
			
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialogInterface, int keyCode,
	                    KeyEvent event) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                    if (event.getAction() == KeyEvent.ACTION_UP
	                            && !event.isCanceled()) {
	                        dialogInterface.cancel();
	                        try {
								((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
						            .setCategory("OnUpdateAksToRate")
						            .setAction("RateApp")
						            .setLabel("No")
						            .setValue(1)
						            .build());
							} catch (Exception ex) {}
	                        return true;
	                    }
	                }
	                return false; 
	            }
	        });
			
		    dialog.show();
		} catch (Exception ex) {}
	}
	
	// Same dialog as showRateAppDialog with the ask_to_rate_app text and the AksToRate category;
	// checkRateAndSharePrompts calls it once the launch count is reached.
	protected static void showRateAppPrompt(final Activity activity) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_2);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    TextView dMes = (TextView) dialog.findViewById(R.id.dMessage);
		    dMes.setText(Html.fromHtml("<br>"+activity.getString(R.string.ask_to_rate_app)+"<br>"));
		    
		    Button btn = (Button) dialog.findViewById(R.id.button2);
		    btn.setText(R.string.rate_it);
		    btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					try {
						Intent showprofile = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.valvorio.optimizer"));
						showprofile.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						activity.startActivity(showprofile);
		  	        } catch (Exception ex) {}
					try {
						((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
				            .setCategory("AksToRate")
				            .setAction("RateApp")
				            .setLabel("Yes")
				            .setValue(1)
				            .build());
					} catch (Exception ex) {}
				}
			});
			
			Button btn2 = (Button) dialog.findViewById(R.id.button1);
			btn2.setText(R.string.cancel);
			btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					try {
						((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
				            .setCategory("AksToRate")
				            .setAction("RateApp")
				            .setLabel("No")
				            .setValue(1)
				            .build());
					} catch (Exception ex) {}
				}
			});
			
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialogInterface, int keyCode,
	                    KeyEvent event) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                    if (event.getAction() == KeyEvent.ACTION_UP
	                            && !event.isCanceled()) {
	                        dialogInterface.cancel();
	                        try {
								((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
						            .setCategory("AksToRate")
						            .setAction("RateApp")
						            .setLabel("No")
						            .setValue(1)
						            .build());
							} catch (Exception ex) {}
	                        return true;
	                    }
	                }
	                return false; 
	            }
	        });
			
		    dialog.show();
		} catch (Exception ex) {}
	}
	
	// First-run offer: accepting sets three shared OptimizerSettings flags and then starts
	// AppMemListActivity with a slide transition; declining only closes the dialog.
	private static void showBoostMemoryDialog(final Activity activity) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_2);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    TextView dMes = (TextView) dialog.findViewById(R.id.dMessage);
		    dMes.setText(Html.fromHtml("<br>"+activity.getString(R.string.ask_to_boost_memory)+"<br>"));
		    
		    Button btn = (Button) dialog.findViewById(R.id.button2);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			Button btn2 = (Button) dialog.findViewById(R.id.button1);
			btn2.setText(R.string.yes);
			btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						OptimizerSettings.cleanMemory = true;
						OptimizerSettings.boostAtOnce = true;
						OptimizerSettings.offerAppManager = true;
						activity.startActivity(new Intent(activity,AppMemListActivity.class));
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					} catch (Exception ex) {}
					dialog.dismiss();
				}
			});
			
			applyButtonTypeface(btn2,activity);
			applyButtonTypeface(btn,activity);
		    applyTypeface((TextView) dialog.findViewById(R.id.app_name),activity);
		    applyTypeface(dMes,activity);
		    dialog.show();
		} catch (Exception ex) {}
	}
	
	// The yes button opens AppManagerListActivity without a transition; the other button only
	// closes the dialog.
	protected static void openAppManagerPrompt(final Activity activity) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_2);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    TextView dMes = (TextView) dialog.findViewById(R.id.dMessage);
		    dMes.setText(Html.fromHtml("<br>"+activity.getString(R.string.ask_to_try_app_manager)+"<br>"));
		    
		    Button btn = (Button) dialog.findViewById(R.id.button2);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			Button btn2 = (Button) dialog.findViewById(R.id.button1);
			btn2.setText(R.string.yes);
			btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.startActivity(new Intent(activity,AppManagerListActivity.class));
					dialog.dismiss();
				}
			});
			
			applyButtonTypeface(btn2,activity);
			applyButtonTypeface(btn,activity);
		    applyTypeface((TextView) dialog.findViewById(R.id.app_name),activity);
		    applyTypeface(dMes,activity);
		    dialog.show();
		} catch (Exception ex) {}
	}
	
    // message is rendered as HTML. Both buttons log to the "Share Promo" category with promoName
    // in the action, and only the positive one opens the share chooser; closing with Back logs
    // nothing.
    protected static void showShareAppPromo(final Activity activity,String message,final String promoName) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_2);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    TextView mess = (TextView) dialog.findViewById(R.id.dMessage);
		    mess.setText(Html.fromHtml(message));
		    
		    Button button = (Button) dialog.findViewById(R.id.button2);
		    button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
				            .setCategory("Share Promo")
				            .setAction("For - "+promoName)
				            .setLabel("No")
				            .setValue(1)
				            .build());
					} catch (Exception ex) {}
					dialog.dismiss();
				}
			});
		    
		    Button button2 = (Button) dialog.findViewById(R.id.button1);
		    button2.setText(R.string.share);
		    button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					OptimizerUtils.shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
					try {
						((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
				            .setCategory("Share Promo")
				            .setAction("For - "+promoName)
				            .setLabel("Yes")
				            .setValue(1)
				            .build());
					} catch (Exception ex) {}
					dialog.dismiss();
				}
			});
		    
		    dialog.show();
		} catch(Exception e){}
    }
    
    // On API 19 and later the folder sits next to this app's external files directory, giving
    // ".../Android/data/<package>/AndroidOptimizer"; earlier releases use the storage root.
    // Returns an empty string when storage is not mounted or the directory is unavailable; the
    // folder itself is not created.
    public static String getAppDataFolder(Activity activity) {
		String appDataFolder = "";
		try {
			if (OptimizerUtils.isExternalStorageMounted()) { 
	        	if (Build.VERSION.SDK_INT>=19) {
	        		File base = activity.getExternalFilesDir(null);
	        		appDataFolder = base.getParent()+"/AndroidOptimizer";
	        	} else {
	        		appDataFolder = Environment.getExternalStorageDirectory().toString()+"/AndroidOptimizer";
	        	}
	        }
		} catch(Exception e) {}
		
		return appDataFolder;
	}
	
	// Shows a promo card with the given icon and HTML text built from title and message; the
	// install button opens installUrl. From API 16 the icon is set with setBackground, below that
	// with the older setBackgroundDrawable.
	@SuppressLint({ "NewApi", "DefaultLocale" })
	protected static void showPromoDialog(final Activity activity,Drawable icon, String title, String message,final String installUrl,final NativeAdHelper promoAction,
			final String promoName,final String donateUpgradeId,final String promoExtras) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_16_1);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			if (Build.VERSION.SDK_INT>15) {
				ImageView imageView
				=(ImageView)dialog.findViewById(R.id.app_icon);
				imageView.setBackground(icon);
			} else {
				ImageView imageView
					=(ImageView)dialog.findViewById(R.id.app_icon);
				imageView.setBackgroundDrawable(icon);
			}
		    TextView mess = (TextView) dialog.findViewById(R.id.dMessage);
		    mess.setText(Html.fromHtml("<b>"+title+"</b><br><br>"+message+".<br><br>Try <b>"+title+"</b> now!<br>"));
		    
		    Button button = (Button) dialog.findViewById(R.id.button2);
		    button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		    
		    Button button2 = (Button) dialog.findViewById(R.id.button1);
		    button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// When the stock browser package is installed the URL goes to its
						// BrowserActivity explicitly; otherwise, or if that launch throws, a plain
						// VIEW intent lets the system pick a handler.
						if (isPackageInstalled("com.android.browser",activity)) { // standart android browser can be found only at some old devices
					    	 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(installUrl)); 
					    	 intent.addCategory(Intent.CATEGORY_LAUNCHER); 
					    	 intent.setClassName("com.android.browser","com.android.browser.BrowserActivity"); 
					    	 activity.startActivity(intent);
					    } else {
					    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(installUrl));
							activity.startActivity(intent);
					    }
				    } catch (Exception ex) {
				    	try {
				    		 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(installUrl));
							 activity.startActivity(intent);
				    	} catch (Exception ex2) {}
				    }
					dialog.dismiss();
				}
			});
		    applyButtonTypeface(button2,activity);
		    applyButtonTypeface(button,activity);
		    applyTypeface((TextView) dialog.findViewById(R.id.title_text),activity);
		    applyTypeface(mess,activity);
		    dialog.show();
			
		} catch(Exception e){}
	}
	
	// Variant of showPromoDialog whose positive button opens the store app instead of a browser
	// and logs a MyAppPromo event naming title; no custom fonts are applied here.
	@SuppressLint({ "NewApi", "DefaultLocale" })
	protected static void showDownloadPromoDialog(final Activity activity,Drawable icon, final String title, String message,final String installUrl,final NativeAdHelper promoAction,
			final String promoName,final String donateUpgradeId,final String promoExtras) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_16_1);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			if (Build.VERSION.SDK_INT>15) {
				ImageView imageView=(ImageView)dialog.findViewById(R.id.app_icon);
				imageView.setBackground(icon);
			} else {
				ImageView imageView
					=(ImageView)dialog.findViewById(R.id.app_icon);
				imageView.setBackgroundDrawable(icon);
			}
		    TextView mess = (TextView) dialog.findViewById(R.id.dMessage);
		    mess.setText(Html.fromHtml("<b>"+title+"</b><br><br>"+message+"<br><br>Download <b>"+title+"</b> now!<br>"));
		    
		    Button button = (Button) dialog.findViewById(R.id.button2);
		    button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		    
		    Button button2 = (Button) dialog.findViewById(R.id.button1);
		    button2.setText("Download");
		    button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// replaceAll reads its first argument as a regular expression; this swaps
						// the store's web prefix for the market: scheme so the store app opens the
						// link, and other URLs pass through unchanged.
						String newInstallUrl = installUrl.replaceAll("http://play.google.com/store/apps/", "market://"); 
						Intent showprofile = new Intent(Intent.ACTION_VIEW,Uri.parse(newInstallUrl));
						showprofile.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						activity.startActivity(showprofile);
				    } catch (Exception ex) {}
					try {
						((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
				            .setCategory("MyAppPromo")
				            .setAction("Ask To Try " + title)
				            .setLabel("Yes")
				            .setValue(1)
				            .build());
					} catch (Exception ex) {}
					dialog.dismiss();
				}
			});
		    dialog.show();
			
		} catch(Exception e){}
	}

    // Only NameNotFoundException counts as not installed; the package info itself is discarded.
    public static boolean isPackageInstalled(String packagename, Activity activity) {
        boolean installed = true;
        try {
           activity.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
           installed = false;
        }
        return installed;
    }

    // The parameter doubles as the result: "42" gives 42, while "4.2", "" or null fail to parse
    // and return the default.
    protected static int parseIntOrDefault(String value,int defaultValue) {
    	try {
    		defaultValue = Integer.valueOf(value);
    	} catch (NumberFormatException e) {
    		
    	}
    	return defaultValue;
    }
    
    // Same contract for long; text beyond the long range also falls back to the default.
    public static long parseLongOrDefault(String value,long defaultValue) {
    	try {
    		defaultValue = Long.valueOf(value);
    	} catch (NumberFormatException e) {
    		
    	}
    	return defaultValue;
    }
    
    // Accepts forms such as "3.5" or "1e3"; text that is not a number returns the default.
    protected static float parseFloatOrDefault(String value,float defaultValue) {
    	try {
    		defaultValue = Float.valueOf(value);
    	} catch (NumberFormatException e) {
    		
    	}
    	return defaultValue;
    }

    // Asks the system to make the saved SMS app the default again; the package comes from
    // "default_sms_app", written by checkDefaultSmsApp, with the platform messaging package as
    // fallback.
    @SuppressLint("NewApi")
    protected static void openSmsDefaultChooser(Activity activity) {
    	try {
	    	Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
	    	intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,OptimizerUtils.getStringPreference(activity,"default_sms_app","com.android.mms"));
	    	activity.startActivity(intent);
    	} catch (Exception e) {}
	}

    // Uses a stock AlertDialog; yes asks the system to make this app the default SMS handler, and
    // cancel only closes.
    @SuppressLint("NewApi")
    protected static void showSmsDefaultDialog(final Activity activity) {
    	try {
		    	AlertDialog.Builder adb = new AlertDialog.Builder(activity);
				adb.setMessage(activity.getString(R.string.kitkat_sms));
				adb.setPositiveButton(R.string.yes,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								try {
						    	   Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
					    	       intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,"com.valvorio.optimizer");
					    	       activity.startActivity(intent);
					    	   } catch (Exception ex) {}
							}
						});
				adb.setNegativeButton(R.string.cancel,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				adb.create().show();
    	} catch(Exception ex) {}
    }

    // When another app is the default SMS handler, its package is saved for openSmsDefaultChooser
    // to restore later and the takeover prompt is shown; a null default, or this app already being
    // default, does nothing.
    @SuppressLint("NewApi")
    protected static void checkDefaultSmsApp(final Activity activity) {
    	try {
			String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(activity);
			if (defaultSmsApp!=null) {
    			if (!defaultSmsApp.contentEquals("com.valvorio.optimizer")) {
    				putStringPreference(activity,"default_sms_app",defaultSmsApp);
    				showSmsDefaultDialog(activity);
    			}
			}
    	} catch(Exception ex) {}
    }
    
    // Below API 11 it reads the older text clipboard, otherwise the first item of the primary
    // clip. No clip, or a first item without text, throws inside the try and the empty string set
    // at the start is returned.
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	protected static String getClipboardText(Activity activity) {
    	String pastedText = "";
        try 
        {
            if (Build.VERSION.SDK_INT < 11) 
            {
                android.text.ClipboardManager clip = (android.text.ClipboardManager) activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if(clip.getText() != null) {
                	pastedText = clip.getText().toString();
                } else {
                	pastedText = "";
                }
            } 
            else 
            {
                android.content.ClipboardManager clip = (android.content.ClipboardManager) activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (clip.getPrimaryClip().getItemAt(0) != null) {
                	pastedText = clip.getPrimaryClip().getItemAt(0).getText().toString();
                } else {
                	pastedText = "";
                }
            }
            
            if (pastedText ==null) {
            	pastedText = "";
            }
        } 
        catch (Exception e) {
        	if (pastedText ==null) {
            	pastedText = "";
            }
        }
        
        return pastedText;
    }
    
    // Replaces the clip with empty plain text instead of removing it, so later reads see an empty
    // string.
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	protected static void clearClipboard(Activity activity) {
    	 try {
    		 if (Build.VERSION.SDK_INT>=11) {
    			 android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); 
    			 clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
    		 } else {
    			 ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); 
    			 clipboard.setText(""); 
    		 }
    	 } catch (Exception ex) {}
    }
    
    // Accepts a typed code; only the four exact spellings checked below set the "ads" preference
    // to false, which the interstitial checks read, and then show a restart notice. Any other
    // input just closes the dialog. The soft keyboard is forced visible when the dialog opens.
    public static void showAdsUnlockDialog(final Activity context) {
		final Dialog dialog =new Dialog(context);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    Button btn = (Button) dialog.findViewById(R.id.button1);
			
			final EditText text = (EditText) dialog.findViewById(R.id.editText1);
					
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						String code = text.getText().toString();
						if (code.contentEquals("unlockcode")||code.contentEquals("Unlockcode")||code.contentEquals("UnlockCode")||
								code.contentEquals("UNLOCKCODE")) {
							OptimizerUtils.putBooleanPreference(context,"ads",false);
							OptimizerUtils.showMessageDialog(context,"Ads are disabled. Please restart your app.",false);
						}
					} catch (Exception ex) {}
					dialog.dismiss();
				}
			});
			Button btn2 = (Button) dialog.findViewById(R.id.button2);
			btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
		      });
			applyButtonTypeface(btn,context);
			applyButtonTypeface(btn2,context);
			applyTypeface((TextView) dialog.findViewById(R.id.textView1),context);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch (Exception ex) {}
	}
    
    // Lists the folder of each persisted tree grant, one per line, by decoding the URI and keeping
    // the text after its last ':' with a leading slash; a grant for a whole volume therefore shows
    // as "/". With no grants it shows "No path".
    @SuppressLint("NewApi")
	public static void showWritePermissionInfo(Activity activity) {
    	try {
    		String permissionInfo = "";
			List<UriPermission> persistedUriPermissions = activity.getContentResolver().getPersistedUriPermissions();
			if (persistedUriPermissions.size()>0) {
				for (UriPermission uriPermission: persistedUriPermissions) {
					String decodedUri = URLDecoder.decode(uriPermission.getUri().toString(),"UTF-8");
					String path = "/"+decodedUri.substring(decodedUri.lastIndexOf(':')+1, decodedUri.length());
					permissionInfo = permissionInfo + path + "\n";
				}
			}
    		
    		if (permissionInfo.contentEquals("")) {
    			permissionInfo = "No path";
    		}
    		
    		showMessageDialog(activity,activity.getString(R.string.write_permission)+":\n\n"+permissionInfo,false);
    	} catch (Exception ex) {}
    }
    
    // Explains storage access and, on API 21 and later, opens the system folder picker with
    // request code 42, whose chosen tree the calling activity receives in onActivityResult. On
    // older releases the OK button only closes the dialog.
    public static void showLollipopStorageDialog(final Activity activity) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_2);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    TextView mess = (TextView) dialog.findViewById(R.id.dMessage);
		    mess.setText(R.string.lollipop_info);
		
		    Button button = (Button) dialog.findViewById(R.id.button1);
		    button.setText(R.string.ok);
		    button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						if (Build.VERSION.SDK_INT>=21) {
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
							activity.startActivityForResult(intent, 42);
						}
					} catch (Exception ex) {
						Toast.makeText(activity, activity.getString(R.string.failed), Toast.LENGTH_LONG).show();
					}
					dialog.dismiss();
				}
			});
		    Button button2 = (Button) dialog.findViewById(R.id.button2);
		    button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		    applyButtonTypeface(button,activity);
		    applyButtonTypeface(button2,activity);
		    applyTypeface((TextView) dialog.findViewById(R.id.app_name),activity);
		    applyTypeface(mess,activity);
		    dialog.show();
		} catch(Exception e){}
	}
	
    // Maps a file path to a DocumentFile inside one of the persisted tree grants. The volume root
    // from listUniqueStorageDirsStripped is removed first, leaving a volume-relative path such as
    // "/DCIM/Camera". For each grant whose folder, decoded as in showWritePermissionInfo, prefixes
    // that path, the segments after the granted folder are resolved in turn with findFile. Returns
    // null when no grant covers the path or any step throws.
    @TargetApi(21)
	public static DocumentFile findDocumentFileForPath(String filePath,Context context) {
    	try {
    		ArrayList<String> storageDirs = listUniqueStorageDirsStripped(context);
    		String pathToSearch = filePath;
    		
    		for(String path: storageDirs) {
    			if (pathToSearch.startsWith(path)) {
    				pathToSearch = pathToSearch.replaceFirst(path, "");
    			}
    		}
    		
    		// Only the volume root itself becomes empty after stripping; "/" lets it match a grant
    		// for the whole volume.
    		if (pathToSearch.contentEquals(""))
    			pathToSearch = "/";
    		
    		DocumentFile foundFile = null;
    		List<UriPermission> persistedUriPermissions = context.getContentResolver().getPersistedUriPermissions();
    		if (persistedUriPermissions.size()>0) {
    			for (UriPermission uriPermission: persistedUriPermissions) {
					String decodedUri = URLDecoder.decode(uriPermission.getUri().toString(),"UTF-8");
					String path = "/"+decodedUri.substring(decodedUri.lastIndexOf(':')+1, decodedUri.length());
					if (pathToSearch.startsWith(path)) {
						// Walk for grant "/DCIM" and path "/DCIM/Camera": the parts are "", "DCIM"
						// and "Camera"; the empty part is skipped, "DCIM" builds "//DCIM", trimmed
						// to "/DCIM", and "Camera" is then looked up under the tree root.
						String[] pathParts = pathToSearch.split("/");
						String currentPath = "/";
						for (String part: pathParts) {
							if (currentPath.contentEquals(path)) {
								if (foundFile==null) {
									foundFile = DocumentFile.fromTreeUri(context, uriPermission.getUri()).findFile(part);
								} else {
									foundFile = foundFile.findFile(part);
								}
							} else {
								if (!part.contentEquals("")) {
									currentPath = currentPath + "/" + part;
									if (currentPath.startsWith("//")) {
										currentPath = currentPath.substring(1, currentPath.length());
									}
								}
							}
						}
						// When nothing was found but the walk reached the granted folder, the tree
						// root becomes the result. If the last segment sits directly below the
						// granted folder, as "/DCIM/New" under grant "/DCIM", a directory with
						// that name is created in the tree while the tree root stays the result.
						if (foundFile==null) {
							if(currentPath.contentEquals(path)) {
								foundFile =  DocumentFile.fromTreeUri(context, uriPermission.getUri());
								File file = new File(pathToSearch);
								if ((currentPath+"/"+file.getName()).contentEquals(pathToSearch)) {
									foundFile.createDirectory(file.getName());
								}
							}
						}
					}
					// A whole-volume path under a whole-volume grant returns the tree root at
					// once; otherwise the first grant that produced a document wins and later
					// grants are not examined.
					if (pathToSearch.contentEquals("/")&&path.contentEquals("/")) {
						return DocumentFile.fromTreeUri(context, uriPermission.getUri());
					} else {
						if (foundFile!=null)
							return foundFile;
					}
				}
    		}
    	} catch (Exception e) {}
    	return null;
    }
    
    // Creates newFile in the granted tree and copies f into it. True means the document was
    // created and the copy finished; any failure returns false.
    @TargetApi(21)
	public static boolean copyFileToSaf(File f,File newFile,Context context) {
		boolean result = false;
		DocumentFile createdFile = null;
		try {
			InputStream is = new FileInputStream(f);
			// If no grant covers the parent, docForPath is null and createFile throws, which takes
			// the false path below.
			DocumentFile docForPath = findDocumentFileForPath(newFile.getParent(), context);
			createdFile = docForPath.createFile("*/*", newFile.getName());
			OutputStream fos = context.getContentResolver().openOutputStream(createdFile.getUri());
			byte[] buffer = new byte[4096];
			int length;
			while ( (length = is.read(buffer)) > 0) { 
				fos.write(buffer, 0, length); 
			}
			is.close();
			fos.close();
		} catch(Exception e) {
			try {
				StringWriter errors = new StringWriter();
		        e.printStackTrace(new PrintWriter(errors));
		        // Security and permission errors both return false, the same value as the
		        // fall-through after them.
		        if(errors.toString().contains("java.lang.SecurityException")) {
		        	return result;
		        }
		        
		        if(errors.toString().contains("Permission denied")) {
		        	return result;
		        }
			} catch(Exception ex) {}
			return result;
		}
		if (createdFile!=null)
			result = true;
	    return result;
	}
    
    // Same as launchApp but with a PackageManager supplied by the caller.
    protected static void launchPackage(Activity activity,String pkgName,PackageManager packageManager) {
    	try {
    		Intent pkg = packageManager.getLaunchIntentForPackage(pkgName);
    		if(pkg!=null)
    			activity.startActivity(pkg);
    	} catch (Exception e) {}
    }
    
	// Takes the text after "details?id=" up to the first '&': a listing URL ending in
	// "details?id=com.example.app&hl=en" gives "com.example.app". Without the marker parts[1] is
	// out of range and the empty string is returned.
	protected static String extractPackageFromUrl(String playUrl) {
		String packageName = "";
		try {
			String[] parts = playUrl.split("details\\?id=");
			packageName = parts[1];
			if (packageName.indexOf('&')>-1)
				packageName = packageName.substring(0, packageName.indexOf('&'));
		} catch (Exception ex) {}
		
		return packageName;
	}
	
	// Inflates toast_layout, renders message as HTML in the shared font and shows it for the long
	// duration at the given gravity and vertical offset.
	public static void showCustomToast(Activity activity,String message,int gravity,int y) {
		try {
	    	final View src = activity.getLayoutInflater().inflate(R.layout.toast_layout,(ViewGroup) activity.findViewById(R.id.toast_layout_root));
	    	TextView text = (TextView) src.findViewById(R.id.toasttext);
	    	applyTypeface(text,activity);
	    	text.setText(Html.fromHtml(message));
	    	Toast toast=new Toast(activity);     
	    	toast.setGravity(gravity, 0, y);
	    	toast.setDuration(Toast.LENGTH_LONG);
	    	toast.setView(src);
	    	toast.show();
		} catch (Exception e) {}
    }
	
	// Reads thermal zone 0 through the shell and returns degrees Celsius. The second path is tried
	// only when the first command returns null. Readings above 1000 are taken as millidegrees, so
	// 42000 becomes 42, while a plain 42 is returned as is; missing or non-numeric output gives 0.
	public static int getCpuTemperature() {
		int temp = 0;
		try {
			ArrayList<String> tempInfo = ShellUtils.runCommand(new String[] {"sh","-c","cat /sys/class/thermal/thermal_zone0/temp"});
			if (tempInfo==null) {
				tempInfo = ShellUtils.runCommand(new String[] {"sh","-c","cat /sys/devices/virtual/thermal/thermal_zone0/temp"});
			}
			if (tempInfo!=null&&tempInfo.size()>0) {
				temp = parseIntOrDefault(tempInfo.get(0), 0);
				if (temp>1000)
					temp = temp / 1000;
			}
		} catch(Exception e) {}
		return temp;
	}
	
	// Upper-cases only the first character: "hello world" gives "Hello world"; null or empty input
	// gives "".
	public static String capitalize(String string) {
		try {
			if (string == null || 
			    string.length() == 0) 
			{
			   return "";
			} else {
				char c = string.charAt(0);
				if (!Character.isUpperCase(c)) {
					return Character.toUpperCase(c) + string.substring(1);
				}
				return string;
			}
		} catch (Exception e) {
			return "";
		}
	}
	
	// Maps the API level to a release name by thresholds checked from highest to lowest, so 25
	// gives "NOUGAT" and 28 gives "OREO"; levels below 9 give an empty string.
	public static String getAndroidVersionName() {
		String androidOSVERSION = "";
		try {
			if (Build.VERSION.SDK_INT >= 26) {
				androidOSVERSION = "OREO";
			} else if (Build.VERSION.SDK_INT >= 24) {
				androidOSVERSION = "NOUGAT";
	        } else if (Build.VERSION.SDK_INT >= 23) {
	        	androidOSVERSION = "MARSHMALLOW";
	        } else if (Build.VERSION.SDK_INT >= 21) {
	        	androidOSVERSION = "LOLLIPOP";
	        } else if (Build.VERSION.SDK_INT >= 19) {
	        	androidOSVERSION = "KITKAT";
	        } else if (Build.VERSION.SDK_INT >= 16) {
	        	androidOSVERSION = "JELLY BEAN";
	        } else if (Build.VERSION.SDK_INT >= 14) {
	        	androidOSVERSION = "ICE CREAM SANDWICH";
	        } else if (Build.VERSION.SDK_INT >= 11) {
	        	androidOSVERSION = "HONEYCOMB";
	        } else if (Build.VERSION.SDK_INT >= 9) {
	        	androidOSVERSION = "GINGERBREAD";
	        }
		} catch (Exception e) {}
        
		return androidOSVERSION;
	}
	
	// LTE, eHRPD and HSPA+ (network types 13 to 15) are checked only on the API levels that
	// define them.
	@SuppressLint("NewApi")
	public static String getNetworkTypeName(TelephonyManager telephonyManager) {
		String typeName = "Unknown";
		try { 
		 int networkType = telephonyManager.getNetworkType();
		 // Constants present on every supported API level are matched as cases; the rest are
		 // compared in the default branch, where break leaves the switch as soon as a name is set.
		 switch (networkType) {
	     case TelephonyManager.NETWORK_TYPE_UNKNOWN:
	    	 typeName = "Unknown";
	         break;
	     case TelephonyManager.NETWORK_TYPE_GPRS:
	    	 typeName = "GPRS";
	         break;
	     case TelephonyManager.NETWORK_TYPE_EDGE:
	    	 typeName = "EDGE";
	         break;
	     case TelephonyManager.NETWORK_TYPE_UMTS:
	    	 typeName = "UMTS";
	         break;
	     case TelephonyManager.NETWORK_TYPE_HSDPA:
	    	 typeName = "HSDPA";
	         break;
	     case TelephonyManager.NETWORK_TYPE_CDMA:
	    	 typeName = "CDMA";
	         break;
	     case TelephonyManager.NETWORK_TYPE_EVDO_0:
	    	 typeName = "EVDO rev. 0";
	         break;
	     case TelephonyManager.NETWORK_TYPE_EVDO_A:
	    	 typeName = "EVDO rev. A";
	         break;
	     case TelephonyManager.NETWORK_TYPE_1xRTT:
	    	 typeName = "1xRTT";
	         break;
	     case TelephonyManager.NETWORK_TYPE_HSUPA:
	    	 typeName = "HSUPA";
	         break;
	     case TelephonyManager.NETWORK_TYPE_HSPA:
	    	 typeName = "HSPA";
	         break;
	     case TelephonyManager.NETWORK_TYPE_IDEN:
	    	 typeName = "iDen";
	         break;
	     case TelephonyManager.NETWORK_TYPE_EVDO_B:
	    	 typeName = "EVDO rev. B";
	         break;
	     default: 
	    	 if (Build.VERSION.SDK_INT >= 11) {
	    		 if (networkType==TelephonyManager.NETWORK_TYPE_EHRPD) {
	    			 typeName = "eHRPD";
	    			 break;
	    		 }
	    		 if (networkType==TelephonyManager.NETWORK_TYPE_LTE) {
	    			 typeName = "LTE";
	    			 break;
	    		 }
	    	 }
	    	 // Anything still unmatched there, including newer network types, is reported as
	    	 // "Unknown".
	    	 if (Build.VERSION.SDK_INT >= 13 && networkType==TelephonyManager.NETWORK_TYPE_HSPAP) {
	    		 typeName = "HSPA+";
	    	 } else {
	    		 typeName = "Unknown";
	    	 }
	    	 break;
	    }
	 } catch(Exception e) {}
	 return typeName;
	}
	
	// 2.4 GHz channels are 5 MHz apart from 2412, so 2437 gives channel 6, apart from 2484,
	// which is channel 14. 5 GHz counts from 5170 as channel 34, so 5180 gives 36. Other values
	// give -1.
	public static int frequencyToChannel(int freq) {
	    if (freq >= 2412 && freq <= 2484) {
	        return freq == 2484 ? 14 : (freq - 2412) / 5 + 1;
	    } else if ( freq >= 5170 &&  freq <= 5825) {
	        // Integer division maps a frequency between channels to the lower channel, so 5172
	        // gives 34.
	        return (freq - 5170) / 5 + 34;
	    } else {
	        return -1;
	    }
	}
	
	public static String intToIpAddress(int addr) {
        byte[] addressBytes = BigInteger.valueOf(
            ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ?
            Integer.reverseBytes(addr) : addr).toByteArray();
         String ipString = "";
         try {
           ipString = InetAddress.getByAddress(addressBytes).getHostAddress();
         } catch (Exception ex) {}
           
         return ipString;
    }
	
    // Calls ConnectivityManager.getProxy through reflection and returns host, port and exclusion
    // list as strings via readProxyProperties. Null means no proxy, no host, or that the method or
    // the ProxyProperties class is missing on this release.
    public static String[] getProxySettings(Context context) {
        String[] data = null;
        try {
            Method getProxy = ConnectivityManager.class.getMethod("getProxy");

            Object proxy = getProxy.invoke(
                    (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE));

            data = proxy == null ? null : readProxyProperties(proxy);
        } catch (NoSuchMethodException e) {

        } catch (Exception e) {}
        return data;
    }
    // Reads the three values from android.net.ProxyProperties by reflection; a null host makes the
    // whole result null, so callers never get a port without a host. The port is turned into text,
    // so a missing one shows as "null".
    private static String[] readProxyProperties(Object proxy)
            throws ClassNotFoundException ,
            IllegalAccessException, 
            NoSuchMethodException, 
            InvocationTargetException {
        String[] data = new String[3];
 
        Class proxyClass = Class.forName("android.net.ProxyProperties");
        data[0] = (String) proxyClass.getMethod("getHost").
                invoke(proxy);
        data[1] = String.valueOf((Integer) proxyClass.getMethod(
                "getPort").invoke(proxy));
        data[2] = (String) proxyClass.getMethod("getExclusionList").
                invoke(proxy);
 
        return data[0] == null ? null : data;
    }
    
    // True when Class.forName can load the name; loading this way also runs the class's static
    // initializer.
    protected static boolean isClassAvailable(String classname) {
    	boolean classPresent = false;
    	try {
	    	Class.forName(classname);
	    	classPresent = true;
    	} catch (ClassNotFoundException e) {
    		
    	} catch (Exception e) {}
    	return classPresent;
    }
    
    // returns screen size in inches
    public static double getScreenDiagonalInches(Activity activity) {
    	// Divides pixel width and height by the horizontal and vertical dpi and applies
    	// Pythagoras: 1080×1920 at 440 dpi gives 2.45 and 4.36 inches and a diagonal of about 5.0
    	// inches. Any failure returns 0.0.
    	double diagonal = 0.0;
    	try {
			// Compute screen size
	    	DisplayMetrics dm = new DisplayMetrics();
	        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	        float screenWidth  = dm.widthPixels;
	        float screenHeight = dm.heightPixels;
	        float xdpi = dm.xdpi;
	        float ydpi = dm.ydpi;
	        float xInches = screenWidth/xdpi;
	        float yInches = screenHeight/ydpi;
	        diagonal = Math.sqrt(yInches * yInches + xInches * xInches);
    	} catch (Exception ex) {}
        return diagonal;
    }
    
    // Lets the user choose the storage target kept in "storage_location": the first text stores 0
    // and shows the SD card marker; the second stores 1 and shows the drive marker only when a
    // drive account name is saved, otherwise it opens PrefsActivity with connectDriveOnOpen set.
    // After a change the app manager's state is reset and its installed tab reloaded.
    @SuppressLint("NewApi")
	protected static void showStorageLocationDialog(final Activity activity, final AppManagerListActivity appManager) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_17);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    
		    TextView localStorageText = (TextView) dialog.findViewById(R.id.textview1);
		    localStorageText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					putIntPreference(activity,"storage_location",0);
		    		((ImageView)activity.findViewById(R.id.sdcard_ind)).setVisibility(View.VISIBLE);   
		    		((ImageView)activity.findViewById(R.id.googledrive_ind)).setVisibility(View.INVISIBLE);
		    		appManager.resetState();
		    		appManager.installedTab=false;
        			appManager.tabInstalled(null);					        
					dialog.cancel();
				}
			});
		    
		    TextView googleDriveText = (TextView) dialog.findViewById(R.id.textview2);
		    googleDriveText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (getStringPreference(activity,"google_drive_username",null)!=null) {
						((ImageView)activity.findViewById(R.id.sdcard_ind)).setVisibility(View.INVISIBLE);   
			    		((ImageView)activity.findViewById(R.id.googledrive_ind)).setVisibility(View.VISIBLE);
			    		putIntPreference(activity,"storage_location",1);
        				appManager.resetState(); 
		        		appManager.installedTab=false;
        				appManager.tabInstalled(null);
					} else {
						OptimizerSettings.connectDriveOnOpen = true;
			        	activity.startActivity(new Intent(activity,PrefsActivity.class));
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
					dialog.cancel();					
				}
			});
		    
		    dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialogInterface, int keyCode,
	                    KeyEvent event) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                    if (event.getAction() == KeyEvent.ACTION_UP
	                            && !event.isCanceled()) {
	                        dialogInterface.cancel();
	                        return true;
	                    }
	                }
	                return false; 
	            }
	        });
		    dialog.show();
		} catch(Exception e){
		
		}
	}
	
	// Sends a GET to the revoke endpoint, which a "drive_revoke_url" preference can override, with
	// the token as a query parameter, and returns true only for HTTP 200. No request is made
	// without a connected network. On the main thread this blocking call throws on newer releases,
	// and that, like any other failure, yields false.
	public static boolean revokeGoogleToken(Context context,String accessToken) {
		ConnectivityManager connectivityManager 
        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo!=null&&activeNetworkInfo.isConnected()) {
			try {
			    URL url = new URL(getStringPreference(context,"drive_revoke_url","https://accounts.google.com/o/oauth2/revoke")+"?token=" + accessToken);

			    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			    connection.setConnectTimeout(3000);
			    connection.setRequestMethod("GET");
			    connection.connect();
			    if (connection.getResponseCode()==HttpURLConnection.HTTP_OK) {
			    	return true;
			    } else {
			    	return false;
			    }
			} catch(Exception e) {}
		}
		return false;
	}
	
	/*
	 * Helper method to return app data directory
	 */
	public static String getAppDataDirectory(Context context) {
		String dbPath = null;
		try {
			File dbDir = null;
			if (isExternalStorageMounted()) {
		        if (Build.VERSION.SDK_INT >= 19) { 
		        	dbPath = context.getExternalFilesDir(null)+"/.valvorio.optimizer";
		            dbDir = new File(dbPath);
		        } else {
		        	dbPath = Environment.getExternalStorageDirectory().toString()+"/.valvorio.optimizer";
		            dbDir = new File(dbPath);
		        }
		        if(dbDir!=null) {
			        if (!dbDir.exists()) {
			        	dbDir.mkdirs();
			        }
		        }
		    } else {
		        dbPath = context.getFilesDir().getPath();
		    }
		} catch (Exception e) {
			dbPath = null;
		}
		return dbPath;
	}

	// Shows showOptimizeDialog only when the bundle carries a "message" string; a null bundle ends
	// in the catch.
	protected static void showMessageFromBundle(final Activity activity,Bundle b) {
		try {
			if (b.getString("message")!=null) {
				showOptimizeDialog(activity,b.getString("message"));
			}
		} catch (Exception e) {
			
		}
	}
	
	// Yes sets the shared cleanMemory flag and opens OptimizeActivity; the other button closes
	// this dialog and opens the about dialog instead.
	protected static void showOptimizeDialog(final Activity activity,String message) {
		final Dialog dialog =new Dialog(activity);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_2);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		    TextView dMes = (TextView) dialog.findViewById(R.id.dMessage);
		    dMes.setText(Html.fromHtml("<br>"+message+"<br>"));
		    
			Button btn2 = (Button) dialog.findViewById(R.id.button1);
			btn2.setText(R.string.yes);
			btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						OptimizerSettings.cleanMemory = true;
			    		activity.startActivity(new Intent(activity,OptimizeActivity.class));
				    	activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					} catch (Exception ex) {}
					dialog.dismiss();
				}
			});
			
			Button btn = (Button) dialog.findViewById(R.id.button2);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					OptimizerUtils.showAboutDialog(activity);
				}
			});		
			
			applyButtonTypeface(btn2,activity);
			applyButtonTypeface(btn,activity);
		    applyTypeface((TextView) dialog.findViewById(R.id.app_name),activity);
		    applyTypeface(dMes,activity);
		    dialog.show();
		} catch(Exception e){
		
		}
	}
	
	// Both inputs are in megabytes, so the ratio has no unit: 2048 total and 512 available give
	// 100 − round(25.0) = 75.
	public static int getRamUsedPercent(Context context) {
		int percentRam = 0;
		try {
			long totalRAM = getTotalMemory(context);
			long availableRAM = getAvailableMemory(context);
			percentRam = 100-(Math.round(((float)availableRAM/(float)totalRAM)*100));
		} catch (Exception e) {}
		
		return percentRam;
	}
	
	// Shares shareString followed by the store link through the first installed of four social
	// packages, checked in a fixed order that differs from the main screen's. If that app is
	// installed but not launchable, or none is installed, it falls back to the generic chooser,
	// which carries only the link and not shareString.
	public static void shareToSocialApps(Activity activity,String shareString) {
		try {
	    	if (isPackageInstalled("com.facebook.lite",activity)) {
	    		if (activity.getPackageManager().getLaunchIntentForPackage("com.facebook.lite")!=null) {
	    			Intent shareIntent = new Intent();
				    shareIntent.setAction(Intent.ACTION_SEND);
				    shareIntent.setPackage("com.facebook.lite");
				    shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, "Mobile Optimizer");    
				    shareIntent.setType("text/plain");
				    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString+" https://play.google.com/store/apps/details?id=com.valvorio.optimizer");
				    activity.startActivity(shareIntent);
				    ((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
				            .setCategory("Share")
				            .setAction("Facebook Lite Share")
				            .setLabel("Facebook Lite help friends")
				            .setValue(1)
				            .build());
	    		} else {
	    			shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
	    		}
			} else if (isPackageInstalled("com.facebook.katana",activity)) {
	    		if (activity.getPackageManager().getLaunchIntentForPackage("com.facebook.katana")!=null) {
	    			Intent shareIntent = new Intent();
				    shareIntent.setAction(Intent.ACTION_SEND);
				    shareIntent.setPackage("com.facebook.katana");
				    shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, "Mobile Optimizer");    
				    shareIntent.setType("text/plain");
				    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString+" https://play.google.com/store/apps/details?id=com.valvorio.optimizer");
				    activity.startActivity(shareIntent);
				    ((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
				            .setCategory("Share")
				            .setAction("Facebook Share")
				            .setLabel("Facebook help friends")
				            .setValue(1)
				            .build());
	    		} else {
	    			shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
	    		}
			} else if (isPackageInstalled("com.google.android.apps.plus",activity)) {
	    		if (activity.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.plus")!=null) {
	    			Intent shareIntent = new Intent();
				    shareIntent.setAction(Intent.ACTION_SEND);
				    shareIntent.setPackage("com.google.android.apps.plus");
				    shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, "Mobile Optimizer");    
				    shareIntent.setType("text/plain");
				    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString+" https://play.google.com/store/apps/details?id=com.valvorio.optimizer");
				    activity.startActivity(shareIntent);
				    ((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
				            .setCategory("Share")
				            .setAction("Google+ Share")
				            .setLabel("Google+ help friends")
				            .setValue(1)
				            .build());
	    		} else {
	    			shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
	    		}
			} else if (isPackageInstalled("com.twitter.android",activity)) {
	    		if (activity.getPackageManager().getLaunchIntentForPackage("com.twitter.android")!=null) {
	    			Intent shareIntent = new Intent();
				    shareIntent.setAction(Intent.ACTION_SEND);
				    shareIntent.setPackage("com.twitter.android");
				    shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, "Mobile Optimizer");    
				    shareIntent.setType("text/plain");
				    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString+" https://play.google.com/store/apps/details?id=com.valvorio.optimizer");
				    activity.startActivity(shareIntent);
				    ((AppAndroidOptimizer)activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
				            .setCategory("Share")
				            .setAction("Twitter Share")
				            .setLabel("Twitter help friends")
				            .setValue(1)
				            .build());
	    		} else {
	    			shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
	    		}
			} else {
				shareApp(activity, "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",activity.getString(R.string.app_name));
			}
    	} catch (Exception e) {}
	}
	
	// Posts a custom-layout notification with ID 0 that opens MainActivity carrying the junk size
	// and hint text; FLAG_UPDATE_CURRENT refreshes those extras on an existing PendingIntent with
	// request code 0, and auto-cancel removes the notification when tapped.
	public static void showJunkNotification(Context context,String junkSize) {
		try {
			RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.clean_junk_notif);
			String junkText = context.getString(R.string.junk_found);
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("totalJunkSize",junkSize);
			intent.putExtra("text",context.getString(R.string.tap_to_clean));
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			NotificationCompat.Builder b = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
			        .setTicker(junkSize+" "+junkText+"!")
			        .setAutoCancel(true)
			        .setContentIntent(pIntent).setContent(contentView);		
			contentView.setImageViewResource(R.id.imagenotileft, R.drawable.junk_clean_notif_icon);
			contentView.setTextViewText(R.id.title1, junkSize);
			contentView.setTextViewText(R.id.title2, junkText+"!");
			contentView.setTextViewText(R.id.text, context.getString(R.string.tap_to_clean));    
			contentView.setTextViewText(R.id.imagenotiright, context.getString(R.string.clean));
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(0, b.build());
		} catch (Exception e) {}
	}
	
	// Same layout as the junk notification but with notification ID and request code 1;
	// showTempNotification uses the same pair, so each replaces the other's notification and its
	// PendingIntent extras.
	public static void showRamNotification(Context context,String totalRamSize) {
		try {
			RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.clean_junk_notif);
			String junkText = context.getString(R.string.ram_used);
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("totalRamSize",totalRamSize);
			intent.putExtra("text",context.getString(R.string.tap_to_boost));
			PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			NotificationCompat.Builder b = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
			        .setTicker(totalRamSize+" "+junkText+"!")
			        .setAutoCancel(true)
			        .setContentIntent(pIntent).setContent(contentView);		
			contentView.setImageViewResource(R.id.imagenotileft, R.drawable.boost_notif);
			contentView.setTextViewText(R.id.title1, totalRamSize);
			contentView.setTextViewText(R.id.title2, junkText+"!");
			contentView.setTextViewText(R.id.text, context.getString(R.string.tap_to_boost));    
			contentView.setTextViewText(R.id.imagenotiright, context.getString(R.string.boost));
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(1, b.build());
		} catch (Exception e) {}
	}
	
	// The cpuTemp extra is the fixed text "50", not a measured reading; the warning text fills
	// title1 and title2 is cleared.
	public static void showTempNotification(Context context) {
		try {
			RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.clean_junk_notif);
			String junkText = context.getString(R.string.cpu_overheating);
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("cpuTemp","50");
			intent.putExtra("text",context.getString(R.string.tap_to_cool));
			PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			NotificationCompat.Builder b = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
			        .setTicker(junkText)
			        .setAutoCancel(true)
			        .setContentIntent(pIntent).setContent(contentView);		
			contentView.setImageViewResource(R.id.imagenotileft, R.drawable.temp_notif);
			contentView.setTextViewText(R.id.title1, junkText);
			contentView.setTextViewText(R.id.title2, "");
			contentView.setTextViewText(R.id.text, context.getString(R.string.tap_to_cool));    
			contentView.setTextViewText(R.id.imagenotiright, context.getString(R.string.cool));
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(1, b.build());
		} catch (Exception e) {}
	}

	// Adds the subtitle on a new line in a smaller font; API 24 and later pass
	// FROM_HTML_MODE_COMPACT, older releases use the one-argument fromHtml. Both strings are
	// inserted as HTML, so markup inside them is interpreted.
	@SuppressWarnings("deprecation")
	public static void setHtmlTextWithSubtitle(TextView view,String text,String subtext) {
		try {
			if (Build.VERSION.SDK_INT>=24) {
				view.setText(Html.fromHtml(text+"<br><small>"+subtext+"</small>",Html.FROM_HTML_MODE_COMPACT));
			} else {
				view.setText(Html.fromHtml(text+"<br><small>"+subtext+"</small>"));
			}
		} catch(Exception e) {}
	}
	
	// Same version split as setHtmlTextWithSubtitle, for a single HTML string.
	@SuppressWarnings("deprecation")
	public static void setHtmlText(TextView view,String text) {
		try {
			if (Build.VERSION.SDK_INT>=24) {
				view.setText(Html.fromHtml(text,Html.FROM_HTML_MODE_COMPACT));
			} else {
				view.setText(Html.fromHtml(text));
			}
		} catch(Exception e) {}
	}
	
	// Stores the three navigation buttons and their disabled twins in MainActivity's static
	// fields, which setNavigationState later toggles; tapping a disabled twin moves the pager to
	// page 0, 1 or 2. Tool and feature listeners are attached one second later through a Handler
	// on the calling thread, so this must run on the UI thread.
	public static void setupMainNavigation(final Activity activity,final ViewPager pager) {
		try {
			MainActivity.homeButton = (ImageButton) activity.findViewById(R.id.home_btn);
			MainActivity.homeButtonDisabled = (ImageButton) activity.findViewById(R.id.home_btn_disabled);		
			MainActivity.homeButtonDisabled.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		pager.setCurrentItem(0);
	        	}
	        });
	        MainActivity.toolsButton = (ImageButton) activity.findViewById(R.id.tools_btn);
	        MainActivity.toolsButtonDisabled = (ImageButton) activity.findViewById(R.id.tools_btn_disabled);
	        MainActivity.toolsButtonDisabled.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		pager.setCurrentItem(1);
	        	}
	        });
	        MainActivity.settingsButton = (ImageButton) activity.findViewById(R.id.settings_btn);
	        MainActivity.settingsButtonDisabled = (ImageButton) activity.findViewById(R.id.settings_btn_diabled);
	        MainActivity.settingsButtonDisabled.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		pager.setCurrentItem(2);
	        	}
	        });
	        // Below API 21 the usage-stats entry is hidden after 500 ms; from API 21 on it stays
	        // and opens AppUsageStatsActivity.
	        if (Build.VERSION.SDK_INT<21) {
	        	new Handler().postDelayed(new Runnable() {
	    			public void run() {
	    				try {
	    					((TextView)activity.findViewById(R.id.tools_textView_112)).setVisibility(View.GONE);
	    				} catch (Exception e) {}
	    			}
	    		}, 500);    
	        }
	        // All remaining listeners sit in one try, so the first view still missing when the
	        // delay ends throws and every listener after it in this block is left unset.
	        new Handler().postDelayed(new Runnable() {
    			public void run() {
    				try {
			        ((TextView)activity.findViewById(R.id.tools_textView_112)).setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) {
			        		if (Build.VERSION.SDK_INT>=21) {
			        			try {
			        				((TextView)activity.findViewById(R.id.tools_textView_112)).setText(activity.getString(R.string.apps_usage));
			        			} catch (Exception e) {}
					    		activity.startActivity(new Intent(activity,AppUsageStatsActivity.class));
								activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			        		}
			        	}
			        });
	        	    ((TextView)activity.findViewById(R.id.tools_textView_5)).setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) {
			        		activity.startActivity(new Intent(activity,AppGameBoostActivity.class));
							activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			        	}
			        });
	        	    ((TextView)activity.findViewById(R.id.tools_textView_2)).setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) {
			        		activity.startActivity(new Intent(activity,PrivacyCleanerActivity.class));
							activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			        	}
			        });
	        	    ((TextView)activity.findViewById(R.id.tools_textView_3)).setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) {
			        		activity.startActivity(new Intent(activity,BatteryTipsActivity.class));
							activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			        	}
			        });
	        	    ((TextView)activity.findViewById(R.id.tools_textView_4)).setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) {
			        		activity.startActivity(new Intent(activity,SysPhoneInfoActivity.class));
							activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			        	}
			        });
	        	    ((TextView)activity.findViewById(R.id.tools_textView_6)).setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) {
			        		OptimizerUtils.shareToSocialApps(activity, activity.getString(R.string.delete_junk_free_space));			        		
			        	}
			        });
	        	    ((TextView)activity.findViewById(R.id.tools_textView_4)).setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) {
			        		activity.startActivity(new Intent(activity,SysPhoneInfoActivity.class));
							activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			        	}
			        });
	        	    ((LinearLayout)activity.findViewById(R.id.memory_boost_element)).setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) {
			        		try {
		        				// Memory boost opens the app list unless "boosted_memory" holds a
		        				// timestamp less than 90,000 ms (90 s) old, in which case the
		        				// already-boosted screen opens. The default "1" and unparsable
		        				// values, read as 0, both count as long ago.
		        				if ((System.currentTimeMillis()-OptimizerUtils.parseLongOrDefault(OptimizerUtils.getStringPreference(activity,"boosted_memory","1"),0))>90000) {
		        					activity.startActivity(new Intent(activity,AppMemListActivity.class));
		  			        		activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		        				} else {
		        					Intent i = new Intent(activity,OKBoostedActivity.class);
		        	                i.putExtra("ops", 1);
		        					i.putExtra("boosted",true);
		        					activity.startActivity(i);
		        					activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		        				}
		        			} catch (Exception e) {
		        				activity.startActivity(new Intent(activity,AppMemListActivity.class));
		        			}
			        	}
			        });
	        	    ((LinearLayout)activity.findViewById(R.id.junk_files_element)).setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) {
			        		activity.startActivity(new Intent(activity,AppCacheListActivity.class));
							activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			        	}
			        });
	        	    ((LinearLayout)activity.findViewById(R.id.app_manager_element)).setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) {
			        		activity.startActivity(new Intent(activity,AppManagerListActivity.class));
							activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			        	}
			        });
	        	    ((LinearLayout)activity.findViewById(R.id.cpu_cooler_element)).setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) {
			        		activity.startActivity(new Intent(activity,CpuCoolDownActivity.class));
							activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			        	}
			        });
    				} catch (Exception e) {}
    			}
	        }, 1000);    
		} catch (Exception e) {}
	}
	
	// Shows the active variant of the selected button and the disabled twin of the others. The
	// three flags are applied in order, so if several are true the last wins; with none true
	// nothing changes. setupMainNavigation must have filled the static fields first, otherwise the
	// exception is swallowed.
	public static void setNavigationState(boolean homeSelected, boolean toolsSelected, boolean settingsSelected) {
		try {
			if (homeSelected) {
				MainActivity.homeButton.setVisibility(View.VISIBLE);
				MainActivity.homeButtonDisabled.setVisibility(View.GONE);
				MainActivity.toolsButton.setVisibility(View.GONE);
				MainActivity.toolsButtonDisabled.setVisibility(View.VISIBLE);
				MainActivity.settingsButton.setVisibility(View.GONE);
				MainActivity.settingsButtonDisabled.setVisibility(View.VISIBLE);
			}
			if (toolsSelected) {
				MainActivity.homeButton.setVisibility(View.GONE);
				MainActivity.homeButtonDisabled.setVisibility(View.VISIBLE);
				MainActivity.toolsButton.setVisibility(View.VISIBLE);
				MainActivity.toolsButtonDisabled.setVisibility(View.GONE);
				MainActivity.settingsButton.setVisibility(View.GONE);
				MainActivity.settingsButtonDisabled.setVisibility(View.VISIBLE);
			}
			if (settingsSelected) {
				MainActivity.homeButton.setVisibility(View.GONE);
				MainActivity.homeButtonDisabled.setVisibility(View.VISIBLE);
				MainActivity.toolsButton.setVisibility(View.GONE);
				MainActivity.toolsButtonDisabled.setVisibility(View.VISIBLE);
				MainActivity.settingsButton.setVisibility(View.VISIBLE);
				MainActivity.settingsButtonDisabled.setVisibility(View.GONE);
			}
		} catch (Exception e) {}
	}
	
	// Reveals the native-ad slot and adds an ad view 100 dp high whose width is the screen width
	// in dp minus the dimen3 padding on both sides, then starts loading with buildAdRequest. The
	// loading spinner hides on both success and failure, and a failed ad view is hidden. Returns
	// the view, or null if setup failed.
	public static NativeExpressAdView loadNativeAd(final Activity activity) {
		NativeExpressAdView loadedAdView = null;
		try {
        	ScrollView scrollView = (ScrollView) activity.findViewById(R.id.m_scrool);
        	scrollView.setVerticalScrollBarEnabled(false);
        	scrollView.setHorizontalScrollBarEnabled(false);
        	Display display = activity.getWindowManager().getDefaultDisplay();
        	DisplayMetrics outMetrics = new DisplayMetrics ();
        	display.getMetrics(outMetrics);
        	float density  = activity.getResources().getDisplayMetrics().density;
        	// Pixels to dp: 1080 px at density 3.0 is 360 dp; with dimen3 at 24 px (8 dp) the ad
        	// is 360 − 16 = 344 dp wide.
        	int screenWidth = (int) (outMetrics.widthPixels / density);
        	int paddingFix = (int) (activity.getResources().getDimension(R.dimen.dimen3)/density);
        	View line = activity.findViewById(R.id.line_for_anative_ad);
        	line.setVisibility(View.VISIBLE);
        	final RelativeLayout nativeLayout = (RelativeLayout) activity.findViewById(R.id.placefornativead);
        	nativeLayout.setVisibility(View.VISIBLE);
        	RelativeLayout.LayoutParams layoutParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        	final NativeExpressAdView adView = new NativeExpressAdView(activity);
        	adView.setAdSize(new AdSize(screenWidth-paddingFix*2, 100)); 
        	adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        	adView.setAdListener(new AdListener() {
	    	   @Override 
			   public void onAdLoaded() {
	    	    	try{
	    	    		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.placefornativead_progress_loader);
	    	    		progress.setVisibility(View.GONE);
	    	    	} catch(Exception e){}
	    	    }
		    	@Override 
    			public void onAdFailedToLoad(int errorCode){
    				try {
    					adView.setVisibility(View.GONE);
    					ProgressBar progress = (ProgressBar) activity.findViewById(R.id.placefornativead_progress_loader);
		    	    	progress.setVisibility(View.GONE);
    				} catch(Exception e) {}
    			}
		    });
        	nativeLayout.addView(adView,layoutParams);
        	adView.loadAd(OptimizerUtils.buildAdRequest());
        	loadedAdView = adView;
        } catch (Exception e) {}
		
		return loadedAdView;
	}
	
	// densityDpi / 160 is the scale factor, so 16 dp at 480 dpi is 48 px. The cast truncates: 10
	// dp at 420 dpi gives 26, not 26.25.
	public static int dpToPixels(int dp, Context context){
		int pixel = 0;
	    try {
	    	pixel = (int) (context.getResources().getDisplayMetrics().densityDpi / 160f * dp);
	    } catch (Exception e) {}
	    return pixel;
	}
	
	// Checks the usage-stats app-op for this uid and package.
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean hasUsageStatsPermission(Context context) {
	    AppOpsManager appOps = (AppOpsManager) context
	            .getSystemService(Context.APP_OPS_SERVICE);
	    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, 
	    		android.os.Process.myUid(), context.getPackageName());
	    // Only MODE_ALLOWED counts; MODE_DEFAULT, whose outcome depends on the declared
	    // permission, also returns false.
	    return (mode == AppOpsManager.MODE_ALLOWED);
	}
	
	// Prefers the network's country code except on CDMA phones, then falls back to the SIM's; only
	// a two-letter code is accepted, lower-cased with a fixed locale. Returns null when neither
	// source gives one.
	protected static String getCountryCode(Context context) {
        String countryCode = null;
        
        try {
            TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            
            if (tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode=tm.getNetworkCountryIso();
                
                if (countryCode!=null&&countryCode.length()==2) {
                    return(countryCode.toLowerCase(Locale.US));
                }
            }
            
            countryCode=tm.getSimCountryIso();
            
            if (countryCode!=null&&countryCode.length()==2) {
                return(countryCode.toLowerCase(Locale.US));
            }
        } catch (Exception e) {}
        
        return(null);
    }
	
	// Consent dialog that cannot be closed with Back or an outside touch. Accept closes it, sets
	// two parameters on a third-party SDK and initializes that SDK, then logs the choice; decline
	// only closes and logs. The third button enlarges the scroll area as showAboutDialog does,
	// replaces the short text with the full statement and hides itself.
	public static void showPrivacyDialog(final Activity context) {
		final Dialog dialog =new Dialog(context);
		try {
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_permission);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.native_background_v3);
		    
		    final TextView textview2 = (TextView)dialog.findViewById(R.id.textview2);
		   
		    textview2.setText("Accept our terms of how your data may be collected and used by the application.");
		    
		    final TextView policyLinkText = (TextView)dialog.findViewById(R.id.textview5);
		    policyLinkText.setText(Html.fromHtml("<u>Privacy Policy</u>"));
		    policyLinkText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent showprofile = new Intent(Intent.ACTION_VIEW,Uri.parse("http://policyhost.example/policy/privacy-policy-v5_2.html"));
						context.startActivity(showprofile);
				    } catch (Exception ex) {}
				}
			});
		    
		    Button btn1 = (Button)dialog.findViewById(R.id.button1);
		   
		    btn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					com.obletia.setup.SdkInitializer.setParam(com.obletia.params.ParamKey.SSAI, "1");
					com.obletia.setup.SdkInitializer.setParam(com.obletia.params.ParamKey.SSE, "1");
					com.obletia.setup.SdkInitializer.initializeWithKey(context, "true");
					try {
						((AppAndroidOptimizer)context.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
			            .setCategory("PermissionDialog")
			            .setAction("Choice")
			            .setLabel("Yes")
			            .setValue(1)
			            .build());
					} catch (Exception ex) {}
				}
			});
		    
		    Button btn2 = (Button)dialog.findViewById(R.id.button2);
		   
		    btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					try {
						((AppAndroidOptimizer)context.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
			            .setCategory("PermissionDialog")
			            .setAction("Choice")
			            .setLabel("No")
			            .setValue(1)
			            .build());
					} catch (Exception ex) {}
				}
			});
		    
		    final Button btn3 = (Button)dialog.findViewById(R.id.button3);
		   
		    btn3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						DisplayMetrics displaymetrics = new DisplayMetrics();
						context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
						int height = displaymetrics.heightPixels/3;
						if (context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
							height = displaymetrics.heightPixels/2;
						}
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, displaymetrics.heightPixels-height);
						ScrollView scroll = (ScrollView) dialog.findViewById(R.id.m_scrool);
						scroll.setLayoutParams(layoutParams);
					} catch (Exception e) {}
					textview2.setText("This Privacy Statement explains how we collect and share your information when you install or use our app.\n\n"
							+ "When you install our application we may automatically collect -anonymous- aggregated device data, including but not limited to:\n"
							+ "Information about the device, such as unique device identifier, IP address, Android ID,  type and model, device OS, a list of mobile applications installed on your device and other technical data about your device.\nThis means only usage data is collected, no personally identifiable information. \n\n"
							+ "We may share information with third-party companies, for purposes such as advertising and marketing, ad serving, market research, user trends and adoption measurement, targeting (including retargeting and remarketing), segmentation and interest-based profiling, analytics and optimization.");
					btn3.setVisibility(View.INVISIBLE);
				}
			});
		    
		    dialog.setCancelable(false);
		    
		    dialog.show();
		} catch(Exception e){}
	}
}
