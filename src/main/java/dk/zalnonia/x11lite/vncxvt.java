/*
 * Connects an Android session activity to a native X11 layer through JNI. Keyboard, mouse, wheel
 * and window-management input is turned into events that inserttofifoJNI pushes into a native
 * queue. Window geometry travels the other way: load_januswindows parses text records from
 * getjanuswindowJNI into the static janus_windows array. The hit tests for focus, title bar,
 * resize and close all read that array together with current_focus_window_ptr. init_vnc must
 * succeed first, because it allocates realbmp; until then the frame polling and copying methods do
 * nothing.
 */
package dk.zalnonia.x11lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.util.Scanner;

class vncxvt
{
	/**
	 * Event type codes passed as the first argument of inserttofifoJNI, so the native queue can
	 * tell which kind of event the remaining arguments describe.
	 */
	public static int MOCHA_EVENT_KEY=1;
	public static int MOCHA_EVENT_WINDOW_DELETE=2;
	public static int MOCHA_EVENT_WINDOW_RESIZE=3;
	public static int MOCHA_EVENT_WINDOW_MOVE=4;
	public static int MOCHA_EVENT_WINDOW_FOCUS=5;
	public static int MOCHA_EVENT_MOUSE=6;

	/**
	 * X11 keysym values sent as the key code of MOCHA_EVENT_KEY events. XK_Next and XK_Page_Down
	 * share one value, and so do XK_Prior and XK_Page_Up, so either name sends the same key.
	 */
	public static int XK_Alt_L=65513;
	public static int XK_Alt_R=65514;
	public static int XK_BackSpace=65288;
	public static int XK_Begin=65368;
	public static int XK_Caps_Lock=65509;
	public static int XK_Control_L=65507;
	public static int XK_Control_R=65508;
	public static int XK_Delete=65535;
	public static int XK_Down=65364;
	public static int XK_End=65367;
	public static int XK_Escape=65307;
	public static int XK_F1=65470;
	public static int XK_F2=65471;
	public static int XK_F3=65472;
	public static int XK_F4=65473;
	public static int XK_F5=65474;
	public static int XK_F6=65475;
	public static int XK_F7=65476;
	public static int XK_F8=65477;
	public static int XK_F9=65478;
	public static int XK_F10=65479;
	public static int XK_F11=65480;
	public static int XK_F12=65481;
	public static int XK_Home=65360;
	public static int XK_Hyper_L=65517;
	public static int XK_Hyper_R=65518;
	public static int XK_Insert=65379;
	public static int XK_Left=65361;
	public static int XK_Meta_L=65511;
	public static int XK_Meta_R=65512;
	public static int XK_Next=65366;
	public static int XK_Page_Down=65366;
	public static int XK_Page_Up=65365;
	public static int XK_Prior=65365;
	public static int XK_Return=65293;
	public static int XK_Right=65363;
	public static int XK_Shift_L=65505;
	public static int XK_Shift_Lock=65510;
	public static int XK_Shift_R=65506;
	public static int XK_Super_L=65515;
	public static int XK_Super_R=65516;
	public static int XK_Tab=65289;
	public static int XK_Up=65362;

	String myipaddr;

	public MySessionActivity mother;

	/**
	 * When true, do_raw_key2 keeps a latched Shift held after a key is sent instead of releasing
	 * it, so several keys in a row are shifted.
	 */
	boolean key_l_shift_mode_repeat = false;

    private final boolean DEBUG = false;




    /**
     * One window record filled from a native text record by load_januswindows. pwin is an opaque
     * native handle that is sent back unchanged in focus, move, resize and delete events. The hit
     * tests compare unobscured against 1.
     */
    static class janus_window_t
    {
    	public long pwin;
    	public int x,y,width,height;
    	public int shown,unobscured;
    	public String name;
    }


	/**
	 * Stays null until init_vnc allocates it, and is reset to null if that allocation fails. While
	 * it is null, has_new_bitmap returns 0 and the clear and reload methods return without
	 * drawing.
	 */
	public Bitmap realbmp=null;



    /**
     * resize_window is toggled by is_resize_click, with 0 meaning no resize is active. While
     * window_moving is 0, win_position drops its input. current_focus_window_ptr limits the
     * title-bar, resize and close hit tests to the focused window.
     */
    public long resize_window=0;
    public long window_moving=0;
    public long current_focus_window_ptr=0;

