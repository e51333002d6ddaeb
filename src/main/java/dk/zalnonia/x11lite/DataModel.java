package dk.zalnonia.x11lite;

/**
 * One row of the key and menu editors: the entry's name and whether it is switched on.
 */
public class DataModel {
    public String name;
    public boolean checked;

    public DataModel(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }
}
