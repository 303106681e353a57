/*
 * Lets the user pick which installed, non-system launcher apps go on the persisted "boosted_apps"
 * list. LoadAppsTask reads the saved list into both boostedApps and the static selectedPackages
 * map, then walks the launcher activities off the main thread and hands each accepted app to
 * addApp, which appends it to apps on the UI thread. Its first progress update builds
 * AppListAdapter over that same apps list, and later updates refresh it. Checkbox changes update
 * both collections, and goBack or onBackPressed writes boostedApps back under the same key.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressLint({"NewApi", "UseSparseArrays"})
public class AppAddBoostListActivity extends Activity
{	
        // Package names checked for rendering, mapped to themselves; static, so it is shared
        // across instances and replaced in each onCreate.
        private static HashMap<String, String> selectedPackages;
        protected boolean iconsDisabled;
	
	private ArrayList<AppInfo> apps;
	private ListView listView;
	private AppListAdapter adapter;
	private PackageManager packageManager;
	private ArrayList<String> boostedApps;
	
	// Case-insensitive order by label, used by OnClickSort.
	private static Comparator<AppInfo> labelComparator = new Comparator<AppInfo>() 
	{
        public  int compare(AppInfo a1, AppInfo a2) 
        {
            return a1.label.compareToIgnoreCase(a2.label);
        }
    };
	
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_boost_app_list);
        
        // Both collections must exist before the task starts, because doInBackground fills
        // selectedPackages from its first step.
        selectedPackages = new HashMap<String, String>();
        boostedApps = new ArrayList<String>();
        
        TextView titleText =(TextView) findViewById(R.id.titletext);
		OptimizerUtils.applyTypeface(titleText, this);
                
        new LoadAppsTask().execute();
       
        try
        {
            ((AppAndroidOptimizer) getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
        }
        catch(Exception ex){}
    }
    
    // Runs off the main thread only in doInBackground; progress, results and list setup happen on
    // the UI thread.
    class LoadAppsTask extends AsyncTask<Void, Integer, Void>
    {
         TextView titleText;
         ProgressBar progressBar;
         /**
          * Counts every launcher entry, including those later filtered out, while progressCount
          * counts only the apps that were added.
          */
         int totalCount;
         int progressCount;
         
         protected void onPreExecute() 
         {
         }

         protected Void doInBackground(Void... arg0) 
         {
        	 Thread.currentThread().setPriority(Thread.NORM_PRIORITY); 
        	 
        	 Drawable logo = null;
             
        	 try
        	 {
        		 boostedApps = OptimizerUtils.loadStringList(AppAddBoostListActivity.this, "boosted_apps");
        		 // An empty or absent saved list is replaced with a fresh list so that checkbox
        		 // changes always have a list to add to.
        		 if(boostedApps !=null && boostedApps.size() > 0) 
      		     {
      		    	 for(String s: boostedApps)
    		    	 {
    		    		selectedPackages.put(s, s);
    		    	 }
      		     }
      		     else boostedApps = new ArrayList<String>();
        		  
        		 apps = new ArrayList<AppInfo>();
                 packageManager = getPackageManager();
                    	 
                 // Matches MAIN/LAUNCHER activities, so only apps with a launcher entry are
                 // offered.
                 Intent intent = new Intent(Intent.ACTION_MAIN, null);
                 intent.addCategory(Intent.CATEGORY_LAUNCHER);

                 List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                 totalCount = list.size();

                 for (ResolveInfo rInfo : list)
                 {
                	 try
                	 {
                         ApplicationInfo applicationInfo=rInfo.activityInfo.applicationInfo;
                         PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
                     
                         // Skips system and updated-system apps, as well as any package whose name
                         // begins with this app's own package prefix.
                         if (((packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) && !packageInfo.packageName.startsWith("com.valvorio.optimizer"))
                         {
                    		// Once an OutOfMemoryError has been caught, icons stay off for the
                    		// rest of the load; later rows get the default icon.
                    		if(!iconsDisabled)
                    		{	    
                    			logo = packageInfo.applicationInfo.loadIcon(packageManager);
                    		}
                             addApp(logo, packageInfo.applicationInfo.loadLabel(packageManager).toString(), packageInfo.versionName, packageInfo.packageName);
                             // The first call publishes 0, which makes updateProgress create the
                             // adapter; later calls publish 1, 2, and so on.
                             publishProgress(progressCount++);
                         }
                	 }
                	 catch(OutOfMemoryError ex)
                	 {
                		 // stop loading icons once memory runs out
                		 iconsDisabled=true;
                		 logo = null;
                	 }
                	 catch(Exception ex)
                	 {
                	 }
                 }
        	 }
        	 catch(Exception ex){}
        	 return null;
         }
         
         protected void onPostExecute(Void result) 
         {
            showResults(result);
         }
         
         @Override
         protected void onProgressUpdate(Integer... values) 
         {
        	 updateProgress(values);
         }
         
         protected void updateProgress(Integer... values) 
         { 
        	 try
        	 {
		 	     // A value of 0 marks the first accepted app: look up the views, show the loader
		 	     // and attach an adapter that shares the apps list.
		 	     if(values[0] == 0)
		  	     {
		    		listView = (ListView) findViewById(R.id.app_check_list);
		    		
		    	    titleText =(TextView) findViewById(R.id.titletext);
		    	    progressBar = (ProgressBar) findViewById(R.id.progress_loader);
		    	    
		    		progressBar.setVisibility(View.VISIBLE);
				    titleText.setText(getString(R.string.loading));
				    
		    		adapter = new AppListAdapter(AppAddBoostListActivity.this, R.layout.app_row_add_boost_list, apps);
		    		listView.setCacheColorHint(0);
		    		listView.setAdapter(adapter);
				 }
		    	 else
				 {
		    		// The adapter is null if the 0 update never arrived, and then nothing is
		    		// refreshed.
		    		if(adapter != null)
		    		{
		    		  adapter.notifyDataSetChanged();
		    		  
		    	      // Percent of the launcher apps looked at so far.
		    	      long progress = (long)values[0] * 100 / totalCount;
		    	      
		    	      // With 50 launcher entries and a value of 20, the title reads the loading
		    	      // text followed by "40 %" (20 × 100 / 50).
		    	      titleText.setText(getString(R.string.loading) + "  " + String.valueOf(Math.round(progress)) + " %");
		    		}
				 }
        	 }
        	 catch(Exception ex)
        	 {
        		 
        	 }
         }
	     
         protected void showResults(Void result)
         {
        	 // onPostExecute already runs on the UI thread, so the Runnable runs at once.
        	 runOnUiThread(new Runnable()
			 {
	        	 public void run()
				 {
					try
					{
					   // listView is set only by the 0 progress update, so with no accepted apps
					   // no click handler is attached.
					   if(apps != null && !apps.isEmpty() && listView != null)
					   {
					    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				 	    {
							 public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							 {
						 		 AppListAdapter.ViewHolder viewHolder = (AppListAdapter.ViewHolder)view.getTag();
						 		 
						 		 if(viewHolder != null)
						    	 {
							 		 	// Toggling the checkbox here also fires onCheckedChanged,
							 		 	// because getView attached the adapter as its listener.
							 		 	if(viewHolder.checkBox.isChecked())
							 		 	{
							 		 		viewHolder.checkBox.setChecked(false);
							 		 	}
							 		 	else
							 		 	{
							 		 		viewHolder.checkBox.setChecked(true);
							 		 	}
						    	 }
							 }
						});
					 }
				     
					 
					 titleText = (TextView)findViewById(R.id.titletext);
					 progressBar = (ProgressBar) findViewById(R.id.progress_loader);
					    
					 // Restores the normal title and hides the loader whether or not any apps were
					 // found.
					 titleText.setText(getString(R.string.game_booster));
					 progressBar.setVisibility(View.GONE);					   
				  }
				  catch(Exception ex)
				  { 
				  }
				}
			});
         }	
      }
    
    protected class AppInfo 
    {
		protected String label;
		protected String packageName;
		protected String version;
		protected  Drawable icon;
   }
    
    
	// Renders one row per AppInfo and keeps selectedPackages and boostedApps in step with the row
	// checkboxes.
	protected class AppListAdapter extends ArrayAdapter<AppInfo> implements CompoundButton.OnCheckedChangeListener
	{	 
	     private Drawable defaultIcon = getResources().getDrawable(R.drawable.default_app_icon);
	     private ArrayList<AppInfo> items;
	     /**
	      * Shared across calls to getView; it holds the holder of the row currently being bound.
	      */
	     private ViewHolder holder;
	     
	     class ViewHolder 
		 {
		     LinearLayout row;
		     TextView nameText;
		     TextView detailsText;
		     ImageView icon;
		     CheckBox checkBox;
		     int position;
		     String packageName;
	     }


	     public AppListAdapter(Context context, int textViewResourceId, ArrayList<AppInfo> objects) 
	     {
	         super(context, textViewResourceId, objects);
	         this.items = objects;
	     }
	     
	     public View getView(int position, View convertView, ViewGroup parent)
	     {
		    View view = convertView;
	        try 
		    {
	    	    // Rows are inflated once and reused afterwards; the ViewHolder stored as the row's
	    	    // tag saves repeated findViewById calls.
	    	    if (view == null)
	            {
		    	   LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	   view =  inflater.inflate(R.layout.app_row_add_boost_list, parent, false);
		    	    
	        	   holder = new ViewHolder();
	        	   
	        	   holder.icon = (ImageView)view.findViewById(R.id.app_icon);
	        	   holder.nameText = (TextView)view.findViewById(R.id.app_name);
	        	   holder.detailsText = (TextView)view.findViewById(R.id.textView2);
	        	   holder.checkBox = (CheckBox)view.findViewById(R.id.checkfile);
	        	   holder.row = (LinearLayout)view.findViewById(R.id.app_row);
	        	   
		    	   view.setTag(holder);
	            }
	            else
	            {
	    	       holder = (ViewHolder)view.getTag();
	            }
    			
			    AppInfo appInfo = items.get(position);
			    
			    if (appInfo != null)
			    {	
			    	// The listener is detached before setChecked so that binding a reused row does
			    	// not fire onCheckedChanged with the previous row's AppInfo.
			    	holder.checkBox.setOnCheckedChangeListener(null);
			    	
			    	if(selectedPackages.get(appInfo.packageName) != null)
			    	{
			    		holder.checkBox.setChecked(true);
			    	}
			    	else
			    	{
			    		holder.checkBox.setChecked(false);
			    	}

			    	// onCheckedChanged reads the AppInfo from this tag to know which package was
			    	// toggled.
			    	holder.checkBox.setTag(appInfo);
			    	holder.position = position;
			    	holder.packageName = appInfo.packageName;

			    	if(appInfo.icon != null)
			    	{
			    	  // setBackground needs API 16, so older releases use setBackgroundDrawable;
			    	  // the icon is set as the background, not the image.
			    	  if(Build.VERSION.SDK_INT > 15)
				      {
						  holder.icon.setBackground(appInfo.icon);
				      }
				      else
				      {
						  holder.icon.setBackgroundDrawable(appInfo.icon);
					  }
			    	}
			    	else
			    	{
			    	  if(Build.VERSION.SDK_INT > 15)
				      {
						  holder.icon.setBackground(defaultIcon);
				      }
				      else
				      {
						  holder.icon.setBackgroundDrawable(defaultIcon);
				      }
			    	}
			    	
			    	holder.nameText.setText(appInfo.label);
	    		    holder.detailsText.setText(appInfo.version);
	    		    holder.checkBox.setOnCheckedChangeListener(this);
	    		}
		      }
		      catch(Exception ex)
			  {
			       
		      }	    

	      return view;
	    }

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) 
		{
			try
			{		
				AppInfo appInfo = (AppInfo)button.getTag();
					
				// Checking adds the package to both the rendering map and the list that is saved;
				// unchecking removes it from both.
				if(button.isChecked())
				{ 
					selectedPackages.put(appInfo.packageName, appInfo.packageName);
					boostedApps.add(appInfo.packageName);
				}
				else
				{ 
					selectedPackages.remove(appInfo.packageName);
					boostedApps.remove(appInfo.packageName);
					
				}
				
				OptimizerSettings.reloadOnReturn = true;
			}
			catch(Exception ex){}
			
		}
	}
	
		private void addApp(final Drawable drawable, final String label, final String version, final String packageName)
		{  
			// Appending on the UI thread keeps changes to apps on the same thread the adapter
			// reads from.
			runOnUiThread(new Runnable()
			{
		        public void run()
				{
		        	try
		        	{
			        	AppInfo info = new AppInfo();
			 			info.icon = drawable;
			 			info.label = label;
			 			info.version = version;
			 			info.packageName = packageName;
			 			apps.add(info);
		        	}
		        	catch(Exception ex){}
		        }
			 });
	}
    
    
	public void OnClickSort(View v)
	{
		try
		{
	  	   // Sorts the shared list in place; if no adapter was created, the exception from the
	  	   // refresh is swallowed.
	  	   Collections.sort(apps, labelComparator);
	  	   adapter.notifyDataSetChanged();
		}
		catch(Exception ex){}
	}
	
	// Saves the current selection before closing; onBackPressed does the same.
	public void goBack(View v)
	{
		OptimizerUtils.saveStringList(boostedApps, AppAddBoostListActivity.this, "boosted_apps");
		finish();
	}
	
	public void onBackPressed() 
	{
		OptimizerUtils.saveStringList(boostedApps, AppAddBoostListActivity.this, "boosted_apps");
		super.onBackPressed();
	}
	
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Analytics reporting is on unless the "analytics" preference has been set to false.
        if(OptimizerUtils.getBooleanPreference(AppAddBoostListActivity.this, "analytics", true))
        {
		  GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if(OptimizerUtils.getBooleanPreference(AppAddBoostListActivity.this, "analytics", true))
        {
		  GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }
    
  }
