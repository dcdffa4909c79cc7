package com.motorola.visualvoicemail.utils;

import com.motorola.visualvoicemail.ui.VvmApplication;

/**
 * Debouncing worker: a sync runs only after 2 seconds pass with no new request. When it has
 * nothing pending it stops its service.
 */
class CallerNameSyncThread extends Thread {

    private boolean quitFlag = false;
    private boolean allVm = false;
    private boolean waitingFlag = false;
    private boolean sleepFlag = false;
    // The service's first start always asks for a sync, so the first pass goes to it instead of
    // stopping the service before that request arrives.
    private boolean rescheduleFlag = true;
    private CallerNameSyncService parent;

    public CallerNameSyncThread(CallerNameSyncService parentService) {
        parent = parentService;
    }

    public synchronized void stopSyncThread() {
        quitFlag = true;
        notify();
    }

    public synchronized void requestSynchronzation(boolean allVoicemails) {
        allVm = allVoicemails;
        // The run loop clears this at the start of each 2 s sleep, so a request during the sleep
        // restarts the window.
        sleepFlag = true;    // force some waiting before activation
        // If the thread is busy and not waiting, the flag makes it run another pass instead of
        // stopping the service.
        if (waitingFlag)
            notify();
        else
            rescheduleFlag = true;
    }

    public void run() {
        while (true) {
            synchronized (this) {
                if (quitFlag)
                    break;
                if (!rescheduleFlag) {
                    // Stopping the service leads to onDestroy, which calls stopSyncThread. That
                    // call blocks until wait() releases the monitor, then wakes the thread so the
                    // quitFlag check below exits.
                    CallerNameSyncService.stopThisService(VvmApplication.getInstance().getApplicationContext());
                    boolean running = false;
                    while (!running) {
                        try {
                            waitingFlag = true;
                            // An interrupt just loops back into waiting.
                            wait();
                            running = true;
                            waitingFlag = false;
                        } catch (InterruptedException ie) {
                        }
                    }
                }
                if (quitFlag)
                    break;
            }

            while (true) {
                // save CPU a bit
                synchronized (this) {
                    sleepFlag = false;
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                }

                synchronized (this) {
                    if (sleepFlag) {
                        // somebody moved our goalpost again - try again
                        continue;
                    }
                    // perform the sync and be out of here
                    rescheduleFlag = false;
                }
                // The sync runs outside the monitor so new requests can still be recorded. Those
                // set rescheduleFlag and cause another pass.
                CallerNameSynchronizer.syncWithCallerName(parent.getApplicationContext(), allVm);
                break;
            }
        }
    }
}
