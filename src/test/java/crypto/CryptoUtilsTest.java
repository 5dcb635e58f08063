/*
 * Round-trips keys and text between CryptoUtils and a key pair the test makes for the gateway.
 * encryptKey has to wrap the session key with the saved gateway public key, decryptKey has to
 * unwrap what was encrypted for the CRA public key, and encrypt and decrypt have to undo each
 * other on text with a non-ASCII character.
 */
package crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Key;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

import common.HexUtils;

/** The gateway's side is played here with its own key pair. */
class CryptoUtilsTest {

	@Test
	void sessionKeysTravelBothWays() throws Exception {
		CryptoUtils.generateCraKeyPair();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair gateway = generator.generateKeyPair();
		// Saved as Base64 of the X.509 encoding, the same form getCraPublicKey is decoded from
		// below.
		CryptoUtils.saveGwPublicKey(Base64.getEncoder().encodeToString(gateway.getPublic().getEncoded()));

		Key key = CryptoUtils.generateKey();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, gateway.getPrivate());
		// encryptKey yields hex of RSA/ECB/PKCS1Padding cipher text that the gateway's private key
		// opens to the key's raw bytes.
		assertArrayEquals(key.getEncoded(), rsa.doFinal(HexUtils.hexToBytes(CryptoUtils.encryptKey(key))));

		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(CryptoUtils.getCraPublicKey()))));
		Key unwrapped = CryptoUtils.decryptKey(HexUtils.bytesToHex(rsa.doFinal(key.getEncoded())));
		assertEquals("FFFFFFFFFFFF;A0A1A2A3A4A5 è", CryptoUtils.decrypt(unwrapped, CryptoUtils.encrypt(key, "FFFFFFFFFFFF;A0A1A2A3A4A5 è")));
	}
}
