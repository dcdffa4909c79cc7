/*
 * Parser for the SPG URL reply: fills a RetrieveSpgUrlResponse, storing the spgurl element's text
 * and leaving the common fields to the base class.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

public class RetrieveSpgUrlParser extends ParseXmlResponse {

    public RetrieveSpgUrlParser() {
        mResponse = new RetrieveSpgUrlResponse();
    }

    @Override
    public void endElement(String localName) {
        if (localName.equals("spgurl")) {
            if (mTagValue != null) {
                ((RetrieveSpgUrlResponse) mResponse).setSpgUrl(mTagValue);
            }
        }
    }
}
