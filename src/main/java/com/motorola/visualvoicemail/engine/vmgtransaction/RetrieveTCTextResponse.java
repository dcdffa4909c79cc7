/*
 * VmgResponse extended with the tctext and tcversion strings from the server; both stay null
 * unless the parser saw those elements, and toString appends them after the base fields in that
 * order.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

public class RetrieveTCTextResponse extends VmgResponse {

    private String mTCText;
    private String mTCVersion;

    public String getTCText() {
        return mTCText;
    }

    public void setTCText(String tctext) {
        mTCText = tctext;
    }

    public String getTCVersion() {
        return mTCVersion;
    }

    public void setTCVersion(String version) {
        mTCVersion = version;
    }

    @Override
    public String toString() {
        String str = super.toString();
        str += ";tctext=" + mTCText;
        str += ";tcversion=" + mTCVersion;
        return str;
    }
}
