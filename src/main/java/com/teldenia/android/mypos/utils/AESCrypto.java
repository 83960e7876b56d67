/*
 * Encrypts strings with an AesEncryption bound to a random 32-character password made once per
 * instance, returning FA_ENC_ followed by the ciphertext, Base64 salt and Base64 IV joined by
 * %DIV%.
 */
package com.teldenia.android.mypos.utils;

import com.teldenia.android.mypos.crypto.AesEncryption;

public class AESCrypto {
	
	private static final String DELIMITER = "%DIV%";
	private static final String ENC_INDICATOR = "FA_ENC_";

	
	private final String pass = new RandomString(32).nextString();
	private final AesEncryption aesEnc = new AesEncryption(pass);
	
	public String encrypt(String value) throws Exception {
		StringBuilder strB = new StringBuilder(ENC_INDICATOR);
		strB.append(aesEnc.encrypt(value));
		strB.append(DELIMITER).append(aesEnc.getBase64Salt());
		strB.append(DELIMITER).append(aesEnc.getBase64IV());
		return strB.toString();
	}

	public String getPass() {
		return pass;
	}
}
