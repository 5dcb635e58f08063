// Stand-in for the gateway server the program talks to: JSON over HTTP on 127.0.0.1, real RSA/AES.
// Run: java -cp target/CISAReaderApp.jar:target/test-classes stubs.Gateway <port> <data folder>
// Data folder: gateway.json (re-read on every request; written back when a queued error or a card
// order is used up), updater.jar (served to the updater download), gw.key/gw.pub (own RSA key pair,
// made once), cra.pub (the program's key from REQKEY), gateway.log (requests, answers, what READ and
// WRITE delivered, decrypted: "<CMD> <SILICONID> <IDS2P> <stream>").
// gateway.json:
// {"minVersion":"2.1",                 lowest SWVER accepted (else ERR 11)
//  "activationCodes":{"123456":{"PODSN":"POD0001","DEVICENAME":"Front desk","IDS2P":"S2P01"}},
//  "errors":{"POD0001":[12]},          answered once each to the next HELOs from the tray of that PODSN
//  "cards":{"04A1B2C3":{"CMD":"READ","config":"MIFARE1K","keys":["A0A1A2A3A4A5","FFFFFFFFFFFF"],
//           "IDS2P":"S2P77","SOLICITATION":"NO","stream":"<plain hex write stream, WRITE only>"}}}
// "cards" holds the pending order per card UID; "config" is the program's card config type
// (MIFARE1K, DESFIRE, ISOB4K); no "keys" gives an empty ENCWORKKEY.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Gateway {

	static final String UPDATER = "/Extensions/epod/dwja.php/type/upd";
	static final HexFormat HEX = HexFormat.of().withUpperCase();

	public static void main(String[] args) {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File dataDir) {
		dataDir.mkdirs();
		KeyPair keys;
		HttpServer server;
		try {
			keys = keyPair(dataDir);
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (Exception e) {
			throw new IllegalStateException("Gateway not started", e);
		}
		server.createContext("/Extensions/epod/gw.php", ex -> {
			try {
				JSONObject q = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8));
				log(dataDir, "<= " + q.optString("CMD") + " PODSN=" + q.optString("PODSN") + " STATE=" + q.optString("STATE")
						+ " SILICONID=" + q.optString("SILICONID") + " CARDTECH=" + q.optString("CARDTECH"));
				JSONObject a = answer(dataDir, keys, q);
				log(dataDir, "=> " + a);
				ex.getResponseHeaders().set("Content-Type", "application/json");
				send(ex, 200, a.toString().getBytes(UTF_8));
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, String.valueOf(e).getBytes(UTF_8));
			}
		});
		server.createContext(UPDATER, ex -> {
			File f = new File(dataDir, "updater.jar");
			boolean ok = f.isFile() && ex.getRequestURI().getPath().equals(UPDATER);
			send(ex, ok ? 200 : 404, ok ? Files.readAllBytes(f.toPath()) : new byte[0]);
		});
		server.start();
		System.out.println("Gateway on " + server.getAddress() + ", data in " + dataDir);
		return server;
	}

	static JSONObject answer(File dir, KeyPair keys, JSONObject q) throws Exception {
		File cfgFile = new File(dir, "gateway.json");
		JSONObject cfg = new JSONObject(cfgFile.exists() ? Files.readString(cfgFile.toPath()) : "{}");
		String cmd = q.optString("CMD"), pod = q.optString("PODSN"), uid = q.optString("SILICONID");
		JSONObject ack = new JSONObject().put("CMD", "ACK");
		File craFile = new File(dir, "cra.pub");

		if (cmd.equals("REQKEY")) {
			try {
				rsaPublic(q.getString("CRAPUBKEY"));
			} catch (Exception e) {
				return error(15);
			}
			Files.writeString(craFile.toPath(), q.getString("CRAPUBKEY"));
			return ack.put("GWPUBKEY", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		}
		if (cmd.equals("HELO") && !q.optString("STATE").equals("CARD")) {
			if (pod.startsWith("SNFORACT")) {
				JSONObject c = cfg.optJSONObject("activationCodes", new JSONObject()).optJSONObject(pod.substring(8));
				if (c == null) {
					return error(10);
				}
				return new JSONObject().put("CMD", "ACTIV").put("PODSN", c.getString("PODSN"))
						.put("DEVICENAME", c.getString("DEVICENAME")).put("IDS2P", c.getString("IDS2P"));
			}
			if (older(q.optString("SWVER"), cfg.optString("minVersion", "0"))) {
				return error(11);
			}
			JSONArray errors = cfg.optJSONObject("errors", new JSONObject()).optJSONArray(pod);
			if (errors != null && !errors.isEmpty()) {
				int code = errors.getInt(0);
				errors.remove(0);
				save(cfgFile, cfg);
				return error(code);
			}
			return ack;
		}

		JSONObject cards = cfg.optJSONObject("cards", new JSONObject());
		String cardKey = cards.keySet().stream().filter(uid::equalsIgnoreCase).findFirst().orElse(null);
		if (cmd.equals("HELO")) {
			if (cardKey == null) {
				return ack.put("CMD", "NOP");
			}
			if (!craFile.exists()) {
				return error(16);
			}
			JSONObject order = cards.getJSONObject(cardKey);
			KeyGenerator gen = KeyGenerator.getInstance("AES");
			gen.init(128);
			Key session = gen.generateKey();
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, rsaPublic(Files.readString(craFile.toPath())));
			String workKeys = String.join(";", order.optJSONArray("keys", new JSONArray()).toList().toArray(new String[0]));
			JSONObject a = new JSONObject().put("CMD", order.getString("CMD")).put("IDS2P", order.optString("IDS2P"))
					.put("SOLICITATION", order.optString("SOLICITATION", "NO"))
					.put("ENCKEY", HEX.formatHex(rsa.doFinal(session.getEncoded())))
					.put("CARDSCONFIG", new JSONObject().put(order.optString("config"),
							new JSONObject().put("ENCWORKKEY", workKeys.isEmpty() ? "" : encrypt(session, workKeys))));
			if (order.getString("CMD").equals("WRITE")) {
				a.put("ENCSTREAM", encrypt(session, order.getString("stream")));
			}
			return a;
		}
		if (cmd.equals("READ") || cmd.equals("WRITE")) {
			Key session;
			try {
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
				session = new SecretKeySpec(rsa.doFinal(HEX.parseHex(q.getString("ENCKEY"))), "AES");
			} catch (Exception e) {
				return error(16);
			}
			log(dir, cmd + " " + uid + " " + q.optString("IDS2P") + " " + decrypt(session, q.getString("ENCSTREAM")));
			if (cardKey != null) {
				cards.remove(cardKey);
				save(cfgFile, cfg);
			}
		}
		return ack;
	}

	static JSONObject error(int code) {
		return new JSONObject().put("CMD", "ERR").put("ERRCODE", code);
	}

	/** True when version v is lower than min, compared part by part as numbers. */
	static boolean older(String v, String min) {
		String[] a = v.split("\\."), b = min.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt("0" + a[i].replaceAll("\\D", "")) : 0;
			int y = i < b.length ? Integer.parseInt("0" + b[i].replaceAll("\\D", "")) : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}

	static KeyPair keyPair(File dir) throws Exception {
		File priv = new File(dir, "gw.key"), pub = new File(dir, "gw.pub");
		if (!priv.exists() || !pub.exists()) {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			KeyPair kp = gen.generateKeyPair();
			Files.writeString(priv.toPath(), Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()));
			Files.writeString(pub.toPath(), Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()));
		}
		byte[] pkcs8 = Base64.getMimeDecoder().decode(Files.readString(priv.toPath()));
		return new KeyPair(rsaPublic(Files.readString(pub.toPath())),
				KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
	}

	static PublicKey rsaPublic(String base64) throws Exception {
		byte[] x509 = Base64.getMimeDecoder().decode(base64);
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
	}

	/** Hex of a random IV followed by the AES/CBC/PKCS5Padding cipher text of the UTF-8 text. */
	static String encrypt(Key key, String text) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		return HEX.formatHex(iv) + HEX.formatHex(aes.doFinal(text.getBytes(UTF_8)));
	}

	static String decrypt(Key key, String hex) throws Exception {
		byte[] data = HEX.parseHex(hex);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
		return new String(aes.doFinal(Arrays.copyOfRange(data, 16, data.length)), UTF_8);
	}

	static void save(File cfgFile, JSONObject cfg) throws Exception {
		Files.writeString(cfgFile.toPath(), cfg.toString(2));
	}

	static void log(File dir, String line) throws java.io.IOException {
		Files.writeString(new File(dir, "gateway.log").toPath(), line + "\n", UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	static void send(HttpExchange ex, int status, byte[] body) throws java.io.IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
