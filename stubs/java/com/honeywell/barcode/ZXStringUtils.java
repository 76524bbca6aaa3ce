// Stand-in for the decoder SDK's charset guesser (the SDK is a third party's and no registry serves it):
// hands on to ZXing's StringUtils, with Shift_JIS allowed only when asked for.
package com.honeywell.barcode;

import com.google.zxing.common.StringUtils;

class ZXStringUtils {
	static String guessEncoding(byte[] bytes, boolean canBeShiftJIS) {
		String encoding = StringUtils.guessEncoding(bytes, null);
		return !canBeShiftJIS && StringUtils.SHIFT_JIS.equals(encoding) ? "ISO-8859-1" : encoding;
	}
}
