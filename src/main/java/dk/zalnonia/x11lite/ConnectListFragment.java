/*
 * Fills a list with DummyContent.ITEMS, one activated line per item, and passes each tapped item's
 * id to the host activity through Callbacks. onAttach stores the activity before any tap can reach
 * onListItemClick.
 */
package dk.zalnonia.x11lite;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dk.zalnonia.x11lite.dummy.DummyContent;

/**
 * The start list. A tap hands the item id to the activity, which must implement Callbacks.
 */
public class ConnectListFragment extends ListFragment {

    public interface Callbacks {
        void onItemSelected(String id);
    }

    private Callbacks mCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<DummyContent.DummyItem>(getActivity(),
                android.R.layout.simple_list_item_activated_1, DummyContent.ITEMS));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException at attach time if the activity does not implement
        // Callbacks.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The adapter wraps the same ITEMS list, so position indexes it directly. The string id is
        // sent, not the position: position 3 sends "7".
        mCallbacks.onItemSelected(DummyContent.ITEMS.get(position).id);
    }

    /**
     * In two-pane mode the tapped row stays marked.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // getListView needs the fragment's view to exist already.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }
}
