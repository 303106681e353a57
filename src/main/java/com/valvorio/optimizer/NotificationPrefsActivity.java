/*
 * Lets the user set three reminders (junk files, high RAM usage, CPU temperature) and the
 * junk-size threshold, all kept in preferences. Each toggle row shows an on/off drawable read from
 * a boolean preference that defaults to true. A click reads the stored value, flips it and swaps
 * the drawable in the same step, keeping the view and the preference in step. The size row opens a
 * dialog with 100, 300 and 500 MB choices; picking one stores the int, rewrites the row subtitle
 * and dismisses the dialog. goBack and back press play the same slide transition, and analytics
 * start and stop are reported only while "analytics" is on.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

@SuppressLint("NewApi")
public class NotificationPrefsActivity extends Activity {   
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_notification_activity);
		
		try {
			// The tracker is requested for its side effect only; any failure is ignored and the
			// screen still builds.
			AppAndroidOptimizer application = (AppAndroidOptimizer)getApplication();						
			application.getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);				
		} catch (Exception e){}
			
		final TextView textView = (TextView)findViewById(R.id.textView_1);
		OptimizerUtils.setHtmlText(textView, getString(R.string.junk_files)+" "+getString(R.string.reminder));
			
		// The starting drawable mirrors the stored value, so an unset key shows as on.
		if (OptimizerUtils.getBooleanPreference(NotificationPrefsActivity.this,"junk_file_reminder",true)){
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on ,0);
		}
		else{
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off ,0);
		}		
			
		textView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {							
					// The click reads the stored value rather than a field, so clicks alternate:
					// stored true gives the off drawable and stores false, and the next click
					// reverses it.
					if (OptimizerUtils.getBooleanPreference(NotificationPrefsActivity.this,"junk_file_reminder",true)){
						textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off ,0);
						OptimizerUtils.putBooleanPreference(NotificationPrefsActivity.this,"junk_file_reminder", false);							
					}
					else {
						textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on ,0);
						OptimizerUtils.putBooleanPreference(NotificationPrefsActivity.this,"junk_file_reminder", true);
					}						
				} catch (Exception e){}  				
			}				
		});
			
		final TextView sizeText = (TextView)findViewById(R.id.textView_11);	
		// The subtitle shows the stored threshold; with nothing stored it reads ": 100 MB" after
		// the "over" label.
		OptimizerUtils.setHtmlTextWithSubtitle(sizeText,getString(R.string.size),getString(R.string.over)+": "+OptimizerUtils.getIntPreference(this,"junk_file_reminder_size",100)+" MB");
		sizeText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					
					final Dialog dialog = OptimizerUtils.createDialog(NotificationPrefsActivity.this, R.layout.custom_dialog_10_1,true);
									
				    final TextView textView1 = (TextView) dialog.findViewById(R.id.textView1);											
					final TextView textView2 = (TextView) dialog.findViewById(R.id.textView2);									
					final TextView textView3 = (TextView) dialog.findViewById(R.id.textView3);
					
					// Exactly one choice is marked: a stored 300 marks the second and 500 the
					// third, while 100 or any other value, such as 200, marks the first.
					switch (OptimizerUtils.getIntPreference(NotificationPrefsActivity.this, "junk_file_reminder_size", 100)){
					    case 100: textView1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_button_selected,0);
	                    break;
	                    case 300: textView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_button_selected,0);
	                    break;
	                    case 500: textView3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_button_selected,0);
	                    break;
	                    default: textView1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_button_selected,0);
	                    break;
					}
					
					textView1.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							try {
								// The write and the subtitle use the same number, and dismiss sits
								// outside the try so the dialog closes even if the write throws.
								OptimizerUtils.putIntPreference(NotificationPrefsActivity.this, "junk_file_reminder_size", 100);
								OptimizerUtils.setHtmlTextWithSubtitle(sizeText,getString(R.string.size),getString(R.string.over)+": 100 MB");
							} catch (Exception e){}
							dialog.dismiss();
						}				
					});						
					textView2.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							try {
								OptimizerUtils.putIntPreference(NotificationPrefsActivity.this, "junk_file_reminder_size", 300);
								OptimizerUtils.setHtmlTextWithSubtitle(sizeText,getString(R.string.size),getString(R.string.over)+": 300 MB");
							} catch (Exception e){}
							dialog.dismiss();
						}				
					});	
					textView3.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							try {
								OptimizerUtils.putIntPreference(NotificationPrefsActivity.this, "junk_file_reminder_size", 500);
								OptimizerUtils.setHtmlTextWithSubtitle(sizeText,getString(R.string.size),getString(R.string.over)+": 500 MB");
							} catch (Exception e){}
							dialog.dismiss();								
						}
					});
					dialog.show();
				} catch (Exception e){}				
			}						
		});	
		
		final TextView textView11 = (TextView)findViewById(R.id.textView_111);
		OptimizerUtils.setHtmlText(textView11,getString(R.string.high_ram_usage)+" "+getString(R.string.reminder));
			
		// Same toggle pattern as the junk row, on the "high_ram_usage_reminder" key.
		if (OptimizerUtils.getBooleanPreference(NotificationPrefsActivity.this,"high_ram_usage_reminder"	,true)){
			textView11.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on ,0);
		}
		else {
			textView11.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off ,0);
		}		
			
		textView11.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {							
					if (OptimizerUtils.getBooleanPreference(NotificationPrefsActivity.this,"high_ram_usage_reminder"	,true)){
						textView11.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off ,0);
						OptimizerUtils.putBooleanPreference(NotificationPrefsActivity.this,"high_ram_usage_reminder", false);							
					}
					else {
						textView11.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on ,0);
						OptimizerUtils.putBooleanPreference(NotificationPrefsActivity.this,"high_ram_usage_reminder", true);
					}						
				} catch (Exception e){}  				
			}				
		});
			
		final TextView textView2 = (TextView)findViewById(R.id.textView_2);
		OptimizerUtils.setHtmlText(textView2,getString(R.string.cpu_temp)+" "+getString(R.string.reminder));
			
		// Same toggle pattern again, on the "cpu_temp_reminder" key.
		if (OptimizerUtils.getBooleanPreference(NotificationPrefsActivity.this,"cpu_temp_reminder"	,true)){
			textView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on ,0);
		}
		else {
			textView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off ,0);
		}		
			
		textView2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {							
					if (OptimizerUtils.getBooleanPreference(NotificationPrefsActivity.this,"cpu_temp_reminder"	,true)){
						textView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off ,0);
						OptimizerUtils.putBooleanPreference(NotificationPrefsActivity.this,"cpu_temp_reminder", false);							
					}
					else{
						textView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on ,0);
						OptimizerUtils.putBooleanPreference(NotificationPrefsActivity.this,"cpu_temp_reminder", true);
					}						
				} catch (Exception e){}  				
			}				
		});					
	}	
    	
    /**
     * Public with a View parameter, the signature a layout onClick attribute needs; it finishes
     * with the reverse slide.
     */
    public void goBack(View v) {
    	finish();
    	overridePendingTransition(R.anim.tr_from_left_to_right_2,R.anim.slide_out_left);		
    }
	
	@Override
    public void onBackPressed(){
		super.onBackPressed();
		// Set after super so the transition applies to this finishing activity.
		overridePendingTransition(R.anim.tr_from_left_to_right_2,R.anim.slide_out_left);
	}
	
	@Override
	protected void onStart()
	{		
	    super.onStart();
	    // The preference is read on each call, so turning analytics off stops later start and stop
	    // reports.
	    if (OptimizerUtils.getBooleanPreference(this,"analytics", true)) {
	        GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    }
	}
	
	@Override
	public void onStop(){
	    super.onStop();
	    if (OptimizerUtils.getBooleanPreference(this,"analytics", true)) {
	        GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    }
	}	
}
