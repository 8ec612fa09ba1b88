/*
 * Converts between bytes and Base64 text. Decoding passes the text to Android's Base64 with
 * default flags. Encoding is done by hand: each group of three input bytes is packed into four
 * characters from the static alphabet, whose 65th entry is the padding character.
 */
package cynotor.sn.immnavigatorexlite;

import android.util.Base64;

public class Base64Codec {
	private static char[] alphabet;
	private static byte[] decodeTable;

	public static byte[] decode(char[] ca) {
		String os = new String(ca);
		byte[] oa = Base64.decode(os, Base64.DEFAULT);
		return oa;
	}

	public static char[] encode(byte[] ba) {
		// Output length rounds up to whole four-char groups: 4 input bytes give 4*((4+2)/3)=8
		// chars.
		char[] ca = new char[4 * ((ba.length + 2) / 3)];
		int cap = 0;
		// For a final group of one byte, value ends as that byte shifted left 16, both low slots
		// take index 64, and the group is two data chars followed by two pads.
		for (int i = 0; i < ba.length; i += 3) {
			// Masking with 0xff keeps negative bytes from sign-extending into the 24-bit group.
			int value = (ba[i] & 0xff) << 8;
			boolean hasByte1 = false, hasByte2 = false;
			if ((i + 1) < ba.length) {
				value |= (ba[(i + 1)] & 0xff);
				hasByte1 = true;
			}
			value <<= 8;
			if ((i + 2) < ba.length) {
				value |= (ba[(i + 2)] & 0xff);
				hasByte2 = true;
			}
			// missing input bytes are padded with '='
			ca[(cap + 3)] = alphabet[(hasByte2 ? value & 0x3F : 64)];
			value >>= 6;

			ca[(cap + 2)] = alphabet[(hasByte1 ? value & 0x3F : 64)];
			value >>= 6;

			ca[(cap + 1)] = alphabet[(value & 0x3F)];
			value >>= 6;

			ca[(cap + 0)] = alphabet[(value & 0x3F)];
			cap += 4;
		}
		return ca;
	}

	static {
		alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

		// Characters outside the alphabet map to -1; letters, digits, plus and slash map to 0–63
		// in alphabet order.
		decodeTable = new byte[256];

		for (int i = 0; i < 256; i++)
			decodeTable[i] = -1;
		for (int i = 65; i <= 90; i++)
			decodeTable[i] = (byte) (i - 65);
		for (int i = 97; i <= 122; i++)
			decodeTable[i] = (byte) (26 + i - 97);
		for (int i = 48; i <= 57; i++)
			decodeTable[i] = (byte) (52 + i - 48);

		decodeTable[43] = 62;
		decodeTable[47] = 63;
	}
}
