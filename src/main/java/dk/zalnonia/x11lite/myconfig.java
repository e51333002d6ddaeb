/*
 * Holds the app's settings as static state shared by every caller: menu and button labels, a table
 * of 50 host entries, and connection and display parameters. load_registry fills that state from
 * the default SharedPreferences. It first gets an AES key from the Android keystore through
 * load_secrets, so stored host passwords can be decrypted. save_registry writes the state back and
 * encrypts each kept host's password. menu_a, knap_a and every hostary slot must be filled, by
 * load_registry or the reset methods, before the list getters, change methods or save_registry
 * read them.
 */
package dk.zalnonia.x11lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class myconfig
{
public static Fragment nativeFragment;

/**
 * Set by run_lock from the typed key and compared by run_unlock, which empties it again on a
 * match.
 */
public static String locked_string="";
public static boolean is_locked;

public static int husk_height=222;
public static int filecopyantal=0;
public static int filecopyantal_total=437;

public static String myhusk_userid="";
public static String myhusk_password="";


private static final boolean DEBUG=false;
private static final boolean DEBUG9=false;

public static boolean is_tablet;

public static boolean fxx_offset=true;

public static boolean is_lite2=true;
/**
 * Stays null below API 23 or when keystore loading fails. In that case my_crypt_password and
 * my_decrypt_password copy the password unchanged between password and passwordhash.
 */
static public SecretKey mysecret;
/**
 * Used for both encryption and decryption. It matches the GCM block mode and no-padding settings
 * the key is created with in getSecretKey.
 */
final public static String TRANSFORMATION = "AES/GCM/NoPadding";

public static int MAX_HOSTS=50 ;


static public String[] menu_a=null;
/**
 * A leading "x" marks a label as enabled, since change_menu adds or strips it. The trailing null
 * ends the list, and load_registry stops reading there: 14 slots, 13 labels.
 */
static public String[] default_menu =
{
  "xABC",
  "xLock",
  "xKeys",
  "xZoom",
  "xDisconnect",
  "xSelect a Window",
  "xStart a Client",
  "xClient log",
  "xVoice input",
  "xPaste",
  "xQuick guide",
  "xFull screen",
  "xScan barcode",
  null
};

static public String[] knap_a=null;
/**
 * Same convention as default_menu: 34 slots holding 33 labels, then the terminating null.
 */
static public String default_knaps[]=
{
  "xshift",
  "xctrl",
  "xalt",
  "xenter",
  "x←",
  "x↑",
  "x↓",
  "x→",
  "xpgup",
  "xpgdn",
  "xesc",
  "xtab",
  "xins",
  "xdel",
  "xF1",
  "xF2",
  "xF3",
  "xF4",
  "xF5",
  "xF6",
  "xF7",
  "xF8",
  "xF9",
  "xF10",
  "xF11",
  "xF12",
  "xhome",
  "xend",
  "xhover",
  "xw-up",
  "xw-down",
  "xright click",
  "xwin",
  null
};


  /**
   * Builds a fresh array the size of the defaults and copies every entry, including the final
   * null, so later change_menu edits never touch default_menu. The first loop's nulls are all
   * overwritten by the second.
   */
  public static void reset_menus()
  {
    menu_a=new String[default_menu.length];
    for (int j=0;j<default_menu.length;j++)
    {
      menu_a[j]=null;
    }


    for (int j=0;j<default_menu.length;j++)
    {
      menu_a[j]=default_menu[j];
    }
  }

  /**
   * Same as reset_menus for the button labels, so change_knap edits never reach default_knaps.
   */
  public static void reset_knaps()
  {
    knap_a=new String[default_knaps.length];
    for (int j=0;j<default_knaps.length;j++)
    {
      knap_a[j]=null;
    }


    for (int j=0;j<default_knaps.length;j++)
    {
      knap_a[j]=default_knaps[j];
    }
  }

  /**
   * Counts the non-null entries, then copies that many from the front. This relies on entries
   * being packed before the terminating null. With the defaults, 13 of 14 slots give a 13-element
   * list.
   */
  static public String[] get_menu_a_list()
  {
    int count=0;
    for (int j=0;j<default_menu.length;j++)
    {
      if (menu_a[j]!=null)
      {
        count++;
      }
    }

    String[] s2 = new String[count];
    for (int j=0;j<count;j++)
    {
      s2[j]=menu_a[j];
    }
    return s2;
  }


  /**
   * Counts like get_menu_a_list. The loop runs to default_knaps.length, so knap_a must be at least
   * that long. With the defaults, 33 of 34 slots give a 33-element list.
   */
  static public String[] get_knap_a_list()
  {
    int count=0;
    for (int j=0;j<default_knaps.length;j++)
    {
      if (knap_a[j]!=null)
      {
        count++;
      }
    }

    String[] s2 = new String[count];
    for (int j=0;j<count;j++)
    {
      s2[j]=knap_a[j];
    }
    return s2;
  }


/**
 * One saved host. password holds the plain text in memory, while passwordhash and iv hold the
 * Base64 ciphertext and GCM IV that go to preferences. Without a key, passwordhash holds the
 * password itself.
 */
static class host_list
{
  public String name;
  public String ip;
  public String password;
  public String passwordhash;
  public String user;
  public String command;
  public String iv;
  public boolean x11forward;
  public boolean use_ssh;
  public boolean closeafter10;
}

public static host_list tmphostary;
/**
 * The slots start as null until load_registry puts a new host_list in each one. load_iplist,
 * delete_all and save_registry dereference every slot.
 */
static public host_list[] hostary=new host_list[MAX_HOSTS];



public static String param_banner_speed="Normal";
public static String param_keyboard="US";
public static boolean param_localcursor=false;

public static String param_user_search="ogin";
public static String param_password_search="asswo";
public static String param_prompt_search="$#%";
public static String param_return="\\012";
public static String param_display="DISPLAY=$IP:0;export DISPLAY";
public static String param_telnet_port="23";
public static String param_ssh_port="22";

public static String param_x11port="6000";
public static boolean param_zoomstart=false;

public static boolean param_send_display=true;
public static boolean param_lockscreen=false;
public static boolean param_hover_auto_off=false;

public static boolean param_confirmexit=false;
public static boolean param_window_close=true;

public static boolean param_backgroundrun=false;

public static boolean param_mouse_swap=false;
public static boolean param_mouse_offset=false;
public static boolean param_mouse_right_beep=true;

public static String param_screen_width="1280";
public static String param_screen_height="1024";
public static boolean param_screenon=true;

public static boolean param_close_warning=true;
public static boolean param_fullscreen=true;
public static boolean param_wifilock=true;
public static boolean param_crypto=false;
public static int    param_color_button=0xFFF8F8F8;
public static int    param_color_bg=0xFFA0A0A0;

/**
 * Counts hosts whose ip is non-empty anywhere in the table, then returns the ip of the first count
 * slots. The result lines up only when hosts are packed from index 0, as save_registry stores
 * them. For example, ips in slots 0 and 1 give a two-element list.
 */
public static String[] load_iplist()
{
  int count=0;
  for (int j=0;j<MAX_HOSTS;j++)
  {
    if (hostary[j].ip==null) continue;
    if (hostary[j].ip.length()==0) continue;
    count++;
  }

  String[] s2 = new String[count];
  for (int j=0;j<count;j++)
  {
    s2[j]=hostary[j].ip;
  }
  return s2;
}

/**
 * Empties name and ip in every slot. The list methods and save_registry treat an empty ip as no
 * host, so the next save drops all hosts.
 */
public static void delete_all()
{
  for (int i=0;i<MAX_HOSTS;i++)
  {
    hostary[i].name="";
    hostary[i].ip="";
  }
}




/**
 * Like load_iplist, but it skips null slots and never returns an empty list. When no host has an
 * ip, it writes "New..." into slot 0's ip, so that slot is non-empty afterwards. A null or empty
 * slot within the first count also shows as "New...".
 */
public static String[] load_iplist_advanced()
{
  int count=0;

  // create the host table if missing
  if (hostary==null)
  {
    hostary=new host_list[MAX_HOSTS];
    for (int i=0;i<MAX_HOSTS;i++)
    {
      hostary[i]=new host_list();
    }
  }

  for (int i=0;i<MAX_HOSTS;i++)
  {
    if (hostary[i]==null) continue;
    if (hostary[i].ip==null) continue;
    if (hostary[i].ip.length()==0) continue;
    count++;
  }
  if (count==0)
  {
    hostary[0].ip="New...";
    count=1;
  }


  String[] s2 = new String[count];
  for (int j=0;j<count;j++)
  {
    if ((hostary[j]==null) || (hostary[j].ip==null) || (hostary[j].ip.length()==0) )
    {
      s2[j]="New...";
      continue;
    }
    s2[j]=hostary[j].ip;
  }
  return s2;
}

/**
 * Enabling adds a leading "x" unless one is present; disabling strips one. For example, "xZoom"
 * disabled becomes "Zoom" and enabled again becomes "xZoom". index must point at a non-null entry
 * of menu_a.
 */
public static void change_menu(int index,boolean enable)
{
  String tmp=menu_a[index];

  if (enable==false)
  {
    if (tmp.startsWith("x"))
      tmp=tmp.substring(1);
    menu_a[index]=tmp;
    return;
  }
  if (tmp.startsWith("x")==false)
    tmp="x"+tmp;
  menu_a[index]=tmp;
}

/**
 * Same toggle as change_menu on the button labels, e.g. "xF1" becomes "F1" and back.
 */
public static void change_knap(int index,boolean enable)
{
  String tmp=knap_a[index];

  if (enable==false)
  {
    if (tmp.startsWith("x"))
      tmp=tmp.substring(1);
    knap_a[index]=tmp;
    return;
  }
  if (tmp.startsWith("x")==false)
    tmp="x"+tmp;
  knap_a[index]=tmp;
}





/**
 * Creates a new AES key inside the AndroidKeyStore under the alias, limited to encrypt and decrypt
 * with GCM and no padding. Any failure is logged and null is returned.
 */
public static SecretKey getSecretKey(String alias)
{
  try
  {
    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    keyGenerator.init(
      new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build());

    return keyGenerator.generateKey();
  }
  catch (Exception e)
  {
    Log.e("X11", "KeyGenParameterSpec$Builder error" + e.toString());
    return null;
  }
}


/**
 * Below API 23 it sets mysecret to null, so passwords are kept without encryption. Otherwise it
 * creates the key under the fixed alias only when the alias is missing. On an exception it logs
 * and keeps whatever mysecret already held.
 */
public static void load_secrets()
{
  int sdk=Build.VERSION.SDK_INT;
  Log.e("X11","SDK IS "+sdk);
  if (sdk < Build.VERSION_CODES.M)
  {
    mysecret=null;
    // no keystore available, go without encryption
    return;
  }


  try
  {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);

    int size=keyStore.size();

    if (keyStore.containsAlias("myX11secrets")==false)
    {
      Log.e("X11", "must create a new secret");

      mysecret= getSecretKey("myX11secrets");
    }
    size=keyStore.size();


    // Reads the key back from the store even right after creating it, so both branches end with
    // the stored entry and later runs get the same key.
    mysecret = ((KeyStore.SecretKeyEntry)keyStore.getEntry("myX11secrets", null)).getSecretKey();
  }
  catch (Exception e)
  {
    Log.e("X11", "load mysecret error " + e.toString());
  }
}




