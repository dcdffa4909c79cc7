/*
 * Parses a server metadata response into a key-to-value map at construction time, so callers only
 * read the finished map through getMetaData. The text after the first space, minus its last
 * character, is split into comma-separated entries of the form key=value or key=[value]. A
 * bracketed value may itself contain commas.
 */
package com.motorola.visualvoicemail.engine.protocol.imap;

import android.util.Log;

import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.HashMap;

/** class to parse and store message meta data from a server response
 * format for meta data: 
 * CDGMETATBD [<key>=[<value>]] (, [<key>=[<value>]])
 * */
class CDGMetaDataParser {
	public final static String LOG_TAG = "CDGMetaDataParser";
	
	private HashMap<String, String> mMetaData;
	private String mResponse;
	
	public CDGMetaDataParser(String response) throws ImapConnection.ImapException {
		mMetaData = new HashMap<String, String>();
		mResponse = response;
		parse();
		
		
		if(VvmSettings.DEBUG)
			Log.v(LOG_TAG, mMetaData.toString());
			
	}
	
	private void parse() throws ImapConnection.ImapException{
//		* CDGMETATBD [<key>=[<value>]] (, [<key>=[<value>]])
		
		int POS_DATA = mResponse.indexOf(' ');
		
		// Drops the last character of the response: for "X a=[1,2],b=3)" data becomes
		// "a=[1,2],b=3", which yields a→"1,2" and b→"3".
		String data = mResponse.substring(POS_DATA+1, mResponse.length()-1);
		data = data.trim();
		int noName = 0;
		
		while(data != null && data.length() >0){
			
	   		int indexEqul = data.indexOf('=');
			int firstComma = data.indexOf(',');
			// an '=' beyond the first comma belongs to a later entry
			if(firstComma != -1 && firstComma < indexEqul)
				indexEqul = -1;
			String key;
			
			// entries without a key get a running number as key
			if(indexEqul == -1){
				key = String.valueOf(noName++);
			}
			else{
				key = data.substring(0, indexEqul).trim();
			}
			
			int indexComma;
			String value = null;
			// A value opening with '[' runs to the first ']', and parsing resumes after the next
			// comma following it; a missing ']' aborts the whole parse with ImapException.
			if(indexEqul+1 < data.length() && data.charAt(indexEqul+1) == '['){
				int indexEndBracket = data.indexOf(']');
				if(indexEndBracket == -1)
					throw new ImapConnection.ImapException("CDGMetaData: missing ']'");
				value = data.substring(indexEqul+2, indexEndBracket).trim();
				
				indexComma = data.indexOf(',', indexEndBracket);
				
				if(indexComma == -1){
					data = null;
				}
				else{
					data = data.substring(indexComma+1).trim();
				}
			}
			else{				
				indexComma = data.indexOf(',');
				if(indexComma == -1){
					value = data.substring(indexEqul+1).trim();
					data = null;
				}else{
					value = data.substring(indexEqul+1, indexComma).trim();
					data = data.substring(indexComma+1).trim();
				}
			}

			// A repeated key overwrites its earlier value, so the last occurrence wins.
			mMetaData.put(key, value);		   		
		} 
	}

	public HashMap<String, String> getMetaData(){
		return mMetaData;
	}
}
