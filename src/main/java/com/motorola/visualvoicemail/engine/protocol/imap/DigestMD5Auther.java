/*
 * Builds the client reply to a DIGEST-MD5 challenge for IMAP login. composeResponse splits the
 * challenge text into token=value pairs with readTill, keeps realm, nonce and algorithm, insists
 * on md5-sess, then makes a random client nonce and calls calcResponse for the digest hex. hexStr
 * turns every digest and the nonce bytes into lowercase hex. nc is fixed at 00000001 both in the
 * hashed string and in the reply, so the two must change together.
 */
package com.motorola.visualvoicemail.engine.protocol.imap;

import android.util.Log;

import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

class DigestMD5Auther {
	private static final String TAG = "DigestMD5Auther";

	/** reads one line of the Challange string till the given character outside quotes, or end of
	 *  sring */
	private static String readTill(int character, StringReader sReader) throws IOException {
		int ch;
		boolean quoted = false;
		StringBuffer buf = new StringBuffer();
		
		// Toggling on every double quote keeps a delimiter inside a quoted value, such as the
		// comma in realm="a,b", as part of the text. The quotes stay in the returned string, and
		// an empty read (end of input, or a delimiter right away) returns null.
		while(true){
			ch = sReader.read();
			if(ch == -1 || (ch == character && !quoted))
				break;
			if(ch == '"')
				quoted = !quoted;
			
			buf.append((char)ch); 
		}
		
		return buf.length() == 0 ? null: buf.toString();
	}

	/** converts byte array into HEX string */
	private static String hexStr(byte[] dgst){
		StringBuffer sb = new StringBuffer();
		int tmp;
		
		// Each byte gives two digits, high nibble first, so 0xF3 becomes "f3" and 0x0A becomes
		// "0a". The radix-16 call emits lowercase, and no padding is needed because each nibble is
		// below 16.
		for (int i= 0; i < dgst.length; i++)
		{
			tmp = dgst[i]&0xFF;
			tmp >>>= 4;
			sb.append(Integer.toString(tmp, 16));
			tmp = dgst[i]&0x0F;			
			sb.append(Integer.toString(tmp, 16));
		}
		
		return sb.toString();
	}
	
	/** calculates the response for the Challenge	*/
	private static String calcResponse(String nonce, String cnonce, String realm,  String digest_uri,String username, String passwd) throws ImapConnection.ImapException {
				
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			throw new ImapConnection.ImapException("clacResponse(): MD5 unsupported");
		}

