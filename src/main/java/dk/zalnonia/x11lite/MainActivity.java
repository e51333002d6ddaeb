/*
 * Shows the connection list and, on a background task started in onCreate, copies the bundled
 * "font/misc" and "keysym" asset trees into the app's files directory, counting each visited path
 * in myconfig.filecopyantal. Until that copy sets load_assetflag, item selections only show a
 * progress toast. In a two-pane layout a numeric selection id becomes a detail fragment, a help
 * dialog, a lock toggle or a session launch, and ids 2 and 3 are refused while the configuration
 * is locked. In a single-pane layout the id is passed on to phoneActivity instead.
 */
package dk.zalnonia.x11lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity
        implements ConnectListFragment.Callbacks {

    static {
        // The native library is loaded once, when the class is first initialised and before any
        // instance exists.
        System.loadLibrary("native-lib");
    }

    private static final boolean DEBUG = false;


    /**
     * Set only when the layout contains connect_detail_container; it decides whether selections
     * fill that container or start a separate activity.
     */
    private boolean mTwoPane;
    /**
     * Volatile because the background copy thread writes it and the UI thread reads it in
     * onItemSelected; once true it stays true for this instance.
     */
    private volatile boolean load_assetflag = false;

    /**
     * One read buffer reused by every copyFile call; the calls run one after another on the copy
     * thread.
     */
    private byte buffercopyfile[] = new byte[8192];

    /**
     * Opens a cancelable dialog whose WebView shows the bundled quick help page.
     */
    void do_help() {
        Log.e("x11","do_help a");

        Dialog dlg = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.helpdialog, null);

        dlg.setContentView(dialogView);
        dlg.setTitle("Help");
        dlg.setCancelable(true);

        WebView wb = (WebView) dialogView.findViewById(R.id.myweb);
        wb.loadUrl("file:///android_asset/helpquick.htm");

        dlg.show();
    }




    @Override
    protected void onStart() {
        super.onStart();
        Log.e("x11", "START in mainactivity");


        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager!= null) {
            wifiManager.isWifiEnabled();
        }
    }


    /**
     * Returns at once after the first completed run, so the later call for item 1 costs nothing.
     * The flag is set even when single copies failed, because copy errors are only logged.
     */
    public void load_assets_files_to_disk( ) {
        if(load_assetflag == true) {
            return;
        }

        Log.e("x11" , "load_assets_files_to_disk");
        // The asset tree is copied when "font" is first created, or when the "font/copied" marker,
        // made only at the end of a completed copy, is missing because an earlier copy was cut
        // short. Later launches reuse the files already on disk.
        boolean result = makefolder("font") || !new File(getFilesDir(), "font/copied").exists();
        // Reset before copying; copyFileOrDir adds one for every asset path it visits, directories
        // included, and onItemSelected shows this as progress.
        myconfig.filecopyantal = 0;

        // First launch: mkdirs("font") returns true, so the trees are copied. Later launch: "font"
        // and "font/copied" both exist, so false || false skips the copy.
        if(result == true) {
            makefolder("font/misc");
            makefolder("keysym");

            copyFileOrDir("font/misc");
            copyFileOrDir("keysym");
            // The marker is created last, so its presence means both trees were walked to the end.
            makefolder("font/copied");
        }

        load_assetflag = true;

        Log.e("x11" , "load_assets_files_to_disk done");
    }

    /**
     * mkdirs also creates missing parents; it returns true only when it created the folder, and
     * false when the folder already existed or creation failed.
     */
    private boolean makefolder(String folder_main) {

        File  mainfile = getFilesDir();
        File file = new File(mainfile,folder_main);
        boolean result = file.mkdirs();

        Log.e("X11","makefolder " + folder_main + " res "+result);

        return(result);
    }


    /**
     * Mirrors an asset path recursively: an empty listing is treated as a file and copied,
     * otherwise the matching directory is made and each child is visited. An IOException while
     * listing is logged and that branch is skipped.
     */
    private void copyFileOrDir(String path) {

        AssetManager assetManager = getAssets();
        String assets[] = null;
        myconfig.filecopyantal ++;
        try {
            assets = assetManager.list(path);
            if (assets.length == 0) {
                // Font files are stored with a ".gz" suffix on disk
                if(path != null && path.endsWith("pcf") ) {
                    // For example "font/misc/a.pcf" lists nothing, so it is written to disk as
                    // "font/misc/a.pcf.gz".
                    copyFile(path,path + ".gz");
                } else {
                    copyFile(path,path);
                }

            } else {
                // mkdir, not mkdirs, is enough here because makefolder or the parent's own visit
                // has already created the parent.
                String fullPath =  getFilesDir() + "/" + path;

                File dir = new File(fullPath);


                if (!dir.exists()) {
                    dir.mkdir();
                }
                for (int i = 0; i < assets.length; ++i) {
                    copyFileOrDir(path + "/" + assets[i]);
                }
            }
        } catch (IOException ex) {
            Log.e("X11", "copy failed I/O Exception",ex);
        }
    }
    /**
     * Streams one asset to targetfilename under the files directory in chunks the size of
     * buffercopyfile, overwriting any existing file; any exception is only logged.
     */
    private void copyFile(String filename,String targetfilename) {

        AssetManager assetManager = getAssets();

        InputStream in = null;
        OutputStream out = null;

        try {
            in = assetManager.open(filename);

            String newFileName = getFilesDir() + "/" +  targetfilename;

            out = new FileOutputStream(newFileName);

            int read;

            // read returns -1 at end of stream, and each write covers only the bytes actually
            // read.
            while((read = in.read(buffercopyfile)) != -1){
                out.write(buffercopyfile, 0, read);
            }
            in.close();

            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            Log.e("X11", "copy failed");
        }

    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);


        myconfig.is_tablet = true;
        // Configuration is loaded before the copy starts and before the title is chosen from
        // is_lite2.
        myconfig.load_registry(getBaseContext(),true);



        // The copy runs off the UI thread because walking the assets can take long; selections
        // made meanwhile meet the load_assetflag check.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                load_assets_files_to_disk();
            }
        });



        if(myconfig.is_lite2 == true) {
            setTitle("Mocha X11 LITE");
        } else {
            setTitle("Mocha X11");
        }


        // The container exists only in the two-pane layout; list items then stay highlighted when
        // clicked.
        if (findViewById(R.id.connect_detail_container) != null) {
            mTwoPane = true;
            ((ConnectListFragment) getFragmentManager()
                    .findFragmentById(R.id.connect_list))
                    .setActivateOnItemClick(true);
        }

    }

    @Override
    public void onItemSelected(String nameid) {

        if( load_assetflag == false) {
            // Shows progress from the two counters and ignores the selection.
            Toast.makeText(getApplicationContext(), "I am busy copying font files, can take some time depending on the OS version. Copied " + myconfig.filecopyantal + " of " + myconfig.filecopyantal_total, Toast.LENGTH_LONG).show();
            return;
        }

        if (mTwoPane) {

            int idnumber = Integer.parseInt(nameid);


            if (idnumber == 1) {
                // Returns at once here, because load_assetflag was already checked to be true.
                load_assets_files_to_disk();


                Log.e("X11", "MAIN ACTIVITY xxxxxxxx");
                Intent main_intent =  new Intent(this, MySessionActivity.class);
                startActivityForResult(main_intent, 0);

                return;
            }

            // Ids 2 and 3 show the locked alert instead of their fragment while myconfig.is_locked
            // is set.
            if ((idnumber == 2) && (myconfig.is_locked)) {
                log_message();
                return;
            }

            if ((idnumber == 3) && (myconfig.is_locked)) {
                log_message();
                return;
            }

            Fragment fragment;

            // Only ids 2, 3, 7 and 9 reach the fragment replacement below; 8 and 10 act and
            // return, and any other id does nothing.
            switch (idnumber) {
                case 2: {
                    fragment = new iplistfragment();
                    break;
                }
                case 3: {
                    fragment = new Settingsfragment();
                    break;
                }

                case 7: {
                    fragment = new netstatusfragment();
                    break;
                }

                case 8: {
                    do_help();
                    return;
                }


                case 9: {
                    fragment = new aboutfragment();
                    break;
                }
                case 10: {



                    myconfig.run_lock_unlock(this);



                    return;
                }
                default: {
                    return;
                }
            }

            // Each new detail fragment receives an empty argument bundle.
            Bundle arguments = new Bundle();
            fragment.setArguments(arguments);

            getFragmentManager().beginTransaction()
                    .replace(R.id.connect_detail_container, fragment)
                    .commit();




        } else {


            // Single pane: the raw string id is handed over unparsed as the "item_id" extra.
            Intent detailIntent = new Intent(this, phoneActivity.class);

            detailIntent.putExtra("item_id", nameid);
            startActivity(detailIntent);
        }
    }



    private void run_unlock()
    {
        myconfig.run_unlock(this);
    }


    /**
     * "Unlock" passes control to myconfig.run_unlock through run_unlock; "Ok" only closes the
     * alert.
     */
    private void log_message() {

        AlertDialog.Builder alert ;

        alert = new AlertDialog.Builder(this);


        alert.setTitle("Information");
        alert.setMessage("The configuration is locked.");

        alert.setNegativeButton("Unlock", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                run_unlock();
            }
        });

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {

            }
        });

        alert.show();
    }

}
