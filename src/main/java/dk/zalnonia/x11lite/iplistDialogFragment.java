/*
 * Edits one saved host entry in a dialog: load_data copies slot my_session of myconfig.hostary
 * into the protocol spinner, text fields and check boxes, and save_data writes them back and
 * persists them with myconfig.save_registry. The list fragment calls save_mother right after show.
 * Because mother and my_session are static and shared by every instance, a dialog rebuilt by the
 * system still edits the same slot and reports to whichever list last took ownership. Done, cancel
 * and delete each end with mother.onFinishInputDialog so the list reloads. When mother is null,
 * nothing is saved or removed.
 */
package dk.zalnonia.x11lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

public class iplistDialogFragment extends DialogFragment
{
    private static final boolean DEBUG = false;
    /**
     * Static so a dialog recreated without a new save_mother call still has an owner;
     * iplistfragment.onCreate points it at the recreated list.
     */
    static iplistfragment mother;
    /**
     * Index into myconfig.hostary of the entry being edited. It is read by load_data, save_data
     * and the delete button, so it must be below MAX_HOSTS.
     */
    static int my_session;
    public Spinner  spinner_protocol;
    List<String> iplist;
    Button btn;
    Button bdelete;
    Button bhelp;
    /**
     * Static and applied in onCreateView, so it must be set before the dialog builds its view.
     */
    static String dialogTitle;
    public EditText EditText_ip,EditText_user,EditText_alias,EditText_password,EditText_command;
    public CheckBox CheckBox_close10,CheckBox_x11forward;
    Spinner s_ip;
    private boolean wait_timer=false;

    // Defines the listener interface with a method passing back data result.
    public interface InputNameDialogListener {
        void onFinishInputDialog(String inputText);
    }

    public iplistDialogFragment (){
          // Empty constructor required for DialogFragment
    }

    @Override
    public void onCancel(DialogInterface arg0)
    {
        // Cancelling with back or an outside touch keeps the edits just as Done does, because the
        // fields are saved before the list is told to reload.
        if (mother != null) {
            save_data();
            mother.onFinishInputDialog();
        }
    }

    public void setDialogTitle (String title)
    {
        dialogTitle = title;
    }

