package sbuild.fastgame.imbetterthanu.Controller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.q42.android.scrollingimageview.R;

/**
 * Draws its "src" drawable side by side across its width and moves it sideways by "speed" pixels
 * each frame while started (a negative speed moves it the other way). It starts when attached to
 * a window.
 */
public class ScollingImageView extends View {
    private Drawable image;
    private float speed;
    private float offset;
    private boolean isStarted;

    public ScollingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ParallaxView, 0, 0);
        try {
            speed = ta.getDimension(R.styleable.ParallaxView_speed, 10);
            image = ta.getDrawable(R.styleable.ParallaxView_src);
        } finally {
            ta.recycle();
        }
    }

    public void start() {
        if (!isStarted) {
            isStarted = true;
            postInvalidateOnAnimation();
        }
    }

    public void stop() {
        isStarted = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null || getWidth() == 0)
            return;
        // A drawable with no size of its own (a colour, a shape) fills the view.
        int w = image.getIntrinsicWidth() > 0 ? image.getIntrinsicWidth() : getWidth();
        int h = image.getIntrinsicHeight() > 0 ? image.getIntrinsicHeight() : getHeight();
        float shift = offset % w;
        if (shift > 0)
            shift -= w;
        for (float x = shift; x < getWidth(); x += w) {
            image.setBounds(Math.round(x), 0, Math.round(x) + w, h);
            image.draw(canvas);
        }
        // Drawing the next frame is what moves the picture, so a hidden view costs nothing.
        if (isStarted) {
            offset = shift - speed;
            postInvalidateOnAnimation();
        }
    }
}
