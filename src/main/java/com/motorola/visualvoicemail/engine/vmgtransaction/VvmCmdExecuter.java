/*
 * Sends a numbered command as XML over one HttpConnection, picks the parser for that command, and
 * returns the parsed response stamped with the HTTP response date; it also forwards
 * upgrade/downgrade requests.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

import android.util.Log;

import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.IOException;

/**
 * Logic to execute the command and to handle the vmg server response
 *
 */

public class VvmCmdExecuter {
    private static final String TAG = "VvmCmdExecuter";

    private HttpConnection  mConnection;

    public VvmCmdExecuter() {
        mConnection = new HttpConnection();
    }

    public VmgResponse executeCmd(int inputCmd) throws IOException {
        ParseXmlResponse parseXmlResp;
        // The request is sent before the command number is checked. A null reply is turned into an
        // IOException, which Transaction retries.
        String xmlResponse = mConnection.getResponseAsString(Commands.getCommandinXml(inputCmd));

        if (xmlResponse == null)
            throw new IOException("response is null");

        switch (inputCmd) {
            case 1:
                parseXmlResp = new CheckEligibilityParser();
                break;
            case 2:
                parseXmlResp = new FTNumOfDaysParser();
                break;
            case 3:
                parseXmlResp = new RetrieveTCVersionParser();
                break;
            case 4:
                parseXmlResp = new RetrieveTCTextParser();
                break;
            case 5:
                parseXmlResp = new RetrieveSpgUrlParser();
                break;
            default:
                Log.e(TAG, "Invalid command : " + inputCmd);
                // Commands outside 1–5 also end in an IOException.
                throw new IOException("Invalid command");
        }

        VmgResponse vmgResponse = parseXmlResp.parseXmlResponse(xmlResponse);
        // The date comes from the HTTP connection; Transaction hands it to FreeTrialHelper when it
        // handles the free-trial days.
        vmgResponse.setDate(mConnection.getResponseDate());

        if(VvmSettings.DEBUG) parseXmlResp.printData();

        return vmgResponse;
    }

    /**
     * Passes the raw reply string back unchanged. Transaction treats a null or empty result as a
     * failure.
     */
    String executeUpgradeDowngrade(String service) throws IOException {

        String response = mConnection.executeUpgradeDowngrade(service);

        return response;
    }
}
