/*
 * Holds the outcome of a checkEligibility request as filled by CheckEligibilityParser.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

public class CheckEligibilityResponse extends VmgResponse {

    /**
     * Both flags stay "NO" unless the reply carries the matching element, so a missing element
     * reads as not eligible.
     */
    private String mFTEligible = "NO";
    private String mPremiumEligible = "NO";
    /**
     * Stays null when the reply has no spgurl element.
     */
    private String mSpgUrl = null;

    public String getSpgUrl() {
        return mSpgUrl;
    }

    public void setSpgUrl(String mSpgUrl) {
        this.mSpgUrl = mSpgUrl;
    }

    public String getFTEligibility() {
        return mFTEligible;
    }

    public void setFTEligibility(String mFTEligible) {
        this.mFTEligible = mFTEligible;
    }

    public String getPremiumEligibility() {
        return mPremiumEligible;
    }

    public void setPremiumEligibility(String mPremiumEligible) {
        this.mPremiumEligible = mPremiumEligible;
    }

    @Override
    public String toString() {
        // Adds the three fields to VmgResponse's text, e.g.
        // ";ftEligible=NO;poEligible=NO;spgUrl=null" for an empty reply.
        String str = super.toString();
        String ftEligible = ";ftEligible=" + mFTEligible;
        String poEligible = ";poEligible=" + mPremiumEligible;
        String spgUrl = ";spgUrl=" + mSpgUrl;

        return str + ftEligible + poEligible + spgUrl;
    }
}
