/*
 * Scans the device for privacy data on a background AsyncTask and shows one checkable row per
 * category, so the user can pick categories to clean. Below API 23 it reads the default browser's
 * bookmarks and history, and does the same for a second browser if that package is installed. On
 * every version it counts SMS, MMS and call log entries and shows the clipboard text. Checked row
 * keys collect in the static selectedItems list, which showCleanDialog turns into a confirmation
 * list before handing over to PrivacyCleanFinishActivity. Tapping a row opens a viewer for that
 * category and sets OptimizerSettings.reloadOnReturn, so onStart rescans once when the user comes
 * back.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

@SuppressLint({"NewApi", "UseSparseArrays"})
public class PrivacyCleanerActivity extends Activity
{
   
	// Keys of the checked rows. Reset to empty in onCreate, changed only by onCheckedChanged, and
	// read by getView and showCleanDialog.
	protected static ArrayList<String> selectedItems;
	// Key of the last tapped browser row, set just before ViewPrivacyActivity starts.
	protected static String selectedCategory;
	// Rows of the current scan. doInBackground replaces the list, addItem appends to it on the UI
	// thread, and the adapter wraps this same list.
	private ArrayList<PrivacyItem> items;
	// Stays null until the onStop branch runs, so that branch can run at most once per activity
	// instance.
	private ArrayList<String > overlayMessages;
	// Clean button, looked up only after a scan finishes; it is still null during the first scan,
	// hence the null check in onStart.
	private Button actionButton;
	private boolean overlayPending;
	private ItemAdapter adapter;
	private ListView listView;
    // Entries are stored as title + "|$|" + url, for example title "A" and url "b" become "A|$|b".
    protected static ArrayList<String> browserBookmarks, chromeBookmarks, browserHistory, chromeHistory;
    protected static double scanProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_privacy_list);
		selectedItems = new ArrayList<String>();
		// A flag left set by another screen would start a second scan in the first onStart.
		OptimizerSettings.reloadOnReturn = false;
        // The first scan starts at once; later scans start only from onStart.
        new ScanTask().execute();
        
	       try
	       {
		    // The tracker is requested and its return value ignored; any failure, including a
		    // failed cast, is swallowed.
		    AppAndroidOptimizer application = (AppAndroidOptimizer) getApplication();
		    application.getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
       	   }catch(Exception e){}
		
	}

	 // One list row: its icon, its display name, its total text and the key that identifies the
	 // category in selectedItems and in the click handlers.
	 protected class PrivacyItem 
	    {
		     Drawable icon;
		     String name,  key , total;
	    }	
	 
  // Called from the worker thread. Posting to the UI thread queues the appends in call order,
  // ahead of the message that delivers onPostExecute, so the list is complete when the adapter is
  // built.
  private void addItem(final Drawable icon, final String name, final String total , final String key)
  {
	runOnUiThread(new Runnable(){
		
		@Override
		public void run() {
			try{
			PrivacyItem item = new PrivacyItem();
			item.icon = icon;
			item.name = name;
			item.total = total;
			item.key = key;
	 	    items.add(item);
			}catch(Exception e){}
		}
	});
	  
  }
	
   // Uses the same exit animation as onBackPressed.
   public void goBack(View v)
   {
	finish();
	overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
   }	
   
  // The bullet order follows the fixed sequence of checks below, not the order of selection;
  // unknown keys add nothing. If any step throws, the whole body is abandoned and no dialog
  // appears.
  private void showCleanDialog()
  {
	  final Dialog dialog = new Dialog(this);
	// The no-title feature must be requested before setContentView, and a failure here is ignored
	// so that the dialog can still be built.
	try{dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);}catch(Exception e){}  
	try{
	
	dialog.setContentView(R.layout.custom_dialog_2);
	dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
	TextView titleTv = (TextView) dialog.findViewById(R.id.app_name);
	titleTv.setText(R.string.cleaning);
	TextView messageTv = (TextView) dialog.findViewById(R.id.dMessage);	
	
	String message = "";
	 // Selecting "callog" and "clipboard" gives "<br>&#8226; " + callog text + "<br>&#8226;  " +
	 // clipboard text, then the trailing "<br>".
	 if (selectedItems.contains("default_browser_bookmarks")) {
		 message += "<br>&#8226; "+getString(R.string.browser)+" "+getString(R.string.bookmarks);
	}
	if (selectedItems.contains("default_browser_history")) {
		message += "<br>&#8226; "+getString(R.string.browser)+" "+getString(R.string.history);
	}
	if (selectedItems.contains("chrome_browser_bookmarks")) {
		message += "<br>&#8226; Chrome "+getString(R.string.browser)+" "+getString(R.string.bookmarks);
	}
	if (selectedItems.contains("chrome_browser_history")) {
		message += "<br>&#8226; Chrome "+getString(R.string.browser)+" "+getString(R.string.history);
	}
	if (selectedItems.contains("callog")) {
		message += "<br>&#8226; "+getString(R.string.callog);
	}
	if (selectedItems.contains("sms_mms")) {
		message += "<br>&#8226; "+getString(R.string.sms)+"/"+getString(R.string.mms);
	}
	if (selectedItems.contains("clipboard")) {
		message += "<br>&#8226;  "+getString(R.string.clipboard);
	}

	message+="<br>";
	messageTv.setText(Html.fromHtml(message));
	((Button) dialog.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			 dialog.dismiss();		
		}
	});
	
	((Button) dialog.findViewById(R.id.button1)).setText(R.string.clean);
	((Button) dialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
			    // The flag is set before the next screen starts, so it is already in place when
			    // that screen opens.
			    OptimizerSettings.cleanMemory = true;
			    startActivity(new Intent(PrivacyCleanerActivity.this, PrivacyCleanFinishActivity.class));
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				// Finishing removes this screen, so Back from the finish screen does not return to
				// a stale selection.
				finish();
		    }catch(Exception e){}
			// Dismissed even if starting the next screen threw.
			dialog.dismiss();
		}
	});
	
	OptimizerUtils.applyButtonTypeface((Button)dialog.findViewById(R.id.button1), this);
	OptimizerUtils.applyButtonTypeface((Button)dialog.findViewById(R.id.button2), this);
	OptimizerUtils.applyTypeface(titleTv, this);
	OptimizerUtils.applyTypeface(messageTv, this);
	
	
	dialog.show();
	}catch(Exception e){}
	

  }  
	
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
    }	
	
    // A null list does nothing, and an empty list shows a toast instead of the dialog.
    public void onClickCleanBtn(View v)
    {
	     try
	      {
	        if(selectedItems != null)
	        {
	          if(selectedItems.size()==0)
	          	Toast.makeText(PrivacyCleanerActivity.this, R.string.please_select, Toast.LENGTH_SHORT).show();
	          else
	           	showCleanDialog();
	          
	        }
	      }catch(Exception e){}		
	 }
   
  	@Override
  	protected void onStart()
  	{
  		super.onStart();
  		// Analytics reporting is on unless the "analytics" preference is stored as false.
  		if(OptimizerUtils.getBooleanPreference(this, "analytics", true))
  		GoogleAnalytics.getInstance(this).reportActivityStart(this);
  	
		try
		{
			// reloadOnReturn is a one-shot flag. Clearing it before rescanning makes the rescan run once
			// after returning. The clean button is hidden until the new scan finishes.
			if(OptimizerSettings.reloadOnReturn)
			{
				OptimizerSettings.reloadOnReturn = false;
				if(actionButton!= null)
					actionButton.setVisibility(View.GONE);
			       new ScanTask().execute();
			}
	    	 } catch(Exception ex){}	
  		
  		
  	   }	
	
  	@Override
  	protected void onStop()
  	{
  		super.onStop();
  		if(OptimizerUtils.getBooleanPreference(this, "analytics", true))
  		   GoogleAnalytics.getInstance(this).reportActivityStop(this);  
  	   
		try
		{
			// Saves a single "0" entry under "overlay_mess" before starting OverlayWindowService,
			// and only while overlayPending is set.
			if(overlayPending && overlayMessages == null)
	    	{
	    		overlayPending = false;
	    		overlayMessages = new ArrayList<String>();
	    		overlayMessages.add("0");
	    		OptimizerUtils.saveStringList(overlayMessages, this, "overlay_mess");
	    		startService(new Intent(this, OverlayWindowService.class));
	    	}	 
		   } catch(Exception ex){}  
  	}	
		
	
	 // Adapter for the scan rows that is also the listener for every row's checkbox. The holder
	 // field is overwritten on each getView call, so it is only valid within that call.
	 @SuppressLint("NewApi")
	 protected class ItemAdapter extends ArrayAdapter<PrivacyItem> implements CompoundButton.OnCheckedChangeListener{		 
	
			private ArrayList<PrivacyItem> items;
			private ViewHolder holder;
			
	 
			public ItemAdapter(Context context, int tvResId, ArrayList<PrivacyItem> objects) {
				super(context, tvResId, objects);
				this.items = objects;
		    }
		
			 @Override
			 public View getView(int position, View convertView, ViewGroup parent) {
				 View v = convertView;
				try{
				// A new row is inflated only when no recycled view is passed in; a recycled view
				// brings its holder through the tag.
				if (v == null) {
				    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					v = inflater.inflate(R.layout.app_privacy_row_list, parent , false);
					holder = new ViewHolder();
					holder.icon = (ImageView)v.findViewById(R.id.icon);
					holder.name = (TextView)v.findViewById(R.id.name);
					holder.name.setSelected(true);
					holder.total =  (TextView)v.findViewById(R.id.total);
					holder.total.setSelected(true);
					holder.checkBox = (CheckBox)v.findViewById(R.id.checkbox1);
					holder.rowLayout = (LinearLayout)v.findViewById(R.id.app_row);
					v.setTag(holder);
				
				}else 
				{holder =(ViewHolder) v.getTag();}
				
				
				 PrivacyItem item = items.get(position);
				 
				 if(item!=null)
				 {
				 	    // The listener is detached before the checkbox is restored from
				 	    // selectedItems. Otherwise a recycled row would fire onCheckedChanged and
				 	    // add a duplicate key or remove one for the wrong item.
				 	    holder.checkBox.setOnCheckedChangeListener(null);
				 	   
						if(selectedItems.contains(item.key))
						{
				          holder.checkBox.setChecked(true);
			     		}
						else
							holder.checkBox.setChecked(false);
							
					 
			    		// The tag lets onCheckedChanged find the item, because recycled checkboxes
			    		// move between positions.
			    		holder.checkBox.setTag(item);
			    		holder.position = position;	
			    		holder.key = item.key;
			    		
			    		// setBackground needs API 16; older versions use the older setter.
			    		if(Build.VERSION.SDK_INT>15)
			 				holder.icon.setBackground(item.icon);
			 			else
			 				holder.icon.setBackgroundDrawable(item.icon);
			 				
			 			holder.name.setText(item.name);
			 			holder.total.setText(item.total);  
			 			holder.checkBox.setOnCheckedChangeListener(this);
					 
					
				   }
				 
				} catch(Exception ex){}	 
				return v;
			 }


			/**
			 * Checking a row appends its key and unchecking removes one occurrence of it, so
			 * selectedItems mirrors the visible checkboxes. On API 19 and above, checking the
			 * sms_mms row also calls OptimizerUtils.checkDefaultSmsApp with this activity.
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try{
				  PrivacyItem item = (PrivacyItem)buttonView.getTag();
				 if(buttonView.isChecked())
				 {
					selectedItems.add(item.key);
					if(item.key.contentEquals("sms_mms"))
					{
						if(Build.VERSION.SDK_INT>18)
				      	OptimizerUtils.checkDefaultSmsApp(PrivacyCleanerActivity.this);
					}
				}
				else
					selectedItems.remove(item.key);
					
				} catch(Exception ex){}	 
			}
	 }
	 
	  class ViewHolder {
		  ImageView icon;
		  TextView name;
		  TextView total;
		  CheckBox checkBox;
		  LinearLayout rowLayout;
		  String key;
		  int position;
	    }	 
	  
	
	  // Scan pipeline: onPreExecute runs on the UI thread and resets progress and reads the
	  // clipboard. doInBackground queries each source and queues rows through addItem.
	  // onPostExecute builds the list, hides the progress views and shows the clean button.
	  class ScanTask extends AsyncTask<Void, String, Void>{
		  TextView statusText;
		  ProgressBar progressBar;
		  boolean chromeInstalled;
		  /**
		   * Resolved once, when the task object is created.
		   */
		  String totalLabel = getString(R.string.total);
		  String clipboardText;
		
		@Override
		protected void onPreExecute() 
		{
		  scanProgress  =0.0;	
		 progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		 clipboardText =  OptimizerUtils.getClipboardText(PrivacyCleanerActivity.this);	
		}
		
		@Override
		protected void onProgressUpdate(String... text) {
			try{
			if(statusText==null)
				statusText =  (TextView) findViewById(R.id.textView1);
			
			statusText.setText(text[0]);
			}catch(Exception e){}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute already runs on the UI thread, so this runnable runs right away.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try{
					// With no rows the list is left unset, but the progress views are still hidden
					// and the button is still shown.
					if(items!=null && !items.isEmpty())
					{
					      listView = (ListView) findViewById(R.id.app_check_list);			    
					      adapter = new ItemAdapter(PrivacyCleanerActivity.this, R.layout.app_privacy_row_list, items);
						 listView.setCacheColorHint(Color.TRANSPARENT);
						listView.setAdapter(adapter);
							
						if(listView !=null)
						{
					       listView.scheduleLayoutAnimation();
					       listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						
					         @Override
					          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					        	  
				        	     // The tag is the ViewHolder that getView set, which carries the
				        	     // row's key.
				        	     ViewHolder currentHolder =(ViewHolder) view.getTag();
				        	     if(currentHolder!=null)
				        	     {
				        	    	 // Set for every tapped row, so the next onStart after leaving
				        	    	 // and returning rescans the data once.
				        	    	 OptimizerSettings.reloadOnReturn = true;
				        	    	 if(currentHolder.key != null)
				        	    	 {
				        	    		  if(currentHolder.key.contentEquals("callog"))
				        	    		  {
				        	    			  try{
				        	    			      // Opens the system call log viewer; a failure to
				        	    			      // start it is ignored.
				        	    			      Intent intent = new Intent(Intent.ACTION_VIEW);
				        	    			      intent.setData(CallLog.Calls.CONTENT_URI);
				        	    	    	      startActivity(intent); 
				        	    			  }catch(Exception e){}
				        	    		  
				        	    		  }
				        	    		  else if (currentHolder.key.contentEquals("sms_mms"))
				        	    		  {
				        	    			  try{
					        	    			  Intent smsIntent = new Intent(Intent.ACTION_MAIN);
					        	    			  smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        	    			  // Targets the messaging app through its conversation
					        	    			  // MIME type.
					        	    			  smsIntent.setType("vnd.android-dir/mms-sms");
					        	    			  startActivity(smsIntent); 
					        	    			 
					        	    		   }catch(Exception e){}
				        	    			  
				        	    		  }
				        	    		  
				        	    		  else if (currentHolder.key.contentEquals("clipboard"))
				        	    		  {
				        	    			
				        	    				// Reads the clipboard again at tap time instead of
				        	    				// using the text from the scan.
				        	    				OptimizerUtils.showTitledMessageDialog(PrivacyCleanerActivity.this, OptimizerUtils.getClipboardText(PrivacyCleanerActivity.this),
						        	    				getString(R.string.clipboard), false);
				        	    		   			        	    			  
				        	    		  }
				        	    		  else
				        	    		  {
						                      // Only the four browser keys reach this branch;
						                      // their entries are in the static lists filled by
						                      // the scan.
						                      selectedCategory = currentHolder.key;  
						        	    	  startActivity(new Intent(PrivacyCleanerActivity.this, ViewPrivacyActivity.class));
						        	    	  overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				        	    		  }
				        	    		
				        	    	 }  	
				        	    	
				        	     }
					           
					        }		        
				          }
					    );
					      
				      
				   }
				} 
					// Both views are null-checked because statusText is only set once a progress
					// update has arrived.
					if(progressBar!=null) progressBar.setVisibility(View.GONE);
				     if(statusText!=null) statusText.setVisibility(View.GONE);
					
					 // Looked up on every scan, which also gives onStart a non-null button after
					 // the first scan.
					 actionButton = (Button)findViewById(R.id.clean_btn);
				  
					 OptimizerUtils.applyButtonTypeface(actionButton, PrivacyCleanerActivity.this);
					 actionButton.setVisibility(View.VISIBLE);
					 Animation animation = AnimationUtils.loadAnimation(PrivacyCleanerActivity.this, R.anim.fade_in);
					actionButton.startAnimation(animation);
				}catch(Exception e){}
				}
			
			});
			
			
		}
		
		
		
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Raises the worker thread's Java priority to normal for the duration of the scan.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			try
			{
			Cursor cur = null;
			
			// A fresh list on each scan; the old adapter keeps the previous list until
			// onPostExecute replaces it.
			items = new ArrayList<PrivacyItem>();
			
			// browser history and bookmarks are scanned only below API 23
			if(Build.VERSION.SDK_INT < 23)
			{
				//default browser bookmarks and history
				try
				{
					int rowCount;
					try
					{
						// Projects only the three columns read below, sorted newest first by the
						// created column.
						cur = getContentResolver().query(OptimizerSettings.browserBookmarksUri,
				                new String[] { "title", "url", "bookmark" },  null , null , "created DESC");
	
						// moveToFirst positions the cursor before the loop. If it fails, rowCount
						// becomes 0 and the zero-count rows are added instead.
						if (cur != null && cur.getCount() > 0) 
							rowCount = cur.moveToFirst() ? cur.getCount() : 0;
						else
							rowCount = 0;
					}catch(Exception e){ rowCount = 0; }
					
					try
					{
						// With zero rows both browser entries are still added, with totals of 0,
						// so the list keeps a fixed set of rows.
						if (rowCount > 0) 	
						{ 
							// The static lists are replaced only when rows exist; otherwise the
							// previous scan's entries remain.
							browserBookmarks = new ArrayList<String>();
							browserHistory =   new ArrayList<String>(); 
							publishProgress(getString(R.string.scanning)+" "+getString(R.string.browser));
							
							int countOfBookmarks = 0;
							int countOfHistory = 0;
							int i = 0;
							while(i < rowCount)
							{	
								try
								{
									String bookmarkTitle = cur.getString(cur.getColumnIndex("title"));
									String url = cur.getString(cur.getColumnIndex("url"));
									String isBookmark = cur.getString(cur.getColumnIndex("bookmark"));
									
									// A bookmark column value of "1" marks a bookmark, and any
									// other value counts as history. Rows with a null title or url
									// are skipped, so the totals can be lower than rowCount.
									if(isBookmark!=null && isBookmark.contentEquals("1"))
									{
										if(bookmarkTitle!=null && url!=null)
										{
											browserBookmarks.add(bookmarkTitle+"|$|"+url);
											countOfBookmarks ++;
										}
									}
									else if(bookmarkTitle!=null && url!=null)
									{
										browserHistory.add(bookmarkTitle+"|$|"+url);
										countOfHistory++;
									}
									// Advances after both branches, so rows that are skipped still
									// move the cursor.
									cur.moveToNext();
									i++;
								}catch(Exception e){}
							}
							
							// History is added before bookmarks, which fixes their order in the
							// list.
							addItem(getResources().getDrawable(R.drawable.default_browser_icon)
									, getString(R.string.browser)+" "+getString(R.string.history), totalLabel+": "+countOfHistory, "default_browser_history" );
							addItem(getResources().getDrawable(R.drawable.default_browser_icon)
									, getString(R.string.browser)+" "+getString(R.string.bookmarks), totalLabel+": "+countOfBookmarks, "default_browser_bookmarks" );
						}
						else
						{
							addItem(getResources().getDrawable(R.drawable.default_browser_icon)
									, getString(R.string.browser)+" "+getString(R.string.history), totalLabel+": 0", "default_browser_history" );
							addItem(getResources().getDrawable(R.drawable.default_browser_icon)
									, getString(R.string.browser)+" "+getString(R.string.bookmarks), totalLabel+": 0", "default_browser_bookmarks" );
						}
					}catch(Exception e){}
				}finally  
				{ if (cur != null) 
	                     cur.close(); }
				
				// Cleared so that the call log's finally block later does not close this cursor a
				// second time if its own query throws.
				cur = null;
				
				//Chrome bookmarks and history
		    	 if((chromeInstalled = OptimizerUtils.isPackageInstalled("com.android.chrome", PrivacyCleanerActivity.this)))
		    	 {
					try{
						int rowCount;
						try
						{
							// Same columns and order as the default browser query, so the loop
							// below classifies rows the same way.
							cur = getContentResolver().query(OptimizerSettings.chromeBookmarksUri,
					                new String[] { "title", "url", "bookmark" },  null , null , "created DESC");
				
							if(cur != null && cur.getCount() > 0) 
								rowCount = cur.moveToFirst() ? cur.getCount() : 0;
							else 
								rowCount =  0;
						}catch(Exception e){ rowCount = 0; }
					    
						try{
							if(rowCount > 0)	{
			 		    	 	// As with the default browser, these static lists are replaced
			 		    	 	// only when the query returned rows.
			 		    	 	chromeBookmarks = new ArrayList<String>();
					 		    chromeHistory = new ArrayList<String>(); 
					 		    publishProgress(getString(R.string.scanning)+" Chrome "+getString(R.string.browser));
			 		        	
					 		    int bookmarkSize = 0;
					 		    int historySize = 0;
					 		    int i = 0;
				 		    	while(i < rowCount) {								
				 		    		try
				 		    		{
							       		String bookmarkTitle = cur.getString(cur.getColumnIndex("title"));
							       		String url = cur.getString(cur.getColumnIndex("url"));
							       		String isBookmark = cur.getString(cur.getColumnIndex("bookmark"));
							  
										if(isBookmark!=null && isBookmark.contentEquals("1"))
										{
											if(bookmarkTitle!=null && url!=null)
											{
								       	    chromeBookmarks.add(bookmarkTitle+"|$|"+url);
								 		    bookmarkSize++;
											}
										}
										else if(bookmarkTitle!=null && url!=null)
										{
					 		               chromeHistory.add(bookmarkTitle+"|$|"+url);
							 		       historySize++;
										}
						 		       cur.moveToNext();
						 		       i++;
				 		    		}catch(Exception e){}
                                }
				 		    	
				 	    		addItem(getResources().getDrawable(R.drawable.chrome_browser_icon)
				 	    				, "Chrome "+getString(R.string.browser)+" "+getString(R.string.history), totalLabel+": "+historySize, "chrome_browser_history" );
				 	    		addItem(getResources().getDrawable(R.drawable.chrome_browser_icon)
				 	    				, "Chrome "+getString(R.string.browser)+" "+getString(R.string.bookmarks), totalLabel+": "+bookmarkSize, "chrome_browser_bookmarks" );
							}
							else
							{
				 				addItem(getResources().getDrawable(R.drawable.chrome_browser_icon)
				 	    				, "Chrome "+getString(R.string.browser)+" "+getString(R.string.history), totalLabel+": 0", "chrome_browser_history" );
				 				addItem(getResources().getDrawable(R.drawable.chrome_browser_icon)
				 	    				, "Chrome "+getString(R.string.browser)+" "+getString(R.string.bookmarks), totalLabel+": 0", "chrome_browser_bookmarks" );
							}
						 } catch (Exception e) {}
							
					}finally  { if (cur != null) 
		                     cur.close(); }
					 
				     // Cleared for the same reason as after the default browser scan.
				     cur = null;
					 
				   }
			}
			
			//SMS and MMS
			Cursor smsCur = null;
			Cursor mmsCur = null;
			try
			{
				publishProgress(getString(R.string.scanning)+" "+getString(R.string.sms)+"/"+getString(R.string.mms));
				
				// Only row counts are needed, so each query projects only the date column and the
				// cursors are never iterated.
				int smsCount = 0, mmsCount = 0;
				try
				{
					smsCur = getContentResolver().query(OptimizerSettings.smsUri,
	                         new String[] { "date"  }, 
	                         null,
	                         null, "date ASC");
	
					if (smsCur != null && smsCur.getCount() > 0) 
						smsCount = smsCur.getCount();
				}catch(Exception e){}
				
				try
				{
					mmsCur = getContentResolver().query(OptimizerSettings.mmsUri,
	                         new String[] { "date"  }, 
	                         null,
	                         null, "date ASC");

					if (mmsCur != null && mmsCur.getCount() > 0) 
						mmsCount= mmsCur.getCount();
				}catch(Exception e){}
			
				// A single row carries both counts; 12 SMS and 3 MMS give totalLabel + " " + sms +
				// ": 12, " + totalLabel + " " + mms + ": 3".
				addItem(getResources().getDrawable(R.drawable.sms), 
						getString(R.string.sms)+"/"+getString(R.string.mms), totalLabel+" "+getString(R.string.sms)+": "+smsCount+", "+totalLabel+" "+getString(R.string.mms)+": "+mmsCount, "sms_mms" );
			} catch (Exception e) {
			}  finally  {
				// Both cursors are closed here whether or not the row was added.
				if (smsCur != null)  smsCur.close();
				if (mmsCur != null)  mmsCur.close();
			}
			
			//call log
			 try
			 {
			     publishProgress(getString(R.string.scanning)+" "+getString(R.string.callog));
				
				int callogCount = 0;
				try
				{
					// Only the row count is used, so a single column is projected.
					cur = getContentResolver().query(CallLog.Calls.CONTENT_URI,
		                         new String[] { "number" }, 
		                         null,
		                         null,
		                         CallLog.Calls.DEFAULT_SORT_ORDER);
				
					if (cur != null && cur.getCount() > 0) 
						callogCount =  cur.getCount();
				}catch(Exception e){}
				
		          // Added with a total of 0 when the query fails or returns nothing.
		          addItem(getResources().getDrawable(R.drawable.callog), getString(R.string.callog), totalLabel+": "+callogCount, "callog" );
		            
			 } catch (Exception e) {
			 } finally  { if (cur != null)  cur.close(); }

			//clipboard, text read in onPreExecute
			try
			{
				// The clipboard text from onPreExecute is shown as this row's total line.
				addItem(getResources().getDrawable(R.drawable.clipboard_icon), getString(R.string.clipboard), clipboardText, "clipboard" );
			}catch(Exception e){}
			
		}catch(Exception e){} 
			// The result is not used; onPostExecute reads the items field instead.
			return null;
			
		}
		
}
	  	
}
