/*
 * Fills a RetrieveTCTextResponse from the tctext and tcversion elements; other elements the base
 * class does not handle are ignored, and the constructor's object is what parseXmlResponse
 * returns.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

public class RetrieveTCTextParser extends ParseXmlResponse {

    public RetrieveTCTextParser() {
        mResponse = new RetrieveTCTextResponse();
    }

    @Override
    public void endElement(String localName) {
        if ("tctext".equals(localName)) {
            ((RetrieveTCTextResponse) mResponse).setTCText(mTagValue);
        } else if ("tcversion".equals(localName)) {
            ((RetrieveTCTextResponse) mResponse).setTCVersion(mTagValue);
        }
    }
}
