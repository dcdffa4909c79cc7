/*
 * Translates between numeric operation ids (1 to 5) and operation names, and builds the XML
 * request body that HttpConnection posts. getCommandinXml wraps the name with the phone's MDN and
 * Build.MODEL, while getCommandNameFromCommand reads the name back from such a body for error
 * reporting.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

import android.os.Build;
import android.util.Log;

import com.motorola.visualvoicemail.utils.VvmSettings;

public final class Commands {

    private final static String TAG = "VvmCommands";
    /**
     * To create the command to be send to VMG
     */

    public final static String getCommandinXml(int cmd) {

        // Stays null for an id with no name, so the caller gets null instead of a request without
        // an operation.
        String result = null;
        String strCmd = getCommandinString(cmd);

        if (strCmd != null) {

            StringBuilder builder = new StringBuilder();
            builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            builder.append("<VMGVVMRequest>");
            builder.append("<MessageHeader>");
            builder.append("<transactionid>");
            // A fixed transaction id is sent with every request.
            builder.append("1234567890987");
            builder.append("</transactionid>");
            builder.append("</MessageHeader>");
            builder.append("<MessageBody>");
            builder.append("<mdn>");
            builder.append(VvmSettings.getPhoneMdn());
            builder.append("</mdn>");
            builder.append("<operation>");
            builder.append(getCommandinString(cmd));
            builder.append("</operation>");
            builder.append("<source>");
            builder.append("Device");
            builder.append("</source>");
            builder.append("<devicemodel>");
            builder.append(Build.MODEL);
            builder.append("</devicemodel>");
            builder.append("</MessageBody>");
            builder.append("</VMGVVMRequest>");

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Command in XML: " + builder.toString());
            }

            result = builder.toString();
        }

        return result;
    }

    /**
     * To retrieve the Command in string format based on the command id
     */
    public final static String getCommandinString(int cmd) {

        // Ids other than 1 to 5, including 0, return null.
        String strCmd = null;

        switch (cmd) {
            case 1:
                strCmd = "checkEligibility";
                break;
            case 2:
                strCmd = "retrieveFTNumOfDays";
                break;
            case 3:
                strCmd = "retrieveTCVersion";
                break;
            case 4:
                strCmd = "retrieveTCText";
                break;
            case 5:
                strCmd = "retrieveSPGURL";
                break;
        }

        return strCmd;
    }

    /**
     * To retrieve the command id based on operation name, 0 if unknown
     */
    public final static int getCommandFromName(String operation) {
        // The inverse of getCommandinString, e.g. "retrieveTCText" gives 4; null or an unknown
        // name gives 0, which getCommandinString maps back to null.
        int result = 0;
        if ("checkEligibility".equals(operation)) {
            result = 1;
        } else if ("retrieveFTNumOfDays".equals(operation)) {
            result = 2;
        } else if ("retrieveTCVersion".equals(operation)) {
            result = 3;
        } else if ("retrieveTCText".equals(operation)) {
            result = 4;
        } else if ("retrieveSPGURL".equals(operation)) {
            result = 5;
        }

        return result;
    }

    /**
     * To extract operation name from xml command
     *
     * @param xmlStr
     * @return operation name
     */

    public final static String getCommandNameFromCommand(String xmlStr){
        String operation = null;
        // E.g. "...<operation>checkEligibility</operation>..." gives "checkEligibility"; a string
        // without "<operation>" throws ArrayIndexOutOfBoundsException at index 1, and a null one
        // throws NullPointerException.
        operation = xmlStr.split("<operation>")[1].split("</operation>")[0];
        return  operation;
    }
}
