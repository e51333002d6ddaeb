/*
 * Shows the saved hosts as a reorderable list and sends edits to iplistDialogFragment. Tapping a
 * row or choosing add opens the dialog on a hostary slot. The dialog saves and then calls
 * onFinishInputDialog, which reloads the strings from myconfig.load_iplist_advanced and sets a
 * fresh iplistarray on the ListView. Drag-and-drop and delete all reload the list the same way.
 * The ListView in the layout must be a TouchInterceptor, whose drop callback reorders hostary and
 * saves it before the reload.
 */
package dk.zalnonia.x11lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import dk.zalnonia.x11lite.dummy.DummyContent;

public class iplistfragment extends Fragment {

    private static final boolean DEBUG = false;
    /**
     * Row titles, indexed like myconfig.hostary so iplistarray can take subtitles from the same
     * position.
     */
    String[] iplist = null;
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    private DummyContent.DummyItem mItem;
    static boolean first_time=true;
    ListView l2;
    int bingo_antal=0;
    private View rootView;

    private TouchInterceptor mList;

    // Called by the TouchInterceptor when a row is dragged to a new position
    //
    private TouchInterceptor.DropListener mDropListener =
            new TouchInterceptor.DropListener() {
                // Rotates the moved entry into place through myconfig.tmphostary. Example from 1
                // to 3 on A,B,C,D: slots 1 and 2 take C and D, and slot 3 takes B, giving A,C,D,B.
                // From 3 to 1 gives A,D,B,C.
                public void drop(int from, int to) {
                    if (from == to)
                        return;

                    int lopp,offset=1;
                    if (from < to)
                        offset=1;
                    else
                        offset=-1;

                    myconfig.tmphostary = myconfig.hostary[from];
                    lopp = from;

                    while (lopp != to) {
                        myconfig.hostary[lopp] = myconfig.hostary[lopp + offset];
                        lopp = lopp + offset;
                    }
                    myconfig.hostary[to] = myconfig.tmphostary;
                    // Saved before the titles are reloaded, so the list and the stored order
                    // agree.
                    myconfig.save_registry(getActivity());
                    // reload list again
                    iplist = myconfig.load_iplist_advanced();

                    // A new adapter is set instead of notifying the old one, because iplist now
                    // refers to a new array.
                    iplistarray adapter = new iplistarray(getActivity(), iplist);
                    l2 = (ListView) rootView.findViewById(R.id.ListView1);
                    l2.setAdapter(adapter);
                }
            };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.iplist_menu, menu);
    }

    public iplistfragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the add, help and delete all menu built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        // Loaded before the view exists, because onCreateView builds its adapter from this array.
        iplist = myconfig.load_iplist_advanced();
        // A list recreated with its activity (e.g. on rotation) takes over an open editor from the
        // destroyed one. In a new process there is no owner, and none is made up.
        if (iplistDialogFragment.mother != null) iplistDialogFragment.mother = this;
    }

    @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.iplist_fragment, container, false);
        final iplistarray adapter = new iplistarray(getActivity(), iplist);

        l2 = (ListView) rootView.findViewById(R.id.ListView1);
        l2.setAdapter(adapter);
        l2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                showconfigDialog(pos);
            }
        });

        // Throws ClassCastException unless ListView1 in the layout is a TouchInterceptor.
        mList = (TouchInterceptor)l2;
        mList.setDropListener(mDropListener);
        registerForContextMenu(mList);

        return rootView;
    }

    public void do_a_toast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
     public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; anything else goes to the base class.
        switch (item.getItemId()) {
            case R.id.add_item:
                do_add();
                return true;
            case R.id.help_item:
                do_help();
                return true;
            case R.id.deleteall_item:
                do_deleteall();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    void do_help()
    {
        final Dialog dialog = new Dialog(getActivity());
        LayoutInflater layoutInflater
                = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.helpdialog, null);
        dialog.setContentView(view);
        dialog.setTitle("Help");
        dialog.setCancelable(true);
        WebView wv = (WebView) view.findViewById(R.id.myweb);
        wv.loadUrl("file:///android_asset/helpconfig.htm");

        dialog.show();
        return;
    }

    private void do_deleteall()
    {
        // Only Yes clears the list: delete_all, save, then rebuild the adapter. No closes the box
        // without changes.
        new AlertDialog.Builder(this.getActivity())
                .setTitle("Warning")
                .setMessage("Do you really want to delete all elements in the list ?")
                .setNeutralButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        myconfig.delete_all();
                        myconfig.save_registry(getActivity());
                        // reload list again
                        iplist = myconfig.load_iplist_advanced();

                        final iplistarray adapter = new iplistarray(getActivity(), iplist);
                        l2 = (ListView) rootView.findViewById(R.id.ListView1);
                        l2.setAdapter(adapter);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
        return;
    }


    /**
     * Counts slots with a non-empty ip, not counting the "New..." placeholder of an empty list,
     * and opens the editor at index count. That index is the first free slot only while used
     * entries fill the front of hostary. Example: 3 used slots opens slot 3.
     */
    private void do_add()
    {
        int lopp,count;
        count=0;
        for (lopp=0;lopp<myconfig.MAX_HOSTS;lopp++)
        {
            if (myconfig.hostary[lopp].ip != null)
                if (myconfig.hostary[lopp].ip.length()>0 && !myconfig.hostary[lopp].ip.equals("New..."))
                    count=count+1;
        }
        // Every slot holds a real host once count reaches MAX_HOSTS, so no editor is opened.
        if (count>=myconfig.MAX_HOSTS)
            show_messagebox("No space for more devices");
        else
            showconfigDialog(count);
    }

    private void show_message(String msg) {
        new AlertDialog.Builder(this.getActivity())
                .setTitle("Information")
                .setMessage(msg)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();

    }

    /**
     * save_mother runs after show, yet before the dialog builds its view. This works because show
     * only commits an asynchronous fragment transaction, so load_data already sees the right slot.
     */
    private void showconfigDialog(int session_number)
    {
        FragmentManager fm = getFragmentManager();
        iplistDialogFragment alertDialog = new iplistDialogFragment();
        alertDialog.setCancelable(true);

        alertDialog.setDialogTitle("Configure");
        alertDialog.show(fm, "input dialog");
        alertDialog.save_mother(this,session_number);
    }


    /**
     * Called by the dialog after done, cancel or delete. It reloads the titles and replaces the
     * adapter so the rows match hostary.
     */
    public void onFinishInputDialog() {

        // reload list again
        iplist = myconfig.load_iplist_advanced();

        iplistarray adapter = new iplistarray(getActivity(), iplist);
        l2 = (ListView) rootView.findViewById(R.id.ListView1);
        l2.setAdapter(adapter);
    }

    /**
     * Information box used by do_add when the list is full; Ok only closes it.
     */
    void show_messagebox(String msg)
    {
        new AlertDialog.Builder(this.getActivity())
                .setTitle("Information")
                .setMessage(msg)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();

    }

}
