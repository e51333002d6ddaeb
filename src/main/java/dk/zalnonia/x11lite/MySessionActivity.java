/*
 * Runs one X11 session screen on Android. It starts the X11 server through vncxvt on a background
 * thread, shows its frame in a DotView, and turns touch, soft keyboard, hardware keys, voice,
 * barcode and clipboard input into key and mouse calls on vncxvt. Two timers drive it: keytask
 * empties the hidden input field once it is nearly full, and rewritetask polls for bells, connect
 * errors and new frames, then rebuilds the window list and paints title bars on the UI thread.
 * Client connections are telnet objects on their own threads, kept in listofclients until
 * client_stopped or close_the_shop removes them. Any change of a modifier mode must be followed by
 * update_ctrl_shift_alt so the red button labels stay in step.
 */
package dk.zalnonia.x11lite;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Serves as the click listener for every pop-up key button (onClick tells them apart by label
 * text) and for both pop-up menus (onMenuItemClick tells them apart by group id 1000 or 1001).
 */
public class MySessionActivity extends Activity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

	private final static boolean DEBUG = false;
	private final static boolean DEBUG2 = false;		
	private final static boolean DEBUG9 = false;
	private final static boolean DEBUG91 = false;
	private final static boolean DEBUG99 = false;
	private final static boolean DEBUG98 = false;
	private final static boolean DEBUGTRACE = false;
		

	/**
	 * Set when a resize starts from a title bar tap, so the release of that same tap is swallowed
	 * by a_mouse_event instead of ending the resize at once.
	 */
	boolean ignore_up_click = false;
	/**
	 * True only when the resize itself switched lock mode on, so lock mode is switched off again
	 * at the end of the resize only in that case.
	 */
	boolean force_lock_at_resize_window=false;	

	/**
	 * HTML text built by log_telnet, with each newline turned into a line break, and shown by
	 * do_log_display; each call appends to it.
	 */
	public String mylog="";	

	private static final int LITESECONDSLEFT = 300;

	/**
	 * Seconds left in the lite countdown; onCreate resets it to 300 and timer_lite lowers it once
	 * a second on the UI thread.
	 */
	private int lite_secondleft=300;
	
	int param_port=3389;
 


	/**
	 * Window count seen by the last add_titlebars. Starting at -1 makes the first frame always
	 * count as a change from neither zero nor some windows, so the menu is rebuilt then.
	 */
	private int last_janus_antal_windows = -1;

	/**
	 * Time of the last text typed into the hidden field; keytask waits until more than 100 ms have
	 * passed since it before emptying the field.
	 */
	private long last_keyclick_time;
	/**
	 * True while keytask's clear of the field is queued on the UI thread, so the 40 ms timer does
	 * not queue it a second time.
	 */
	private boolean last_keyclick_time_flag = false;

  
	/**
	 * Values of pop_keyboard_active; load_pop_keyboard acts only on KEYBOARD_F1_F12 and stores any
	 * other id as it is.
	 */
	final int KEYBOARD_NONE=0;
	final int KEYBOARD_F1_F12=1;
	final int KEYBOARD_KEYS=2;
	final int KEYBOARD_ARROWS=3;	
	
	public DotView terminal;
	private Timer key_timer,  rewrite_timer;
	public EditText testdims;
	public String myipaddr;

	
	/**
	 * Holds one of the MUS_ values; a_mouse_event sets MUS_NORMAL, MUS_TITLE and MUS_WINDOW_RESIZE
	 * as moves and resizes start and end.
	 */
	public int mus_mode = MUS_NORMAL;	
	public static int MUS_NORMAL = 0, MUS_DRAG = 1,MUS_SHIFTCLICK=2, MUS_WHEEL=3,MUS_HOVER=4,MUS_RIGHTCLICK=5,MUS_GARBAGE=6, MUS_MIDDLE=7, MUS_TITLE=8,MUS_WINDOW_RESIZE=9;	

	volatile boolean force_more_netdata = false;

	public int pop_keyboard_active=KEYBOARD_NONE;	
	public int titleBarHeight=0;
	

	
	private ConnectivityManager connectivityManager;

	private Timer timer_lite=null;
	
	private final int KNAP_ALFA=255;
	/**
	 * Set in onCreate from the display size. landscape_height gets the shorter side in both
	 * branches, e.g. 1920x1080 and 1080x1920 both give 1080; onConfigurationChanged updates only
	 * is_landscape.
	 */
	public boolean is_landscape=false;
	public int landscape_height=10;	

	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1227;
	/**
	 * Unicode value of the last key event seen by the field's key listener; cleared on key up and
	 * after each typed char, and handle_speak sends it in place of a spoken char while it is
	 * nonzero.
	 */
	private int onkey_unicode=0;
	/**
	 * Set by client_stopped on a client thread and read by rewritetask, which clears it and shows
	 * cannot_connect_flag_message on the UI thread.
	 */
	private boolean cannot_connect_flag=false;
	private String cannot_connect_flag_message="";
	
	public boolean negotiate_display = false;

	public boolean online = false;
	public boolean running = true;
	public boolean user_close_session = false;
	/**
	 * Scratch buffer for the chars newly added to the hidden field; afterTextChanged swaps in a
	 * larger array when more than its length arrive in one change.
	 */
	private char[] dat = new char[80];
	/**
	 * Screen-dim wake lock, held only while param_screenon is set; acquired in onCreate and
	 * onStart, released in onStop.
	 */
	private PowerManager.WakeLock powerlock = null;

	/**
	 * Wi-Fi lock, taken only when param_wifilock is set and the active network is Wi-Fi.
	 */
	private WifiManager.WifiLock wififorever ;
	public vncxvt xvt;

	/**
	 * Length of the hidden field after the last handled change; comparing it with the new length
	 * tells afterTextChanged how many chars were added or that one was removed.
	 */
	private int testdims_lastsize=0;


	/**
	 * Set when a long press of MENU opened the soft keyboard, so the release of that press is
	 * consumed instead of opening the options menu.
	 */
	private boolean popkeyboard_forced = false;
	public boolean has_hw_keyboard = false;
	public boolean vnc_update_flag = false;

	public final int WAIT_NONE = 0;
	public final int WAIT_VERSION = 1;
	public final int WAIT_AUTH = 2;
	public final int WAIT_AUTH_RANDOM = 3;
	public final int WAIT_AUTH_RESULT = 4;
	public final int WAIT_SERVER_INIT = 5;
	public final int WAIT_SERVER_DATA = 6;
	public final int WAIT_SERVER_CHALLENGE = 7;
	public final int WAIT_SECURITY_RESULT = 8;
	public final int WAIT_AUTH_ARD = 9;

	
	/**
	 * Bit flags of the buttons argument of a_mouse_event: 16, 32, 64 and 128 tell what happened
	 * and 1, 2 and 4 which button. They are ORed, so a left press is B_DOWN|B_LEFT = 17.
	 */
	public final int B_DOWN = 16;
	public final int B_UP = 32;
	public final int B_DRAG = 64;
	public final int B_MOVE = 128;

	public final int B_LEFT = 1;
	public final int B_MIDDLE = 2;
	public final int B_RIGHT = 4;
	
	
	
	public final int KBDFLAGS_EXTENDED = 0x0100;
	public final int KBDFLAGS_DOWN = 0x4000;
	public final int KBDFLAGS_RELEASE = 0x8000;
	public final int MY_KBDFLAGS_DOWN = 0;
	public final int MY_KBDFLAGS_UP = 0xc000;
	

	


	/**
	 * Key numbers taken by xvt.do_function_key; they are its own codes, and the key listener and
	 * the pop-up buttons map Android keys and labels onto them.
	 */
	public final static int KEY_ESC = 57;
	public final static int KEY_ENTER = 46;


	public final static int KEY_WIN = 68;
	public final static int KEY_SHIFT = 69;
	public final static int KEY_CTRL = 66;
	public final static int KEY_ALT = 67;
	public final static int KEY_TAB = 56;
	public final static int KEY_INSERT = 63;
	public final static int KEY_DEL = 55;
	public final static int KEY_BACKSPACE = 65;
	public final static int KEY_HOME = 62;
	public final static int KEY_END = 64;
	public final static int KEY_PGDN = 50;
	public final static int KEY_PGUP = 49;
	
	public final static int KEY_LEFT = 53;
	public final static int KEY_RIGHT = 54;
	public final static int KEY_DOWN = 52;
	public final static int KEY_UP= 51;	

	
	
	public final static int KEY_F1 = 22;
	public final static int KEY_F2 = 23;
	public final static int KEY_F3 = 24;
	public final static int KEY_F4 = 25;
	public final static int KEY_F5 = 26;
	public final static int KEY_F6 = 27;
	public final static int KEY_F7 = 28;
	public final static int KEY_F8 = 29;
	public final static int KEY_F9 = 30;
	public final static int KEY_F10 = 31;
	public final static int KEY_F11 = 32;
	public final static int KEY_F12 = 33;
	

	public boolean lock_keyboard = false;

	/**
	 * telnet clients, each added by its own start thread and removed by client_stopped;
	 * get_client_traffic_counter locks on the vector while it sums.
	 */
	private Vector listofclients = new Vector();
	

	private boolean slet_next = false;	
	/**
	 * Label colour of a button whose mode is off; all bits set is opaque white.
	 */
	private int knap_farve = 0xffffffff;
	/**
	 * Set once a finger moves more than 6 px sideways over a button after its press, so onClick
	 * ignores that release; the next press clears it.
	 */
	private boolean ignore_knap_klik = false;
	
	private float last_x_motion=0;



	/**
	 * Counts rewritetask ticks; once it passes 10, a repaint happens even with no new bitmap, so
	 * at the 20 ms period the screen is repainted at least every 220 ms.
	 */
	int rewritetask_deler = 0;
	
	/**
	 * Keeps the server thread of start_x11_server starting init_vnc again after it returns, and
	 * gates repaints in rewritetask; close_the_shop clears it before stopping X11 so the thread
	 * does not restart.
	 */
	private boolean x11_run_in_loop = false;

	/**
	 * Last pointer position used as the base for move and resize deltas in a_mouse_event; 0,0
	 * during a resize means no base has been taken yet.
	 */
	int resize_x = 0;
	int resize_y = 0;
	int mouse_x = 0;
	int mouse_y = 0;

	/**
	 * Every key event goes on to the default dispatch, so the focused hidden field's key listener
	 * still receives it.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		if (e.getAction() == KeyEvent.ACTION_DOWN) {
			int code = e.getKeyCode();
			int unicodehere = e.getUnicodeChar(e.getMetaState());
				
		}
		
		return super.dispatchKeyEvent(e);
	}
	
	 

	 
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	return super.onKeyUp(keyCode, event);
    }    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }
	/**
	 * Each of the hover, shift, ctrl and alt buttons turns red while its mode is on (hover from
	 * the terminal, the others when the xvt mode equals 1) and back to knap_farve otherwise; a
	 * button is null when its label is not configured, and is then skipped.
	 */
	public void update_ctrl_shift_alt()
	{
		
		if (this.terminal.hover_mode) {
			if (button_hover != null) {				
				button_hover.setTextColor(Color.RED);
			}
		} else {
			if (button_hover != null) {
				button_hover.setTextColor(knap_farve);
			}
		}

		
		if (xvt.x11getshiftmode() == 1) {
			if (button_shift != null) {				
				button_shift.setTextColor(Color.RED);
			}
		} else {
			if (button_shift != null) {
				button_shift.setTextColor(knap_farve);
			}
		}
		
		if (xvt.x11getctrlmode() == 1) {
			if (button_ctrl != null) {				
				button_ctrl.setTextColor(Color.RED);
			}
		} else {
			if (button_ctrl != null) {
				button_ctrl.setTextColor(knap_farve);
			}
		}
		if (xvt.x11getaltmode() == 1) {
			if (button_alt != null) {				
				button_alt.setTextColor(Color.RED);
			}
		} else {
			if (button_alt != null) {
				button_alt.setTextColor(knap_farve);
			}
		}
		
	}
	
	
	/**
	 * Static copy of the host slot for the dialog's OK handler, which re-opens the dialog with it
	 * while either field is empty, so the dialog repeats until both are filled or Cancel is
	 * pressed.
	 */
	static int index_husk;
	private void get_user_password(final int index)
		{
				index_husk = index;
	        	LayoutInflater li = LayoutInflater.from(this);
	        	View myview = li.inflate(R.layout.text_entry, null);
	        	final EditText valuetextfield1 = (EditText) myview.findViewById(R.id.EditText1);
	        	final EditText valuetextfield2 = (EditText) myview.findViewById(R.id.EditText2);
	        	// A saved user name is filled in and focus moves to the password field; the
	        	// password field always starts empty.
	        	if (myconfig.hostary[index].user.length()>0) {
	        		valuetextfield1.setText(myconfig.hostary[index].user, TextView.BufferType.EDITABLE);
	           		valuetextfield2.requestFocus();
	        	}
	        	valuetextfield2.setText("", TextView.BufferType.EDITABLE);
	    	    
	    	AlertDialog.Builder    alert = new AlertDialog.Builder(this);
	    	alert
	        .setTitle("Login")
	        .setView(myview)
	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog,int which) {
	                	if (
	                			valuetextfield1.getText().toString().length()>0 && 
	                			valuetextfield2.getText().toString().length()>0 
	                			)
	                	{	
	                		do_a_toast("Connecting...");
	                		// The typed credentials are stored in myconfig for start_client to
	                		// use; they are not written back to the host slot.
	                		myconfig.myhusk_userid = valuetextfield1.getText().toString();
	                		myconfig.myhusk_password = valuetextfield2.getText().toString();
			        	    start_client(index_husk);	                		
	                	}
	                	else
	                	{	
	                		do_a_toast("Required : User name and password for SSH sign on");
	                		get_user_password(index_husk);
	                	}
              }})
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	         
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
	          }});
	    	alert.show();	
	    	}
	

	/**
	 * Each connection runs on a new thread. The telnet object is put into listofclients before
	 * client.start, so traffic counting and close_down reach it while it runs; an exception is
	 * only printed.
	 */
	private void start_client(final int index) {	
			
		final MySessionActivity that = this;		
		
		Thread t = new Thread()
		{
			public void run() {
				try {					
					telnet client = new telnet();
					listofclients.add(client);
					client.start(index, that, myipaddr);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Sums traffic_counter of each running client under the vector's lock; with no clients the
	 * result is 0.
	 */
	int get_client_traffic_counter() {
		int sum=0;
		synchronized (listofclients) {
		for (int ix=0;ix<listofclients.size();ix++) {			
			telnet tx = (telnet) listofclients.elementAt(ix);
			sum+=tx.traffic_counter();
		}
		}
		return sum;
	}
	public void log_telnet(String txt) {
		if (txt == null) return;
			txt = txt.replace("\n","<br>");
			mylog=mylog+txt;
		}
		
	void focus_to_window(int ix1) {
		xvt.janus_save_keyboard_focus_window_using_index(ix1);
		return ;
	}
	/**
	 * Group 1000 items come from do_list_x11_windows with the low 16 bits of a window's pwin as
	 * id, so the first window whose pwin has those low bits gets keyboard focus; two windows
	 * sharing them resolve to the lower index. Group 1001 items come from do_list_x11_clients with
	 * the host slot as id.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getGroupId()==1000) {
			int pwin = 0x0000ffff&item.getItemId();
			for (int ix1=0;ix1<xvt.janus_antal_windows;ix1++) {

				if ((vncxvt.janus_windows[ix1].pwin&0xffffL) == pwin) {
					focus_to_window(ix1);
					return true;
				}
			}
		}
		
		if (item.getGroupId()==1001) {
			final int index = item.getItemId(); 
			boolean have_user=true;
			
				if (
						(myconfig.hostary[index].user==null) || 
						(myconfig.hostary[index].user.length()==0)
						) have_user=false;
					
				if (
						(myconfig.hostary[index].password==null) || 
						(myconfig.hostary[index].password.length()==0)
						) have_user=false;
				
			

			// An SSH host missing either the user name or the password opens the login dialog
			// instead of connecting; any other host connects at once with the stored credentials.
			if (myconfig.hostary[index].use_ssh ) {
				if (have_user==false) {
					get_user_password(index);			
					return true;
				}
			}
			myconfig.myhusk_userid = new String(myconfig.hostary[index].user);
			myconfig.myhusk_password = new String(myconfig.hostary[index].password);
			
		     start_client(index);
		}
		return true;
	}	

	/**
	 * Lists only shown windows with a nonempty name, anchored to the hidden field; with none, no
	 * popup appears. The id keeps 16 bits of pwin, e.g. pwin 0x12345 gives id 0x2345.
	 */
	private void do_list_x11_windows() {
		View menuItemView = findViewById(R.id.TextView01); 
		PopupMenu popup = new PopupMenu(this, menuItemView);
		int antal=0;
		for (int ix1=0;ix1<xvt.janus_antal_windows;ix1++) {
			if (vncxvt.janus_windows[ix1].shown==0) continue;
			if (vncxvt.janus_windows[ix1].name.length() > 0)
				{
				antal++;
			    popup.getMenu().add(1000,  (int)(0xffffL&vncxvt.janus_windows[ix1].pwin) , 1, vncxvt.janus_windows[ix1].name);
				
			}
		}
		if (antal == 0) return;
		popup.setOnMenuItemClickListener(this);				

		popup.show();
	}

	/**
	 * Every slot of the MAX_HOSTS with an ip is listed. The label falls back to the ip when the
	 * name is null or empty.
	 */
	private void do_list_x11_clients() {
		View menuItemView = findViewById(R.id.TextView01); 
		PopupMenu popup = new PopupMenu(this, menuItemView);
		for (int ix1=0;ix1<myconfig.MAX_HOSTS;ix1++) {
			String name = null;
			if (myconfig.hostary[ix1]==null) continue;
			if (myconfig.hostary[ix1].ip==null || myconfig.hostary[ix1].ip.length()==0) continue;
			if (myconfig.hostary[ix1].name!=null)
			if (myconfig.hostary[ix1].name.length()>0) name=myconfig.hostary[ix1].name;
			if (name == null) name=myconfig.hostary[ix1].ip;
			popup.getMenu().add(1001,  ix1 , 1, name);
		}
		popup.setOnMenuItemClickListener(this);				

		popup.show();
	}
	
    
	
    /**
     * Plays the default notification sound as the X11 bell; any failure, such as having no default
     * sound, is swallowed.
     */
    public void mybell() {
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();
		} catch (Exception e) {}

	}
	
    
    
    
        
    /**
     * The order matters: the scroll task stops, each client is closed and the list emptied, and
     * x11_run_in_loop is cleared before janus_stop_X11 so the server thread does not start
     * init_vnc again; only then does the activity finish.
     */
    private void close_the_shop() {
			
				Log.e("x11", "close_the_shop");
				
   			 stop_scroll_timer(); 
   			 
   			 for (int ix=0;ix<listofclients.size();ix++) {					
					telnet t=(telnet) listofclients.elementAt(ix);
					t.close_down();
				}
				listofclients.clear();
				
				
				
				x11_run_in_loop = false;
				if (xvt != null) xvt.janus_stop_X11();
				
				Log.e("x11", "close_the_shop A");
				finish();

				Log.e("x11", "close_the_shop B");
  
    }
	/**
	 * Items are matched on their lowercased title, since all items built from the menu list share
	 * id 0. The lock, unlock and hide-bar actions do not return early and end with false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		String my = ("" + item.getTitle()).toLowerCase();

	    if (my.equals("disconnect")) {
   			 stop_scroll_timer(); 

			 if (timer_lite != null) timer_lite.cancel();
			Log.e("x11","disconnect");
			close_the_shop();
			return true;
	    }	    

	    if (my.equals("select a window")) {

	    	this.do_list_x11_windows();
	    	return true;
	    }	    

	    if (my.equals("client log")) {
	    	do_log_display();
	    	return true;
	    }	    

	    if (my.equals("start a client")) {

	    	// Counts host slots that have a nonempty ip and keeps the last one found: none gives a
	    	// message, one connects directly, more open the pick list.
	    	int antal2=0, one=0;
	    	for(int ix1=0;ix1<myconfig.MAX_HOSTS;ix1++) {
	    		if (myconfig.hostary[ix1] == null ) continue;
	    		if (myconfig.hostary[ix1].ip == null ) continue;
	    		if (myconfig.hostary[ix1].ip.length() <= 0 ) continue;
	    		antal2++;
	    		one=ix1;
	    	}
	    			
			if (antal2==0) show_message("No clients has been configured", false);
			else
	    	if (antal2==1) {
				
	    		// With exactly one configured host, its slot is used.
	    		if (myconfig.hostary[one].use_ssh) {
					boolean have_user=true;
					if (
							(myconfig.hostary[one].user==null) || 
							(myconfig.hostary[one].user.length()==0)
							) have_user=false;
	    				
					if (
							(myconfig.hostary[one].password==null) || 
							(myconfig.hostary[one].password.length()==0)
							) have_user=false;

					
					if (have_user==false) {
						get_user_password(one);			
					} else {
						myconfig.myhusk_userid = new String(myconfig.hostary[one].user);
						myconfig.myhusk_password = new String(myconfig.hostary[one].password);
					
						start_client(one);
					}
	    		} else {
					myconfig.myhusk_userid = new String(myconfig.hostary[one].user);
					myconfig.myhusk_password = new String(myconfig.hostary[one].password);
				
					
					start_client(one);
	    			
	    		}
	    	} else
	    	do_list_x11_clients();	    	

	    	return true;
	    }

	    if (my.equals("voice input")) {
	    	do_speak();
			return true;	    	
	    }

	    if (my.equals("scan barcode")) {
	    	new IntentIntegrator(this).initiateScan();
	    	return true;
	    }

	    if (my.equals("paste")) {
	    	do_send_clipboard();
	    	return true;
	    }
	    if (my.equals("quick guide")) {

	    	do_help();
	    	return true;
	    }

	    // Changing lock_mode and invalidating the menu makes onPrepareOptionsMenu swap which of
	    // Lock and Unlock is visible.
	    if (my.equals("lock")) {
	    	if (terminal!=null) terminal.lock_mode = true;
	    	invalidateOptionsMenu();
	    }

	    if (my.equals("x11") || item.getTitle().equals("X11 lite")) {
	    	getActionBar().hide();
	    }	    

	    if (my.equals("full screen")) {
	    	getActionBar().hide();
	    }	    

	    if (my.equals("unlock")) {
	    	if (terminal!=null) terminal.lock_mode = false;
	    	invalidateOptionsMenu();
	    }	    
	    // Resets pan and zoom to the same values onConfigurationChanged uses: offsets 0 and
	    // zoom_factor 8.0.
	    if (my.equals("zoom")) {
			terminal.clear_window = true;
			terminal.x_offset = 0;
			terminal.y_offset = 0;
			terminal.zoom_factor = 8.0f;
			terminal.rewrite_screen();
	    	return true;
	    }	    

	    
	    if (my.equals("keys")) {
	    	if (pop_keyboard_active == KEYBOARD_F1_F12)
	    		load_pop_keyboard(KEYBOARD_NONE);
	    	else {
	    		load_pop_keyboard(KEYBOARD_F1_F12);
	    	}
	    	return true;
	    }
	    // Toggles the soft keyboard and the terminal's keyboard flag, and gives focus to the
	    // hidden field so typed text reaches its text watcher.
	    if (my.equals("abc")) {
	        InputMethodManager inputMgr = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.toggleSoftInput(0, 0);
			
	    	
	    	if (terminal!=null) {
	    		 terminal.show_keyboard_flag = !terminal.show_keyboard_flag;
	    		 testdims.requestFocus();
	    		 
	    		 terminal.rewrite_screen();
	    	}
	    	return true;
	    }	    	    	    	    

	    return false;					

	}	 
	

	
	public void close_keybanner() {
    	load_pop_keyboard(KEYBOARD_NONE);
	}
	
	/**
	 * Shows the bundled quick-help page in a cancelable dialog with a WebView.
	 */
	void do_help() {
		Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.helpdialog,null);
		dialog.setContentView(layout);
		dialog.setTitle("Help");
		dialog.setCancelable(true);

		WebView helpview = (WebView) layout.findViewById(R.id.myweb);
		helpview.loadUrl("file:///android_asset/helpquick.htm");	
		dialog.show();		
	}
	/**
	 * Shows mylog as HTML in a cancelable dialog.
	 */
	void do_log_display() {
		Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.logdialog,null);
		dialog.setContentView(layout);
		dialog.setTitle("Log");
		dialog.setCancelable(true);

		WebView helpview = (WebView) layout.findViewById(R.id.myweb);
		helpview.loadData(mylog, "text/html", "UTF-8");	
		dialog.show();		
	}
	    

 
	/**
	 * Shows every pop-up key button; slots whose knap_a entry did not become a button are null and
	 * skipped.
	 */
	private void load_f1_f12()
	{
		
		for (int ix=0;ix<allbuttons.length;ix++) {
			
			if (allbuttons[ix] != null) allbuttons[ix].setVisibility(View.VISIBLE);
		}
		
		
		
	}		
	
	private void unload_f1_f12()
	{

		for (int ix=0;ix<allbuttons.length;ix++) {
			
			if (allbuttons[ix] != null)  allbuttons[ix].setVisibility(View.INVISIBLE);
		}
		
		
		}

		/**
		 * Takes the first clip item as text, drops carriage returns and keeps each char as a byte,
		 * so only its low 8 bits survive. E.g. "a\r\nb" gives 3 bytes a, newline, b; the toast
		 * counts bytes sent, without the dropped ones.
		 */
		private void do_send_clipboard() {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard.hasPrimaryClip()) {
			    ClipData clip = clipboard.getPrimaryClip();
			    String s1 = clip.getItemAt(0).coerceToText(this).toString();
			    if (s1.length()>0) {
			      	 byte bary[] = new byte[s1.length()];
			      	 int ix2=0;
			      	 for (int i=0;i<s1.length();i++) {
			   	        	if (s1.charAt(i)=='\r') continue;
			   	        	bary[ix2++] = (byte) s1.charAt(i); 
			   	     }

			   	  clientcuttext(bary, ix2);
				      do_a_toast("Local clipboard ( "+ix2+" characters ) has been send");
			    }

			} else {
			    do_a_toast("Local clipboard is empty");
			}

			
		}		

		private Button button_ctrl;
		private Button button_shift;	
		private Button button_alt;	
		private Button button_hover;
		private Button allbuttons[];
		
		
		/**
		 * Buttons are matched on their trimmed label. hover and right click flip a terminal flag;
		 * the others send a key number or a wheel step to xvt, and each path then refreshes the
		 * modifier colours.
		 */
		@Override
		public void onClick(View view) {

			if (this.ignore_knap_klik) return;

			Button b = (Button) view;
			String my = ("" + b.getText()).trim();

			if (my.equals("hover")) {
				if (terminal.hover_mode) {
					this.do_a_toast("Cancel hover mode");
					terminal.hover_mode = false;
				} else {
					this.do_a_toast("Mouse hover mode");
					terminal.hover_mode = true;
				}
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("right click")) {
				if (terminal.next_right_click) {
					this.do_a_toast("Cancel right click");
					terminal.next_right_click = false;
				} else {
					this.do_a_toast("Next tap is a mouse right click");
					terminal.next_right_click = true;
				}
				update_ctrl_shift_alt();
				return;
			}

			if (my.equals("shift")) {
				xvt.do_function_key(KEY_SHIFT);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("ctrl")) {
				xvt.do_function_key(KEY_CTRL);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("alt")) {
				xvt.do_function_key(KEY_ALT);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("win")) {
				xvt.do_function_key(KEY_WIN );
				update_ctrl_shift_alt();
				return;
			}

			if (my.equals("enter")) {
				xvt.do_function_key(KEY_ENTER);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("←")) {
				xvt.do_function_key(KEY_LEFT);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("↑")) {
				xvt.do_function_key(KEY_UP);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("↓")) {
				xvt.do_function_key(KEY_DOWN);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("→")) {
				xvt.do_function_key(KEY_RIGHT);
				update_ctrl_shift_alt();
				return;
			}

			if (my.equals("pgup")) {
				xvt.do_function_key(KEY_PGUP);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("pgdn")) {
				xvt.do_function_key(KEY_PGDN);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("esc")) {
				xvt.do_function_key(KEY_ESC);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("tab")) {
				xvt.do_function_key(KEY_TAB);
				update_ctrl_shift_alt();
				return;
			}

			if (my.equals("ins")) {
				xvt.do_function_key(KEY_INSERT);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("del")) {
				xvt.do_function_key(KEY_DEL);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("home")) {				
				xvt.do_function_key(KEY_HOME);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("end")) {
				xvt.do_function_key(KEY_END);
				update_ctrl_shift_alt();
				return;
			}
			// w-up sends wheel direction 1 and w-down sends 0, the same values the volume keys
			// use.
			if (my.equals("w-up")) {
				xvt.pda_do_mouse_wheel(1);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("w-down")) {
				xvt.pda_do_mouse_wheel(0);
				update_ctrl_shift_alt();
				return;
			}

			if (my.equals("F1")) {
				xvt.do_function_key(KEY_F1);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("F2")) {
				xvt.do_function_key(KEY_F2);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("F3")) {
				xvt.do_function_key(KEY_F3);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("F4")) {
				xvt.do_function_key(KEY_F4);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("F5")) {
				xvt.do_function_key(KEY_F5);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("F6")) {
				xvt.do_function_key(KEY_F6);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("F7")) {
				xvt.do_function_key(KEY_F7);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("F8")) {
				xvt.do_function_key(KEY_F8);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("F9")) {
				xvt.do_function_key(KEY_F9);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("F10")) {
				xvt.do_function_key(KEY_F10);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("F11")) {
				xvt.do_function_key(KEY_F11);
				update_ctrl_shift_alt();
				return;
			}
			if (my.equals("F12")) {
				xvt.do_function_key(KEY_F12);
				update_ctrl_shift_alt();
				return;
			}
		}

	/**
	 * Arrow labels get a serif face. Each button is added at index 0 of roottop, brought to the
	 * front, and starts invisible until load_f1_f12 shows it.
	 */
	private Button add_button(CharSequence t) {

						
		final Button button = new Button(this);

		if (t.equals("↑") ||
			t.equals("←") ||			
			t.equals("↓") ||
			t.equals("→")
			) button.setTypeface(Typeface.SERIF);
		button.setText(t);

		button.setBackgroundColor(Color.GRAY);
		button.setTextColor(myconfig.param_color_button);


		
        layoutwrap roottop = (layoutwrap) this.findViewById(R.id.roottop);
		
		
		
		roottop.addView(button, 0);

				button.bringToFront();


				button.setOnClickListener(this);
		

				button.setVisibility(View.INVISIBLE);
				

				// Returning false lets the click still reach onClick after this listener has
				// tracked the press, move and release.
				button.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						switch (event.getAction()) {

						case MotionEvent.ACTION_UP:
							// flash the button blue for a short moment
							if (!ignore_knap_klik)button.setBackgroundColor(Color.BLUE);
				   	        // A new Timer per release restores the grey after 200 ms on the UI
				   	        // thread, then ends.
	        					Timer timer = new Timer();
				   	        TimerTask mTimerTask = new TimerTask() {
					   	            public void run() {
					   	                runOnUiThread(new Runnable() {
					   	                    @Override
					   	                    public void run() {
					   	                    	button.setBackgroundColor(Color.GRAY);
					   	                    }
					   	                });
					   	                timer.cancel();
								        }
					   	        };
			    		    	timer.schedule(mTimerTask, 200);
		    		    	

							break;
						// Clears the swipe flag and keeps the press x, which later moves are
						// measured against.
						case MotionEvent.ACTION_DOWN:

							ignore_knap_klik = false;
    		    	
							last_x_motion = event.getX();


							break;

						case MotionEvent.ACTION_MOVE:

							// a horizontal swipe over the buttons is not a click
							float diff = my_diff(last_x_motion, event.getX());
								if (diff>6) ignore_knap_klik = true;
							
							break;
						}

						return false;
					}
				});
				


				return button;
		
		
	}


	/**
	 * Only entries of the menu list that start with "x" are added, titled without that letter;
	 * "xLock" adds both Lock (id 27) and Unlock (id 28), and onPrepareOptionsMenu picks which one
	 * shows.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String a[] = myconfig.get_menu_a_list();
		for (int ix=0;ix<a.length;ix++) {
			if (a[ix].startsWith("x")) {
				
				if (a[ix].startsWith("ALWAYSxSelect")) {
					if (xvt!=null)
					{
						if (xvt.janus_antal_windows > 1) {
							menu.add(0, 0, 0, a[ix].substring(1)).
							setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);			
						}
					}
				} else
				if (a[ix].startsWith("xLock")) {
					menu.add(0, 27, 0, "Lock").
					setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);			
					menu.add(0, 28, 0, "Unlock").
					setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);	
				} else 
				menu.add(0, 0, 0, a[ix].substring(1)).
				setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
			}
		
		return true;
	}
    /**
     * Shows exactly one of Lock and Unlock, depending on terminal.lock_mode; either item may be
     * missing when it is not configured.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
    	
		if (terminal != null) {

			MenuItem lock_item = menu.findItem(27);
			MenuItem unlock_item = menu.findItem(28);
			if (terminal.lock_mode) {
				if (lock_item != null)
				lock_item.setVisible(false);
				if (unlock_item != null)
				unlock_item.setVisible(true);				
			} else {
				if (lock_item != null)
				lock_item.setVisible(true);
				if (unlock_item != null)
				unlock_item.setVisible(false);				
			}
		}
		

    	return true;
    	}	

	/**
	 * Checks first that some activity can handle speech recognition; the result comes back in
	 * onActivityResult under VOICE_RECOGNITION_REQUEST_CODE.
	 */
	public void do_speak() {
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			Toast.makeText(this, "Voice recognizer not possible on this device",
					Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass()
				.getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}
	
	/**
	 * Results under any other request code, and failed scans, are ignored.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
			handle_speak(resultCode, data);

			return;
		} 
		
		// result of a barcode scan
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
		      
		     if (resultCode == Activity.RESULT_OK) {
		    	 String contents = null;
		    	 IntentResult scanningResult =
		    	   IntentIntegrator.parseActivityResult(
		    	     requestCode, resultCode, data);
		    	 if(scanningResult != null) {
		    	   contents = scanningResult.getContents();
		    	 }
		    	  

		    	 // Each nonzero char of the scanned text is sent as a raw key, in order.
		    	 if(contents != null) {
		    		 for (int ix=0;ix<contents.length();ix++)
		    			 {
		    			 char b1 = contents.charAt(ix);
		    			 
		    			 
				    	if (b1>0) {
				    		my_keypressed(b1);				    				
				    		}
				    		 
		    			 }

				     }
		     }
		   }
		
		
	}




	/**
	 * Only the first recognition result is used. A newline becomes the Enter key; any other
	 * nonzero char is sent as a raw key, or onkey_unicode instead when it is set, which is then
	 * cleared.
	 */
	void handle_speak(final int resultCode, final Intent data) {

			if (resultCode == RESULT_OK) {
				if (data == null) {
					return;
				}

				ArrayList<String> thingsYouSaid = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				
				if (thingsYouSaid == null) {
					return;
				}

				if (thingsYouSaid.size() > 0) {
					
				
					String a = thingsYouSaid.get(0);
				
				int len = a.length();
				
				char ch;
				for (int ix=0;ix<len;ix++) {
					 ch = a.charAt(ix);
					 if (ch=='\n') {
						 xvt.do_function_key(KEY_ENTER);
						 continue;
					 }

				    	if (ch>0) {
				    		
				    		if (this.onkey_unicode == 0) 
				    			my_keypressed(ch);
				    		else
				    			my_keypressed(this.onkey_unicode);				    				
				    		
							this.onkey_unicode = 0;
				    		}
				}
				this.update_ctrl_shift_alt();
				}
			} else
				return;

	}

	/**
	 * The offset is applied only when fxx_offset is set, otherwise extra_y stays 0; the screen is
	 * redrawn in every case.
	 */
	private void do_extra_y_dynamic(boolean enable, int myoffset) {
		if (enable) {
			if (myconfig.fxx_offset) {
				terminal.extra_y = myoffset;
			} else
				terminal.extra_y = 0;

			terminal.rewrite_screen();
		} else {
			terminal.extra_y = 0;
			terminal.rewrite_screen();
		}
	}
	
	/**
	 * Hides the F-key bar when it is open, zeroes extra_y and marks no bar open; no redraw happens
	 * here.
	 */
	private void close_all_buttons() {	
		if (this.pop_keyboard_active == KEYBOARD_F1_F12) 
		{ 
			unload_f1_f12();
		}
		terminal.extra_y = 0;
		pop_keyboard_active = KEYBOARD_NONE;
	}


	/**
	 * Runs on a client thread, so an error is only recorded; rewritetask shows it on the UI
	 * thread. A null client leaves the list unchanged.
	 */
	public void client_stopped(boolean error_flag, String msg, telnet t) {

		if (error_flag) {
			cannot_connect_flag = true;
			cannot_connect_flag_message = new String(msg);
		}
		if (t !=null){
			listofclients.remove(t);
		}


	}

   
	/**
	 * Stops the repeating task of roottop that load_pop_keyboard starts with the F-key bar.
	 */
	private  void stop_scroll_timer() {
		 
		 layoutwrap roottop = (layoutwrap) findViewById(R.id.roottop);
		 roottop.stopRepeatingTask();		 
	 }

	/**
	 * An open F-key bar is torn down first (extra_y 0, buttons hidden, repeat stopped), then the
	 * requested bar is set up with extra_y from roottop.gethoejde() and the repeat restarted, so
	 * asking for the open bar again rebuilds it.
	 */
	private void load_pop_keyboard(int id)
	{
		layoutwrap roottop = (layoutwrap) findViewById(R.id.roottop);
		roottop.set_mother(this);
		
		if (pop_keyboard_active == KEYBOARD_F1_F12) {
			do_extra_y_dynamic(false, 0);
			unload_f1_f12();
			stop_scroll_timer();
		}
		if (id == KEYBOARD_F1_F12) {
			load_f1_f12();
			do_extra_y_dynamic(true, roottop.gethoejde());
			
			
			
			 roottop.startRepeatingTask();
			
			
		}
		
		
		pop_keyboard_active = id;
	}
	
	/**
	 * Runs on the UI thread from rewritetask. It paints onto the given bitmap in place and returns
	 * it, or returns null on any exception, and the caller stores that result in xvt.realbmp.
	 */
	public Bitmap add_titlebars(Bitmap bitmap) {
		try {	
			Canvas canvas = new Canvas(bitmap);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setFilterBitmap(true);
			p.setDither(true);
		
			// With no windows and a known address, a blue banner shows the address and the summed
			// X11 and client traffic; the menu is invalidated on every such frame.
			if (xvt.janus_antal_windows == 0) {
				if (myipaddr!=null) {
					p.setColor(Color.BLUE);
					p.setTextSize(28);
					canvas.drawRect(0, 10, 460, 60, p);
					p.setColor(Color.WHITE);
					canvas.drawText("IP : "+ myipaddr+" - traffic : "+(xvt.get_janus_traffic_counter()+this.get_client_traffic_counter()), 20, 45, p);
					this.invalidateOptionsMenu();
				}
			}		
			// The menu is rebuilt only when the count crosses zero: 2 to 3 keeps it, 0 to 1 and 1
			// to 0 rebuild it.
			if (this.last_janus_antal_windows != xvt.janus_antal_windows) {
				// only rebuild the menu when switching between no windows and some windows
				if (
						((this.last_janus_antal_windows > 0) && (xvt.janus_antal_windows > 0)) ||
						((this.last_janus_antal_windows == 0) && (xvt.janus_antal_windows == 0))						
						) 
				{					
					
		
				} else
					this.invalidateOptionsMenu();
					

				
				last_janus_antal_windows=xvt.janus_antal_windows;
			}

			// Walks from the highest index down, so index 0 is painted last and its bar lies on
			// top.
			for (int index = xvt.janus_antal_windows - 1; index >= 0; index--) {
				if (vncxvt.janus_windows[index].shown == 0)
					continue;
				

				int win_xoffset = vncxvt.janus_windows[index].x;
				int win_yoffset = vncxvt.janus_windows[index].y;
				int win_w = vncxvt.janus_windows[index].width;
				int win_h = vncxvt.janus_windows[index].height;			
				
				// Red marks the window being moved, blue the focused window and cyan any other.
				if (vncxvt.janus_windows[index].pwin == xvt.window_moving) {
					p.setColor(Color.RED);				
				} else
				if (vncxvt.janus_windows[index].pwin == xvt.current_focus_window_ptr) {
					p.setColor(Color.BLUE);
				} else {
					p.setColor(Color.CYAN);
				}
				    
				// A window narrower or lower than 80 px, or starting outside the bitmap, gets no
				// bar. A bar running past the right edge is clipped, e.g. x 900, width 300,
				// bmp_width 1000 gives width 100.
				boolean legal=true;
			
				if (win_w<80) legal=false;
				if (win_h<80) legal=false;
				if (win_xoffset<0) legal=false;
				if (win_xoffset>=xvt.bmp_width) legal=false;
				if (win_yoffset<0) legal=false;
				if (win_yoffset>=xvt.bmp_height) legal=false;
				if (win_xoffset+win_w>xvt.bmp_width) 
					win_w=xvt.bmp_width-win_xoffset;
				
				
				// Called for each shown window, also for those that get no bar.
				xvt.reload_bitmapforwindow(index);
				Rect r = new Rect();
				p.setTextSize(22);				
				if (legal) {				
				String text = vncxvt.janus_windows[index].name;
				boolean looptxt=false;
				// shorten the title until it fits between the left edge and the icons
				do
					{
					looptxt=false;
					p.getTextBounds(text,0,text.length(),r);
					// The title must end left of win_w - 98, e.g. 202 px for a 300 px wide window,
					// and is cut one char at a time but never below one char.
					if (r.right>win_w-96-2) {
						if (text.length()>=2) {
							text = text.substring(0,text.length()-1);
							looptxt=true;
							}
						}
					} while (looptxt);
				
				
				
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled=false;
				options.inDither=false;
				options.inPreferredConfig=Bitmap.Config.ARGB_8888;
				
				// The bar spans the window width and titlebar_height from the window's top.
				canvas.drawRect(win_xoffset, win_yoffset, win_xoffset+win_w, win_yoffset+ xvt.titlebar_height   , p);

				Bitmap mybitmap = BitmapFactory.decodeResource(getResources(),	R.drawable.resize2x, options);
				// Icons are 32 px tall at 9 px below the bar top: resize from win_w-144 to
				// win_w-112 and delete from win_w-48 to win_w-16, e.g. 256-288 and 352-384 for
				// width 400.
				canvas.drawBitmap(mybitmap,  null, new Rect(win_xoffset+win_w-16*9,   win_yoffset+9, win_xoffset+win_w-16*7,  win_yoffset+ 9+32    ), p);  		
				
				mybitmap = BitmapFactory.decodeResource(getResources(),	R.drawable.delete2x, options);
				canvas.drawBitmap(mybitmap,  null, new Rect(win_xoffset+win_w-16*3,   win_yoffset+9, win_xoffset+win_w-16*1,  win_yoffset+ 9+32    ), p);  		
				
				
				if (vncxvt.janus_windows[index].name.length() > 0) {
					p.setColor(Color.WHITE);
					p.getTextBounds(text, 0 , text.length(),  r);
					canvas.drawText(text, win_xoffset+20, win_yoffset+ (xvt.titlebar_height-15), 
						p);			
					}
				
				// The window being resized gets a 5 px red outline around window and bar together.
				if (vncxvt.janus_windows[index].pwin == xvt.resize_window) {
					p.setColor(Color.RED);
					p.setStrokeWidth(5);
					
					canvas.drawLine(win_xoffset+0,   win_yoffset+ 0, win_xoffset+win_w, win_yoffset+0, p);
					canvas.drawLine(win_xoffset+0+win_w,   win_yoffset+ 0, win_xoffset+win_w, win_yoffset+0+win_h+xvt.titlebar_height, p);
					canvas.drawLine(win_xoffset+0,   win_yoffset+ 0+win_h+xvt.titlebar_height, win_xoffset+win_w, win_yoffset+0+win_h+xvt.titlebar_height, p);
					canvas.drawLine(win_xoffset+0,   win_yoffset+ 0, win_xoffset+0, win_yoffset+0+win_h+xvt.titlebar_height, p);
				}
				}

			}
			}
			catch (Exception e) {
				return null;
			}
		return bitmap;
	}



   

	

	/**
	 * The thread calls init_vnc on each pass and starts it again after it returns until
	 * close_the_shop clears x11_run_in_loop. Keyboard names map to 0-8 with unknown names giving
	 * 0; a bad width sets both sizes to 1000, a bad height only the height; a bad port gives 6000.
	 */
	public void start_x11_server(final String files_dir) {
		x11_run_in_loop = true;
		

        
		Thread t = new Thread() {
			public void run() {
				try {
					while (x11_run_in_loop)
					{
   	        		Log.e("BINGO","start_x11_server ");					

   	        		int keyboard=0;
   	        		if (myconfig.param_keyboard.equals("US")) keyboard=0;
   	        		if (myconfig.param_keyboard.equals("Danish")) keyboard=1;
   	        		if (myconfig.param_keyboard.equals("German")) keyboard=2;
   	        		if (myconfig.param_keyboard.equals("French (AZERTY)")) keyboard=3;
   	        		if (myconfig.param_keyboard.equals("United Kingdom")) keyboard=4;
   	        		if (myconfig.param_keyboard.equals("Spanish")) keyboard=5;
   	        		if (myconfig.param_keyboard.equals("Italian")) keyboard=6;
   	        		if (myconfig.param_keyboard.equals("Norwegian")) keyboard=7;
   	        		if (myconfig.param_keyboard.equals("Swedish")) keyboard=8;

   	        		int screenwidth=1000;
   	        		int screenheight=1000;

   	        		try {
   	        			screenwidth = Integer.parseInt(myconfig.param_screen_width);
   	        			try {
       	        			screenheight = Integer.parseInt(myconfig.param_screen_height);
       	        		} catch (Exception e) {
       	        			screenheight = 1000;
       	        		}  	        			
   	        		} catch (Exception e) {
   	        			screenwidth = 1000;

	        			screenheight = 1000;
   	        			
   	        		}

   	        		int x11port = 6000;
   	        		try {
   	        			x11port = Integer.parseInt(myconfig.param_x11port);
   	        		} catch (Exception e) {
   	        			x11port = 6000;
   	        		}

   	        		xvt.init_vnc(
   	        				files_dir, 
   	        				x11port,
   	        				keyboard,
   	        				screenwidth, screenheight);
   	        		
   	        		
   	        		Log.e("BINGO","start_x11_server stops ");
   	        	}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}	
	



	
	
	
	/**
	 * The order matters: config is loaded first; xvt is built, the address loaded and the server
	 * thread started before the DotView needs xvt; buttons are made after setContentView because
	 * they attach to roottop from that layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myconfig.load_registry(this.getBaseContext(), false);
		
		if (myconfig.param_lockscreen) {
		    int orientation = getResources().getConfiguration().orientation ;
		        switch (orientation) {
		        case Configuration.ORIENTATION_PORTRAIT:
		            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		            break;
		        case Configuration.ORIENTATION_LANDSCAPE:
		            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		            break;
		    }

		}
		// Compares the display's sides to set is_landscape and keep the shorter side.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if (display.getWidth() > display.getHeight()) {
			this.is_landscape=true;
			this.landscape_height = display.getHeight();
		}
		else {
			this.is_landscape=false;
			this.landscape_height = display.getWidth();
		}

		   
			this.getActionBar().setHomeButtonEnabled(true);

			int titleId = getResources().getIdentifier("action_bar_title",				"id", "android");
			View action_bar_title = this.findViewById(titleId);			
			 // Tapping the action bar title hides the bar; the BACK key shows it again.
			 if (action_bar_title != null) action_bar_title.setOnClickListener(new View.OnClickListener() {  
		            public void onClick(View v) {
		            	MySessionActivity.this.getActionBar().hide();
		            }
		      });		
		
		this.lock_keyboard = true;

		
		
		this.xvt = new vncxvt(MySessionActivity.this);
		load_my_ip();
		this.xvt.load_ip(myipaddr);
		start_x11_server(""+this.getFilesDir());

        terminal = new DotView(this, this, xvt);
 
        

        this.setContentView(R.layout.mysession);
		
		
        
        LinearLayout terminal_holder = (LinearLayout) this.findViewById(R.id.widget30new181011);		
        terminal_holder.addView(terminal,0);
		
		
		
		
		
		
		// allbuttons runs parallel to knap_a: entries starting with "x" become buttons labelled
		// without the "x", the rest stay null; the shift, ctrl, alt and hover buttons are kept for
		// colouring.
		this.allbuttons = new Button [myconfig.knap_a.length];		
		for (int ix=0;ix<myconfig.knap_a.length;ix++) {
			if (myconfig.knap_a[ix] == null) continue;
			if (myconfig.knap_a[ix].startsWith("x")) {
				String txt = myconfig.knap_a[ix].substring(1);
				allbuttons[ix] = add_button(txt);
				if (txt.compareTo("shift")==0) button_shift = allbuttons[ix];
				if (txt.compareTo("ctrl")==0) button_ctrl= allbuttons[ix];
				if (txt.compareTo("alt")==0) button_alt= allbuttons[ix];
				if (txt.compareTo("hover")==0) button_hover= allbuttons[ix];
			}
		}
		
		
		


        
      

 
		
        
	        testdims = (EditText) findViewById(R.id.TextView01); 
	    		testdims.setFocusable(true);
	    		testdims.setText("");
	    		testdims.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    		// This call replaces the one before it, giving a text field of the
	    		// visible-password type.
	    		testdims.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
    			
	    		Selection.setSelection(testdims.getText(), 0);
	    		
	    		{
		    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);		            
		            imm.hideSoftInputFromWindow(this.testdims.getWindowToken(), 0);
	    		}

				slet_next= false;
				// the hidden edit field collects soft keyboard input; new characters are forwarded to X11
				testdims.addTextChangedListener(new TextWatcher() { 
				     public void afterTextChanged(Editable s){ 

				     // An empty field is ignored without touching testdims_lastsize, unless its one
				     // char was deleted (Backspace below); whatever else empties the field must also
				     // zero testdims_lastsize, as keytask and the reset paths below do.
				     if (MySessionActivity.this.testdims.getText().length() == 0 && MySessionActivity.this.testdims_lastsize != 1) return;

				     // Exactly one char fewer than before means one deletion, e.g. "ab" to "a",
				     // and is sent as one Backspace.
				     if (MySessionActivity.this.testdims.getText().length() + 1 
				    		 == 
				    	MySessionActivity.this.testdims_lastsize) {
				    	 Log.e("x11","BACKSPACE");
					     MySessionActivity.this.xvt.do_function_key(MySessionActivity.KEY_BACKSPACE);
					     MySessionActivity.this.testdims_lastsize = MySessionActivity.this.testdims.getText().length();
				    	 return;				    	 
				     }
				     
				     // Count of newly added chars. Zero means a char was replaced in place, e.g.
				     // "ab" to "ac": a Backspace is sent and the last char is then sent as new.
				     int offset = MySessionActivity.this.testdims.getText().length() - MySessionActivity.this.testdims_lastsize;
				     
				     if (offset==0) {
				    	 MySessionActivity.this.xvt.do_function_key(MySessionActivity.KEY_BACKSPACE);
				    	 offset=1;
				     }
			    	 MySessionActivity.this.testdims_lastsize = MySessionActivity.this.testdims.getText().length();				     
			    	 // More than one char removed at once cannot be mapped to keys, so the field
			    	 // is emptied and counting starts again from zero.
			    	 if (offset<0) {
				    	 MySessionActivity.this.testdims.setText("");
				    	 MySessionActivity.this.testdims_lastsize = 0;
				    	 Log.e("x11","strange input bug");
				    	 return;
			    	 }
			    	 
			    	 // New chars are taken from the end of the field, e.g. old length 3, new 5
			    	 // gives offset 2 and copies chars 3 and 4.
			    	 int start = MySessionActivity.this.testdims.getText().length() - offset;

			    	 if (start<0) {
				    	 MySessionActivity.this.testdims.setText("");
				    	 MySessionActivity.this.testdims_lastsize = 0;
				    	 Log.e("x11","strange input bug");
				    	 return;
			    	 }
			    	 
				     // dat holds 80 chars and grows for more; only the offset newly added chars
				     // are copied into its start.
				     if (offset > MySessionActivity.this.dat.length) MySessionActivity.this.dat = new char[offset];
				     MySessionActivity.this.testdims.getText().getChars(start, MySessionActivity.this.testdims.getText().length(), MySessionActivity.this.dat, 0);
				     
				     char b1;
				     for (int ix=0;ix<offset;ix++) {
				    	 b1 = MySessionActivity.this.dat[ix];
				    	 if (b1=='\n') 
				    		 MySessionActivity.this.xvt.do_function_key(MySessionActivity.KEY_ENTER);
				    	 else
				    	if (b1>0) {				    		
				    		 { 
				    			MySessionActivity.this.my_keypressed(b1); 
				    			MySessionActivity.this.onkey_unicode=0;
				    		}				    		
				    		 				    		
				    	}			     
				     }
				     
				     // Marks the time of this input for keytask's pause check and refreshes the
				     // modifier colours.
				     MySessionActivity.this.last_keyclick_time=System.currentTimeMillis();
				     MySessionActivity.this.update_ctrl_shift_alt();
				    }
				     public  void beforeTextChanged(CharSequence s, int start, int count, int after){}
				     public void onTextChanged(CharSequence s, int start, int before, int count){}
				   });	    		
				testdims.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
					@Override
					 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						
						// The IME Next action sends Tab; returning false leaves the default
						// handling in place.
						if (   actionId ==  EditorInfo.IME_ACTION_NEXT) {
							xvt.do_function_key(KEY_TAB);
							
						}
						return false;
					}
				});
				
				
				testdims.requestFocus();
				
				
				testdims.setOnKeyListener(new View.OnKeyListener() {
				    public boolean onKey(View v, final int keyCode, KeyEvent event) {
				    	Log.e("X11","testdims TEST "+keyCode+" "+event+" "+event.getUnicodeChar()+"getkeycode "+event.getKeyCode()+" getCharacters "+event.getCharacters());
				    	
				    	
				    
				    	// With ctrl, alt or meta held, the key's base char is sent first and the
				    	// held modifiers after it, only on key down; both down and up of such a
				    	// key are consumed here.
				    	if (event.isCtrlPressed() ||
				    			event.isAltPressed() ||
				    			event.isMetaPressed()
				    			) {
				    		
						    		 char baseChar = (char)event.getKeyCharacterMap().get(keyCode,0);
						    		 baseChar = Character.toLowerCase(baseChar);
						    		 // keys without a base character get the normal handling below
						    		 if (baseChar != '\0') {
						    		 
						    		 if (baseChar == 'V') {
						    			 ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						    			 ClipData clipdata = ClipData.newPlainText("","");
						    			 clipboard.setPrimaryClip(clipdata);
						    		 }
						    		 
						    		 
							    		if (event.getAction() == KeyEvent.ACTION_DOWN) {
							    			
							    		
							    		my_keypressed(baseChar);
							    		if (event.isCtrlPressed())xvt.do_function_key(KEY_CTRL);
							    		if (event.isAltPressed()) xvt.do_function_key(KEY_ALT);
							    		if (event.isMetaPressed()) xvt.do_function_key(KEY_WIN);
							    		update_ctrl_shift_alt();
							    		
							    		
							    		}							                   
							
				    		return true;
						    		 }
				    	}
				    	
				    	
				    	// Captured for every other event before the modifier checks, and read by
				    	// handle_speak.
				    	onkey_unicode = event.getUnicodeChar();

		    	      // Physical shift follows the xvt mode: a press sends shift only while the
		    	      // mode is 0 and a release only while it is 1, so the mode ends in step even
		    	      // after the on-screen button changed it. Ctrl and alt below work the same
		    	      // way.
		    	      if ((keyCode== KeyEvent.KEYCODE_SHIFT_LEFT) || (keyCode==KeyEvent.KEYCODE_SHIFT_RIGHT) )  {
		    	    		
		    	    		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (xvt.x11getshiftmode() == 0) ) {
		    	    			xvt.do_function_key(KEY_SHIFT);
		    	    		}
		    	    		else
		    	    			if ((event.getAction() == KeyEvent.ACTION_UP) && (xvt.x11getshiftmode() == 1))
		    	    				xvt.do_function_key(KEY_SHIFT);
		    	    		update_ctrl_shift_alt();
		    	    		return true;
		    	    		}
		    	      
		    	      if ((keyCode== KeyEvent.KEYCODE_CTRL_LEFT) || (keyCode==KeyEvent.KEYCODE_CTRL_RIGHT)) {
		    	    		
		    	    		Log.e("setOnKeyListener","ctrl is "+xvt.x11getctrlmode());
		    	    		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (xvt.x11getctrlmode() == 0))
		    	    			xvt.do_function_key(KEY_CTRL);
		    	    		else
		    	    			if ((event.getAction() == KeyEvent.ACTION_UP) && (xvt.x11getctrlmode() == 1))
		    	    				xvt.do_function_key(KEY_CTRL);
		    	    		update_ctrl_shift_alt();
		    	    		return true;
		    	    		}
		    	      
		    	   
		    	      
		    	      if ((keyCode== KeyEvent.KEYCODE_ALT_LEFT) || (keyCode==KeyEvent.KEYCODE_ALT_RIGHT)) {
		    	    		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (xvt.x11getaltmode() == 0))
		    	    			xvt.do_function_key(KEY_ALT);
		    	    		else
		    	    			if ((event.getAction() == KeyEvent.ACTION_UP) && (xvt.x11getaltmode() == 1))
		    	    				xvt.do_function_key(KEY_ALT);
		    	    		update_ctrl_shift_alt();
		    	    		return true;
		    	    		}
		    	      
		    	      
		    	      
		    	      // On key up, volume keys are consumed since their presses scroll the wheel,
		    	      // and one MENU release is consumed after a long press opened the keyboard;
		    	      // anything else is left to default handling.
		    	      if (event.getAction() == KeyEvent.ACTION_UP) {		        	
		    	    	onkey_unicode=0;
			    		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) return true;
			    		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) return true;
			    		
						if (popkeyboard_forced) {
							if (KeyEvent.KEYCODE_MENU == keyCode) {
								popkeyboard_forced = false;
								return true;
							}
						}
						popkeyboard_forced = false;
						
						return false;
		    	      }
		    	      
		    	      if ((event.getAction() == KeyEvent.ACTION_DOWN) || (event.getAction() == KeyEvent.ACTION_MULTIPLE)) {		        	
			    	    	
			    	    switch (keyCode)  {
			    	    case KeyEvent.KEYCODE_BACK:
			    	    	
			    	    	// ignore the back event generated by a mouse
			    	    	if (event.getSource()==InputDevice.SOURCE_MOUSE) {
			    	    		return true;
			    	    	}
			    	    	{
				    	        // A hidden action bar is shown again first, so BACK closes the
				    	        // session only when the bar is already visible; with
				    	        // param_confirmexit it asks before closing.
				    	        ActionBar ab = getActionBar();
				    	        if (!ab.isShowing()) {
				    	        	ab.show();
				    	        	return true;
				    	        }
			    	    	}
			    	    	if (!myconfig.param_confirmexit) {
			    	    		if (timer_lite!=null)timer_lite.cancel();
			    	    		close_the_shop();
			    	    	} else
			    	    		show_message_abort("Do you want to close the X11 Terminal?");
			    	        
			    	      return true;
	        		    

			    	    case KeyEvent.KEYCODE_TAB:
			    	    	xvt.do_function_key(KEY_TAB);
			    			return true;

			    	    case KeyEvent.KEYCODE_MENU:
			    	    	// a long press on the menu key pops up the soft keyboard
			    	    	if (event.getRepeatCount() > 0) {
			    	    		if (event.getRepeatCount() == 1) {
			    	    			if (terminal != null && !has_hw_keyboard) terminal.show_keyboard_flag = true;
			    	    			InputMethodManager inputMgr = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			    	    			inputMgr.toggleSoftInput(0, 0);
			    	    			popkeyboard_forced = true;
			    	    		}
			    	    		return true;
			    	    	}
			    	    	return false;

			    	    case KeyEvent.KEYCODE_VOLUME_UP:
			    	    	xvt.pda_do_mouse_wheel(1);
			    	    	return true;

			    	    case KeyEvent.KEYCODE_VOLUME_DOWN:
			    	    	xvt.pda_do_mouse_wheel(0);
			    	    	return true;
			    	    	
			    	    case KeyEvent.KEYCODE_ESCAPE:		    	
			    	    	xvt.do_function_key(KEY_ESC);
			              return true;	    	    	

			    	    case KeyEvent.KEYCODE_FORWARD_DEL:
			    	    	xvt.do_function_key(KEY_DEL);
			    	    	return true;
			    	    	
			    	    // An arrow with shift held sends the arrow key and then the shift key.
			    	    case KeyEvent.KEYCODE_DPAD_UP:		    	
			    	    	xvt.do_function_key(KEY_UP);
			    	    	if (event.isShiftPressed()) xvt.do_function_key(KEY_SHIFT);
			              return true;
			    	    case KeyEvent.KEYCODE_DPAD_DOWN:		    	    		    	    
			    	    	xvt.do_function_key(KEY_DOWN);
			    	    	if (event.isShiftPressed()) xvt.do_function_key(KEY_SHIFT);
			              return true;
			    	    case KeyEvent.KEYCODE_DPAD_LEFT:		    	
			    	    	xvt.do_function_key(KEY_LEFT);
			    	    	if (event.isShiftPressed()) xvt.do_function_key(KEY_SHIFT);
			              return true;
			    	    case KeyEvent.KEYCODE_DPAD_RIGHT:		    	
			    	    	xvt.do_function_key(KEY_RIGHT);
			    	    	if (event.isShiftPressed()) xvt.do_function_key(KEY_SHIFT);
			    		return true;
			    	    	
			    	    case KeyEvent.KEYCODE_PAGE_DOWN:		    	
			    	    	xvt.do_function_key(KEY_PGDN);
			    		return true;
			    	    case KeyEvent.KEYCODE_PAGE_UP:		    	
			    	    	xvt.do_function_key(KEY_PGUP);
			    		return true;	    	    	
			    	    
			    	    case KeyEvent.KEYCODE_NUMPAD_ENTER:
			    	    case KeyEvent.KEYCODE_ENTER:
			    	    	xvt.do_function_key(KEY_ENTER);
			    		return true;	    	    	
			    	    	
			    	    case KeyEvent.KEYCODE_INSERT: 
			    	    	xvt.do_function_key(KEY_INSERT);
			    	    	return true;
			    	    
			    	    case KeyEvent.KEYCODE_DEL:
			    	    	xvt.do_function_key(KEY_BACKSPACE);
			    		return true;
			    	   
	
			              	                    
			    	      case KeyEvent.KEYCODE_MOVE_HOME:		    	
			    	    	xvt.do_function_key(KEY_HOME); 
			    	    	return true;	
	
			    	      case KeyEvent.KEYCODE_MOVE_END:		    	
			    	    	xvt.do_function_key(KEY_END);
			    	    	return true;
			    	    	
			    	      case KeyEvent.KEYCODE_F1:
			    	    	  xvt.do_function_key(KEY_F1);  
			    	    	  return true;
			    	    	 
			    	      case KeyEvent.KEYCODE_F2:
			    	    	  xvt.do_function_key(KEY_F2);  			    	    		 
			    	    	  return true;

			    	      case KeyEvent.KEYCODE_F3:
			    	    	  xvt.do_function_key(KEY_F3);
			    	    	  return true;

			    	      case KeyEvent.KEYCODE_F4:
			    	    	  xvt.do_function_key(KEY_F4);
			    	    	  return true;
			    	      case KeyEvent.KEYCODE_F5:
			    	    	  xvt.do_function_key(KEY_F5);
			    	    	  return true;
			    	      case KeyEvent.KEYCODE_F6:
			    	    	  xvt.do_function_key(KEY_F6);
			    	    	  return true;
			    	      case KeyEvent.KEYCODE_F7:
			    	    	  xvt.do_function_key(KEY_F7);
			    	    	  return true;
			    	      case KeyEvent.KEYCODE_F8:
			    	    	  xvt.do_function_key(KEY_F8);
			    	    	  return true;
			    	      case KeyEvent.KEYCODE_F9:
			    	    	  xvt.do_function_key(KEY_F9);
			    	    	  return true;
			    	      case KeyEvent.KEYCODE_F10:
			    	    	  xvt.do_function_key(KEY_F10);
			    	    	  return true;			    	    		    	    	  
			    	      case KeyEvent.KEYCODE_F11:
			    	    	  xvt.do_function_key(KEY_F11);
			    	    	  return true;
			    	      case KeyEvent.KEYCODE_F12:
			    	    	  xvt.do_function_key(KEY_F12);
			    	    	  return true;
			        	 default:
			        		 return false;

			            }
			        }
			        
			        return false;
				    
		    	      
		    	      }});
		if (myconfig.param_fullscreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setTitle("X11");
		
		
	
			
		user_close_session = false;
		
		
		terminal.x_offset = 0;
		terminal.y_offset = 0;

		// The wake lock is held only with param_screenon; the Wi-Fi lock only with param_wifilock
		// when the active network is Wi-Fi at this moment.
		powerlock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "X11");		
		wififorever =((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock("x1199");
	    
	        connectivityManager  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
	        if (myconfig.param_wifilock ) {
			NetworkInfo active = connectivityManager .getActiveNetworkInfo();
			if (active!=null)
			if (active.getType() == ConnectivityManager.TYPE_WIFI)
			{
				wififorever.acquire();				
			}
		}

	        
		
		if (powerlock!=null)
			if (myconfig.param_screenon)
				powerlock.acquire();
		
		// keytask runs every 40 ms and rewritetask every 20 ms, both at once; onStop cancels them
		// and onStart makes new ones.
		key_timer = new Timer();
		key_timer.scheduleAtFixedRate(new keytask(), 0, 40);
		rewrite_timer = new Timer();
		rewrite_timer.scheduleAtFixedRate(new rewritetask(), 0, 20);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		// A posted runnable reads the top of the window's visible frame into titleBarHeight.
		ll.post(new Runnable() {
		    public void run() {
		        Rect r = new Rect();
		        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);        
		        titleBarHeight =  r.top;
		    }
		});
		
	    
		lite_secondleft=300;
		if (myconfig.is_lite2) {
			
			// the lite version counts down and closes the session when the time is up
			timer_lite = new Timer ();
			// Each tick lowers the count on the UI thread and shows it as m:ss, e.g. 125 shows
			// 2:05; starting from 300, the first tick after one second shows 4:59, and at 0 the
			// timer stops and the closing dialog appears.
			TimerTask me2 = new TimerTask () {
			        public void run () {
			            MySessionActivity.this.runOnUiThread (new Runnable() {
			            	public void run() {
			            			lite_secondleft--;
			            			int min = lite_secondleft/60;
			            			int secs = lite_secondleft - min*60;			            			
			            			String st = String.format("%d:%02d", min, secs);
			            			getActionBar().setTitle("X11 Lite: "+st);
			            			
			            			if (lite_secondleft<=0) {
			            				timer_lite.cancel();
			            				close_lite_running();			            				
			            			}
			            	}
			            });
			        }
			};
			timer_lite.scheduleAtFixedRate (me2, 1000, 1000);
		}
        
        
        
        
        
		}

	/**
	 * With do_close the activity finishes after stopping the scroll task and lite timer, without
	 * close_the_shop; otherwise Ok only dismisses.
	 */
	public void show_message(String txt, final boolean do_close) {
		new AlertDialog.Builder(this)
		.setTitle("Information")
		.setMessage(txt)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (do_close) {
				stop_scroll_timer();

				if (timer_lite!=null)timer_lite.cancel();
					finish();
				}
				return;
			}})
		.show();
	}

	/**
	 * Ok stops the timers and ends the session through close_the_shop; No only dismisses.
	 */
	private void show_message_abort(String txt) {
		new AlertDialog.Builder(this)
		.setTitle("Warning")
		.setMessage(txt)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				stop_scroll_timer();
				if (timer_lite!=null)timer_lite.cancel();				

				close_the_shop();
				

				return;
			}})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
			}})
		.show();
	}
	
	
	/**
	 * The dialog cannot be dismissed; both buttons end the session, and the second opens a store
	 * search page in another app first.
	 */
	public void close_lite_running() {
		AlertDialog.Builder a= new AlertDialog.Builder(this)
		.setTitle("Information")
		.setMessage("The Lite version must close a session to the Server after 5 minutes. Please consider upgrading Acme Terminal to the paid version.")
		.setCancelable(false)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface l, int textEntryView) {
				stop_scroll_timer();
				close_the_shop();
				
			}});
			a.setPositiveButton("Get the full version today", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface l, int textEntryView) {

				stop_scroll_timer();

				Uri uri = Uri.parse("http://market.android.com/search?q=pub:ExamplePublisher");
				Intent goToMarket = null;
				goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
				close_the_shop();
				
			}});

			a.show();
	}	
	 
	

	 public void my_keypressed(int key) {		
			xvt.do_raw_key2(key);		 
	}
	 

	
	/**
	 * Sends the first len bytes of str as raw keys, so a buffer longer than its filled part, as in
	 * do_send_clipboard, is cut at len.
	 */
	void clientcuttext(byte str[] ,int len) {
        for (int ix=0;ix<len;ix++)
			xvt.do_raw_key2(str[ix]);			
	}
	 
		public void savedata(String type, byte dat[], int type_len, int offset) {
		}

 	
	public void fragmentClick(View view) {
	}

	/**
	 * Takes pointer events as B_ flags. A release ends a window move, or ends a resize unless it
	 * is the release of the tap that began it. The right button goes straight to xvt with a click
	 * sound and toast on the UI thread. Drags move or resize the marked window, or move the
	 * pointer. A left press on a title bar may start a move or toggle a resize; any other left
	 * event goes to xvt as a button event.
	 */
	public void a_mouse_event(int xint, int yint, int buttons) {
		mouse_x = xint;
		mouse_y = yint;

		boolean pressed = false;
		if( (buttons & B_DOWN) > 0) pressed=true;
		if (pressed == false) {
			if (xvt.window_moving!=0) {
				mus_mode=MUS_NORMAL;
				xvt.window_moving=0;
				terminal.rewrite_screen();
				return;
			}			
			if (xvt.resize_window!=0) {
				if (!ignore_up_click) {
					
				
					mus_mode=MUS_NORMAL;
					Log.e("X11","resize_window = 0");
					xvt.resize_window=0;
					resize_y=0;
					resize_x=0;
					if (force_lock_at_resize_window) {
						force_lock_at_resize_window =false;
						terminal.lock_mode = false;
						invalidateOptionsMenu();					
					}
					
					terminal.rewrite_screen();
				} else {
					ignore_up_click = false;
					resize_y=0;
					resize_x=0;
				}
				return;
			}
		}
		if (        ((buttons & B_RIGHT)>0)	
				) {	

			xvt.pda_do_mouse_right_button(
					mouse_x,
					mouse_y,
					(buttons & B_DOWN)>0);
			
			runOnUiThread(new Runnable() {
				public void run() {
					if (terminal.isSoundEffectsEnabled()) {
						 AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						 mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
					}
					terminal.rewrite_screen();		
					do_a_toast("right click");	

				}});
		
		
			return;
		}

		if (        ((buttons & B_DRAG)>0) ||	
						((buttons & B_MOVE)>0)							
				) {				
			if (xvt.resize_window != 0) {
				if ((this.resize_x==0) && (this.resize_y==0)) {					
					this.resize_x=mouse_x;
					this.resize_y=mouse_y;
				} else {
					
					// Deltas are sent only once the pointer is at least 12 px from the base on
					// either axis, e.g. base (100,100), pointer (105,115) sends win_resize(5,15)
					// and the base becomes (105,115).
					if ((int_diff(mouse_x,this.resize_x)>=12) ||
							(int_diff(mouse_y,this.resize_y)>=12)
							) {					
						
					
					xvt.win_resize(mouse_x-this.resize_x,mouse_y-this.resize_y);
					if (int_diff(mouse_x,this.resize_x)>=1) this.resize_x=mouse_x;
					if (int_diff(mouse_y,this.resize_y)>=1) this.resize_y=mouse_y;
					terminal.rewrite_screen();
					}
				} 
			} else
			if (xvt.window_moving != 0) {
				
				if ((int_diff(mouse_x,this.resize_x)>=12) ||
						(int_diff(mouse_y,this.resize_y)>=12)
						) {					
					
					xvt.win_position(mouse_x-this.resize_x,mouse_y-this.resize_y);
					if (int_diff(mouse_x,this.resize_x)>=1) this.resize_x=mouse_x;
					if (int_diff(mouse_y,this.resize_y)>=1) this.resize_y=mouse_y;
					terminal.rewrite_screen();
				}  
			} else
			xvt.pda_do_mouse_move(mouse_x, mouse_y);

		} else
		if ((buttons & B_LEFT)>0) {

			{
				

				if (pressed) {				
					// A nonzero result is the window whose title bar was tapped; the tap point
					// becomes the base for a following move.
					long result = this.xvt.is_titlebar_click(mouse_x, mouse_y);
					
					if (result!=0) {
						this.resize_x=mouse_x;
						this.resize_y=mouse_y;

						
						if (xvt.is_delete_click(mouse_x, mouse_y)) {
							return;
						}

						// After the resize icon tap, a nonzero xvt.resize_window starts a resize
						// and turns lock mode on if it was off; zero ends it and undoes a lock
						// mode that the resize turned on.
						if (xvt.is_resize_click(mouse_x, mouse_y)) {							
							this.resize_x=0;
							this.resize_y=0;
							if (xvt.resize_window!=0) {
								
								
								
								Log.e("X11","START RESIZE "+mouse_x+" "+mouse_y);
								mus_mode=MUS_WINDOW_RESIZE;
								invalidateOptionsMenu();
								
								ignore_up_click = true;
								if (!terminal.lock_mode) {
									terminal.lock_mode=true;
									invalidateOptionsMenu();
									
									force_lock_at_resize_window=true;
								}
							} else {
								mus_mode=MUS_NORMAL;
								
								Log.e("X11","end RESIZE "+mouse_x+" "+mouse_y);
								if (force_lock_at_resize_window) {
									force_lock_at_resize_window=false;
									
									terminal.lock_mode=false;
									invalidateOptionsMenu();
									
								}
								
								
								
							}
							return;
						}

						// A title bar drag starts only in lock mode or while the real left mouse
						// button is down; otherwise the tap is dropped.
						if (!(terminal.lock_mode || terminal.realmouse_left_down_flag)) {
							return;
						}						
						this.xvt.window_moving = result;	
						mus_mode=MUS_TITLE;
						
						return;
					}
				}
				else {				
					if (xvt.resize_window != 0) {
						this.resize_x=0;
						this.resize_y=0;
						return;
					}					
				}

			}


			xvt.pda_do_mouse_left_button(
					mouse_x,
					mouse_y,
					(B_DOWN & buttons)>0);


		}

		terminal.rewrite_screen();			
	}

	/**
	 * A double click: two press and release pairs at the same point.
	 */
	void do_mouse_left_button2click(int xint,int yint)
	{
		xvt.pda_do_mouse_left_button(
				xint,
				yint,
				true);
		
		xvt.pda_do_mouse_left_button(
			xint,
			yint,
			false);				


		xvt.pda_do_mouse_left_button(
				xint,
				yint,
				true);
		
		xvt.pda_do_mouse_left_button(
			xint,
			yint,
			false);			
	}

	
	
	protected void onResize(float w, float h) {
	}

	
 
	

	

	/**
	 * Resets pan, zoom and extra_y as the zoom item does, and with fxx_offset also closes the
	 * button bar, whose offset was just zeroed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {          
	    super.onConfigurationChanged(newConfig);
		this.is_landscape = Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation;

		if (terminal != null) { 
			terminal.extra_y =0; 
			terminal.clear_window = true; 
			
			terminal.x_offset = 0; 
			terminal.y_offset = 0; 
			terminal.zoom_factor = 8.0f; 
			
			terminal.rewrite_screen(); 

		}
	    
	    if (myconfig.fxx_offset)	close_all_buttons();
		
	    
		
	}
	
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

	}

	public void update() {
	
	}

	/**
	 * Reacquires the wake lock and the Wi-Fi lock that onStop released, and starts anew the timers
	 * that it cancelled.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// key_timer is null only after onStop cancelled both timers, so both are made anew here.
		if (key_timer==null) {
			key_timer = new Timer();
			key_timer.scheduleAtFixedRate(new keytask(), 0, 40);
			rewrite_timer = new Timer();
			rewrite_timer.scheduleAtFixedRate(new rewritetask(), 0, 20);
		}
		if (wififorever!=null && myconfig.param_wifilock && !wififorever.isHeld()) {
			NetworkInfo active = connectivityManager.getActiveNetworkInfo();
			if (active!=null && active.getType() == ConnectivityManager.TYPE_WIFI) wififorever.acquire();
		}
	 
		if (powerlock!=null)
			if (myconfig.param_screenon)
		{
			if (!powerlock.isHeld()) powerlock.acquire();			
		}
		 
		
		
		
	}
	
    /**
     * The wake lock is always released. Timers and the Wi-Fi lock stop only when
     * param_backgroundrun is off. A cancelled Timer cannot be reused, so onStart creates these
     * timers anew.
     */
    @Override
    protected void onStop() {    	
    	
        super.onStop();
        if (powerlock!=null) if (powerlock.isHeld()) powerlock.release();
			
        if (!myconfig.param_backgroundrun) {        	
		if (key_timer!=null) key_timer.cancel();
		if (rewrite_timer!=null) rewrite_timer.cancel();
		// Only key_timer is set to null; onStart uses it as the marker for both timers.
		key_timer = null;
		
        if (wififorever!=null)
        if (wififorever.isHeld()) wififorever.release();
        }
  }


    /**
     * Cancels both timers, releases the Wi-Fi lock and drops the frame bitmap.
     */
    @Override
    public void onDestroy () {
    	super.onDestroy ();
		if (key_timer!=null) key_timer.cancel();
		if (rewrite_timer!=null) rewrite_timer.cancel();
        if (wififorever!=null)
            if (wififorever.isHeld()) wififorever.release();    	
        
        
        
        xvt.realbmp = null;        
    }
    
	
	/**
	 * Its arguments are not used; it always shows the same fixed notice.
	 */
	public void do_a_toast2(String txt,int height,int width) {
		new AlertDialog.Builder(this)
		.setTitle("Information")
		.setMessage("The LITE version includes only a limited set of VNC keys. This key is only possible in the paid version")
		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {return;}})
		.show();
	 
		
		
		
	}

		
	public void do_a_toast(String txt) {
		Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
	}

	
	public void do_a_long_toast(String txt) {
		Toast.makeText(getApplicationContext(),txt, Toast.LENGTH_LONG).show();
	}
	 

	/**
	 * Returns the low byte of b as two lowercase hex digits, e.g. -1 gives "ff" and 0x1A3 gives
	 * "a3".
	 */
	public String tohex(int b) {
		char ch ;
		char dat[] = new char [2];
		int v = 0x000000ff&b;
		v = (v>>4) & 0xffff;
		if (v<=9) {
			ch = (char) ('0'+v);
			dat[0]=ch;
		} else {
			v-=10;
			ch = (char) ('a'+v);
			dat[0]=ch;			
		}
		v=0x000000ff&b;
		v = v&0xf;
		if (v<=9) {
			ch = (char) ('0'+v);
			dat[1]=ch;
		} else {
			v-=10;
			ch = (char) ('a'+v);
			dat[1]=ch;			
		}
		
		
		return new String(dat);
		
	}

	/**
	 * A fixed default address is set first and kept when the lookup finds nothing or fails.
	 */
	private void load_my_ip() { 


	
	myipaddr= "192.168.20.30";
	try {
		
		
		
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            DhcpInfo d = wifiManager.getDhcpInfo();
            if (d!=null) {
            byte quads[] = new byte [4];
            int  ip =   d.ipAddress;
            // The DHCP int holds the address with its first part in the lowest byte, so the loop
            // puts that byte first; InetAddress.toString starts with "/", which substring(1)
            // drops.
            for (int i=0;i<4;i++) {
                quads[i] = (byte)  (ip>>(i*8) &   0xff);
			}
			String addr = InetAddress.getByAddress(quads).toString();
			if (addr.length()>1) 
				myipaddr = addr.substring(1);
        	}
        } else {
        	
        	try {
	            // Without Wi-Fi, interfaces are scanned and the last non-loopback address found is
	            // kept, which may be an IPv6 address.
	            for (Enumeration<NetworkInterface> en = NetworkInterface
	                    .getNetworkInterfaces(); en.hasMoreElements();) {
	                NetworkInterface intf = en.nextElement();
	                for (Enumeration<InetAddress> enumIpAddr = intf
	                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                    InetAddress inetAddress = enumIpAddr.nextElement();
	                    if (!inetAddress.isLoopbackAddress()) {				                    

	                        myipaddr = inetAddress.getHostAddress();							
	                    }
	                }
	            }
	        } catch (SocketException ex) {
	        }
        }

	} catch (Exception e) {
	}
	
}
	 	

	private final float my_diff(float a, float b ) {
		if (a>b) { return a-b; }
		return b-a;
	}

	
	
	


	
	/**
	 * Every 40 ms it checks whether the hidden field holds 78 or more chars after a pause of more
	 * than 100 ms. The clear runs on the UI thread and only afterwards zeroes testdims_lastsize,
	 * so the text watcher sees an empty field with a large old size and ignores it.
	 */
	public class keytask extends TimerTask {

		

		@Override
		public void run() {
			
			// clear the input field when it is nearly full and typing has paused
			if (last_keyclick_time_flag==false)				
			if (testdims.getText().length() >= 78)			
			if (System.currentTimeMillis()-last_keyclick_time>100)
			{
			
			{
				last_keyclick_time_flag=true;
				runOnUiThread(new Runnable() {
					public void run() {
						testdims.setText("");
						MySessionActivity.this.testdims_lastsize = 0;
						MySessionActivity.this.last_keyclick_time_flag=false;
						
					}});
				return;
			}
			
			}
	 
			return;

		}

	}

    

	
	int int_diff(int x, int y) {
		if (x>y) return x-y; 
		return y-x;
	}

	 	
	/**
	 * Runs every 20 ms on the timer thread and passes all UI work to the UI thread: a pending
	 * connect error, a waiting bell, and a repaint when more than 10 ticks have passed or xvt has
	 * a new bitmap.
	 */
	public class rewritetask extends TimerTask {



		@Override
		public void run() {
			if (cannot_connect_flag) {
				cannot_connect_flag = false;
				runOnUiThread(new Runnable () {
					public void run() {
						MySessionActivity.this.show_message(cannot_connect_flag_message, false);
					}});
			}
			
			if (xvt == null) return;
			rewritetask_deler++;
			
			
			if ((xvt != null) && (xvt.has_bell_waiting() == 1)) { 
				{
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mybell();					
						}});
					}
				}
			if (rewritetask_deler>10 || (xvt.has_new_bitmap()==1)) {
				rewritetask_deler = 0;
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The window array is rebuilt and loaded before add_titlebars reads
						// janus_windows; nothing is painted once the server loop has been told to
						// stop.
						if (x11_run_in_loop) {
							xvt.clear_bitmap_to_bg_color();
							xvt.janus_build_window_array();
							xvt.load_januswindows();
							xvt.realbmp = add_titlebars(xvt.realbmp);
							if (terminal!=null) terminal.rewrite_screen();	
							xvt.update_small_icons();
						
							
						}
					}});
			}
		}

	}


}
