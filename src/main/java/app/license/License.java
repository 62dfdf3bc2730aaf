package app.license;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 Loads and validates an encrypted license. The load method reads the 
 encrypted license from a resource and decrypts it using the given exponent 
 and modulus; it returns null if no license resource could be read.
 */
public final class License {
	
	/** 
	 Reads length-prefixed US-ASCII strings and 64-bit values from a byte 
	 array.
	 */
	static final class ByteReader {
		
		private final byte[] data;
		private int position;
		
		public ByteReader(final byte[] data) {
			this.data = data;
		}

		/** Returns the string read from the stream. */
		public final String readString() {

			// Four-byte big-endian length prefix; bytes 0,0,1,2 give 258.
			final int length =
			0 | (data[position++] & 0xFF) << 24
			| (data[position++] & 0xFF) << 16
			| (data[position++] & 0xFF) << 8
			| (data[position++] & 0xFF);
			String result = null;
			
			try {
				// Reads length bytes as US-ASCII, starting after the prefix; position advances
				// only if decoding succeeds.
				result = new String(data, position, length, "US-ASCII");
				position += length;
			}
			catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		/** Skips one byte. */
		public final void skip(final int count) {
			position += 1;
		}
		
		/** Returns a 64-bit value read from the stream. */
		public final long readLong() {

			// Eight bytes, most significant first, each masked to avoid sign extension.
			return
			0L | ((data[position++] & 0xFFL) << 56)
			| ((data[position++] & 0xFFL) << 48)
			| ((data[position++] & 0xFFL) << 40)
			| ((data[position++] & 0xFFL) << 32)
			| ((data[position++] & 0xFFL) << 24)
			| ((data[position++] & 0xFFL) << 16)
			| ((data[position++] & 0xFFL) << 8)
			| (data[position++] & 0xFFL);
		}
	}
	
	/** 
	 Reads a decimal number from the specified resource and returns its bytes. 
	 This method returns null if the resource cannot be found or read. 
	 */
	private static byte[] readDecimalResource(final Class<?> c, final String path) {
		
		InputStream in = null;
		String buf = null;
		
		try {			
			if ((in = c.getResourceAsStream(path)) != null) {
				
				final byte[] array = new byte[512];
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				
				while (true) {					
					final int n = in.read(array);	
					if (n <= 0) break;
					out.write(array, 0, n);
				}
				
				// Empty content is treated as unreadable.
				buf = out.size() > 0 ? out.toString("US-ASCII") : null;				
				in.close();
			}
		}
		catch (final IOException e) {
			e.printStackTrace();
		}

		// A decimal text is turned into its big-endian two's-complement bytes, which may begin
		// with a zero sign byte.
		return TextUtils.isEmpty(buf) ? null : new BigInteger(buf, 10).toByteArray();
	}
	
	/** 
	 Reads the bytes from the specified resource. This method returns null if 
	 the resource cannot be found or read. 
	 */
	private static byte[] readResourceBytes(final Class<?> c, final String path) {
		
		InputStream in = null;
		byte[] data = null;
		
		try {			
			if ((in = c.getResourceAsStream(path)) != null) {
				
				final ByteArrayOutputStream out = new ByteArrayOutputStream(128);
				final byte[] array = new byte[128];
				
				while (true) {					
					final int n = in.read(array);	
					if (n <= 0) break;
					out.write(array, 0, n);
				}
				
				data = out.toByteArray();				
				in.close();
			}
		}
		catch (final IOException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 Returns a License object after loading the encrypted license from the 
	 given path and decrypting it using the exponent and modulus. If the 
	 first resource cannot be read, the decimal-encoded resource is used. The 
	 arguments are:
	 @param c the class used while receiving the license path
	 @param lic_bytes the path to the encrypted license resource
	 @param lic_ascii the path to a decimal-encoded license
	 @param exp_bytes the exponent used for decryption
	 @param mod_bytes the modulus used for decryption
	 @return the License object created, or null if no resource could be read
	 */
	public static License load(final Class<?> c, final String lic_bytes, final String lic_ascii, final byte[] exp_bytes, final byte[] mod_bytes) {
		
		// The raw byte resource is tried first; the decimal text is used only if it cannot be
		// read.
		byte[] encrypted = readResourceBytes(c, lic_bytes);		
		
		if (encrypted == null)
			encrypted = readDecimalResource(c, lic_ascii);
		
		if (encrypted != null) {
			
			// The signum of 1 forces non-negative values even if the top bit of the first byte is
			// set.
			final BigInteger exp = new BigInteger(1, exp_bytes);
			final BigInteger mod = new BigInteger(1, mod_bytes);
			final ByteArrayOutputStream out = new ByteArrayOutputStream(encrypted.length);
			// Block size in bytes is the modulus length rounded up; a 2048-bit modulus gives 256.
			// The final block may be shorter.
			final int size = (mod.bitLength() + 7) / 8;
			
			for (int i=0; i < encrypted.length; i += size) {
				
				final int length = Math.min(encrypted.length - i, size);
				final byte[] chunk = new byte[length];
				System.arraycopy(encrypted, i, chunk, 0, length);
				final BigInteger chunkInt = new BigInteger(1, chunk);
				final BigInteger secret = chunkInt.modPow(exp, mod);
				final byte[] smallBytes = secret.toByteArray();
				
				// toByteArray adds a leading zero when the top bit is set; it is dropped so that
				// only value bytes remain.
				if (smallBytes[0] == 0)
					out.write(smallBytes, 1, smallBytes.length - 1);
				else out.write(smallBytes, 0, smallBytes.length);
			}
			
			return new License(out.toByteArray());
		}
		
		return null;
	}
	
	private final long issuedAt;
	private final long expiresAt;
	
	private final String key;
	private final String checksum;
	private final String owner;
	
	/**
	 Constructs a License object from the decrypted license bytes.
	 @param data the decrypted license contents
	 */
	private License(final byte[] data) {
		
		final ByteReader in = new ByteReader(data);
		// Layout after one leading byte: owner, issue time, expiry time, key, checksum, read in
		// that order.
		in.skip(1);

		owner = in.readString();
		issuedAt = in.readLong();
		expiresAt = in.readLong();				
		key = in.readString();
		checksum = in.readString();
	}
	
	/** Returns the key of this license. */
	public final String getKey() {
		return key;
	}

	/** Returns true if the current time lies outside the license period. */
	public final boolean isExpired() {
		final long now = System.currentTimeMillis();		
		// Both bounds are exclusive of equality: now equal to either bound is not expired.
		return (expiresAt < now) || (now < issuedAt);
	}
	
	/** Returns true if the license has the correct contents and has not expired. */
	public final boolean isValid() {
		// Rejects an inverted period, the current time outside the period, a missing owner, or a
		// missing key.
		return issuedAt > expiresAt ? false
		: isExpired() ? false 
		: owner == null ? false
		: key != null;
	}
	
	/** Returns a String representation of this license. */
	@Override
	public final String toString() {
		return key + "; " + owner + "; " + checksum;
	}
}