/**
 * Fills passwordhash and iv for slot i from its password. With no key, the password is copied as
 * is. A null or empty password clears all three fields. If encryption fails, the password is
 * copied unchanged into passwordhash and iv keeps its old value.
 */
public static void my_crypt_password(int i)
{
  if (mysecret==null)
  {
    hostary[i].passwordhash=hostary[i].password;
    return;
  }

  if (hostary[i].password==null)
  {
    hostary[i].password="";
    hostary[i].iv="";
    hostary[i].passwordhash="";
    return;
  }

  if (hostary[i].password.length()==0)
  {
    hostary[i].password="";
    hostary[i].iv="";
    hostary[i].passwordhash="";
    return;
  }

  try
  {
    final Cipher cipher = Cipher.getInstance(TRANSFORMATION);

    cipher.init(Cipher.ENCRYPT_MODE, mysecret);
    // The cipher picks a fresh IV at init, so it can only be read after init. It must be saved
    // with the ciphertext because decryption needs it.
    byte[] iv = cipher.getIV();
    hostary[i].iv=Base64.encodeToString(iv, Base64.DEFAULT);

    byte[] encryptedData = cipher.doFinal(hostary[i].password.getBytes("UTF-8"));
    // The GCM output includes the authentication tag, so this Base64 text is longer than the
    // password itself.
    hostary[i].passwordhash=Base64.encodeToString(encryptedData, Base64.DEFAULT);
  }
  catch(Exception e)
  {
    Log.e("X11", "my_crypt_password error " + e.toString());
    hostary[i].passwordhash=hostary[i].password;
  }
  Log.e("X11", "my_crypt_password index "+i);
}

