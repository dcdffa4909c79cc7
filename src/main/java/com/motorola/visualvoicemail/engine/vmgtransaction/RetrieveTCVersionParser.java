/*
 * Fills a RetrieveTCVersionResponse, taking the version from the tcversion element and the URL
 * from spgurl; any other element the base class does not handle is ignored.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

public class RetrieveTCVersionParser extends ParseXmlResponse {

    public RetrieveTCVersionParser() {
        mResponse = new RetrieveTCVersionResponse();
    }

    @Override
    public void endElement(String localName) {
        if ("tcversion".equals(localName)) {
            ((RetrieveTCVersionResponse) mResponse).setTCVersion(mTagValue);
        } else if (localName.equals("spgurl")) {
            if (mTagValue != null) {
                ((RetrieveTCVersionResponse) mResponse).setSpgUrl(mTagValue);
            }
        }
    }
}
