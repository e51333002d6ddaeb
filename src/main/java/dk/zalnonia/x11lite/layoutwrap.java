package dk.zalnonia.x11lite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * The key bar: a row of buttons as wide as they need, of which the screen shows a part. A timer
 * scrolls the row sideways at the KEYBANNERSPEED setting and a horizontal swipe scrolls it by hand.
 */
public class layoutwrap extends LinearLayout {

	MySessionActivity mother;
	private int step = 2;
	private float last_x;

	private Runnable ticker = new Runnable() {
		public void run() {
			// past the end it starts over
			int x = getScrollX() + step;
			scrollTo(x > max_scroll() ? 0 : x, 0);
			postDelayed(this, 40);
		}
	};

	public layoutwrap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void set_mother(MySessionActivity m) {
		mother = m;
	}

	/** The height in pixels, measured first when not laid out yet. */
	public int gethoejde() {
		if (getHeight() > 0) return getHeight();
		measure(0, 0);
		return getMeasuredHeight();
	}

	public void startRepeatingTask() {
		stopRepeatingTask();
		String s = myconfig.param_banner_speed;
		if (s.equals("Slow"))
			step = 1;
		else if (s.equals("Fast"))
			step = 4;
		else
			step = 2;
		if (!s.equals("Off")) postDelayed(ticker, 40);
	}

	public void stopRepeatingTask() {
		removeCallbacks(ticker);
	}

	private int max_scroll() {
		if (getChildCount() == 0) return 0;
		return Math.max(0, getChildAt(getChildCount() - 1).getRight() - getWidth());
	}

	/** Children keep their own width, so the row may run past the bar's right edge. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getMeasuredHeight());
	}

	/** A horizontal swipe that starts on a button is taken over here; the button gets a cancel. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) last_x = e.getX();
		return e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(e.getX() - last_x) > 6;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
			scrollTo(Math.max(0, Math.min(max_scroll(), getScrollX() + (int) (last_x - e.getX()))), 0);
			last_x = e.getX();
		}
		// a press beside the buttons goes on to the view below
		return e.getActionMasked() != MotionEvent.ACTION_DOWN;
	}
}
