/*
 * Maps the numofdaysleft, ftstartdate and ftenddate elements of an XML reply onto an
 * FTNumOfDaysResponse created in the constructor.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

public class FTNumOfDaysParser extends ParseXmlResponse {

    public FTNumOfDaysParser() {
        mResponse = new FTNumOfDaysResponse();
    }

    @Override
    public void endElement(String localName) {
        // Integer.valueOf turns e.g. "30" into 30; a null or non-numeric value throws
        // NumberFormatException, and unlike the date branches there is no null check.
        if ("numofdaysleft".equals(localName)) {
            ((FTNumOfDaysResponse)mResponse).setFTRemainingDays(Integer.valueOf(mTagValue));
        }
        else if ("ftstartdate".equals(localName)) {
            ((FTNumOfDaysResponse)mResponse).setFTStartDate(mTagValue);
        }
        else if ("ftenddate".equals(localName)) {
            ((FTNumOfDaysResponse)mResponse).setFTEndDate(mTagValue);
        }
    }
}
