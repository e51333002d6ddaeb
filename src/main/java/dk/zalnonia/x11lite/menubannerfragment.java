package dk.zalnonia.x11lite;

/**
 * Lists the session menu entries from myconfig.menu_a, as keybannerfragment does for the key bar.
 * A leading "x" marks an entry checked (shown in the session menu) and is stripped for display. A
 * tap toggles an entry and a drag reorders entries.
 */
public class menubannerfragment extends keybannerfragment {

    @Override
    String[] entries() { return myconfig.menu_a; }

    @Override
    String[] entry_list() { return myconfig.get_menu_a_list(); }

    @Override
    void change_entry(int position, boolean checked) { myconfig.change_menu(position, checked); }

    @Override
    void reset_entries() { myconfig.reset_menus(); }
}
