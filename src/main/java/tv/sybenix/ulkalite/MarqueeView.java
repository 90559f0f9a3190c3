/*
 * Scrolls one line of text leftwards without end by moving the view's scroll offset a few pixels
 * each frame, while onDraw paints the text at a fixed spot so that only the offset moves it. Call
 * start() after setting the text. The loop re-posts itself on the view's handler and is removed
 * when the view leaves its window.
 */
package tv.sybenix.ulkalite;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line strip whose text scrolls leftwards across it. The text is drawn with getPaint()
 * exactly as the caller set it (size, colour, alpha); TextView's own drawing would reset the colour.
 */
public class MarqueeView extends TextView implements Runnable {
    /**
     * At 2 px every 16 ms the text moves about 125 px a second.
     */
    private static final int STEP_PX = 2;
    private static final long FRAME_MS = 16;

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts the scroll from the text's start; once all of it has passed, it starts over.
     */
    public void start() {
        // Drops any pending tick first, so calling start twice never runs two loops at double
        // speed.
        removeCallbacks(this);
        scrollTo(0, 0);
        post(this);
    }

    @Override
    public void run() {
        int next = getScrollX() + STEP_PX;
        // Once the offset passes the text's measured width it jumps back to 0: for a 300 px text,
        // 298, 300, then 302 > 300 gives 0.
        scrollTo(next > getPaint().measureText(getText().toString()) ? 0 : next, 0);
        postDelayed(this, FRAME_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawText(getText().toString(), getPaddingLeft(), getPaddingTop() - getPaint().ascent(), getPaint());
    }
}
