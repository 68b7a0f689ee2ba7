/*
 * Stand-in for the PIN pad library com.andrognito.pinlockview, which no registry here serves:
 * a small working replacement written for this app. Reports what is typed on PinLockView.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {

    /** The PIN reached its full length. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was typed or deleted. */
    void onPinChange(int pinLength, String intermediatePin);
}