	/**
	 * The array is static, so every instance shares the same window slots. Only the first
	 * janus_antal_windows entries are valid after load_januswindows runs.
	 */
	public static int MAX_WINDOWS=500;
	public static janus_window_t[] janus_windows	= new janus_window_t[MAX_WINDOWS];
	public int janus_antal_windows=0;


	/**
	 * Pixel height of a window's title strip. It is added below each window's height in the focus
	 * test and to the height of the allocated bitmap.
	 */
	public int titlebar_height=50;


	public int bmp_width=1200;
	public int bmp_height=1200;


	public vncxvt(MySessionActivity activity)
	{
		mother=activity;
	}

	public void slow_down_as_to_ssh_calc(int value)
	{
		janusslowcpuJNI(value);
	}

	public void janus_stop_X11()
	{
		janusstopx11JNI();
	}

	public int x11getshiftmode()
	{
		return getshiftmodeJNI();
	}

	public int x11getctrlmode()
	{
		return getctrlmodeJNI();
	}

	public int x11getaltmode()
	{
		return getaltmodeJNI();
	}


	public void x11setshiftmode(int value)
	{
		setshiftmodeJNI(value);
	}

	public void x11setctrlmode(int value)
	{
		setctrlmodeJNI(value);
	}

	public void x11setaltmode(int value)
	{
		setaltmodeJNI(value);
	}


    /**
     * Fetches records by index, starting with max=1 so that slot 0 is always requested. The first
     * integer of each record gives the total window count and raises max. For example, if native
     * reports 3 windows, the loop reads indices 0, 1 and 2. Each record is space-separated: count,
     * pwin, x, y, width, height, shown, unobscured, then the name. A fresh object is stored in
     * slot i even when that record turns out to end the list.
     */
    public void load_januswindows()
    {
    	int i=0;
    	int max=1;
    	String record;
    	Scanner scanner;
    	while(i<max)
    	{
    		janus_windows[i] = new janus_window_t();
    		record=getjanuswindowJNI(i);
    		// A null record, or one shorter than 8 characters, ends the list early. In that case
    		// the count is set to the number of records actually parsed.
    		if (record == null || record.length()<8) { janus_antal_windows=i; break; }
    		scanner = new Scanner(record);

    		scanner.useDelimiter(" ");

    		// Each record repeats the total, so the value from the last parsed record is the one
    		// that counts.
    		max=scanner.nextInt(); janus_antal_windows=max;
    		janus_windows[i].pwin=scanner.nextLong();
    		janus_windows[i].x=scanner.nextInt();
    		janus_windows[i].y=scanner.nextInt();
    		janus_windows[i].width=scanner.nextInt();
    		janus_windows[i].height=scanner.nextInt();
    		janus_windows[i].shown=scanner.nextInt();
    		janus_windows[i].unobscured=scanner.nextInt();
      		// After the delimiter is switched, next() returns everything up to that marker
      		// sequence or the end of the record, so names that contain spaces are read whole.
      		scanner.useDelimiter("##3&#"); //the rest is the window name
    		janus_windows[i].name=scanner.next();
    		i++;
    	}
    }


    /**
     * Makes two passes over the array, and the first window in array order that matches wins. The
     * first pass accepts only windows whose unobscured flag is 1; the second accepts any window. A
     * point matches if it lies strictly inside the window's area, with the height extended by
     * titlebar_height. For example, a window at x=100, y=50 with width 200 and height 300 matches
     * x from 101 to 299 and y from 51 to 399.
     */
    void give_focus_at(int x, int y)
    {
  		for(int i=0;i<janus_antal_windows;i++)
		{
		    if ( 
		    		(x> janus_windows[i].x) && (x<janus_windows[i].x+janus_windows[i].width)
		   			 &&
		   			 (y> janus_windows[i].y) && (y<janus_windows[i].y+janus_windows[i].height+titlebar_height)
		   			 && janus_windows[i].unobscured==1)
			{
		    	janussavekeyboardfocuswindowJNI(janus_windows[i].pwin);
		    	current_focus_window_ptr=janus_windows[i].pwin;
		    	return;
		    }
		}
     		for(int i=0;i<janus_antal_windows;i++)
		{
		    if ( 
		    		(x> janus_windows[i].x) && (x<janus_windows[i].x+janus_windows[i].width)
		   			 &&
		   			 (y> janus_windows[i].y) && (y<janus_windows[i].y+janus_windows[i].height+titlebar_height)
		   			 )
			{
		    	janussavekeyboardfocuswindowJNI(janus_windows[i].pwin);
		    	current_focus_window_ptr=janus_windows[i].pwin;
		    	return;
		    }
		}
 		//no window at this point
     		current_focus_window_ptr= 0;
	    	janussavekeyboardfocuswindowJNI(1);

   }
    
