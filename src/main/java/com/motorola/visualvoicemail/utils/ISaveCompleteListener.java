package com.motorola.visualvoicemail.utils;

/**
 * Async save complete listener
 */
public interface ISaveCompleteListener {
    /**
     * Status passed to onSaveComplete when a save succeeds.
     */
    int SAVE_SUCCESS = 0;

    void onSaveComplete(int status);
}
