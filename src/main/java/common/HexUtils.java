/*
 * Static helpers for upper-case hex conversion, random nonces, the system description string and
 * file backups.
 */
package common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HexFormat;

public class HexUtils {

	/**
	 * Every hex string produced here is upper case; parsing accepts either case.
	 */
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final SecureRandom random = new SecureRandom();

	public static String byteToHex(byte b) {
		return HEX.toHexDigits(b);
	}

	public static String bytesToHex(byte[] bytes) {
		return HEX.formatHex(bytes);
	}

	public static byte[] hexToBytes(String hex) {
		// Odd-length or non-hex input throws IllegalArgumentException.
		return HEX.parseHex(hex);
	}

	public static String generateNonce() {
		// 16 random bytes give a 32-character hex nonce.
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		return bytesToHex(nonce);
	}

	/** This machine's OS name, version and architecture. */
	public static String getSystemInfo() {
		// The three values are joined with no separator.
		return System.getProperty("os.name") + System.getProperty("os.version") + System.getProperty("os.arch");
	}

	/** Copies the file beside itself with the suffix .bak. */
	public static void backupFile(String path) {
		try {
			// An existing .bak is overwritten. A failed copy is only logged, so callers go on
			// without a backup.
			Files.copy(Paths.get(path), Paths.get(path + ".bak"), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			AppLogger.error("Unable to back up " + path + ": " + e.getMessage());
		}
	}
}
