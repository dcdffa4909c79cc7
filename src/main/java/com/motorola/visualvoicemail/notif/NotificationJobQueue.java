/*
 * Contract the worker thread uses to pull jobs and report them done.
 */
package com.motorola.visualvoicemail.notif;

interface NotificationJobQueue {
    NotificationJob getNextJob();

    boolean jobFinished(NotificationJob finishedJob);
}
