/*
 * Stand-in for the PIN pad library com.andrognito.pinlockview, which no registry here serves:
 * a small working replacement written for this app. A row of dots, one per PIN digit, that fill
 * as digits are typed on the attached PinLockView.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout {

    /** How the dots are shown; FIXED always shows one dot per digit of the full PIN. */
    public interface IndicatorType {
        int FIXED = 0;
    }

    private static final int FILLED = Color.DKGRAY;
    private static final int EMPTY = Color.LTGRAY;

    private int mIndicatorType = IndicatorType.FIXED;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        for (int i = 0; i < PinLockView.PIN_LENGTH; i++) {
            View dot = new View(context);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, size / 2, size / 2, size / 2);
            dot.setLayoutParams(params);
            addView(dot);
        }
        updateDots(0);
    }

    public void setIndicatorType(int type) {
        mIndicatorType = type;
    }

    /** Fills the first filledCount dots; the others show as empty. */
    void updateDots(int filledCount) {
        for (int i = 0; i < getChildCount(); i++) {
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(i < filledCount ? FILLED : EMPTY);
            getChildAt(i).setBackground(dot);
        }
    }
}