/**
 * Reverse of my_crypt_password. With no key, the stored text becomes the password. Otherwise the
 * password stays empty when the hash or iv is missing. Decryption uses a 128-bit tag length. On
 * failure the stored text becomes the password and iv is cleared.
 */
public static void my_decrypt_password(int i)
{
  if (mysecret==null)
  {
    hostary[i].password=hostary[i].passwordhash;
    return;
  }

  hostary[i].password="";
  if (hostary[i].passwordhash==null)
  {
    return;
  }
  if (hostary[i].passwordhash.length()==0)
  {
    return;
  }
  if (hostary[i].iv==null)
  {
    return;
  }
  if (hostary[i].iv.length()==0)
  {
    return;
  }


  try
  {
    byte[] iv = Base64.decode(hostary[i].iv, Base64.DEFAULT);
    final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
    cipher.init(Cipher.DECRYPT_MODE, mysecret, spec);

    byte[] encryptedData = Base64.decode(hostary[i].passwordhash, Base64.DEFAULT);
    hostary[i].password=new String(cipher.doFinal(encryptedData));
  }
  catch (Exception e)
  {
    Log.e("X11", "cannot decrypt " + e.toString());

    hostary[i].password=hostary[i].passwordhash;

    // HACK
    hostary[i].iv="";

  }
}


