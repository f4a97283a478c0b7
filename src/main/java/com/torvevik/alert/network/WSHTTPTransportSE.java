/*
 * Sends SOAP requests over HTTP through ksoap2, optionally adding timestamped credential headers
 * and reporting progress. hashPassword should run first: it stores a lowercase MD5 hex digest of
 * the password. Each timestamped call upper-cases that digest, appends the formatted time, hashes
 * again and sends the upper-cased result as Password. These values sit in static fields shared by
 * every instance, while synchronized locks only one instance. aesEncrypt and hexEncode stand apart
 * from the request path.
 */
package com.torvevik.alert.network;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.util.ProgressDialogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.xmlpull.v1.XmlPullParserException;

public class WSHTTPTransportSE extends HttpTransportSE {

	/**
	 * Time of the latest call: 17 digits from yyyyMMddHHmmssSSS in timestamp mode, otherwise epoch
	 * milliseconds in decimal.
	 */
	public static String timeInMilis = "";
	public static String prevTimeInMilis = "";
	public static String finalHashedPassword = "";
	public static String firstTimeHashedPassword = "";
	public String encryptedMessage="";
	
	public WSHTTPTransportSE(String uri) {
		super(uri);
	}
	
	/**
	 * Posts the envelope and parses the reply into it. Progress reads 10 before connecting, 15
	 * once the body is sent, and in debug mode up to 90 while reading. A cancel from the dialog
	 * returns without parsing or throwing.
	 */
	public synchronized void call(String soapAction, SoapEnvelope envelope, ProgressDialogManager progressDialog) throws IOException,
			XmlPullParserException {
		if (soapAction == null) {
			soapAction = "\"\"";
		}

		byte[] requestData = createRequestData(envelope);

		requestDump = debug ? new String(requestData) : null;
		responseDump = null;
		
		if (progressDialog != null) {
			progressDialog.setProgress(10);
		}

		ServiceConnection connection = getServiceConnection();

		connection.setRequestProperty("User-Agent", "kSOAP/2.0");
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setRequestProperty("Content-Type", "text/xml");
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Content-Length", "" + requestData.length);
		if (TorvevikAlertApplication.settings.isTimestampEnabled) {
			Timestamp time = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			timeInMilis = formatter.format(time);

			// Hash input is the stored hash followed by the time, e.g. 32 uppercase hex digits
			// plus 17 time digits, 49 characters in all.
			firstTimeHashedPassword = firstTimeHashedPassword.toUpperCase(Locale.getDefault());
			String dataToEncrypt = firstTimeHashedPassword.concat(timeInMilis);

			// Exceptions are swallowed, so finalHashedPassword keeps its value from an earlier
			// call.
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.reset();
				messageDigest.update(dataToEncrypt.getBytes());
				byte[] resultByte = messageDigest.digest();

				final int len = resultByte.length;
				final StringBuilder buf = new StringBuilder(len * 2);
				// Each byte gives two hex digits, high nibble first; the 0xF0 mask drops sign
				// extension, so byte 0xA7 (-89) gives 'a' then '7'.
				for (int j = 0; j < len; j++) {
					buf.append(Character.forDigit((resultByte[j] & 0xF0) >> 4, 16));
					buf.append(Character.forDigit(resultByte[j] & 0x0F, 16));
				}
				finalHashedPassword = buf.toString();

			}
			catch (Exception e) {

			}
		}
		else {
			// Use system time
			timeInMilis = String.valueOf(System.currentTimeMillis());
		}
		if (TorvevikAlertApplication.settings.isTimestampEnabled) {
			connection.setRequestProperty("Username", TorvevikAlertApplication.loginUser.userName);
			connection.setRequestProperty("Password", finalHashedPassword.toUpperCase(Locale.getDefault()));
			connection.setRequestProperty("TimesStamp", timeInMilis);
			connection.setRequestProperty("DeviceId", "" + TorvevikAlertApplication.settings.deviceID);
		}

		connection.setRequestMethod("POST");
		connection.connect();

