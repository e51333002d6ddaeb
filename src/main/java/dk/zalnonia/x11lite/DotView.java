package dk.zalnonia.x11lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows vncxvt.realbmp at zoom_factor / 10, moved by x_offset and y_offset and pushed down by
 * extra_y, and turns touches and a real mouse into X mouse events in bitmap coordinates.
 */
public class DotView extends View {

	public boolean hover_mode = false;
	public boolean next_right_click = false;
	public boolean lock_mode = false;
	public boolean clear_window = false;
	public boolean show_keyboard_flag = false;
	public boolean realmouse_left_down_flag = false;
	public int x_offset = 0, y_offset = 0, extra_y = 0;
	/** The last pointer position in bitmap coordinates. */
	public int mouse_x = 0, mouse_y = 0;
	/** 8.0 shows the bitmap at 80 %. */
	public float zoom_factor = 8.0f;

	private MySessionActivity mother;
	private vncxvt xvt;
	private GestureDetector taps;
	private ScaleGestureDetector pinch;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private boolean realmouse_right_down_flag = false;
	// where a one-finger pan started
	private boolean anchored = false;
	private float down_x, down_y;
	private int down_xoff, down_yoff;

	public DotView(Context context, MySessionActivity m, vncxvt x) {
		super(context);
		mother = m;
		xvt = x;
		taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				set_mouse(e);
				xvt.give_focus_at(mouse_x, mouse_y);
				int b = next_right_click ? mother.B_RIGHT : mother.B_LEFT;
				next_right_click = false;
				mother.a_mouse_event(mouse_x, mouse_y, b | mother.B_DOWN);
				mother.a_mouse_event(mouse_x, mouse_y, b | mother.B_UP);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				set_mouse(e);
				xvt.give_focus_at(mouse_x, mouse_y);
				mother.do_mouse_left_button2click(mouse_x, mouse_y);
				return true;
			}
		});
		pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				float f = Math.max(1f, Math.min(40f, zoom_factor * d.getScaleFactor()));
				// the point between the fingers stays in place
				x_offset = (int) (d.getFocusX() - (d.getFocusX() - x_offset) * f / zoom_factor);
				y_offset = (int) (d.getFocusY() - extra_y - (d.getFocusY() - extra_y - y_offset) * f / zoom_factor);
				zoom_factor = f;
				clear_window = true;
				invalidate();
				return true;
			}
		});
	}

	/** Redraws from any thread. */
	public void rewrite_screen() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (clear_window) {
			canvas.drawColor(Color.BLACK);
			clear_window = false;
		}
		Bitmap b = xvt.realbmp;
		if (b == null) return;
		canvas.translate(x_offset, y_offset + extra_y);
		canvas.scale(zoom_factor / 10, zoom_factor / 10);
		canvas.drawBitmap(b, 0, 0, paint);
	}

	/** The inverse of the transform onDraw uses. */
	private void set_mouse(MotionEvent e) {
		float s = zoom_factor / 10;
		mouse_x = (int) ((e.getX() - x_offset) / s);
		mouse_y = (int) ((e.getY() - y_offset - extra_y) / s);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.isFromSource(InputDevice.SOURCE_MOUSE)) return real_mouse(e);
		set_mouse(e);
		int a = e.getActionMasked();
		if (lock_mode) {
			// a drag is a mouse drag, which also moves or resizes a window by its title bar
			if (a == MotionEvent.ACTION_DOWN) {
				xvt.give_focus_at(mouse_x, mouse_y);
				// while a window is resized the press only starts the drag
				if (xvt.resize_window == 0) mother.a_mouse_event(mouse_x, mouse_y, mother.B_LEFT | mother.B_DOWN);
			}
			// the button is still down: an event without B_DOWN would end a move or resize
			if (a == MotionEvent.ACTION_MOVE) mother.a_mouse_event(mouse_x, mouse_y, mother.B_LEFT | mother.B_DOWN | mother.B_DRAG);
			if (a == MotionEvent.ACTION_UP) mother.a_mouse_event(mouse_x, mouse_y, mother.B_LEFT | mother.B_UP);
			return true;
		}
		taps.onTouchEvent(e);
		pinch.onTouchEvent(e);
		if (a == MotionEvent.ACTION_MOVE && hover_mode) {
			mother.a_mouse_event(mouse_x, mouse_y, mother.B_MOVE);
		} else if (a == MotionEvent.ACTION_MOVE && anchored && e.getPointerCount() == 1) {
			x_offset = down_xoff + (int) (e.getX() - down_x);
			y_offset = down_yoff + (int) (e.getY() - down_y);
			clear_window = true;
			invalidate();
		} else {
			// a press or a change in the number of fingers starts the pan afresh
			anchored = a == MotionEvent.ACTION_DOWN || (a == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1);
			down_x = e.getX();
			down_y = e.getY();
			down_xoff = x_offset;
			down_yoff = y_offset;
		}
		return true;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent e) {
		if (e.isFromSource(InputDevice.SOURCE_MOUSE)) return real_mouse(e);
		return super.onGenericMotionEvent(e);
	}

	/** A real mouse: button changes are presses and releases, other events moves or the wheel. */
	private boolean real_mouse(MotionEvent e) {
		set_mouse(e);
		int s = e.getButtonState();
		boolean left = (s & MotionEvent.BUTTON_PRIMARY) != 0;
		boolean right = (s & MotionEvent.BUTTON_SECONDARY) != 0;
		if (left != realmouse_left_down_flag) {
			realmouse_left_down_flag = left;
			if (left) xvt.give_focus_at(mouse_x, mouse_y);
			mother.a_mouse_event(mouse_x, mouse_y, mother.B_LEFT | (left ? mother.B_DOWN : mother.B_UP));
		} else if (right != realmouse_right_down_flag) {
			realmouse_right_down_flag = right;
			mother.a_mouse_event(mouse_x, mouse_y, mother.B_RIGHT | (right ? mother.B_DOWN : mother.B_UP));
		} else if (e.getActionMasked() == MotionEvent.ACTION_SCROLL) {
			xvt.pda_do_mouse_wheel(e.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0 ? 1 : 0);
		} else {
			mother.a_mouse_event(mouse_x, mouse_y, left ? mother.B_LEFT | mother.B_DOWN | mother.B_DRAG : mother.B_MOVE);
		}
		return true;
	}
}
