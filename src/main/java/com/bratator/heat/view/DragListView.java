/*
 * Lets the user reorder the device list by dragging rows while the static FLAG is set. In that
 * mode onInterceptTouchEvent claims every touch, so child rows never get them. onTouchEvent
 * records the row under the finger on down. On each move or up it asks the adapter, which must be
 * a DragListAdapter, to exchange that row with the row now under the finger, and then follows it.
 */
package com.bratator.heat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The device list. In move mode (FLAG) it takes every touch: down picks the row under the finger,
 * move and up put it where the finger is, through DragListAdapter.
 */
public class DragListView extends ListView {
    /**
     * Static, so one value is shared by every list and lasts beyond any one screen.
     */
    public static boolean FLAG = false;
    private int dragPosition = INVALID_POSITION;

    public DragListView(Context context) {
        super(context);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (FLAG) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!FLAG) {
            return super.onTouchEvent(ev);
        }
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragPosition = position;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A fast drag skips nothing: going from row 2 to row 4 over row 3 calls
                // exchange(2, 3) and then exchange(3, 4). A finger between rows gives
                // INVALID_POSITION and swaps nothing.
                if (dragPosition != INVALID_POSITION && position != INVALID_POSITION && position != dragPosition) {
                    ((DragListAdapter) getAdapter()).exchange(dragPosition, position);
                    dragPosition = position;
                }
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    dragPosition = INVALID_POSITION;
                }
                break;
            default:
                // Any other action, such as cancel, ends the drag so that a later move cannot
                // swap.
                dragPosition = INVALID_POSITION;
                break;
        }
        return true;
    }
}
