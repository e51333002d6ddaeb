/*
 * Builds the about screen in code as one padded TextView holding the activity title and the
 * package's versionName.
 */
package dk.zalnonia.x11lite;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the app's name, as the activity titles it, and its version.
 */
public class aboutfragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String version = "";
        // If the lookup fails, version stays empty and the text ends in "Version ".
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView tv = new TextView(getActivity());
        tv.setPadding(32, 32, 32, 32);
        tv.setTextSize(18);
        tv.setText(getActivity().getTitle() + "\nVersion " + version);
        return tv;
    }
}
