/*
 * Checks the app license. createLicense turns an RC4-encrypted hex key into a cached salted value
 * cipher, and the constructor builds the checker and client on it. requestLicense then starts a
 * check whose outcome reaches the caller's Handler as a numbered message.
 */
package com.dordadex.rsap;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class BluetoothRsapLicense {
	private static final byte[] licenseKey = new byte[]{
			(byte)0, (byte)0, (byte)0, (byte)0, 
			(byte)0, (byte)0, (byte)0, (byte)0, 
			(byte)0, (byte)0, (byte)0, (byte)0, 
			(byte)0, (byte)0, (byte)0, (byte)0, 
			(byte)0, (byte)0, (byte)0, (byte)0
	};
	
	private static final byte[]	cipherKey = new byte[]{
			(byte)0, (byte)0, (byte)0, (byte)0, 
			(byte)0, (byte)0, (byte)0, (byte)0,
			(byte)0, (byte)0, (byte)0, (byte)0, 
			(byte)0, (byte)0, (byte)0, (byte)0
	};

	private static ValueCipher cachedLicense;
	
	private LicenseChecker checker = null;
	private RsapEventSink secondaryBackend = null;
	private LicenseClient client;
	private Handler	handler = null;
	
	/**
	 * Only the first call decrypts; later calls return the same instance and ignore their
	 * arguments. The key is hex-decoded, RC4-decrypted in place and hex-encoded again before
	 * salting.
	 */
	public static ValueCipher createLicense(String encryptedKey, String salt) {
		if (cachedLicense == null) {
			byte[] key = Rc4Cipher.fromHex(encryptedKey);
			Rc4Cipher cipher = new Rc4Cipher();
			cipher.init(cipherKey, cipherKey.length);
			cipher.crypt(key, 0, key, 0, key.length);
			
			cachedLicense = new SaltedValueCipher(licenseKey, salt, Rc4Cipher.toHex(key));  
		}
		return cachedLicense;
	}

	public BluetoothRsapLicense( Context context, Handler handler, ValueCipher license ) {
		this.handler = handler;
		
		secondaryBackend = new DefaultLicenseBackend(context, license);
		checker = new LicenseChecker(context, license);
		
		client = new LicenseClient( context, checker, 
							"REPLACE_WITH_LICENSE_PUBLIC_KEY" );
	}

	private LicenseListener callback = new LicenseListener() {
		@Override
		public void onLicenseChecked() {
				// The waits run on a new thread so the callback returns at once. Message 0 follows
				// after 5 s, and message 3 comes about 60 s later only if the checker's last
				// response is 2.
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							Log.e("BluetoothRSAPLicense", "Thread.sleep " + e);
						}
						handler.obtainMessage(0).sendToTarget();

						if (checker.getLastResponse() == 2) {
							try {
								Thread.sleep(60000);
							} catch (InterruptedException e) {
								Log.e("BluetoothRSAPLicense", "Thread.sleep " + e);
							}
							handler.obtainMessage(3).sendToTarget();
						}
					}
				}.start();
		}

		@Override
		public void onLicenseError(LicenseListener.LicenseResult lr) {
			handler.obtainMessage(1).sendToTarget();
		}

		@Override
		public void onLicenseDenied() {
			handler.obtainMessage(2).sendToTarget();
		}
	};

	/**
	 * True for any checker state other than 1.
	 */
	public boolean isNotLicensed() {
		return checker.getState() != 1;
	}

	public void requestLicense() {
		client.checkAccess(callback);
	}
	
	private static class Rc4Cipher {

		// cipher state
		private byte[] sbox = new byte[256];

		private int indexI;
		private int indexJ;
		
		/**
		 * Emits two lowercase hex digits per byte. Masking with 0x0F after the shift undoes sign
		 * extension, so (byte)0xAB gives "a" then "b".
		 */
		static String toHex(byte[] b) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < b.length; i++) {
				sb.append(Integer.toHexString((b[i] >> 4) & 0x0F));
				sb.append(Integer.toHexString(b[i] & 0x0F));
			}
			return new String(sb);
		}
		
		/**
		 * Reads two characters per byte and drops an odd trailing character, so "0a1" yields the
		 * single byte 0x0A.
		 */
		static byte[] fromHex(String s) {
			int len = s.length();
		    byte[] data = new byte[len/2];
		    for (int i = 0; i < len-1; i += 2) {
		        data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
		                             | Character.digit(s.charAt(i+1), 16));
		    }
		    return data;
		}
		
		/**
		 * Fills the table with 0..255 and permutes it with the key, cycling through the key via i
		 * % keyLength, so keyLength must be positive. The & 0xFF keeps sums in 0..255 even though
		 * Java bytes are signed.
		 */
		void init(byte[] key, int keyLength) {
		    int i, j;
		    byte tmp;

		    for (i = 0; i < 256; ++i)
		        sbox[i] = (byte) i;

		    indexI = indexJ = 0;

		    for (i = j = 0; i < 256; ++i) {
		        j = (j + sbox[i] + key[i % keyLength]) & 0xFF;

		        // swap(sbox[i], sbox[j])
		        tmp = sbox[i];
		        sbox[i] = sbox[j];
		        sbox[j] = tmp;
		    }
		}
		
		/**
		 * The keystream continues from the state the previous call left, and only init resets it.
		 * in and out may be the same array at the same offset, since each byte is read before it
		 * is written.
		 */
		void crypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
		    int k, t;
		    byte tmp;

		    for (k = 0; k < length; ++k) {
		        indexI = (indexI + 1) & 0xFF;
		        indexJ = (indexJ + sbox[indexI % 256]) & 0xFF;

		        // swap(sbox[indexI], sbox[indexJ])
		        tmp = sbox[indexI];
		        sbox[indexI] = sbox[indexJ];
		        sbox[indexJ] = tmp;
		        
		        t = (sbox[indexI] + sbox[indexJ]) & 0xFF;

		        // encrypt one byte
		        out[outOffset + k] = (byte) (in[inOffset + k] ^ sbox[t]);
		    }
		}
	}
}
