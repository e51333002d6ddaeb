package dk.zalnonia.x11lite.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the start list. The ids are the ones MainActivity.onItemSelected and
 * phoneActivity.onCreate act on.
 */
public class DummyContent {

    public static class DummyItem {
        public String id;
        public String label;

        public DummyItem(String id, String label) {
            this.id = id;
            this.label = label;
        }

        // The list shows this text
        @Override
        public String toString() {
            return label;
        }
    }

    public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    static {
        ITEMS.add(new DummyItem("1", "Start X11 session"));
        ITEMS.add(new DummyItem("2", "Configure hosts"));
        ITEMS.add(new DummyItem("3", "Settings"));
        ITEMS.add(new DummyItem("7", "Net status"));
        ITEMS.add(new DummyItem("8", "Quick guide"));
        ITEMS.add(new DummyItem("9", "About"));
        ITEMS.add(new DummyItem("10", "Lock / unlock"));
    }
}
