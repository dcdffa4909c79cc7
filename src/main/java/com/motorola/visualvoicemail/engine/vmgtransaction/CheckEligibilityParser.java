/*
 * Maps the text of the fteligible, poeligible and spgurl elements of an XML reply onto a
 * CheckEligibilityResponse created in the constructor; any other element is ignored.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

public class CheckEligibilityParser extends ParseXmlResponse {

    public CheckEligibilityParser() {
        mResponse = new CheckEligibilityResponse();
    }

    @Override
    public void endElement(String localName) {
        // A null mTagValue leaves the response's default in place; the later branches call
        // localName.equals, so localName must not be null.
        if ("fteligible".equals(localName) && mTagValue != null) {
            ((CheckEligibilityResponse)mResponse).setFTEligibility(mTagValue);
        }
        else if (localName.equals("poeligible") && mTagValue != null) {
            ((CheckEligibilityResponse)mResponse).setPremiumEligibility(mTagValue);
        }
        else if (localName.equals("spgurl") && mTagValue != null) {
            ((CheckEligibilityResponse)mResponse).setSpgUrl(mTagValue);
        }
    }
}
