/*
 * Hosts one detail screen, chosen by the integer in the launching intent's "item_id" extra.
 * onCreate loads the stored configuration and sets the title. It then adds the matching fragment
 * to the detail container, hands off to the session activity, or runs the lock flow. Screens 2 and
 * 3 are guarded by myconfig.is_locked: when it is set, a dialog offers Unlock, which goes through
 * run_unlock to myconfig.
 */
package dk.zalnonia.x11lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

public class phoneActivity extends Activity {

	private static final boolean DEBUG = false;

	/**
	 * Shows the quick-guide page from the assets in a cancelable dialog.
	 */
	void do_help() {
		final Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mview = inflater.inflate(R.layout.helpdialog, null);
		dialog.setContentView(mview);
		dialog.setTitle("Help");
		dialog.setCancelable(true);
		WebView mweb = (WebView) mview.findViewById(R.id.myweb);

		mweb.loadUrl("file:///android_asset/helpquick.htm");
		dialog.show();

	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.e("rdp", "START in phoneactivity");
		
		WifiManager wm =(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm!=null)
			wm.isWifiEnabled();		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs; it neither calls super nor uses the result.
		Log.e("x11", "onActivityResult");		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_connect_detail);

		myconfig.is_tablet = false;

		// is_tablet is cleared first, so the registry load below sees it as false.
		myconfig.load_registry(getBaseContext(), true);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (myconfig.is_lite2)
			setTitle("Mocha X11 LITE");
		else
			setTitle("Mocha X11");

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			String item_extra = getIntent().getStringExtra("item_id");
			
			Log.e("jan","HEHER "+item_extra);

			// The extra must be a decimal integer string; a missing or non-numeric value makes
			// parseInt throw NumberFormatException. A value with no matching case adds no fragment
			// and leaves the container empty.
			int item_id = Integer.parseInt(item_extra);

			switch (item_id) {
			
			// Starts the session screen and finishes this one, so going back does not return here.
			case 1: {
				Intent si=new Intent(this, MySessionActivity.class);
            	startActivityForResult(si, 0);
            	
            	finish();
				
				break;
			}

			case 2: {
				// When locked, only the dialog is shown and no fragment is added.
				if (myconfig.is_locked) {
					log_message();
					return;
				} else {
					getActionBar().setTitle("Configure");

					iplistfragment fragment = new iplistfragment();
			
					getFragmentManager().beginTransaction().add(R.id.connect_detail_container, fragment).commit();
				}
				
				break;
			}
			
			case 3: {
				if (myconfig.is_locked) {
					log_message();
					return;
				} else {
					getActionBar().setTitle("Settings");

					Settingsfragment fragment = new Settingsfragment();
			
					getFragmentManager().beginTransaction().add(R.id.connect_detail_container, fragment).commit();
				}
				
				break;
			}
			
			case 7: {
				getActionBar().setTitle("Net status");

				netstatusfragment fragment = new netstatusfragment();
				getFragmentManager().beginTransaction().add(R.id.connect_detail_container, fragment).commit();
				
				break;
			}
			
			case 8: {
				getActionBar().setTitle("Quick guide");

				quickfragment fragment = new quickfragment();
				getFragmentManager().beginTransaction().add(R.id.connect_detail_container, fragment).commit();
				
				break;
			}
			
			case 9: {
				getActionBar().setTitle("About");

				aboutfragment fragment = new aboutfragment();
				getFragmentManager().beginTransaction().add(R.id.connect_detail_container, fragment).commit();
				
				break;
			}
			
			// Hands the lock toggle to myconfig and adds no fragment.
			case 10: {
				myconfig.run_lock_unlock(this);
				return;
			}			
			}

			
		}
	}
	
	private void run_unlock() {
		myconfig.run_unlock(this);		
	}

	/**
	 * Unlock calls run_unlock; Ok has an empty listener, so that button only closes the dialog.
	 */
	private void log_message() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle("Information");

		// set dialog message
		alertDialogBuilder.setMessage("The configuration is locked.");
		alertDialogBuilder.setNegativeButton("Unlock",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				run_unlock();
			}
		});

		alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				
			}
			
		});		
		
		alertDialogBuilder.show();		
	}
}
