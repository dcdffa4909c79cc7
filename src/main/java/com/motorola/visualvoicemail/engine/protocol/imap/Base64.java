package com.motorola.visualvoicemail.engine.protocol.imap;

import java.io.UnsupportedEncodingException;

/**
 * Standard BASE64 alphabet with '=' padding; encode output and decode input are ASCII bytes.
 */
public class Base64 {

	private static final String ILLEGAL_STRING = "Illegal BASE64 string";
	private static final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * converts 1 BASE64 byte into the int
	 * 
	 * @param b
	 *            byte with BASE64 char to decode
	 * @return int value from 0 up to 63
	 */
	private static byte deBase64(byte b) {
		byte d;

		if (b >= 'A' && b <= 'Z') {
			d = (byte) (b - 'A');
		} else if (b >= 'a' && b <= 'z') {
			d = (byte) (b - 'a' + 26);
		} else if (b >= '0' && b <= '9') {
			d = (byte) (b - '0' + 52);
		} else if (b == '+') {
			d = 62;
		} else if (b == '/') {
			d = 63;
		} else {
			throw new IllegalArgumentException(ILLEGAL_STRING + " (byte = " + (char)b + ")");
		}

		return d;
	}

	/**
	 * decodes BASE64 string
	 * 
	 * @param b
	 *            string to be decoded
	 * @return decoded byte array
	 * @throws IllegalArgumentException
	 */
	public static byte[] decode(String b) throws IllegalArgumentException {
		byte[] ret = null;
		
		try {
			// If the ASCII charset is missing, the exception is swallowed and null is returned.
			ret = Base64.decode(b.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
		}
		
		return ret;
	}

	/**
	 * decodes BASE64 byte array
	 * 
	 * @param b
	 *            byte array to be decoded
	 * @return decoded byte array
	 * @throws IllegalArgumentException
	 */
	public static byte[] decode(byte[] b) throws IllegalArgumentException {
		int size;
		int numQuads = b.length / 4;
		int numUntripleted;
		int i;

		byte sextet1, sextet2, sextet3, sextet4;
		byte data[];

		// The input must be whole quads. For example, 8 bytes is accepted and 7 throws.
		if (b.length % 4 != 0) {
			throw new IllegalArgumentException(ILLEGAL_STRING + " (size = " + b.length + ") " + new String(b));
		}

		// Trailing '=' decides the last quad's yield. "xx==" gives 1 byte and "xxx=" gives 2. That
		// quad is removed from the full-quad count.
		if (b.length > 0 && b[b.length - 1] == '=') {
			if (b[b.length - 2] == '=') {
				numUntripleted = 1;
				numQuads--;
			} else {
				numUntripleted = 2;
				numQuads--;
			}
		} else {
			numUntripleted = 0;
		}
		// Example: "TWFuTWE=" gives numQuads 2-1=1, so size = 3+2 = 5.
		size = numQuads * 3 + numUntripleted;

		data = new byte[size];

		// After the loop, i equals numQuads and indexes the padded quad used by the switch.
		for (i = 0; i < numQuads; i++) {
			sextet1 = deBase64(b[i * 4]);
			sextet2 = deBase64(b[i * 4 + 1]);
			sextet3 = deBase64(b[i * 4 + 2]);
			sextet4 = deBase64(b[i * 4 + 3]);

			// Four sextets are 24 bits, which become three bytes. The (byte) cast drops bits
			// shifted above bit 7.
			data[i * 3] = (byte)(( ( sextet1 & 0xFF ) << 2 ) | ( ( sextet2 & 0xFF ) >>> 4 ));
			data[i * 3 + 1] = (byte)(( ( sextet2 & 0xFF ) << 4 ) | ( ( sextet3 & 0xFF ) >>> 2 ));
			data[i * 3 + 2] = (byte)(( ( sextet3 & 0xFF ) << 6 ) | ( sextet4 & 0x3F ));
		}

		switch (numUntripleted) {
			case 0:
			break;
			case 1:
				sextet1 = deBase64(b[i * 4]);
				sextet2 = deBase64(b[i * 4 + 1]);

				data[i * 3] = (byte)(( ( sextet1 & 0xFF ) << 2 ) | ( ( sextet2 & 0xFF ) >>> 4 ));
			break;
			case 2:
				sextet1 = deBase64(b[i * 4]);
				sextet2 = deBase64(b[i * 4 + 1]);
				sextet3 = deBase64(b[i * 4 + 2]);

				data[i * 3] = (byte)(( ( sextet1 & 0xFF ) << 2 ) | ( ( sextet2 & 0xFF ) >>> 4 ));
				data[i * 3 + 1] = (byte)(( ( sextet2 & 0xFF ) << 4 ) | ( ( sextet3 & 0xFF ) >>> 2 ));
			break;
			default:
				assert (false);
		}
		return data;
	}

	/**
	 * checks if byte belongs to BASE64 alphabet
	 * 
	 * @param b
	 *            byte to check
	 * @return true if BASE64
	 */
	public static boolean isBase64Char(byte b) {
		// Only membership is checked, not position, so '=' is accepted anywhere.
		return ( b == '=' ) || ( chars.indexOf((char) b) != -1 );
	}

	/**
	 * encodes byte array into BASE64
	 * 
	 * @param b
	 *            byte array to be encoded
	 * @return byte array with BASE64 chars
	 */
	public static byte[] encode(byte[] b) {
		byte[] encoded;
		// Example: 5 input bytes give one full block plus 2 left over, which is 8 output chars
		// ending in one '='.
		int numUntripleted = b.length % 3;
		int numBlocks = b.length / 3;
		int i;

		encoded = new byte[( numBlocks + ( numUntripleted == 0 ? 0 : 1 ) ) * 4];

		for (i = 0; i < numBlocks; i++) {
			byte b1 = b[i * 3], b2 = b[i * 3 + 1], b3 = b[i * 3 + 2];

			// Masking with 0xFF before >>> keeps negative bytes from sign-extending into the
			// index.
			encoded[i * 4] = (byte) chars.charAt(( b1 & 0xFF ) >>> 2);
			encoded[i * 4 + 1] = (byte) chars.charAt(( b1 & 0x03 ) << 4 | ( b2 & 0xFF ) >>> 4);
			encoded[i * 4 + 2] = (byte) chars.charAt(( b2 & 0x0F ) << 2 | ( b3 & 0xFF ) >>> 6);
			encoded[i * 4 + 3] = (byte) chars.charAt(b3 & 0x3F);
		}

		switch (numUntripleted) {
			case 0:
			break;
			case 1:
				byte b1 = b[i * 3];
				encoded[i * 4] = (byte) chars.charAt(( b1 & 0xFF ) >>> 2);
				// The low 2 bits of b1 go to the top of the second sextet. The remaining bits are
				// zero.
				encoded[i * 4 + 1] = (byte) chars.charAt(( b1 & 0x03 ) << 4);
				encoded[i * 4 + 2] = '=';
				encoded[i * 4 + 3] = '=';
			break;
			case 2:
				b1 = b[i * 3];
				byte b2 = b[i * 3 + 1];
				encoded[i * 4] = (byte) chars.charAt(( b1 & 0xFF ) >>> 2);
				encoded[i * 4 + 1] = (byte) chars.charAt(( b1 & 0x03 ) << 4 | ( b2 & 0xFF ) >>> 4);
				encoded[i * 4 + 2] = (byte) chars.charAt(( b2 & 0x0F ) << 2);
				encoded[i * 4 + 3] = '=';
			break;
			default:
				assert (false);
		}

		return encoded;
	}
}