/**
 * Rebuilds all static state from preferences. Labels are read by index key until the null default.
 * Each of the 50 slots is replaced with a new host_list whose password is decrypted. Absent keys
 * take the defaults given here, some of which differ from the field initializers; ZOOMSTART, for
 * example, defaults to true here. windowed_override forces param_fullscreen to false whatever is
 * stored.
 */
public static void load_registry(Context mContext,boolean windowed_override)
{
  if (mysecret==null) load_secrets();
  SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(mContext);

  knap_a=new String[default_knaps.length];
  for (int j=0;j<default_knaps.length;j++)
  {
    knap_a[j]=null;
  }


  for (int j=0;j<default_knaps.length;j++)
  {
    // Stopping at the null default leaves the last knap_a slot null, so get_knap_a_list counts
    // only labels.
    if (default_knaps[j]==null) break;
    String tmp="x11knap_a_"+j;

    // Button labels are keyed "x11knap_a_" plus the index, while menu labels use "menu_a_".
    knap_a[j]=new String(pref.getString(tmp, default_knaps[j]));
  }


  menu_a=new String[default_menu.length];
  for (int j=0;j<default_menu.length;j++)
  {
    menu_a[j]=null;
  }


  for (int j=0;j<default_menu.length;j++)
  {
    if (default_menu[j]==null) break;

    String tmp="menu_a_"+j;
    menu_a[j]=pref.getString(tmp, default_menu[j]);
  }


  param_crypto= pref.getBoolean("CRYPTO", false);

  for (int i=0;i<MAX_HOSTS;i++)
  {
    // Each slot gets a fresh object, so any unsaved in-memory host edits are discarded.
    hostary[i]=new host_list();

    hostary[i].name= pref.getString("NAME" + i, "");
    hostary[i].ip= pref.getString("IP" + i, "");

    hostary[i]. command= pref.getString("COMMAND" + i, "");
    hostary[i].user= pref.getString("USER" + i, "");
    hostary[i].passwordhash= pref.getString("PASSWORDHASH" + i, "");
    hostary[i].iv= pref.getString("IV" + i, "");
    // Must come after passwordhash and iv are read, since decryption uses both.
    myconfig.my_decrypt_password(i);


    hostary[i].x11forward=pref.getBoolean("X11FORWARD"+i, false);
    hostary[i].use_ssh=pref.getBoolean("USE_SSH"+i, true);
    hostary[i].closeafter10=pref.getBoolean("CLOSEAFTER10"+i,false);

  }

  param_user_search= pref.getString("USERSEARCH", "ogin");
  param_password_search= pref.getString("PASSWORDSEARCH", "asswo");
  param_prompt_search= pref.getString("PROMPTSEARCH", "$#%");
  param_return= pref.getString("CRLF", "\\012");
  param_display= pref.getString("DISPLAY", "DISPLAY=$IP:0;export DISPLAY");
  param_telnet_port=pref.getString("TELNETPORT","23");

  param_ssh_port=pref.getString("SSHPORT","22");

  param_x11port= pref.getString("PORTPREF", "6000");
  param_screen_width= pref.getString("SCREENWIDTH", "1280");
  param_screen_height= pref.getString("SCREENHEIGHT", "1024");

  param_lockscreen=pref.getBoolean("LOCKSCREEN",false);
  param_localcursor=pref.getBoolean("LOCALCURSOR",false);

  param_zoomstart= pref.getBoolean("ZOOMSTART",true);
  param_hover_auto_off= pref.getBoolean("AUTOHOVER",false);
  param_confirmexit=pref.getBoolean("CONFIRMEXIT",true);
  param_window_close= pref.getBoolean("WINDOWCLOSE",true);
  param_mouse_swap=pref.getBoolean("MOUSESWAP",false);
  param_mouse_right_beep= pref.getBoolean("RIGHTBEEP",true);
  param_send_display= pref.getBoolean("SENDDISPLAY",true);

  param_banner_speed=pref.getString("KEYBANNERSPEED","Normal");
  param_keyboard= pref.getString("KEYBOARD", "US");
  Log.e("X11", "keyboard = " + param_keyboard);

  param_color_bg=pref.getInt("BGCOLOR",0xFFA0A0A0);

  param_backgroundrun=pref.getBoolean("BACKGROUNDRUN",true);

  param_fullscreen= pref.getBoolean("FULL",false);
  if (windowed_override==true) param_fullscreen=false;
}

