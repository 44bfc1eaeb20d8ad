package mesi.macroshooting.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The zoom roller: evenly spaced ticks that roll by the step they are given. */
public class RollerView extends View {

    private final Paint paint = new Paint();
    private final float spacing;
    private float offset;

    public RollerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        spacing = 16 * density;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * density);
    }

    /** Moves the ticks by step pixels, wrapping round after one tick spacing. */
    public void setStep(float step) {

        // Keeps offset in [0, spacing). For example, spacing 48, offset 10 and step -20 give ((-10
        // % 48) + 48) % 48 = 38. Java's % alone would leave -10.
        offset = ((offset + step) % spacing + spacing) % spacing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float height = getHeight();

        // Ticks sit at offset, offset + spacing, and so on, each spanning the middle half of the
        // height.
        for (float x = offset; x < getWidth(); x += spacing) {
            canvas.drawLine(x, height / 4, x, height * 3 / 4, paint);
        }
    }
}
