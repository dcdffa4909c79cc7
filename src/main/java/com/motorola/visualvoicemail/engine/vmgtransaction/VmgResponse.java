/*
 * Holds the fields shared by every gateway response: code, description, transaction id, operation
 * and server date. The parsers fill them in, and Transaction reads them before casting to the
 * response type for the command.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

/**
 * VMG server respone base class implementation
 *
 */
public class VmgResponse {
    /**
     * Defaults to 0, which isCommonError rejects and which no Transaction handler treats as
     * success (200).
     */
    protected int           mResponseCode = 0;
    protected String        mResponceDes;
    protected String        mTransactionId;
    protected String        mOperation;
    protected String        mDate;

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        this.mResponseCode = responseCode;
    }

    public String getResponseDesc() {
        return mResponceDes;
    }

    public void setResponseDesc(String responseDesc) {
        this.mResponceDes = responseDesc;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(String transactionId) {
        this.mTransactionId = transactionId;
    }

    public String getOperation() {
        return mOperation;
    }

    public void setOperation(String operation) {
        this.mOperation = operation;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    /**
     * Codes 201, 202 and 203 count as failures for every command, and Transaction checks them
     * before any command-specific handling. For example, 202 gives true and 200 gives false.
     */
    public boolean isCommonError() {
        return (mResponseCode == 201 ||
               mResponseCode == 202 ||
               mResponseCode == 203);
    }

    @Override
    public String toString() {
        // Used in the error logs written by Transaction's response handlers.
        return "TransactionID=" + mTransactionId + ";Server time="
                + mDate + ";Operation=" + mOperation + ";ResponseCode="
                + mResponseCode + ";ResponseDesc=" + mResponceDes;
    }
}
