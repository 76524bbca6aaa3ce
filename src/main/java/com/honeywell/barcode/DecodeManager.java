/*
 * Wraps a native barcode decoder behind a lazily created singleton. The constructor loads the JNI
 * library and calls LoadDecoder. Each activate or license method passes null-terminated key bytes
 * to native code, stores the outcome in actRes, then builds the decoder through getDecoder. decode
 * sends a raw image to DecodeImage and, for each result index the native side reports, gathers
 * bytes, length, symbology, time, bounds and symbology ids, then picks a charset and builds a
 * string. The public setters' flags (decoding on or off, Shift_JIS guessing, hex display of
 * control characters) are read on every decode, and destroyInstance frees native state so the next
 * getInstance builds a fresh object.
 */
package com.honeywell.barcode;

import android.content.Context;

import com.honeywell.misc.DeviceInfo;
import com.honeywell.misc.HSMLog;

import java.nio.charset.Charset;

public class DecodeManager {
	/**
	 * Shared by all callers; set by getInstance and cleared by destroyInstance.
	 */
	private static DecodeManager instance;
	private boolean canBeShiftJIS;
	private boolean decoderEnabled = true;
	private boolean showNonPrintableChars;
	/**
	 * Last activation result code; isActivated treats only 1 as activated, and both deactivate
	 * methods reset it to 0 before their native call.
	 */
	private int actRes = 0;
	/**
	 * Control characters 0x00 to 0x1F plus DEL (0x7F), which getHexFormatedResult rewrites as
	 * visible hex tags.
	 */
	private static final char[] NON_PRINTABLE_CHARACTERS = "\000\001\002\003\004\005\006\007\010\011\012\013\014\015\016\017\020\021\022\023\024\025\026\027\030\031\032\033\034\035\036\037\177".toCharArray();
	private Context context;
	private static final String JNI_LIB = "jniload";

