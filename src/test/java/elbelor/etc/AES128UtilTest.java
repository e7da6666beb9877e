package elbelor.etc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class AES128UtilTest {

	@Test
	void encodeGivesBase64ThatDecodesBackOnlyWithTheSameKey() throws Exception {
		AES128Util aes = new AES128Util("test-key-0123456789");
		String enc = aes.aesEncode("Pass word#1 한글");

		assertNotEquals("Pass word#1 한글", enc);
		assertEquals(0, Base64.getDecoder().decode(enc).length % 16);
		assertEquals("Pass word#1 한글", aes.aesDecode(enc));
		assertEquals(enc, new AES128Util("test-key-0123456789").aesEncode("Pass word#1 한글"));
		assertNotEquals(enc, new AES128Util("other-key-0123456").aesEncode("Pass word#1 한글"));
	}

	@Test
	void missingKeyFails() {
		assertThrows(Exception.class, () -> new AES128Util(null).aesEncode("x"));
	}
}