   /**
    * index is not checked against janus_antal_windows, so callers must pass the index of a loaded
    * window.
    */
   public void janus_save_keyboard_focus_window_using_index(int index)
     {
    	 current_focus_window_ptr=janus_windows[index].pwin;
    	 janussavekeyboardfocuswindowJNI(janus_windows[index].pwin);
     }


    /**
     * Returns 0 until a bitmap exists; after that, returns whatever rewrite flag the native layer
     * reports.
     */
    public int has_new_bitmap()
    {
    	if (realbmp==null) return 0;
    	return rewriteflagJNI();
    }

    public int has_bell_waiting()
    {
    	return bellflagJNI();
    }


    public void janus_build_window_array()
    {
    	janusbuildwindowarrayJNI();
    }


    /**
     * Fills the whole bitmap, title strip included, with the configured background colour.
     */
    public void clear_bitmap_to_bg_color()
    {
    	if (realbmp != null)
    	{
    		Canvas tempcanvas=new Canvas(realbmp);
    		Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	myPaint.setColor(myconfig.param_color_bg);
        	tempcanvas.drawRect(0, 0, realbmp.getWidth(),realbmp.getHeight(), myPaint);
    	}
    }


    public void reload_bitmapforwindow(int windownr)
    {
    	if (realbmp!=null) 
    	{
    		copyrealbmpJNI(realbmp,windownr);
    	}
    }


	/**
	 * Translates activity key codes into keysyms. Most keys are tapped (pressed and released)
	 * through do_raw_key2. Ctrl, Shift and Alt instead act as toggles: each reads its latched
	 * state from native, sends a press if the state is 0 and a release otherwise, then refreshes
	 * the indicators. Unknown codes are ignored.
	 */
	public void do_function_key(int nr)
	{
	    switch (nr)
	    {
	    case MySessionActivity.KEY_F1:
		do_raw_key2(XK_F1);
	    break;

	    case MySessionActivity.KEY_F2:
		do_raw_key2(XK_F2);
	    break;


	    case MySessionActivity.KEY_F3:
		do_raw_key2(XK_F3);
	    break;

	    case MySessionActivity.KEY_F4:
		do_raw_key2(XK_F4);
	    break;

	    case MySessionActivity.KEY_F5:
		do_raw_key2(XK_F5);
	    break;

	    case MySessionActivity.KEY_F6:
		do_raw_key2(XK_F6);
	    break;


	    case MySessionActivity.KEY_F7:
		do_raw_key2(XK_F7);
	    break;

	    case MySessionActivity.KEY_F8:
		do_raw_key2(XK_F8);
	    break;


	    case MySessionActivity.KEY_F9:
		do_raw_key2(XK_F9);
	    break;

	    case MySessionActivity.KEY_F10:
		do_raw_key2(XK_F10);
	    break;


	    case MySessionActivity.KEY_F11:
		do_raw_key2(XK_F11);
	    break;

	    case MySessionActivity.KEY_F12:
		do_raw_key2(XK_F12);
	    break;

	    case MySessionActivity.KEY_HOME:
		do_raw_key2(XK_Home);
	    break;

	    case MySessionActivity.KEY_END:
		do_raw_key2(XK_End);
	    break;

	    case MySessionActivity.KEY_BACKSPACE:
		do_raw_key2(XK_BackSpace);
	    break;

	    case MySessionActivity.KEY_LEFT:
		    do_raw_key2(XK_Left);
	    break;

	    case MySessionActivity.KEY_RIGHT:
		    do_raw_key2(XK_Right);
	    break;

	    case MySessionActivity.KEY_UP:
		    do_raw_key2(XK_Up);
	    break;

	    case MySessionActivity.KEY_DOWN:
		    do_raw_key2(XK_Down);
	    break;

	    case MySessionActivity.KEY_PGDN:
		    do_raw_key2(XK_Next);
	    break;

	    case MySessionActivity.KEY_PGUP:
		    do_raw_key2(XK_Prior);
	    break;

	    case MySessionActivity.KEY_INSERT:
		    do_raw_key2(XK_Insert);
	    break;


	    case MySessionActivity.KEY_DEL:
		    do_raw_key2(XK_Delete);
	    break;

	    case MySessionActivity.KEY_ENTER:
		do_raw_key2(XK_Return);
	    break;


	    case MySessionActivity.KEY_CTRL:
		if (this.x11getctrlmode() == 0)
		{
	    	    do_raw_key_ex(XK_Control_L,1);
		}
		else
		{
	    	    do_raw_key_ex(XK_Control_L,0);
		}
 	        update_small_icons();

	    break;


	    case MySessionActivity.KEY_SHIFT:
		if (this.x11getshiftmode() == 0)
		{
	    	    do_raw_key_ex(XK_Shift_L,1);
		}
		else
		{
	    	    do_raw_key_ex(XK_Shift_L,0);
		}
 	        update_small_icons();
	    break;

	    case MySessionActivity.KEY_ALT:
		if (this.x11getaltmode() == 0)
		{
	    	    do_raw_key_ex(XK_Alt_L,1);
		}
		else
		{
	    	    do_raw_key_ex(XK_Alt_L,0);
		}
 	        update_small_icons();

	    break;


	    case MySessionActivity.KEY_ESC:
		    do_raw_key2(XK_Escape);
	    break;

	    case MySessionActivity.KEY_TAB:
		    do_raw_key2(XK_Tab);
	    break;

	    case MySessionActivity.KEY_WIN:
		    do_raw_key2(XK_Super_L);
	    break;

	    default:
	    break;

	    }

	}


