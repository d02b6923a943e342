/*
 * Extends the platform WebView with two optional listeners, each set after construction. Every
 * scroll change is handled as usual and then passed on unchanged. When a finger lifts at the end
 * of a clearly horizontal drag, the view reports it as a left or right flip. Touch events still
 * reach the WebView's own handling, so a flip does not block scrolling or taps.
 */
package cn.selsafen.zhuanqian.comsg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that reports its scrolling and horizontal swipes to the page's host.
 */
public class WebViewExtend extends WebView {
    public interface ScrollInterface {
        void onSChanged(int l, int t, int oldl, int oldt);
    }

    public interface FlipInterface {
        void onFlipLeft();

        void onFlipRight();
    }

    private ScrollInterface mScrollInterface;
    private FlipInterface mFlipInterface;
    /**
     * The point where the current gesture went down, in view pixels. It is read only when the
     * matching up event arrives.
     */
    private float mDownX, mDownY;

    public WebViewExtend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCustomScrollChangeListener(ScrollInterface scrollInterface) {
        mScrollInterface = scrollInterface;
    }

    public void setFlipInterface(FlipInterface flipInterface) {
        mFlipInterface = flipInterface;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollInterface != null)
            mScrollInterface.onSChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && mFlipInterface != null) {
            // A swipe is a horizontal move of at least 50dp that is twice as wide as it is high.
            float dx = event.getX() - mDownX, dy = event.getY() - mDownY;
            // On a screen with density 2.0 the threshold is 100px. With dx = -150 and dy = 60,
            // both 150 > 100 and 150 > 120 hold, so onFlipLeft runs. With dy = 80 the drag fails
            // the two-to-one ratio and nothing is reported.
            if (Math.abs(dx) > 50 * getResources().getDisplayMetrics().density && Math.abs(dx) > 2 * Math.abs(dy)) {
                if (dx < 0)
                    mFlipInterface.onFlipLeft();
                else
                    mFlipInterface.onFlipRight();
            }
        }
        // The event is not consumed here, so the WebView's normal touch handling goes on whether
        // or not a flip was reported.
        return super.onTouchEvent(event);
    }
}