    public void save_mother(iplistfragment the_mother,int the_session)
    {
        mother=the_mother;
        my_session=the_session;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The keyboard stays hidden when the dialog opens, and the window resizes once the
        // keyboard appears so the form stays reachable.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        super.onViewCreated (view,savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.iplist_input_dialog, container);
        // Binds every widget that save_data later reads, so it must run before any button or
        // cancel can save.
        load_data(inflater, container, view);

        bhelp = (Button) view.findViewById(R.id.btnHelp);
        btn = (Button) view.findViewById(R.id.btnDone);
        bdelete = (Button) view.findViewById(R.id.btnDelete);

        bhelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                do_help();
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Return input text back to activity through the implemented listener
                if (mother != null) {
                    save_data();
                    mother.onFinishInputDialog();
                }

                // Close the dialog and return back to the parent activity
                dismiss();
            }
        });
        bdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int lopp;
                if (mother != null) {
                    // The removed entry is reused as the empty last slot, so no two slots share one object
                    myconfig.host_list removed = myconfig.hostary[my_session];
                    // Shifts each later slot down by one. Example: with slots A,B,C,D and
                    // my_session 1, the array becomes A,C,D, and B lands in the last slot, where
                    // it is cleared below.
                    for (lopp=my_session;lopp<(myconfig.MAX_HOSTS-1);lopp++) {
                        myconfig.hostary[lopp] = myconfig.hostary[lopp+1];
                    }
                    myconfig.hostary[myconfig.MAX_HOSTS-1] = removed;
                    // Only the five text fields are emptied here; the reused entry's boolean
                    // options keep their values.
                    myconfig.hostary[myconfig.MAX_HOSTS-1].name="";
                    myconfig.hostary[myconfig.MAX_HOSTS-1].ip="";
                    myconfig.hostary[myconfig.MAX_HOSTS-1].user="";
                    myconfig.hostary[myconfig.MAX_HOSTS-1].command="";
                    myconfig.hostary[myconfig.MAX_HOSTS-1].password="";
                    // Persisted before the list reloads, so the list shows the shortened order.
                    myconfig.save_registry(getActivity());
                    // Return input text back to activity through the implemented listener
                    mother.onFinishInputDialog();
                }

                // Close the dialog and return back to the parent activity
                dismiss();
            }
        });

        getDialog().setTitle(dialogTitle);
        return view;
    }

    /**
     * Opens a cancelable dialog whose WebView shows the bundled help page for this form.
     */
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
        wv.loadUrl("file:///android_asset/helpconfig2.htm");
        dialog.show();
    }

    /**
     * Spinner position 1 stands for SSH and position 0 for the other protocol, the same mapping
     * save_data reads back.
     */
    private void load_data(LayoutInflater inflater, ViewGroup container,View view)
    {
        spinner_protocol= (Spinner) view.findViewById(R.id.spinnerprotocol);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.protocolfunctions,
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_protocol.setAdapter(adapter);
        if (myconfig.hostary[my_session].use_ssh==true)
            spinner_protocol.setSelection(1);
        else
            spinner_protocol.setSelection(0);

        EditText_command= (EditText)  view.findViewById(R.id.command_string);
        EditText_command.setText(myconfig.hostary[my_session].command);

        EditText_ip     = (EditText)  view.findViewById(R.id.ip_string);
        // An ip starting with New... is the placeholder of an empty list. It is shown as an empty
        // field, so saving replaces it with whatever the user typed.
        if (myconfig.hostary[my_session].ip.startsWith("New..."))
        {
            EditText_ip.setText("");
        } else
            EditText_ip.setText(myconfig.hostary[my_session].ip);

        CheckBox_x11forward  = (CheckBox)  view.findViewById(R.id.x11forward_chkbox);
        CheckBox_x11forward.setChecked(myconfig.hostary[my_session].x11forward);

        CheckBox_close10  = (CheckBox)  view.findViewById(R.id.close10_chkbox);
        CheckBox_close10.setChecked(myconfig.hostary[my_session].closeafter10);

        // Suggestions are off for the host, user and alias fields so the keyboard does not alter
        // what is typed.
        EditText_ip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        EditText_password     = (EditText)  view.findViewById(R.id.password_string);
        EditText_password.setText(myconfig.hostary[my_session].password);

        EditText_user   = (EditText)  view.findViewById(R.id.user_string);
        EditText_user.setText(myconfig.hostary[my_session].user);
        EditText_user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);


        EditText_alias  = (EditText)  view.findViewById(R.id.alias_string);
        EditText_alias.setText(myconfig.hostary[my_session].name);
        EditText_alias.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    }

    /**
     * Plain warning box; its Ok button only closes it.
     */
    public void show_message(String message)
    {
        new AlertDialog.Builder(this.getActivity())
                .setTitle("Warning")
                .setMessage(message)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();

    }

    /**
     * Copies every widget into slot my_session and saves the whole configuration. It depends on
     * load_data having bound the widgets.
     */
    private void save_data()
    {
        myconfig.hostary[my_session].ip      = EditText_ip.getText().toString();
        myconfig.hostary[my_session].closeafter10 = CheckBox_close10.isChecked();
        myconfig.hostary[my_session].x11forward   = CheckBox_x11forward.isChecked();
        myconfig.hostary[my_session].name    = EditText_alias.getText().toString();
        myconfig.hostary[my_session].user    = EditText_user.getText().toString();
        myconfig.hostary[my_session].command = EditText_command.getText().toString();
        myconfig.hostary[my_session].password = EditText_password.getText().toString();
        // Position 0 clears use_ssh; every other position sets it.
        if (spinner_protocol.getSelectedItemPosition() == 0)
            myconfig.hostary[my_session].use_ssh=false;
        else
            myconfig.hostary[my_session].use_ssh=true;
        myconfig.save_registry(getActivity());
    }
}
