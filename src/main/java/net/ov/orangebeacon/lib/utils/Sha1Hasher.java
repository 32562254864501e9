package net.ov.orangebeacon.lib.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
* Computes SHA-1 digests.
*/
public final class Sha1Hasher {
	/**
	 * Create the SHA-1 digest of the specified bytes
	 * @param data bytes to hash
	 * @return the digest, or null if SHA-1 is unavailable
	 */
	public static byte[] digest(byte[] data) {
		byte[] ret = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			md.update(data);
			// SHA-1 always yields a 20-byte digest. A new instance is made per call, so calls
			// share no state.
			ret = md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
