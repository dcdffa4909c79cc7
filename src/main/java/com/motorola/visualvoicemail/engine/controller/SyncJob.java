/*
 * Callbacks both sync hosts hand to DownloadNewMessagesThread as its controller.
 */
package com.motorola.visualvoicemail.engine.controller;

public interface SyncJob {

    public void setOutOfDate(boolean value);

    public boolean syncFinished();

    public boolean isJobRunningAsForeground();
}
