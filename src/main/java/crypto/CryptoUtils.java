/*
 * Keeps the CRA's RSA key pair and the gateway's public key as files and uses them to exchange AES
 * session keys. generateCraKeyPair must run before getCraPublicKey or decryptKey, and
 * saveGwPublicKey before encryptKey. Each call reads its file anew, so resetKeys or a new key
 * takes effect at once. A session key is either made by generateKey and wrapped for the gateway by
 * encryptKey, or received wrapped and opened by decryptKey; encrypt and decrypt then carry text
 * under it as hex. Checked exceptions escape undeclared through @SneakyThrows.
 */
package crypto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import common.HexUtils;
import lombok.SneakyThrows;

/**
 * The card reader app's (CRA) RSA key pair and the gateway's public key, kept in files in the
 * working folder, and the AES session keys that protect what travels between the two.
 */
public class CryptoUtils {

	/**
	 * Relative paths resolve against the process's working directory, so each working folder has
	 * its own set of keys.
	 */
	static final File craPrivateKeyFile = new File("cra-private.key");
	static final File craPublicKeyFile = new File("cra-public.key");
	static final File gwPublicKeyFile = new File("gw-public.key");

	/**
	 * With a 2048-bit key each RSA wrap is 256 bytes, which is 512 hex characters.
	 */
	private static final String RSA = "RSA/ECB/PKCS1Padding";
	/**
	 * CBC needs a fresh 16-byte IV for every message; encrypt prepends it to the output.
	 */
	private static final String AES = "AES/CBC/PKCS5Padding";
	/**
	 * This provider is only handed to the PBE builders below; the RSA, AES and key factory calls
	 * use the default providers.
	 */
	private static final Provider bc = new BouncyCastleProvider();

	public static boolean hasCraKeys() {
		// Both halves must exist; the gateway key is checked on its own by hasGwPublicKey.
		return craPrivateKeyFile.exists() && craPublicKeyFile.exists();
	}

	public static boolean hasGwPublicKey() {
		return gwPublicKeyFile.exists();
	}

	/** The private key is kept as encrypted PKCS#8 under a password that only this machine gives. */
	@SneakyThrows
	public static void generateCraKeyPair() {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		// The private key is wrapped as PKCS#8 and encrypted with password-based AES-256-CBC,
		// using machinePassword as the password.
		PKCS8EncryptedPrivateKeyInfo encrypted = new JcaPKCS8EncryptedPrivateKeyInfoBuilder(pair.getPrivate())
				.build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(bc)
						.build(machinePassword()));
		// Existing key files are overwritten. The public key is stored as Base64 text of its X.509
		// encoding.
		Files.write(craPrivateKeyFile.toPath(), encrypted.getEncoded());
		writeText(craPublicKeyFile, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
	}

	@SneakyThrows
	public static String getCraPublicKey() {
		return Files.readString(craPublicKeyFile.toPath(), StandardCharsets.US_ASCII);
	}

	public static void saveGwPublicKey(String base64Key) {
		// The text is stored as given; encryptKey trims surrounding whitespace when it reads the
		// key back.
		writeText(gwPublicKeyFile, base64Key);
	}

	public static void resetKeys() {
		// A missing file just makes delete return false, so resetting works with any subset
		// present. Afterwards hasCraKeys and hasGwPublicKey are both false.
		craPrivateKeyFile.delete();
		craPublicKeyFile.delete();
		gwPublicKeyFile.delete();
	}

	/** Opens a session key that the gateway wrapped with the CRA public key. */
	@SneakyThrows
	public static Key decryptKey(String hexKey) throws PKCSException {
		// The password is recomputed on every call, so the file opens only while the OS name,
		// version and architecture match those present at generation; otherwise PKCSException is
		// thrown.
		PKCS8EncryptedPrivateKeyInfo encrypted = new PKCS8EncryptedPrivateKeyInfo(Files.readAllBytes(craPrivateKeyFile.toPath()));
		byte[] info = encrypted.decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(bc)
				.build(machinePassword())).getEncoded();
		PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(info));
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		// The recovered bytes become the AES key as they are. A key made by generateKey comes back
		// as 16 bytes.
		return new SecretKeySpec(cipher.doFinal(HexUtils.hexToBytes(hexKey)), "AES");
	}

	/** Wraps a session key with the gateway public key. */
	@SneakyThrows
	public static String encryptKey(Key key) {
		// trim removes a trailing newline or spaces around the Base64 text before decoding.
		byte[] encoded = Base64.getDecoder().decode(Files.readString(gwPublicKeyFile.toPath(), StandardCharsets.US_ASCII).trim());
		PublicKey gwKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.ENCRYPT_MODE, gwKey);
		return HexUtils.bytesToHex(cipher.doFinal(key.getEncoded()));
	}

	@SneakyThrows
	public static Key generateKey() {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		// 128-bit keys are 16 bytes, well within one RSA block.
		generator.init(128);
		return generator.generateKey();
	}

	/** Hex of the IV followed by the cipher text of the UTF-8 text. */
	@SneakyThrows
	public static String encrypt(Key key, String text) {
		byte[] iv = new byte[16];
		// A new random IV on each call makes equal texts encrypt differently. A 5-byte text pads
		// to one block, giving 32 hex characters of IV plus 32 of cipher text.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(AES);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		return HexUtils.bytesToHex(iv) + HexUtils.bytesToHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	@SneakyThrows
	public static String decrypt(Key key, String hexText) {
		byte[] data = HexUtils.hexToBytes(hexText);
		Cipher cipher = Cipher.getInstance(AES);
		// The first 16 bytes are the IV and the rest is cipher text. Input shorter than 16 bytes
		// fails here with IllegalArgumentException.
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(Arrays.copyOfRange(data, 16, data.length)), StandardCharsets.UTF_8);
	}

	@SneakyThrows
	private static char[] machinePassword() {
		// SHA-256 gives 32 bytes, and their 64 upper-case hex characters form the password.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(HexUtils.getSystemInfo().getBytes(StandardCharsets.UTF_8));
		return HexUtils.bytesToHex(digest).toCharArray();
	}

	@SneakyThrows
	private static void writeText(File file, String text) {
		// US-ASCII is enough because only Base64 text is written this way.
		Files.writeString(file.toPath(), text, StandardCharsets.US_ASCII);
	}
}