	public int get_janus_traffic_counter()
	{
		return getjanustrafficcounterJNI();
	}

    public void load_ip(String ip)
    {
    	myipaddr=ip;
    }


    /**
     * Resets the native side, then allocates an ARGB bitmap that is titlebar_height taller than
     * requested. For example, 1200x1200 gives a 1200x1250 bitmap. configJNI still receives the
     * unadjusted width and height.
     */
    public void init_vnc(String files_dir,int x11port,int keyboard,int width,int height)
    {
		// The reset runs before the allocation, so it happens even when the allocation later
		// fails.
		resetallJNI();

	bmp_width=width;
	bmp_height=height;
    	
 	try
    	{
 		realbmp= Bitmap.createBitmap(width,height+titlebar_height, Bitmap.Config.ARGB_8888);
 	      Log.e("realbmp","realbmp is "+realbmp);
	   } catch (OutOfMemoryError e) {
		// On OutOfMemoryError, the user is shown a message and the method returns early, so
		// configJNI is never called and realbmp stays null.
		Log.e("vncxvt","memory problem zoom"+e);
		realbmp=null;
		mother.show_message("Not enough memory on the phone for a VNC Server screen size: "+bmp_width+" x "+bmp_height+". Try to reboot the phone, or use a smaller screen on the VNC Server",true);
		return;
	}

		configJNI(bmp_width,bmp_height,x11port,keyboard,files_dir);
    }


	void update_small_icons()
	{
		mother.update_ctrl_shift_alt();

	}
	

	/**
	 * Sends the key as a press followed by a release, and only then releases any modifier that
	 * native reports as latched. This order means the key goes out while the modifiers are still
	 * held, which makes modifiers one-shot. The exception is Shift, which survives when
	 * key_l_shift_mode_repeat is set.
	 */
	public void do_raw_key2(int what)
	{
		do_raw_key(what,1);
		do_raw_key(what,0);
		if (x11getaltmode() == 1)
		{
			do_raw_key_ex(XK_Alt_L,0);
			//update small icons
			update_small_icons();
		}
		if (x11getctrlmode() == 1)
		{
			do_raw_key_ex(XK_Control_L,0);
			//update small icons
			update_small_icons();
		}
		if (x11getshiftmode() == 1)
		{
			if (!key_l_shift_mode_repeat)
			{
				do_raw_key_ex(XK_Shift_L,0);
				//update small icons
				update_small_icons();
			}
		}


	}


