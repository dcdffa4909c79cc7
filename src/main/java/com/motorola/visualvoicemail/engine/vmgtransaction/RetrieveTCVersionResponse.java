/*
 * VmgResponse that carries both a tcversion string and an SPG URL, each null until the parser sets
 * it; toString appends ";tcversion=" then ";spgUrl=" after the base class's fields.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

public class RetrieveTCVersionResponse extends VmgResponse {

    private String mTCVersion;
    private String mSpgUrl;

    public String getTCVersion() {
        return mTCVersion;
    }

    public void setTCVersion(String version) {
        mTCVersion = version;
    }

    public String getSpgUrl() {
        return mSpgUrl;
    }

    public void setSpgUrl(String spgUrl) {
        mSpgUrl = spgUrl;
    }

    @Override
    public String toString() {
        String str = super.toString();
        str += ";tcversion=" + mTCVersion;
        str += ";spgUrl=" + mSpgUrl;
        return str;
    }
}