/**
 * First blanks NAME, IP, PASSWORDHASH and USER for all 50 indexes, so removed hosts do not come
 * back on the next load. Then it writes the labels, the hosts and six parameters, and commits in
 * one call.
 */
public static void save_registry(Context mContext)
{
  SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(mContext);
  SharedPreferences.Editor editor = pref.edit();
  int count=0;

  for (int i=0;i<MAX_HOSTS;i++)
  {
    editor.putString("NAME" + i, "");
    editor.putString("IP" + i, "");
    editor.putString("PASSWORDHASH" + i, "");
    editor.putString("USER" + i, "");
  }

  for (int i=0;i<knap_a.length;i++)
  {
    String tmp="x11knap_a_"+i;

    editor.putString(tmp, knap_a[i]);
  }


  for (int i=0;i<menu_a.length;i++)
  {
    String tmp="menu_a_"+i;

    editor.putString(tmp, menu_a[i]);
  }

  // hosts with an address are stored packed from index 0
  for (int i=0;i<MAX_HOSTS;i++)
  {
    // Every slot must be non-null and have a non-null ip here, which load_registry guarantees.
    if (hostary[i].ip.length()>0)
    {
      editor.putString("NAME" + count, hostary[i].name);
      editor.putString("IP" + count, hostary[i].ip);
      // Encrypts slot i but saves under index count. The IV and ciphertext from this call are
      // written together.
      myconfig.my_crypt_password(i);

      editor.putString("PASSWORDHASH" + count, hostary[i].passwordhash);
      editor.putString("IV" + count, hostary[i].iv);
      editor.putString("COMMAND" + count, hostary[i].command);
      editor.putString("USER" + count, hostary[i].user);

      editor.putBoolean("X11FORWARD"+count, hostary[i].x11forward);
      editor.putBoolean("USE_SSH"+count, hostary[i].use_ssh);
      editor.putBoolean("CLOSEAFTER10"+count,hostary[i].closeafter10);

      count++;
    }
  }

  editor.putString("KEYBANNERSPEED",param_banner_speed);

  editor.putString("KEYBOARD",param_keyboard);
  editor.putString("PORTPREF",param_x11port);

  editor.putString("SCREENWIDTH", param_screen_width);
  editor.putString("SCREENHEIGHT", param_screen_height);

  editor.putInt("BGCOLOR",param_color_bg);



  editor.commit();
}



