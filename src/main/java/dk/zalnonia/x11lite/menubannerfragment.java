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

/**
 * Lists the session menu entries from myconfig.menu_a, as keybannerfragment does for the key bar.
 * A leading "x" marks an entry checked (shown in the session menu) and is stripped for display. A
 * tap toggles an entry and a drag reorders entries.
 */
public class menubannerfragment extends Fragment {

    private static final boolean DEBUG = false;
    private String[] menulist = null;
    ListView l2;
    private View rootView;
    ArrayList <DataModel> dataModels;
    private CustomAdapter adapter2;
    private TouchInterceptor mList;

    /**
     * Rebuilds the models from the stored list and installs a new adapter. Used after a reorder
     * and after a reset.
     */
    void load_list_again()
    {
        menulist=myconfig.get_menu_a_list();

        dataModels= new ArrayList<>();

        for (int lopp=0;lopp<menulist.length;lopp++) {
            if (menulist[lopp].startsWith("x"))
                dataModels.add(new DataModel(menulist[lopp].substring(1),true));
            else
                dataModels.add(new DataModel(menulist[lopp],false));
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

                   String tmp2 = myconfig.menu_a[from];
                    lopp = from;

                    while (lopp != to) {
                        myconfig.menu_a[lopp] = myconfig.menu_a[lopp + offset];
                        lopp = lopp + offset;
                    }
                    myconfig.menu_a[to] = tmp2;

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

    public menubannerfragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        menulist=myconfig.get_menu_a_list();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.iplist_fragment, container, false);

        dataModels= new ArrayList<>();

        // Model positions are passed to change_menu as indexes into menu_a.
        for (int lopp=0;lopp<menulist.length;lopp++) {
            if (menulist[lopp] != null) {
                if (menulist[lopp].startsWith("x"))
                    dataModels.add(new DataModel(menulist[lopp].substring(1), true));
                else
                    dataModels.add(new DataModel(menulist[lopp], false));
            }
        }

        adapter2 = new CustomAdapter(dataModels,getActivity());
        l2 = (ListView) rootView.findViewById(R.id.ListView1);
        l2.setAdapter(adapter2);

        l2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataModel dataModel= dataModels.get(position);
                dataModel.checked = !dataModel.checked;
                adapter2.notifyDataSetChanged();
                myconfig.change_menu(position,dataModel.checked);
                myconfig.save_registry(getActivity());
            }
        });

        mList = (TouchInterceptor)l2;
        mList.setDropListener(mDropListener);
        registerForContextMenu(mList);

        // Back returns to Settingsfragment in the detail container.
        l2.setFocusableInTouchMode(true);
        l2.requestFocus();
        l2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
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
            case R.id.reset_item:
                myconfig.reset_menus();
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
