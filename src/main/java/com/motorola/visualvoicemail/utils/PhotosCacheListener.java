/*
 * Callbacks for photo cache changes: per-id state changes, whole-cache changes and string
 * notifications.
 */
package com.motorola.visualvoicemail.utils;

public interface PhotosCacheListener {
    public void onPhotoStateChange(long id, boolean isPrimaryCache, int newState);

    public void onCacheChanged(int changedCache);

    public void onPhotoStateChanged(String aString);
}
