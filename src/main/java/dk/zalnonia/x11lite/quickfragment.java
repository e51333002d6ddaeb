/*
 * Shows the quick-guide page, bundled in the app's assets, in the WebView of its layout. The
 * options menu is turned off in onCreate, and the lifecycle overrides only call through to the
 * superclass.
 */
package dk.zalnonia.x11lite;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import dk.zalnonia.x11lite.dummy.DummyContent;

public class quickfragment extends Fragment {
	
	public static final String ARG_ITEM_ID = "item_id";
	private View rootView;
	private DummyContent.DummyItem mItem;
	private static final boolean DEBUG=false;
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
    }
    	
	/**
	 * Opens the main help page from the assets in a cancelable dialog, in the same way as the
	 * net-status screen.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the flag false, the framework does not call onCreateOptionsMenu for this fragment,
        // so it adds no main_menu items.
        setHasOptionsMenu(false);
       
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.quick_fragment, container, false);
		
			
		WebView mweb = (WebView)rootView.findViewById(R.id.myweb);
		mweb.loadUrl("file:///android_asset/helpquick.htm");
		
		return rootView;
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
    }


}