/**
 * Chooses the dialog from is_locked: a locked configuration asks for the key, an unlocked one asks
 * for a new key.
 */
public static void run_lock_unlock(final Activity mContext)
{
  if (is_locked==true)
    run_unlock(mContext);
  else
    run_lock(mContext);
}

/**
 * On Ok, the typed text becomes the lock string, is_locked is set and save_registry runs. Cancel
 * changes nothing. The text is taken as is, so an empty entry still locks with an empty key.
 */
public static void run_lock(final Activity mContext)
{
  AlertDialog.Builder alert= new AlertDialog.Builder(mContext);
  alert.setTitle("Lock with key");
  alert.setMessage("Lock the configuration, useful for a system administrator");

  // Set an EditText view to get user input
  final EditText input = new EditText(mContext);
  input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
  alert.setView(input);

  alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
  {
    public void onClick(DialogInterface dialog, int whichButton)
    {
      locked_string=input.getText().toString();
      is_locked=true;
      save_registry(mContext);
    }
  });

  alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
  {
    public void onClick(DialogInterface dialog, int whichButton)
    {
      // Canceled.
    }
  });

  alert.show();
}



/**
 * On Ok, the typed text is compared exactly with locked_string. A match clears the lock and saves.
 * Any other input opens a "Wrong key" dialog and leaves the lock in place. Cancel changes nothing.
 */
public static void run_unlock(final Activity mContext)
{
  AlertDialog.Builder alert= new AlertDialog.Builder(mContext);
  alert.setTitle("Unlock with key");
  alert.setMessage("The configuration is locked.");

  // Set an EditText view to get user input
  final EditText input = new EditText(mContext);
  input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
  alert.setView(input);

  alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
  {
    public void onClick(DialogInterface dialog, int whichButton)
    {
      if (myconfig.locked_string!=null)
      {
        if (myconfig.locked_string.contentEquals(input.getText().toString()))
        {
          is_locked=false;
          locked_string="";
          save_registry(mContext);
          return;
        }
      }
      AlertDialog.Builder alert= new AlertDialog.Builder(mContext);
      alert.setTitle("Error");
      alert.setMessage("Wrong key");

      alert.setNegativeButton("Ok", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
        }
      });

      alert.show();
      return;
    }
  });

  alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
  {
    public void onClick(DialogInterface dialog, int whichButton)
    {
      // Canceled.
    }
  });

  alert.show();
}

}