	/**
	 * Differs from do_raw_key_ex only in the fifth argument, 0 here versus 1 there. The _ex form
	 * is the one used for the Ctrl, Shift and Alt modifiers.
	 */
	void do_raw_key(int what,int updown)
	{

		inserttofifoJNI(MOCHA_EVENT_KEY,0,what,updown,0,0);

	}


	void do_raw_key_ex(int what,int updown)
	{

		inserttofifoJNI(MOCHA_EVENT_KEY,0,what,updown,1,0);

	}


    /**
     * Sends button 4 at the terminal's current mouse position. The press flag is 1 when dir is 0
     * and 0 for any other value.
     */
    void pda_do_mouse_wheel(int dir)
    {
    	if (dir==0)
    	{
    		inserttofifoJNI(MOCHA_EVENT_MOUSE,0,mother.terminal.mouse_x,mother.terminal.mouse_y,1,4);
    	}
    	else
    	{
		    inserttofifoJNI(MOCHA_EVENT_MOUSE,0,mother.terminal.mouse_x,mother.terminal.mouse_y,0,4);
    	}

    }



    void pda_do_mouse_move(int x, int y)
    {
	    Log.e("vncxvt","pda_do_mouse_move "+x+" "+y);
	    inserttofifoJNI(MOCHA_EVENT_MOUSE,0,x,y,0,0);
    }

    /**
     * When param_mouse_swap is set, the right button is sent as button 2 instead of button 3.
     */
    void pda_do_mouse_right_button(int x, int y, boolean updown)
    {

    	Log.e("vncxvt","pda_do_mouse_right_button in vncxvt.java");

	if (myconfig.param_mouse_swap) 
	{
  	      if (updown) 
		    inserttofifoJNI(MOCHA_EVENT_MOUSE,0,x,y,1,2);
  	      else    
		    inserttofifoJNI(MOCHA_EVENT_MOUSE,0,x,y,0,2);
	} 
	else 
	{
  	      if (updown) 
		    inserttofifoJNI(MOCHA_EVENT_MOUSE,0,x,y,1,3);
  	      else    
		    inserttofifoJNI(MOCHA_EVENT_MOUSE,0,x,y,0,3);
	}

    }

    /**
     * Sends button 1, with the press flag taken from updown.
     */
    void pda_do_mouse_left_button(int x, int y,boolean updown)
    {
   	    if (updown)
   	    {
   	    	inserttofifoJNI(MOCHA_EVENT_MOUSE,0,x,y,1,1);
   	    }
   	    else
   	    {
   	    	inserttofifoJNI(MOCHA_EVENT_MOUSE,0,x,y,0,1);
   	    }
    }


    /**
     * Looks for a window whose top strip, from y to y plus titlebar_height, contains the point. It
     * returns that window's handle only if the window is the focused one, otherwise 0. Non-focused
     * windows under the point are skipped, and the scan continues.
     */
    long is_titlebar_click(int x, int y)
    {
    		for(int i=0;i<janus_antal_windows;i++)
			{
			    if ( 
			    		(x> janus_windows[i].x) && (x<janus_windows[i].x+janus_windows[i].width)
			   			 &&
			   			 (y> janus_windows[i].y) && (y< janus_windows[i].y+titlebar_height)
			   			 )
				{
				    Log.e("x11","BINGO TITLE window click offset from right " + i +(janus_windows[i].x+janus_windows[i].width-x));
				    if (current_focus_window_ptr==janus_windows[i].pwin) return janus_windows[i].pwin;
				}
			}
			return 0;
    }


     /**
      * The resize zone is the part of the focused window's title strip from 160 to 50 pixels left
      * of its right edge. For example, with x=100 and width=400, clicks with x from 341 to 449
      * match. Each hit toggles resize_window on or off, then redraws the terminal and returns
      * true.
      */
     boolean is_resize_click(int x, int y)
     {
	    		for(int i=0;i<janus_antal_windows;i++)
				{
				    if ( 
				    		(x> janus_windows[i].x+ janus_windows[i].width-160) && (x<janus_windows[i].x+janus_windows[i].width-50)
				   			 &&
				   			 (y> janus_windows[i].y) && (y< janus_windows[i].y+titlebar_height)
				   			 && current_focus_window_ptr==janus_windows[i].pwin
				   			 )
					{
					    if (resize_window == 0)
					    {
					     resize_window = janus_windows[i].pwin; 
					    }
					    else 
					    {
						     resize_window = 0;
					    }
						mother.terminal.rewrite_screen();
						return true;
					}
				}
				return false;
     }

