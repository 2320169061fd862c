package com.bratator.heat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bratator.heat.R;

/**
 * The set-temperature arc: a 270-degree track open at the bottom, filled from its start up to the
 * progress (0..max), with a thumb at the progress and a mark with its label at the room
 * temperature. Dragging along the arc moves the progress; a disabled arc ignores touch.
 */
public class SeekArc extends View {
    private static final float START = 135, SWEEP = 270;

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private int max = 100, progress;
    private float tempOffset;
    private String tempLabel = "";
    private OnSeekArcChangeListener listener;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), arc = new Paint(Paint.ANTI_ALIAS_FLAG),
            thumb = new Paint(Paint.ANTI_ALIAS_FLAG), mark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(Color.LTGRAY);
        arc.setStyle(Paint.Style.STROKE);
        arc.setColor(getResources().getColor(R.color.arc_color));
        mark.setColor(Color.DKGRAY);
        setBlue(false);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
        listener = l;
    }

    public void setMax(int max) {
        this.max = max;
        setProgress(progress);
    }

    public void setProgress(int p) {
        update(p, false);
    }

    public int getProgress() {
        return progress;
    }

    public void setArcColor(int color) {
        arc.setColor(color);
        invalidate();
    }

    /** Switches the thumb between the blue cooling look and the warm one. */
    public void setBlue(boolean blue) {
        thumb.setColor(getResources().getColor(blue ? R.color.cold_color : R.color.arc_color));
        invalidate();
    }

    /** Puts the room-temperature mark at this offset (in progress units) with its label. */
    public void setTemp(float offset, String label) {
        tempOffset = offset;
        tempLabel = label;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    private void update(int p, boolean fromUser) {
        p = Math.max(0, Math.min(p, max));
        progress = p;
        if (listener != null) {
            listener.onProgressChanged(this, p, fromUser);
        }
        invalidate();
    }

    /** Angle on the canvas (degrees, clockwise from 3 o'clock) of a value in progress units. */
    private float angleOf(float value) {
        float share = max <= 0 ? 0 : Math.max(0, Math.min(value, max)) / max;
        return START + SWEEP * share;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 16f, r = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        track.setStrokeWidth(stroke);
        arc.setStrokeWidth(stroke);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(oval, START, SWEEP, false, track);
        if (isEnabled()) {
            canvas.drawArc(oval, START, angleOf(progress) - START, false, arc);
        }
        double a = Math.toRadians(angleOf(progress));
        canvas.drawCircle(cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a), stroke, thumb);
        a = Math.toRadians(angleOf(tempOffset));
        float mx = cx + (r - 2 * stroke) * (float) Math.cos(a), my = cy + (r - 2 * stroke) * (float) Math.sin(a);
        canvas.drawCircle(mx, my, stroke / 2, mark);
        mark.setTextSize(stroke * 1.5f);
        canvas.drawText(tempLabel, mx - mark.measureText(tempLabel) / 2, my + 2.5f * stroke, mark);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                touch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                touch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touch(event);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** Moves the progress to the point of the arc nearest the touch; the gap snaps to its nearer end. */
    private void touch(MotionEvent event) {
        double deg = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        double along = ((deg - START) % 360 + 360) % 360;
        if (along > SWEEP) {
            along = along > SWEEP + (360 - SWEEP) / 2 ? 0 : SWEEP;
        }
        int p = (int) Math.round(along / SWEEP * max);
        if (p != progress) {
            update(p, true);
        }
    }
}