		OutputStream os = connection.openOutputStream();
		// If the dialog was already cancelled, the body is never written and the envelope stays
		// unparsed.
		if (progressDialog != null && progressDialog.isCancel){
			connection.disconnect();
		}
		else{
			os.write(requestData, 0, requestData.length);
			os.flush();
			os.close();

			InputStream is;

			if (progressDialog != null) {
				progressDialog.setProgress(15);
			}

			// Assume that the request was performed and retrieve the response:

			try {
				// If reading the normal response fails, the error stream is parsed instead; the
				// IOException is rethrown, after disconnecting, only when there is no error
				// stream.
				connection.connect();
				is = connection.openInputStream();
			}
			catch (IOException io) {
				is = connection.getErrorStream();

				if (is == null) {
					connection.disconnect();
					throw io;
				}
			}

			if (debug) {

				int size = is.available();
				int bufferSize = 256;
				float bytesRead = 0;

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] tmp = new byte[bufferSize];
				while (true) {

					int rd = is.read(tmp, 0, tmp.length);

					if (rd == -1) {
						break;
					}

					bos.write(tmp, 0, rd);

					bytesRead = bytesRead + rd;
					// available() stands in for the total: with size 1000, 256 bytes give 25 and
					// 1000 bytes give 100, which is capped to 90. Size 0 gives float Infinity,
					// which casts to Integer.MAX_VALUE and is also capped to 90.
					int iTotal = (int) (bytesRead / size * 100);

					if (iTotal > 90)
						iTotal = 90;
					
					// Skipping values of 15 or less keeps the bar from dropping below the 15
					// already shown.
					if(progressDialog != null && iTotal > 15){
						if (progressDialog.isCancel){
							is.close();
							connection.disconnect();
							return;
						}
						progressDialog.setProgress(iTotal);
					}
				}

				bos.flush();
				tmp = bos.toByteArray();
				responseDump = new String(tmp);
				// The network stream is replaced by the buffered copy so parseResponse reads
				// exactly the dumped bytes.
				is.close();

				is = new ByteArrayInputStream(tmp);
			}

			try {
				parseResponse(envelope, is);
			}
			finally {
				is.close();
				connection.disconnect();
			}
		}
	}

	/**
	 * An empty password, or "HASHED" in any letter case, keeps the stored hash; any other value
	 * replaces it with the lowercase MD5 hex of its default-charset bytes. A null password throws
	 * NullPointerException.
	 */
	public synchronized void hashPassword(String password) {
		if(password.equalsIgnoreCase(""))
			return;
		else if (!password.equalsIgnoreCase("HASHED")) {
			try {				
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");//hash
				messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.reset();
				messageDigest.update(password.getBytes());
				byte[] resultByte = messageDigest.digest();

				final int len = resultByte.length;
				final StringBuilder buf = new StringBuilder(len * 2);
				for (int j = 0; j < len; j++) {
					buf.append(Character.forDigit((resultByte[j] & 0xF0) >> 4, 16));
					buf.append(Character.forDigit(resultByte[j] & 0x0F, 16));
				}
				firstTimeHashedPassword = buf.toString();
			} 
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Short passwords are padded with '0' to 16 characters, e.g. "abc" plus thirteen zeros, and
	 * their bytes become the AES key with a zero IV. Keys must be 16, 24 or 32 bytes; any other
	 * length fails init and returns "". Base64.DEFAULT output wraps lines and ends with a newline.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public String aesEncrypt(String password, String clearText) {
		// A failed encryption returns "", not the message of an earlier call.
		encryptedMessage = "";
		try {
			if (password.length() < 16) {
				for (int i = password.length(); i < 16; i++) {
					password = password + "0";
				}
			}

			SecretKeySpec skeySpec = new SecretKeySpec(password.getBytes(), "AES");
			byte[] iv = new byte[16];
			IvParameterSpec ivParams = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);
			byte[] encryptedText = cipher.doFinal(clearText.getBytes());
			encryptedMessage = Base64.encodeToString(encryptedText, Base64.DEFAULT);

			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);
			clearText = new String(cipher.doFinal(encryptedText));
			
		}
		catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		}
		catch (BadPaddingException e) {
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		return encryptedMessage;
	}

	/**
	 * Output is lowercase with two digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0aff"; null or
	 * empty input gives "".
	 */
	public static String hexEncode(byte[] aInput) {
		if (aInput == null || aInput.length == 0) {
			return "";
		}

		final int len = aInput.length;
		final StringBuilder buf = new StringBuilder(len * 2);

		for (int i = 0; i < len; i++) {
			int current = aInput[i] & 0xFF;
			if (current < 16)
				buf.append("0");
			buf.append(Integer.toHexString(current));
		}

		return buf.toString();
	}
	
	
}
