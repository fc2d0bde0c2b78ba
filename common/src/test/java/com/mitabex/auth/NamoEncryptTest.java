/*
 * Tests the licence cipher: a round trip of text with multi-byte characters, and both failure
 * forms, the empty result and the exception.
 */
package com.mitabex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Base64;

import org.junit.Test;

public class NamoEncryptTest {
	@Test
	public void encryptThenDecryptGivesBackTheLicenceText() throws Exception {
		// The Hangul characters take several UTF-8 bytes each, so the round trip also checks the
		// charset on both sides.
		String licence = "SERIAL_NO^나모-0001|DOMAIN^예제.kr/203.0.113|ACTIVE_DATE^20260101";

		String encrypted = NamoEncrypt.encrypt(licence);

		// Triple DES works in 8-byte blocks and PKCS5 pads to a whole block, so the decoded
		// ciphertext length is a multiple of 8.
		assertEquals(0, Base64.getDecoder().decode(encrypted).length % 8);
		assertEquals(licence, NamoEncrypt.decrypt_str(encrypted));
	}

	@Test
	public void textThatCannotBeDecryptedGivesEmptyOrThrows() {
		// a shipped AuthInfo value (pbs_type), and text that is not Base64
		for (String text : new String[] { "HRzaogaMyNY=", "not base64!" }) {
			// The same input must give "" from decrypt_return and an exception from decrypt_str.
			assertEquals("", NamoEncrypt.decrypt_return(text));
			try {
				NamoEncrypt.decrypt_str(text);
				fail("decrypt_str opened " + text);
			} catch (Exception expected) {
			}
		}
	}
}