	/**
	 * Only Exception subclasses are caught and logged here; an Error, such as the one a failed
	 * library load raises, passes out through getInstance.
	 */
	private DecodeManager(Context context) {
		try {
			this.context = context;
			System.loadLibrary(JNI_LIB);
			LoadDecoder(context);
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	private native int CreateDecoder(int numberOfDecoders, int timerResolution);

	private native int Deactivate(Context context, byte[] hsmLicenseKey);

	private native int DeactivateLocal(Context context, byte[] hsmLicenseKey,
			byte[] serverKey, byte[] data);

	private native int DecodeImage(byte[] image, int width, int height);

	private native void DestroyDecoder();

	private native int LoadDecoder(Context context);

	private native int LocalFileActivation(Context context,
			byte[] hsmLicenseKey, byte[] fileData);

	private native int LocalServerActivation(Context context,
			byte[] hsmLicenseKey, byte[] serverUrl, byte[] userHash,
			byte[] deviceInfo);

	private native int ReleaseDecoder();

	private native int RemoteActivation(Context context,
			byte[] hsmLicenseKey, byte[] deviceInfo);

	/**
	 * Returns an empty string instead of throwing if the conversion fails.
	 */
	private String convertByteArrayToString(final byte[] byteArr,
			Charset charset) {
		try {
			return new String(byteArr, charset);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Destroys the decoder before releasing native resources, then drops the singleton; does
	 * nothing when no instance exists.
	 */
	public static void destroyInstance() {
		try {
			if (instance != null) {
				instance.DestroyDecoder();
				instance.ReleaseDecoder();
				instance = null;
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	/**
	 * Returns 1 only when CreateDecoder reports 1, after applying setDecoderDefaults; any other
	 * native result or an exception gives 0.
	 */
	private int getDecoder() {
		try {
			boolean isOK = CreateDecoder(0, 0) == 1;
			if (isOK) {
				setDecoderDefaults();
			} else {
				return 0;
			}
		} catch (Exception e) {
			HSMLog.e(e);
			return 0;
		}

		return 1;
	}

	/**
	 * Symbology id 16 maps straight to WINDOWS-1252; otherwise ZXStringUtils guesses an encoding
	 * name, Shift_JIS allowed only if enabled, and if building a string with that name throws,
	 * ISO-8859-1 is tried next, then the platform default.
	 */
	private Charset getEncodingCharset(final byte[] resultBytes, long symId) {
		String str = "";

		// default encoding is set to Windows-1252 if symId is 16
		if (symId == 16) {
			try {
				str = new String(resultBytes, "WINDOWS-1252");
				return Charset.forName("WINDOWS-1252");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final String encoding = ZXStringUtils.guessEncoding(resultBytes,
				canBeShiftJIS);
		try {
			str = new String(resultBytes, encoding);
		} catch (Exception e) {
			HSMLog.e(e);

			// When ISO-8859-1 was itself the failing guess, the retry is skipped and the default
			// charset is returned.
			if (!"ISO-8859-1".equalsIgnoreCase(encoding)) {
				// try to remove issues with special characters by force
				// encoding
				try {
					str = new String(resultBytes, "ISO-8859-1");
					return Charset.forName("ISO-8859-1");
				} catch (Exception e1) {
					e.printStackTrace();
				}
			}
			return Charset.defaultCharset();
		}

		return Charset.forName(encoding);
	}

	/**
	 * Formats one char as an uppercase two-digit hex tag; for example char 27 becomes "<0x1B>".
	 */
	private static String getFormatedHexValue(char charValue) {
		String out = "";
		String value = String.format("<0x%02X", (int) charValue);
		out += value;
		out += ">";
		return out;
	}

	/**
	 * Replaces every occurrence of each listed control character with its tag, so "A\tB" becomes
	 * "A<0x09>B"; none of these characters is a regex metacharacter, so replaceAll matches them
	 * literally.
	 */
	private static String getHexFormatedResult(String inputResult) {
		int nonPrintableCharsLen = NON_PRINTABLE_CHARACTERS.length;
		String result = inputResult;
		for (int i = 0; i < nonPrintableCharsLen; i++) {
			char nonPrintableChar = NON_PRINTABLE_CHARACTERS[i];
			String string = Character.toString(nonPrintableChar);
			String replaceTo = getFormatedHexValue(nonPrintableChar);
			result = result.replaceAll(string, replaceTo);
		}

		return result;
	}

	/**
	 * Only the context from the first call is kept; later calls return the same instance whatever
	 * context they pass.
	 */
	public static DecodeManager getInstance(Context context) {
		if (instance == null) {
			instance = new DecodeManager(context);
		}
		return instance;
	}

	// Copies the data and appends a trailing zero byte for the native side
	private byte[] nullTerminate(byte data[]) {
		// A 2-byte key gives a 3-byte array with index 2 set to 0; a null array throws
		// NullPointerException, which every caller catches.
		byte terminated[] = new byte[data.length + 1];
		System.arraycopy(data, 0, terminated, 0, data.length);
		terminated[data.length] = 0;
		return terminated;
	}

	/**
	 * Runs after each successful CreateDecoder in getDecoder: caps results at 10 per image and
	 * sets fixed native property values.
	 */
	private void setDecoderDefaults() {
		SetMaxResults(10);

		// Decoder property defaults
		SetProperty(436219908, 0);
		SetProperty(436342786, 6);
		byte[] emptyByteArr = {};
		SetStringProperty(-1711091710, emptyByteArr);
		SetProperty(453169155, 1);
		SetProperty(436211729, 0);
		SetProperty(436211730, 0);
	}

	public native int ConsumeLicenseResponse(Context context, byte[] seed,
			byte[] serverResponse);

	public native int[] GetBounds(int index);

	public native double GetDecodeTime(int index);

	public native String GetLMRevision();

	public native String GetLastLMErrorString();

	public native int GetLength(int index);

	public native byte[] GetLicenseRequest(Context context, byte[] seed,
			byte[] deviceInfo);

	public native int GetProperty(int propId);

	public native byte[] GetResultByteData(int index);

	public native String GetResultString(int index);

	public native String GetStringProperty(int propId);

	public native long[] GetSymIds(int index);

	public native String GetSymbologyString(int index);

	public native String ReportDecoderVersion(int index);

	public native void SetMaxResults(int max);

	public native int SetProperty(int propId, int value);

	public native int SetStringProperty(int propId, byte[] value);

	/**
	 * actRes keeps the native code, but it is returned only if getDecoder also succeeds;
	 * otherwise, or on any exception, the result is 0.
	 */
	public int activate(final String licenseKey) {
		HSMLog.trace();
		try {
			byte[] licenseKeyData = nullTerminate(licenseKey.getBytes());
			actRes = RemoteActivation(context, licenseKeyData,
					DeviceInfo.getDeviceInfo(context));
			boolean isOK = getDecoder() == 1;
			return isOK ? actRes : 0;
		} catch (Exception e) {
			HSMLog.e(e);
		}
		return 0;
	}

	/**
	 * Same flow as activate, with binaryData passed unchanged in place of device info.
	 */
	public int activateWithLocalFile(String licenseKey, byte[] binaryData) {
		HSMLog.trace();

		try {
			byte[] licenseKeyData = nullTerminate(licenseKey.getBytes());
			actRes = LocalFileActivation(context, licenseKeyData, binaryData);

			boolean isOK = getDecoder() == 1;
			return isOK ? actRes : 0;

		} catch (Exception e) {
			HSMLog.e(e);
		}

		return 0;

	}

	/**
	 * Both strings are null-terminated, extraData is passed unchanged and device info is appended;
	 * the return rule matches activate.
	 */
	public int activateWithLocalServer(String serverUrlKey,
			String licenseKeyStr, byte[] extraData) {
		HSMLog.trace();
		try {
			byte[] serverUrlKeyData = nullTerminate(serverUrlKey.getBytes());
			byte[] licenseKeyData = nullTerminate(licenseKeyStr.getBytes());
			actRes = LocalServerActivation(context, serverUrlKeyData,
					licenseKeyData, extraData, DeviceInfo.getDeviceInfo(context));

			boolean isOK = getDecoder() == 1;
			return isOK ? actRes : 0;
		} catch (Exception e) {
			HSMLog.e(e);
		}

		return 0;

	}

	/**
	 * Passes serverResponse with the null-terminated seed; as in activate, a nonzero result also
	 * needs getDecoder to succeed.
	 */
	public int consumeLicenseResponse(Context context, final String seedKey,
			byte[] serverResponse) {
		HSMLog.trace();
		try {
			byte[] seedKeyData = nullTerminate(seedKey.getBytes());
			actRes = ConsumeLicenseResponse(context, seedKeyData,
					serverResponse);

			boolean isOK = getDecoder() == 1;
			return isOK ? actRes : 0;
		} catch (Exception e) {
			HSMLog.e(e);
		}

		return 0;

	}

	/**
	 * Because actRes is cleared first, isActivated is false afterwards even if deactivation fails.
	 * On native result 1, CreateDecoder is called directly, so setDecoderDefaults is not applied.
	 * The native result is returned, or 0 on exception.
	 */
	public int deactivate(String licenseKey) {
		HSMLog.trace();

		int res = 0;
		actRes = 0;

		try {
			byte[] hsmLicenseKey = nullTerminate(licenseKey.getBytes());
			res = Deactivate(context, hsmLicenseKey);
			if (res == 1) {
				CreateDecoder(0, 0);
			}
		} catch (Exception e) {
			HSMLog.e(e);
			return 0;
		}

		return res;
	}

	/**
	 * Same flow as deactivate, with two null-terminated keys and binaryData passed unchanged.
	 */
	public int deactivateLocal(String userHashKey, String licenseKey,
			byte[] binaryData) {
		HSMLog.trace();

		int res = 0;
		actRes = 0;

		try {
			byte[] userHashKeyData = nullTerminate(userHashKey.getBytes());
			byte[] licenseKeyData = nullTerminate(licenseKey.getBytes());

			res = DeactivateLocal(context, userHashKeyData, licenseKeyData,
					binaryData);
			if (res == 1) {
				CreateDecoder(0, 0);
			}
		} catch (Exception e) {
			HSMLog.e(e);
			return 0;
		}

		return res;

	}

	/**
	 * Main barcode decoding method
	 * 
	 * @param data
	 *            Image data to decode.
	 * @param imgWidth
	 *            Image width.
	 * @param imgHeight
	 *            Image height.
	 * @return The decoded results; empty if decoding is disabled.
	 */
	public HSMDecodeResult[] decode(byte[] data, int imgWidth, int imgHeight) {

		HSMLog.trace();

		 int decodes = 0;

		// A zero-length array, so a disabled decoder returns an empty result rather than null.
		HSMDecodeResult res[] = new HSMDecodeResult[decodes];

		try {
			if (!isDecodingEnabled()) {
				return res;
			}
			
			// The count of results; each one is then read by index 0 to decodes-1 through the Get
			// natives, and an exception partway returns the array with later slots still null.
			decodes = DecodeImage(data, imgWidth, imgHeight);

			res = new HSMDecodeResult[decodes];

			for (int j = 0; j < decodes; j++) {
				byte[] resultBytes = GetResultByteData(j);
				int resultLength = GetLength(j);
				String symbology = GetSymbologyString(j);
				Double decodeTime = GetDecodeTime(j);
				
				// Bounding Box for the decodes
				int[] nativeBounds = GetBounds(j);
				BarcodeBounds bounds = new BarcodeBounds(nativeBounds, imgWidth, imgHeight);

				long[] symStr = GetSymIds(j);
				// Element 1 of the symbology id array chooses the charset, with 16 forcing
				// WINDOWS-1252.
				Charset str = getEncodingCharset(resultBytes, symStr[1]);

				String resultString = convertByteArrayToString(resultBytes, str);

				// The tagged string is re-encoded into resultBytes, while resultLength keeps the
				// native length.
				if (isShowNonPrintableChars()) {
					resultString = getHexFormatedResult(resultString);
					resultBytes = resultString.getBytes(str);
				}
				
				HSMDecodeResult decodeResult = new HSMDecodeResult(
						resultBytes, resultString, resultLength,
						symbology, decodeTime, bounds, symStr);

				res[j] = decodeResult;
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}

		return res;
	}

	/**
	 * Checked at the start of each decode; false returns an empty array without calling native
	 * code.
	 */
	public void enableDecoding(boolean enabled) {
		decoderEnabled = enabled;
	}

	/**
	 * Passed to ZXStringUtils.guessEncoding on each decode.
	 */
	public void enableGuessingShiftJIS(boolean canBeShiftJIS2) {
		this.canBeShiftJIS = canBeShiftJIS2;
	}

	/**
	 * Returns the native request bytes, or null if an exception occurs.
	 */
	public byte[] getLicenseRequest(Context context, String seedKey) {
		HSMLog.trace();

		byte[] data = null;
		try {
			byte[] seedKeyArr = nullTerminate(seedKey.getBytes());
			data = GetLicenseRequest(context, seedKeyArr,
					DeviceInfo.getDeviceInfo(context));
			System.out.println("data = " + data);
		} catch (Exception e) {
			HSMLog.e(e);
		}

		return data;

	}

	public boolean isActivated() {
		boolean res = actRes == 1;
		return res;
	}

	public boolean isDecodingEnabled() {
		return decoderEnabled;
	}

	public boolean isGuessingShiftJIS() {
		return canBeShiftJIS;
	}

	public boolean isShowNonPrintableChars() {
		return showNonPrintableChars;
	}

	/**
	 * When true, decode turns control characters into tags such as <0x0D>.
	 */
	public void setShowNonPrintableChars(boolean showNonPrintableChars) {
		this.showNonPrintableChars = showNonPrintableChars;
	}
}
