package com.motorola.visualvoicemail.engine;

/**
 * Failure talking to the voicemail server. The message is kept unchanged; the error code defaults
 * to -1, like ImapConnection.ImapException.ERROR_GENERAL.
 */
@SuppressWarnings("serial")
public class MailServerException extends Exception {
    private int error;

    public MailServerException(String detailMessage) {
        this(detailMessage, -1);
    }

    public MailServerException(String detailMessage, int error) {
        super(detailMessage);
        this.error = error;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
