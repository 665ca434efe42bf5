package com.pelvera.sign;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stands in for the data signer (the class com.pelvera.sign.signer that XoneGlobalUI loads by name
 * for the scripts' SignDataObject) and the PIN-protected key store behind it, which can't be had.
 * It signs the data with SHA256withRSA from the JDK. The key pair lives in the "signer" folder of
 * the app's files: the private key (PKCS#8) with a salted SHA-256 of the PIN that protects it, the
 * public key (X.509) in signer.pub for whoever checks a signature. The first PIN given makes the
 * pair and sets the PIN, as a card's issuance would; a wrong PIN signs nothing.
 */
public class signer {

	/**
	 * The Base64 signature of data, or null with a wrong PIN. The arguments come as XoneGlobalUI
	 * passes them: the activity, an unused one, the PIN, the app's template.xml and the mask (both
	 * shape the real signer's signed document and are not used here), the data.
	 */
	public String SignDataObject(Context context, Object reserved, String pin, String templatePath, String data, int mask) throws Exception {
		File dir = new File(context.getFilesDir(), "signer");
		File fKey = new File(dir, "signer.key");
		File fPin = new File(dir, "signer.pin");
		if (!fKey.exists()) {
			dir.mkdirs();
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			KeyPair pair = gen.generateKeyPair();
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			Files.write(fPin.toPath(), concat(salt, hash(salt, pin)));
			Files.write(new File(dir, "signer.pub").toPath(), pair.getPublic().getEncoded());
			Files.write(fKey.toPath(), pair.getPrivate().getEncoded());
		}
		byte[] stored = Files.readAllBytes(fPin.toPath());
		byte[] salt = Arrays.copyOf(stored, 16);
		if (!MessageDigest.isEqual(hash(salt, pin), Arrays.copyOfRange(stored, 16, stored.length)))
			return null;
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(fKey.toPath()))));
		sig.update((data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(sig.sign());
	}

	private static byte[] hash(byte[] salt, String pin) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(salt);
		return md.digest((pin == null ? "" : pin).getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
