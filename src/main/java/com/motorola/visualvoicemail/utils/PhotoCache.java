package com.motorola.visualvoicemail.utils;

/**
 * PhotoCache interace which declares methods to getHolders
 */
public interface PhotoCache {
    /**
     * Looks up a holder by the long id it was stored under.
     */
    public PhotoHolder getHolder(long id);

    public boolean refreshHolder(long id, PhotoHolder holder);

    public void release();

    public int getId();
}
