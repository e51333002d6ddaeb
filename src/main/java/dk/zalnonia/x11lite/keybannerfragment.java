/*
 * Edits the list of key buttons. Each string from entry_list becomes a DataModel row, where a
 * leading x marks the key as on and is stripped from the label. Tapping a row flips its check,
 * passes the new state to change_entry and saves. Dragging a row moves the string inside the array
 * returned by entries(), saves and rebuilds the rows. Menu reset goes through reset_entries. Back
 * replaces the editor with Settingsfragment.
 */
package dk.zalnonia.x11lite;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class keybannerfragment extends Fragment {

    private static final boolean DEBUG = false;
    private String[] knaplist = null;
    ListView l2;
    private View rootView;
    ArrayList <DataModel> dataModels;
    private CustomAdapter adapter2;
    private TouchInterceptor mList;

    /**
     * Rebuilds every row from the current entry_list after a change. For example, a string xAbc
     * becomes the checked label Abc, and Abc alone becomes an unchecked row. A new adapter
     * replaces the old one.
     */
    void load_list_again()
    {
        knaplist=entry_list();

        dataModels= new ArrayList<>();

        for (int lopp=0;lopp<knaplist.length;lopp++) {
            if (knaplist[lopp].startsWith("x"))
                dataModels.add(new DataModel(knaplist[lopp].substring(1),true));
            else
                dataModels.add(new DataModel(knaplist[lopp],false));
        }

        adapter2 = new CustomAdapter(dataModels,getActivity());
        l2.setAdapter(adapter2);
    }

    // Called by the TouchInterceptor when a row is dragged to a new position
    //
    private TouchInterceptor.DropListener mDropListener =
            new TouchInterceptor.DropListener() {
                public void drop(int from, int to) {
                    if (from == to)
                        return;

                    int lopp,offset=1;
                    if (from < to)
                        offset=1;
                    else
                        offset=-1;

                   // Same rotation as the host list, done on the entries() array in place. Example
                   // from 0 to 2 on A,B,C gives B,C,A.
                   String moved = entries()[from];
                    lopp = from;

                    while (lopp != to) {
                        entries()[lopp] = entries()[lopp + offset];
                        lopp = lopp + offset;
                    }
                    entries()[to] = moved;

                    // Setting a new adapter scrolls the list back to the top, so the first visible
                    // row is kept and restored after the rebuild.
                    int old_first_visible=l2.getFirstVisiblePosition();

                    myconfig.save_registry(getActivity());
                    load_list_again();

                    l2.setSelection(old_first_visible);
                }
            };
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.keybanner_menu, menu);
    }

    public keybannerfragment() {
    }

    // The entries this editor changes; menubannerfragment points these at the session menu's.
    String[] entries() { return myconfig.knap_a; }
    String[] entry_list() { return myconfig.get_knap_a_list(); }
    void change_entry(int position, boolean checked) { myconfig.change_knap(position, checked); }
    void reset_entries() { myconfig.reset_knaps(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        knaplist=entry_list();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.iplist_fragment, container, false);

        dataModels= new ArrayList<>();

        for (int lopp=0;lopp<knaplist.length;lopp++) {
            // Null entries get no row here.
            if (knaplist[lopp] != null) {
                if (knaplist[lopp].startsWith("x"))
                    dataModels.add(new DataModel(knaplist[lopp].substring(1), true));
                else
                    dataModels.add(new DataModel(knaplist[lopp], false));
            }
        }

        adapter2 = new CustomAdapter(dataModels,getActivity());
        l2 = (ListView) rootView.findViewById(R.id.ListView1);
        l2.setAdapter(adapter2);

        l2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The model is flipped and redrawn at once; change_entry then records the same
                // state in myconfig, and the change is saved.
                DataModel dataModel= dataModels.get(position);
                dataModel.checked = !dataModel.checked;
                adapter2.notifyDataSetChanged();
                change_entry(position,dataModel.checked);
                myconfig.save_registry(getActivity());
            }
        });

        mList = (TouchInterceptor)l2;
        mList.setDropListener(mDropListener);
        registerForContextMenu(mList);

        // The list takes focus so its key listener receives the back key.
        l2.setFocusableInTouchMode(true);
        l2.requestFocus();
        l2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the key-down of back and consumes it, so the activity does not also
                // handle that back press.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    FragmentManager fm = getFragmentManager();
                    Settingsfragment fragm = new Settingsfragment();
                    fm.beginTransaction().replace(R.id.connect_detail_container, fragm).commit();
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
     public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.help_item:
                do_help();
                return true;
            // Restores the default entries, saves them and rebuilds the rows.
            case R.id.reset_item:
                reset_entries();
                myconfig.save_registry(getActivity());
                load_list_again();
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
        wv.loadUrl("file:///android_asset/helpbannerkeys.htm");

        dialog.show();
        return;
    }

}
