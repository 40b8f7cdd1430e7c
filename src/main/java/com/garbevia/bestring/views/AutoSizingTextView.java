package com.garbevia.bestring.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, down to 8sp, until the text fits its width. The size from
 * the layout is the largest size used.
 */
public class AutoSizingTextView extends TextView {

    private Paint mPaint;
    private float mMaxTextSize;
    private float mMinTextSize;

    public AutoSizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A copy of the view's paint, so trial sizes measured in the loop never change the drawn
        // text until setTextSize at the end.
        mPaint = new Paint(getPaint());
        // Read once, after the constructor has applied the layout's size; later setTextSize calls
        // in fitText never raise this ceiling.
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Before the first layout getWidth() is 0 and fitText returns at once; onSizeChanged fits
        // the text when a real width arrives.
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            fitText(w);
        }
    }

    private void fitText(int width) {
        // The TextView constructor sets the text before init has run
        if (mPaint == null || width <= 0) {
            return;
        }
        // Padding wider than the view makes this negative, and the loop then runs all the way down
        // to the minimum.
        int available = width - getPaddingLeft() - getPaddingRight();
        String text = getText().toString();
        float size = mMaxTextSize;
        mPaint.setTextSize(size);
        // Steps down 1 px at a time and may stop up to 1 px under the minimum: with a 16 px
        // minimum and a 30.5 px start, the last sizes are 16.5 then 15.5.
        while (size > mMinTextSize && mPaint.measureText(text) > available) {
            size -= 1;
            mPaint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