     /**
      * Returns early when no window is being moved, and also when both values are zero.
      */
     void win_position(int x2,int y2)
     {
    	 if (window_moving==0) return;
    	 if (x2==0 && y2==0) return;
	 inserttofifoJNI(MOCHA_EVENT_WINDOW_MOVE,window_moving,x2,y2,0,0);
     }

     /**
      * Only a pair of zeros is dropped here; otherwise resize_window is forwarded as it stands.
      */
     void win_resize(int x2,int y2)
     {
    	 if (x2==0 && y2==0) return;
	 inserttofifoJNI(MOCHA_EVENT_WINDOW_RESIZE,resize_window,x2,y2,0,0);
     }


     /**
      * A single field shared by every delete click. If several confirmation dialogs are open, any
      * of them that is answered acts on the window that was clicked most recently.
      */
     long pending_close_window;
      /**
       * The close zone is the rightmost 40 pixels of the focused window's title strip. For
       * example, with x=100 and width=400, clicks with x from 461 to 499 match, which does not
       * overlap the resize zone. The method returns true as soon as it is handled, before any
       * dialog is answered.
       */
      boolean is_delete_click(int x, int y)
      {
  	    		for(int i=0;i<janus_antal_windows;i++)
  				{
  				    if ( 
  				    		(x> janus_windows[i].x+ janus_windows[i].width-40) && (x<janus_windows[i].x+janus_windows[i].width)
  				   			 &&
  				   			 (y> janus_windows[i].y) && (y< janus_windows[i].y+titlebar_height)
  				   			 && current_focus_window_ptr==janus_windows[i].pwin
  				   			 )
  					{
  						// The window is kept in a field because the dialog callback runs later, when
  						// other windows may have shifted the slots.
  						pending_close_window=janus_windows[i].pwin;
  						// With param_window_close off, the delete event is queued immediately;
  						// with it on, the user is asked first.
  						if (!myconfig.param_window_close)
  							inserttofifoJNI(MOCHA_EVENT_WINDOW_DELETE,janus_windows[i].pwin,0,0,0,0);
						else
  						{
  						
  							new AlertDialog.Builder(mother)
  				              .setTitle("Warning")
  				              .setMessage("Do you want to close the Window ?")
  				              .setNeutralButton("Yes", new DialogInterface.OnClickListener() {
  				                  // The confirming choice is attached to the neutral button.
  				                  public void onClick(DialogInterface dialog, int which) {
									  inserttofifoJNI(MOCHA_EVENT_WINDOW_DELETE,pending_close_window,0,0,0,0);
  				                  }
  				              })
  				              .setNegativeButton("No", new DialogInterface.OnClickListener(){
  				                  // Choosing No only dismisses the dialog; no event is queued.
  				                  public void onClick(DialogInterface dialog, int which ){
  				                  }
  				              })
  				              .show();
  						
  						}
  				   return true;
  					}
  				}
			return false;
     }



    //JNI
    
    public	native void configJNI(int width, int height, int x11port, int keyboard, String files_dir);
  	/**
  	 * Arguments after the event type: a window handle (0 for key and mouse events), then two
  	 * values that hold the keysym and press flag for keys, or the coordinates for mouse, move and
  	 * resize events. These are followed by a flag and a mouse button number.
  	 */
  	public	native void inserttofifoJNI(int what,long pto, int left, int right, int updown,int button);
  	public  native int rewriteflagJNI();
  	public  native int bellflagJNI();
	public native void copyrealbmpJNI(Bitmap b,int id);
	public native int getshiftmodeJNI();
	public native int getctrlmodeJNI();
	public native int getaltmodeJNI();

	public native void setshiftmodeJNI(int i);
	public native void setctrlmodeJNI(int i);
	public native void setaltmodeJNI(int i);

	public native void mouseleftJNI(int i, int i1, int i3);
	public native void mouserightJNI(int i, int i1, int i3);

	public native void resetallJNI();

	public native void janussavekeyboardfocuswindowJNI(long pwin);

        public native void janusbuildwindowarrayJNI();
        public native String getjanuswindowJNI(int i);
        public native int getjanustrafficcounterJNI();

	public native void janusslowcpuJNI(int i);

	public native void janusstopx11JNI();



}
