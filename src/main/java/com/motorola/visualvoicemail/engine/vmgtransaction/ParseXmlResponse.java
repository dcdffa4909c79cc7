/*
 * Turns an XML reply from the VMG server into a VmgResponse by running a SAX parse with this
 * object as the handler. A subclass constructor must assign mResponse before parsing, since
 * endElement writes into it. Start tags reset a shared text buffer, characters appends to it, and
 * endElement copies it into mTagValue, fills the four common fields and hands any other element
 * name to the abstract endElement(String) hook. Parse errors are logged and swallowed.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

import android.util.Log;

import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ParseXmlResponse extends DefaultHandler {

    private static final String TAG = "VvmParseXmlResponse";

    protected String mTagValue;
    protected StringBuilder mTagValueBuilder = null;
    protected VmgResponse mResponse;

    /**
     * Gives SAX Parser instance
     *
     * @return SAX Parser instance
     * @throws ParserConfigurationException, SAXException
     */
    public SAXParser getSAXParserInstance() throws ParserConfigurationException, SAXException {

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Server responses must not pull in external entities
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        SAXParser sp = spf.newSAXParser();

        return sp;
    }

    /**
     * Parses XML document and populates {@link VmgResponse} class
     *
     * @param xmlString xml string response from server
     */
    public VmgResponse parseXmlResponse(String xmlString) {
        try {
            SAXParser sp = getSAXParserInstance();
            // A null xmlString throws NullPointerException here, which the last catch logs, so
            // mResponse comes back untouched.
            InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));

            /* Parse the XML returned by the VMG server. */
            sp.parse(inputStream, this);
        } catch (SAXException se) {
            Log.e(TAG, "SAXException " + se.getMessage());
        } catch (ParserConfigurationException pce) {
            Log.e(TAG, "ParserConfigurationException " + pce.getMessage());
        } catch (IOException ie) {
            Log.e(TAG, "IOException " + ie.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }

        // Returned even after a logged failure, so it may be only partly filled.
        return mResponse;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Reset at each start tag, so at an end tag the buffer holds the text gathered since the
        // most recent start tag.
        mTagValueBuilder = new StringBuilder();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        String value = new String(ch, start, length);
        // SAX may deliver one element's text over several calls, so the pieces are appended rather
        // than assigned.
        mTagValueBuilder.append(value);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        if (mTagValueBuilder != null) {
            mTagValue = mTagValueBuilder.toString();
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Tag: " + localName + "; Value: " + mTagValue);
            }
        }

        if (mTagValue != null) {
            if ("transactionid".equals(localName)) {
                mResponse.setTransactionId(mTagValue);
            } else if ("operation".equals(localName)) {
                mResponse.setOperation(mTagValue);
            } else if ("responsecode".equals(localName)) {
                try {
                    // Integer.valueOf does not trim: "200" gives 200, while " 200" or "OK" is only
                    // logged and leaves the response code as it was.
                    mResponse.setResponseCode(Integer.valueOf(mTagValue));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException: value = " + mTagValue);
                }
            } else if ("responsedesc".equals(localName)) {
                mResponse.setResponseDesc(mTagValue);
            } else {
                // Any other element name goes to the subclass hook, which must read mTagValue
                // during this call because it is cleared right after.
                endElement(localName);
            }

            mTagValue = null;
        }
    }

    /**
     * This method will be implemented by child class to parse the particular action response
     *
     * @param localName
     */
    public abstract void endElement(String localName);

    protected void printData() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "After parsing, VMG Response: " + mResponse.toString());
        }
    }
}
