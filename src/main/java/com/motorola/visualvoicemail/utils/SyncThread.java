/*
 * Runs phonebook synchronization on its own thread and merges bursts of requests into one sync.
 * The thread waits until requestSynchronzation wakes it, then sleeps two seconds, restarting the
 * sleep whenever another request arrives during it, and syncs once a full sleep passes quietly. A
 * request that arrives while a sync runs sets rescheduleFlag, so the next loop skips the wait and
 * syncs again. quitFlag is checked only around the wait, so a stop during the sleep still lets one
 * sync run first; every flag is accessed under the thread's own monitor.
 */
package com.motorola.visualvoicemail.utils;

/**
 * Thread that handles the background synchronization with the phonebook.
 */
class SyncThread extends Thread {
    private PhonebookSyncService parent;

    private boolean quitFlag = false;
    private boolean waitingFlag = false;
    private boolean sleepFlag = false;
    private boolean rescheduleFlag = false;

    public SyncThread(final PhonebookSyncService parent) {
        this.parent = parent;
    }

    public synchronized void stopSyncThread() {
        quitFlag = true;
        notify();
    }

    public synchronized void requestSynchronzation() {
        sleepFlag = true;
        if (waitingFlag) {
            notify();
        } else {
            rescheduleFlag = true;
        }
    }

    @Override
    public void run() {
        while (true) {
            synchronized (this) {
                if (quitFlag) {
                    return;
                }
                if (!rescheduleFlag) {
                    boolean interrupted = false;
                    // The loop ends when wait returns by notify; an InterruptedException just
                    // makes the thread wait again.
                    while (!interrupted) {
                        try {
                            waitingFlag = true;
                            wait();
                            waitingFlag = false;
                            interrupted = true;
                        } catch (final InterruptedException e) {
                            // Waiting again...
                        }
                    }
                }
                if (quitFlag) {
                    return;
                }
            }
            while (true) {
                synchronized (this) {
                    sleepFlag = false;
                }
                try {
                    sleep(2000L);
                } catch (final InterruptedException e) {
                    // Ignore, let's go...
                }
                synchronized (this) {
                    if (sleepFlag) {
                        continue;
                    }
                    rescheduleFlag = false;
                }
                PhonebookSynchronizer.syncWithPhonebook(parent.getApplicationContext());
                break;
            }
        }
    }
}
