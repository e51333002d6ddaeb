/*
 * Supplies the rows of the host ListView and reuses recycled row views. On first inflation, the
 * row's child views are kept in a ViewContainer stored as the row's tag. Later calls take them
 * from the tag and only rebind the title, subtitle and icon.
 */
package dk.zalnonia.x11lite;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row adapter for the host list. The title comes from hosts[position] and the subtitle from
 * myconfig.hostary[position], so the array must be indexed like hostary and be no longer than it.
 */
public class iplistarray extends ArrayAdapter<String> {
    private static final boolean DEBUG = false;
    private final Activity context;
    private final String[] hosts;

    public iplistarray(Activity context, String[] hosts) {
        super(context, R.layout.lvrowlayout2, hosts);
        this.context = context;
        this.hosts = hosts;
    }

    static class ViewContainer {
        public ImageView imageView;
        public TextView txtTitle;
        public TextView txtDescription;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewContainer viewContainer;

        // No recycled row is available, so a row is inflated and its child views are cached once.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.lvrowlayout2, null,true);
            viewContainer = new ViewContainer();
            viewContainer.txtTitle = (TextView) rowView.findViewById(R.id.txtPresidentName);
            viewContainer.txtDescription = (TextView) rowView.findViewById(R.id.txtDescription);
            viewContainer.imageView = (ImageView) rowView.findViewById(R.id.icon);
            rowView.setTag(viewContainer);
        } else {
            viewContainer = (ViewContainer) rowView.getTag();
        }
        String description = "";

        // A null or empty name leaves the subtitle as an empty string. This way a reused row never
        // keeps the previous host's name.
        if (myconfig.hostary[position].name != null && myconfig.hostary[position].name.length() > 0) {
            description = myconfig.hostary[position].name;
        }
        viewContainer.txtTitle.setText(hosts[position]);
        viewContainer.txtDescription.setText(description);
        // Every row gets the same icon.
        viewContainer.imageView.setImageResource(R.drawable.picon);

        return rowView;
    }

}
