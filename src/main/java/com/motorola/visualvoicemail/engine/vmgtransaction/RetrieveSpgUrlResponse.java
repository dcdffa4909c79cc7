/*
 * VmgResponse that also carries the SPG URL; toString appends ";spgUrl=" plus the value after the
 * base fields.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

public class RetrieveSpgUrlResponse extends VmgResponse {

    private String mSpgUrl;

    public String getSpgUrl() {
        return mSpgUrl;
    }

    public void setSpgUrl(String spgUrl) {
        mSpgUrl = spgUrl;
    }

    @Override
    public String toString() {
        String str = super.toString();
        str += ";spgUrl=" + mSpgUrl;
        return str;
    }
}
