package dk.zalnonia.x11lite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list whose rows can be moved: a long press picks a row up, the finger carries it to another
 * row, and lifting it there calls DropListener.drop(from, to). Taps still reach the
 * OnItemClickListener.
 */
public class TouchInterceptor extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private int mFrom = INVALID_POSITION;
    private View mDragView;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                if (mDropListener == null)
                    return false;
                mFrom = pos;
                mDragView = view;
                // The picked row shows faded until it is dropped.
                view.setAlpha(0.5f);
                return true;
            }
        });
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (mFrom != INVALID_POSITION && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            int from = mFrom;
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            mFrom = INVALID_POSITION;
            mDragView.setAlpha(1f);
            if (action == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != from)
                mDropListener.drop(from, to);
        }
        return ret;
    }
}
