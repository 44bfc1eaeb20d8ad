package mesi.macroshooting.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** A SeekBar laid out and drawn bottom to top: the top of the bar is the maximum. */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener);
        // Kept so that onTouchEvent, which replaces the base handling, can report start and stop
        // of tracking itself.
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are swapped so the base class lays the track out along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar is measured as a horizontal one with the specs swapped, then the result is
        // swapped back, so its length runs along the height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The -90 rotation turns the horizontal drawing upward, and the translate brings it back
        // into view with the bar's start at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb's place is worked out from the size, so this moves it to the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isEnabled()) return false;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through: the touch point sets the progress too
            case MotionEvent.ACTION_MOVE:
                // Y counts from the top. With max 100 and height 200, a touch at y 50 gives 100 -
                // 25 = 75.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                // Clamped because a drag can go above or below the view.
                setProgress(Math.max(0, Math.min(getMax(), progress)));
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }

        // Every touch is consumed, so the base class's horizontal touch handling never runs.
        return true;
    }
}
