/*
 * Holds the remaining days and date strings of a retrieveFTNumOfDays reply as filled by
 * FTNumOfDaysParser.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

public class FTNumOfDaysResponse extends VmgResponse {

    private String mFTStartDate;
    private String mFTEndDate;
    /**
     * Defaults to 0 and the dates to null when the reply lacks those elements.
     */
    private int mNumOfDaysLeft;

    public String getFTStartDate() {
        return mFTStartDate;
    }

    public void setFTStartDate(String ftStartDate) {
        this.mFTStartDate = ftStartDate;
    }

    public String getFTEndDate() {
        return mFTEndDate;
    }

    public void setFTEndDate(String ftEndDate) {
        this.mFTEndDate = ftEndDate;
    }

    public int getFTRemainingDays() {
        return mNumOfDaysLeft;
    }

    public void setFTRemainingDays(int mNumOfDaysLeft) {
        this.mNumOfDaysLeft = mNumOfDaysLeft;
    }

    @Override
    public String toString() {
        // E.g. an empty reply adds ";numofdaysleft=0;ftstartdate=null;ftenddate=null" to
        // VmgResponse's text.
        String str = super.toString();
        String numofdaysleft = ";numofdaysleft=" + mNumOfDaysLeft;
        String ftstartdate = ";ftstartdate=" + mFTStartDate;
        String ftenddate = ";ftenddate=" + mFTEndDate;

        return str + numofdaysleft + ftstartdate + ftenddate;
    }
}
