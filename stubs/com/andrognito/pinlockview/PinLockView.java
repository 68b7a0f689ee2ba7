/*
 * Stand-in for the PIN pad library com.andrognito.pinlockview, which no registry here serves:
 * a small working replacement written for this app. A keypad of the digits 0-9 and a delete key
 * that builds a 4-digit PIN and reports it to its PinLockListener and IndicatorDots.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class PinLockView extends LinearLayout {

    static final int PIN_LENGTH = 4;
    /** Key labels row by row; the empty key is a gap and "DEL" deletes the last digit. */
    private static final String[][] KEYS = {
            {"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "DEL"}};

    private String mPin = "";
    private PinLockListener mListener;
    private IndicatorDots mIndicatorDots;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (String[] row : KEYS) {
            LinearLayout rowView = new LinearLayout(context);
            for (final String key : row) {
                Button button = new Button(context);
                button.setText(key);
                button.setVisibility(key.isEmpty() ? INVISIBLE : VISIBLE);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onKey(key);
                    }
                });
                rowView.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        mIndicatorDots = indicatorDots;
    }

    public void setPinLockListener(PinLockListener listener) {
        mListener = listener;
    }

    /** Clears the typed digits without telling the listener. */
    public void resetPinLockView() {
        mPin = "";
        updateDots();
    }

    private void onKey(String key) {
        if (key.equals("DEL")) {
            if (mPin.isEmpty()) {
                return;
            }
            mPin = mPin.substring(0, mPin.length() - 1);
        } else if (mPin.length() < PIN_LENGTH) {
            mPin += key;
        } else {
            return;
        }
        updateDots();
        if (mListener == null) {
            return;
        }
        mListener.onPinChange(mPin.length(), mPin);
        if (mPin.isEmpty()) {
            mListener.onEmpty();
        } else if (mPin.length() == PIN_LENGTH) {
            mListener.onComplete(mPin);
        }
    }

    private void updateDots() {
        if (mIndicatorDots != null) {
            mIndicatorDots.updateDots(mPin.length());
        }
    }
}
