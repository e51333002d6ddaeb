/*
 * Shows the device's network details and lets the user ping a host. onCreateView inflates the
 * layout, takes a Wi-Fi lock when the active network is Wi-Fi, restores the last ping text and
 * fills the address fields through load_screen_info; onStop releases the lock. A ping click marks
 * the result view with "wait" and starts a worker thread in pingHostname. That thread runs the
 * system ping command and posts its output to MyHandlerPing, which writes the text back and
 * re-enables the button. The field echoresult keeps that text so a rebuilt view shows the last
 * result.
 */
package dk.zalnonia.x11lite;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class netstatusfragment extends Fragment {
	
	public static final String ARG_ITEM_ID = "item_id";
	
	private View rootView;
	private WifiManager.WifiLock wififorever;
	/**
	 * Last ping output or error text, kept on the fragment so that onCreateView can put it back
	 * when the view is rebuilt.
	 */
	private String echoresult="";
	
	private static final boolean DEBUG=false;
	
	/**
	 * Created in onCreateView on the main thread, so messages sent from the ping thread are
	 * handled there and may touch views. what 1 carries the output under the key "message"; what 2
	 * means the address field was too short.
	 */
	class MyHandlerPing extends Handler  {
		@Override
	    public void handleMessage(Message msg) {
			switch (msg.what) {
		        case 1: {
		        	TextView etstatus=(TextView)rootView.findViewById(R.id.pingres);
		        	
		        	Bundle data=msg.getData();
		        	
		        	echoresult=data.getString("message");
		        	etstatus.setText(echoresult);	
		        	
		        	Button bping=(Button)rootView.findViewById(R.id.bping);
		        	// Re-enabling the button ends the in-progress state that the click handler
		        	// began by disabling it.
		        	bping.setEnabled(true);	        		
	        		
		        	break;
		        }
		        case 2: {
		        	TextView etstatus=(TextView)rootView.findViewById(R.id.pingres);
		        	echoresult="Missing an IP address to ping";
		        	etstatus.setText(echoresult);
		        	
		        	Button bping=(Button)rootView.findViewById(R.id.bping);
		        	bping.setEnabled(true);
		        	break;        		        	
		        }   		        
			}
	    }
	}
	
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only help_item is handled here; every other item goes to the default handling.
        switch (item.getItemId()) {
        case R.id.help_item:
        	do_help();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
    
	/**
	 * Opens a cancelable dialog whose WebView loads the main help page from the app's assets.
	 */
	void do_help() {
		final Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mview = inflater.inflate(R.layout.helpdialog, null);
		dialog.setContentView(mview);
		dialog.setTitle("Help");
		dialog.setCancelable(true);
		WebView mweb = (WebView)mview.findViewById(R.id.myweb);
		
		mweb.loadUrl("file:///android_asset/helpmain.htm");
		
		dialog.show();
		
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.netstatus_fragment, container, false);			
		
		WifiManager wm=(WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
   	 	// A new lock object is made each time the view is created; it keeps Wi-Fi awake only once
   	 	// acquire is called below.
   	 	wififorever = wm.createWifiLock ("vnc99aa" );
   	 	
   	 	
   	 	ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
 		final NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();  
   	 	
   	 	// The lock is taken only when the current connection is Wi-Fi; with no active network,
   	 	// getActiveNetworkInfo returns null and nothing is acquired.
   	 	if (activeNetInfo!=null && activeNetInfo.getType()==ConnectivityManager.TYPE_WIFI) {
   	 		wififorever.acquire();
   	 	}
		
		TextView etping=(TextView)rootView.findViewById(R.id.pingres);
		etping.setText(echoresult);
		
		EditText epingip=(EditText)rootView.findViewById(R.id.pingip);
		
		// Plain text without suggestions, so host names and dotted addresses are not
		// autocorrected.
		epingip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		final MyHandlerPing hp=new MyHandlerPing();
		
		
		final Button bping=(Button)rootView.findViewById(R.id.bping);
		bping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
	        	bping.setEnabled(false);
				close_keyboard();
				
				TextView etop=(TextView)rootView.findViewById(R.id.pingres);
				
				String curmsg=etop.getText().toString();
				
				// The text "wait" marks a ping in flight, so a further click while it is shown
				// returns before another thread starts.
				if (curmsg.startsWith("wait")) return;		
				
				etop.setText("wait");
				
				// Returns at once; the result arrives later through hp.
				pingHostname(hp);
				
			}
		});		
	
		
		load_screen_info();
		
		return rootView;
	}

	
	public void close_keyboard() {
		// Sets the window to keep the soft keyboard hidden, then hides the keyboard from the
		// focused view if there is one; with nothing focused, only the mode change applies.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		final View focus=getActivity().getCurrentFocus();
		if (null != focus) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}			
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
    }
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
       
    }
	
    
  
    /**
     * Runs on its own thread so the blocking read of the process output does not stall the UI;
     * each path ends by sending exactly one message to hp.
     */
    private void pingHostname(final MyHandlerPing hp) {
        Thread pt=new Thread() {           
        	public void run() {
        		
        		EditText ettop=(EditText)rootView.findViewById(R.id.pingip);        		
        		final String ip=ettop.getText().toString();	        		
        		
        		// ping 
	        	try {	        	
		        	String str = "";	        		
	        		// Input of 0 or 1 characters sends what 2 without running ping.
	        		if (ip.length()<2) {
	        			
	        			Message msg=new Message();
	        	        msg.what=2;            	
	            	
	        	        hp.sendMessage(msg);
	            		return;	            		
	            	}        		        			            

		        	// Sends four echo requests, so the command ends by itself and the read loop
		        	// below finishes.
		        	Process process = Runtime.getRuntime().exec("ping -c 4 "+ip);
		        	
		        	InputStreamReader isr=new InputStreamReader(process.getInputStream());
		        	BufferedReader reader=new BufferedReader(isr);
		        	
		        	String line;
		        	// Only standard output is read, and each line gets its newline back.
		        	while ((line=reader.readLine())!=null) {
		        		str+=line+"\n";		        		
		        	}		        	
		        	process.destroy();
		        	String ret=str+"\n";
		        	
		        	Message msg=new Message();
		        	msg.what=1;
            	
		            Bundle data = new Bundle();
		            
		            // With no output, str is empty and ret is just "\n" (length 1), so the message
		            // becomes "failed".
		            if (ret.length()<4)
		            	ret="failed";
		            
		            data.putString("message", ret);
		            
		            msg.setData(data);
		            
		            hp.sendMessage(msg);		        		        	
	        	}
	        	catch (Exception ex){
	        		Log.e("pingHostname"," bug "+ex.toString());
	        		Message msg=new Message();
		        	msg.what=1;
            	
		            Bundle data = new Bundle();		            
		            data.putString("message", "failed");
		            
		            msg.setData(data);
		            
		            hp.sendMessage(msg);
	        	}
	        	
        	}
        };
        
        pt.start();
    }
	
    
    
    
	/**
	 * Fills the address views from the DHCP data when Wi-Fi is on, and otherwise from the device's
	 * network interfaces. Every exception is caught, so a failure leaves the views as the layout
	 * set them.
	 */
	private void load_screen_info() {
		
		try {
			
			
			String IPaddress="";
			WifiManager wm=(WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (null!=wm && wm.isWifiEnabled()) {
				
				DhcpInfo dhcpInfo = wm.getDhcpInfo();
				if (null!=dhcpInfo) {
					
					// The DHCP int holds the address with its first octet in the lowest byte. For
					// example, 0x0101A8C0 gives the bytes C0, A8, 01, 01, which is 192.168.1.1.
					byte[] bs=new byte[4];							
					for(int k=0; k<4; ++k) 
						bs[k] = (byte) (dhcpInfo.ipAddress>>(k*8));	
					
					TextView tv1=(TextView)rootView.findViewById(R.id.wifiip);
					IPaddress=InetAddress.getByAddress(bs).toString();
					if (IPaddress.length()>1)
						tv1.setText("WiFi IP Address : "+IPaddress.substring(1));
					
					for(int k=0; k<4; ++k) 
						bs[k] = (byte) (dhcpInfo.gateway>>(k*8));
					
					tv1=(TextView)rootView.findViewById(R.id.wifigateway);	
					IPaddress=InetAddress.getByAddress(bs).toString();
					if (IPaddress.length()>1)
						tv1.setText("WiFi gateway : "+IPaddress.substring(1));
					
					
					EditText ettoptext=(EditText)rootView.findViewById(R.id.pingip);
					
					// Prefills the ping field with the first configured host unless that is null
					// or starts with "New..." or "#". Otherwise it uses the gateway, which
					// IPaddress holds at this point.
					if  (null!=myconfig.hostary[0].ip && !myconfig.hostary[0].ip.startsWith("New...") && !myconfig.hostary[0].ip.startsWith("#")) {
						ettoptext.setText(myconfig.hostary[0].ip);
						
					}
					else {
						ettoptext.setText(IPaddress.substring(1));
					}
				}				 
			}
			else {

			    try {
			   
			        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			            NetworkInterface intf = en.nextElement();
			            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
			                InetAddress inetAddress = enumIpAddr.nextElement();
			                // Every non-loopback IPv4 address writes to the same view, so the last
			                // one found is the one shown.
			                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
			                	TextView etiptext=(TextView)rootView.findViewById(R.id.phoneip);
			                	etiptext.setText("Phone IP Address : "+inetAddress.getHostAddress());                	
			                }
			            }
			        }
			        
			    } catch (SocketException ex) {
			    	
			    }
			}				
		}
		catch (Exception ex) {
		}
			
	}
	
		    
    @Override
    public void onStart() {
        super.onStart();
    }
        
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }   	
    
    
    @Override
    public void onStop() {
        super.onStop();     
        
        // The isHeld check keeps release from being called on a lock that was never acquired, as
        // happens on a connection that is not Wi-Fi.
        if (null!=wififorever && wififorever.isHeld()) {
        	wififorever.release();
        }
        
        close_keyboard();
    }
    
}
