// Stand-in for the PlainPie library's PieView (not served by any registry here): draws a percentage as a pie with the number in its centre.
package az.plainpie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A full disc in the main background colour, the percentage as a slice in the percentage colour
 * (starting at the top and going clockwise), an inner disc in the inner colour, and the number
 * with a percent sign in the centre. The slice shows the whole percentage, except while a
 * PieAngleAnimation sweeps it up from 0.
 */
public class PieView extends View {

    private static final int DEFAULT_SIZE_DP = 120;
    private static final float INNER_RATIO = 0.75f;

    private final Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint percentagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private float percentage;
    private float shownPercentage;

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainPaint.setColor(Color.LTGRAY);
        percentagePaint.setColor(Color.DKGRAY);
        innerPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setPercentageTextSize(20);
    }

    public void setMainBackgroundColor(int color) {
        mainPaint.setColor(color);
        invalidate();
    }

    public void setPercentageBackgroundColor(int color) {
        percentagePaint.setColor(color);
        invalidate();
    }

    public void setInnerBackgroundColor(int color) {
        innerPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /** The size of the centre number, in sp. */
    public void setPercentageTextSize(float sizeSp) {
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sizeSp, getResources().getDisplayMetrics()));
        invalidate();
    }

    /** The percentage to show, 0 to 100 (values outside are clamped). */
    public void setPercentage(float percentage) {
        this.percentage = Math.max(0f, Math.min(100f, percentage));
        this.shownPercentage = this.percentage;
        invalidate();
    }

    public float getPercentage() {
        return percentage;
    }

    /** The part of the percentage drawn now; PieAngleAnimation moves it from 0 to the percentage. */
    public void setShownPercentage(float shownPercentage) {
        this.shownPercentage = Math.max(0f, Math.min(percentage, shownPercentage));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        canvas.drawCircle(cx, cy, radius, mainPaint);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, -90f, 360f * shownPercentage / 100f, true, percentagePaint);
        canvas.drawCircle(cx, cy, radius * INNER_RATIO, innerPaint);

        String text = Math.round(shownPercentage) + "%";
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, cx, baseline, textPaint);
    }
}