		try{			
			/*
				A1			= { H( { username-value, ":", realm-value, ":", passwd	) }, ":",
				nonce-value, ":", cnonce-value }>
			*/

			md5.update( (username+":"+realm+":"+passwd).getBytes("ASCII") );
			
			// The 16 raw bytes of H(user:realm:password) go into A1 as binary, not hex.
			byte[] dgstA1 = md5.digest();
			
			md5.reset();			
									
			byte[] dgstA11 = new byte[dgstA1.length + ":".length() + nonce.length() + ":".length() + cnonce.length()];
			
			int i = 0;
			for(int k=0;  k< dgstA1.length; k++, i++)
				dgstA11[i] = dgstA1[k];
			
			dgstA11[i++] =':';
			
			for(int k=0;  k<nonce.length(); k++, i++)
				dgstA11[i] = (byte)nonce.charAt(k);
			
			dgstA11[i++] =':';
			for(int k=0;  k<cnonce.length(); k++, i++)
				dgstA11[i] = (byte)cnonce.charAt(k);
						
			md5.update(dgstA11);
						
			String s = hexStr(md5.digest());
			/*
				A2			= { "AUTHENTICATE:", digest-uri-value }
				
				response-value =  HEX( KD ( H(A1), { nonce-value, ":" nc-value, ":",
				cnonce-value, ":", qop-value, ":", H(A2) }))
		    */	

			md5.reset();
			
			md5.update( ("AUTHENTICATE:"+digest_uri).getBytes("ASCII") );
			

			String s2 = hexStr(md5.digest());
			
			md5.reset();
			// Joins hex H(A1), nonce, the fixed count, cnonce, the qop "auth" and hex H(A2); the
			// result is the 32-digit hex value sent as response=.
			md5.update( (s + ":" + nonce + ":" + "00000001" + ":" + cnonce + ":auth:" + s2).getBytes("ASCII"));
			
			String ret = hexStr(md5.digest());
			md5.reset();
			
			return ret;

		}catch (UnsupportedEncodingException e) {
			throw new ImapConnection.ImapException("clacResponse(): ASCII unsupported");
		}
	}

    // Responses from the client are QUOTED,
    // responses from the server are NOT.
	
	/**
	 * composes response to the DIGEST-MD5 challenge
	 * 
	 * @param Challenge	- challenge string received from the server 
	 * @param username
	 * @param passwd
	 * @return string resposne to the challenge	
	 * @throws ImapConnection.ImapException
	 */
	static String composeResponse(String Challenge, String username, String passwd) throws ImapConnection.ImapException{
	    
		String token;
	    String realm = null;
	    String nonce = null;
	    String algorithm = null;
	 	    	    
	    StringReader sReader = new StringReader(Challenge);
	    
	    while(true){	    	
	    	try{
		    	token = readTill('=', sReader);
		    	
		    	if(token == null)
		    		break;

		    	String value = readTill(',', sReader);
		    	if(value == null)
		    		throw new ImapConnection.ImapException("feedChallenge1(): bad formed challange string");

		    	// Quoted values need more than the two quote characters. Only realm and nonce are
		    	// taken from them, with quotes stripped, and tokens are compared exactly as read.
		    	if(value.startsWith("\"") && value.endsWith("\"") && value.length() > 2){
		    		if(token.equals("realm"))
		    			realm= value.substring(1, value.length()-1);
		    		else if(token.equals("nonce"))
		    			nonce = value.substring(1, value.length()-1);
		    	}
		    	else if(!value.startsWith("\"") && !value.endsWith("\"")){	    	
		    		
		    		// Unquoted values are kept only for algorithm; a value quoted at one end only
		    		// is ignored.
		    		if(token.equals("algorithm"))
		    			algorithm = value;
		    	}
	    	}
	    	catch(IOException e){	    		
	    		throw new ImapConnection.ImapException("feedChallenge1(): bad formed challange string");
	    	}	    	
	    } 
	    
	    // Only md5-sess is accepted, matching the session-key form of A1 that calcResponse
	    // computes.
	    if(algorithm == null || !algorithm.equals("md5-sess"))
	    	throw new ImapConnection.ImapException("feedChallenge1(): algorithm token not found in challenge");

	    if(nonce == null)
	    	throw new ImapConnection.ImapException("feedChallenge1(): nonce is not present in challenge");
	    
	    if(realm == null){
	    	Log.w("DigestMD5Auther","realm is not present");
	    	realm = "";
	    }
	    	    
//	    qop-value = "auth" / "auth-int" / "auth-conf" / token
//	    token = 1*<any CHAR except CTLs or tspecials>
	    
	    String digest_uri ="imap/"+VvmSettings.getHost(VvmApplication.getInstance());
	    byte[] cnonceBytes = new byte[16];
	    new SecureRandom().nextBytes(cnonceBytes);
	    // Sixteen random bytes give a 32-character hex client nonce.
	    String cnonce = hexStr(cnonceBytes);
	    
	    // concatenates all elements as "key", "value"s into response	   
	    String response = "username=\"" + username + 
	    		"\",realm=\"" + realm + 
	    		"\",nonce=\"" + nonce +
	    		"\",nc=00000001" +
	    		",cnonce=\"" + cnonce +
	    		"\",digest-uri=\"" + digest_uri +
	    		"\",response=" + 
	    		calcResponse(nonce, cnonce, realm, digest_uri, username, passwd)+
	    		",qop=auth";
	    	    
	    if(VvmSettings.DEBUG)
	    	Log.d("vvm:feedChallenge1", "response composed");
	    
	    return response;
	}
	
}
