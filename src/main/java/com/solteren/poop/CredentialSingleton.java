package com.solteren.poop;

/**
 * Remembers, for the life of the process, that the PIN has been entered correctly.
 */
public class CredentialSingleton {

    private static CredentialSingleton sInstance;

    private boolean mHasCredential = false;

    private CredentialSingleton() {
    }

    public synchronized static CredentialSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new CredentialSingleton();
        }
        return sInstance;
    }

    public synchronized void createCredential() {
        mHasCredential = true;
    }

    public synchronized boolean hasCredential() {
        return mHasCredential;
    }
}
