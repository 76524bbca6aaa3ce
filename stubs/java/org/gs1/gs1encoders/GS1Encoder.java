// Stand-in for the GS1 Barcode Syntax Engine's Java binding (a native library that no registry
// serves): splits a GS1 element string, bracketed AI string or Digital Link URI into its AIs and
// values, checks fixed lengths, digits and check digits, and gives each element as the JSON object
// {"ai","title","value"} that Gs1RuleFilter reads. Only a few AI associations and data titles are known.
package org.gs1.gs1encoders;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.torvovia.errors.AppException;

public class GS1Encoder {
	private static final String FIXED = "00:18 01:14 02:14 03:14 04:16 11:6 12:6 13:6 14:6 15:6 16:6 17:6 18:6 19:6 20:2 31:6 32:6 33:6 34:6 35:6 36:6 41:13";
	private static final String THREE_DIGIT = "23 24 25 40 41 42 71";
	private static final String FOUR_DIGIT = "31 32 33 34 35 36 39 43 70 72 80 81 82";
	private static final String[][] TITLES = {{"00", "SSCC"}, {"01", "GTIN"}, {"02", "CONTENT"}, {"10", "BATCH/LOT"},
			{"11", "PROD DATE"}, {"13", "PACK DATE"}, {"15", "BEST BEFORE or BEST BY"}, {"17", "USE BY OR EXPIRY"},
			{"21", "SERIAL"}, {"30", "VAR. COUNT"}, {"310", "NET WEIGHT (kg)"}, {"37", "COUNT"}, {"392", "PRICE"},
			{"400", "ORDER NUMBER"}, {"410", "SHIP TO LOC"}, {"420", "SHIP TO POST"}};
	// An AI on the left needs one of the AIs on the right in the same data.
	private static final String[][] REQUIRES = {{"02", "37"}, {"37", "02"}, {"21", "01"}, {"10", "01 02"}};

	private boolean validateAssociations;
	private boolean includeTitles;
	private final List<String[]> elements = new ArrayList<>();

	public void setValidateAIassociations(boolean validate) {
		validateAssociations = validate;
	}

	public void setIncludeDataTitlesInHRI(boolean include) {
		includeTitles = include;
	}

	/** Bracketed input such as "(01)09506000134352(10)ABC". */
	public void setAIdataStr(String data) throws AppException {
		elements.clear();
		Matcher m = Pattern.compile("\\((\\d{2,4})\\)([^(]*)").matcher(data);
		int end = 0;
		while (m.find() && m.start() == end) {
			add(m.group(1), m.group(2));
			end = m.end();
		}
		if (end == 0 || end != data.length()) throw new AppException("Malformed bracketed AI data: " + data);
		check();
	}

	/** "^" (FNC1) followed by an element string, or a GS1 Digital Link URI. */
	public void setDataStr(String data) throws AppException {
		elements.clear();
		if (data.startsWith("http")) {
			parseDigitalLink(data);
		} else if (data.startsWith("^") && data.length() > 1) {
			parseElementString(data.substring(1));
		} else {
			throw new AppException("Data must start with ^ or be a Digital Link URI: " + data);
		}
		check();
	}

	private void parseElementString(String data) throws AppException {
		int pos = 0;
		while (pos < data.length()) {
			if (data.charAt(pos) == '^') {
				pos++;
				continue;
			}
			String prefix = data.substring(pos, Math.min(pos + 2, data.length()));
			int aiLength = THREE_DIGIT.contains(prefix) ? 3 : FOUR_DIGIT.contains(prefix) ? 4 : 2;
			if (pos + aiLength > data.length()) throw new AppException("Truncated AI at: " + data.substring(pos));
			String ai = data.substring(pos, pos + aiLength);
			int fixed = fixedLength(ai);
			int valueEnd = fixed > 0 ? pos + aiLength + fixed : data.indexOf('^', pos + aiLength);
			if (valueEnd < 0) valueEnd = data.length();
			if (valueEnd > data.length()) throw new AppException("AI (" + ai + ") value too short");
			add(ai, data.substring(pos + aiLength, valueEnd));
			pos = valueEnd;
		}
	}

	private void parseDigitalLink(String uri) throws AppException {
		try {
			URI link = new URI(uri);
			String[] path = link.getRawPath() == null ? new String[0] : link.getRawPath().split("/");
			for (int i = 0; i + 1 < path.length; i++) {
				if (path[i].matches("\\d{2,4}")) {
					add(path[i], URLDecoder.decode(path[++i], StandardCharsets.UTF_8.name()));
				}
			}
			if (link.getRawQuery() != null) {
				for (String pair : link.getRawQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2 && kv[0].matches("\\d{2,4}")) add(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8.name()));
				}
			}
		} catch (Exception e) {
			throw new AppException("Malformed Digital Link URI: " + uri);
		}
		if (elements.isEmpty()) throw new AppException("No GS1 data in URI: " + uri);
	}

	private static int fixedLength(String ai) {
		Matcher m = Pattern.compile("(?:^| )" + ai.substring(0, 2) + ":(\\d+)").matcher(FIXED);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	private void add(String ai, String value) {
		elements.add(new String[]{ai, value});
	}

	private boolean has(String ai) {
		for (String[] element : elements) {
			if (element[0].equals(ai)) return true;
		}
		return false;
	}

	private void check() throws AppException {
		for (String[] element : elements) {
			String ai = element[0], value = element[1];
			int fixed = fixedLength(ai);
			if (value.isEmpty() || (fixed > 0 && (value.length() != fixed || !value.matches("\\d+")))) {
				throw new AppException("AI (" + ai + "): invalid value " + value);
			}
			if ((ai.equals("00") || ai.equals("01") || ai.equals("02")) && !checkDigitValid(value)) {
				throw new AppException("AI (" + ai + "): incorrect check digit");
			}
		}
		if (validateAssociations) {
			for (String[] rule : REQUIRES) {
				boolean met = !has(rule[0]);
				for (String other : rule[1].split(" ")) {
					met |= has(other);
				}
				if (!met) throw new AppException("AI (" + rule[0] + ") requires one of (" + rule[1] + ")");
			}
		}
	}

	/** GS1 mod-10: digits weighted 3,1,3... from the right of the body. */
	private static boolean checkDigitValid(String digits) {
		int sum = 0;
		for (int i = digits.length() - 2, weight = 3; i >= 0; i--, weight = 4 - weight) {
			sum += (digits.charAt(i) - '0') * weight;
		}
		return (10 - sum % 10) % 10 == digits.charAt(digits.length() - 1) - '0';
	}

	/** The data as a bracketed AI string, "" when there is none. */
	public String getAIdataStr() {
		StringBuilder out = new StringBuilder();
		for (String[] element : elements) {
			out.append('(').append(element[0]).append(')').append(element[1]);
		}
		return out.toString();
	}

	/** Each element as a JSON object: ai, value and, when asked for, its data title. */
	public String[] getHRI() {
		String[] hri = new String[elements.size()];
		try {
			for (int i = 0; i < hri.length; i++) {
				JSONObject item = new JSONObject().put("ai", elements.get(i)[0]).put("value", elements.get(i)[1]);
				if (includeTitles) item.put("title", title(elements.get(i)[0]));
				hri[i] = item.toString();
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return hri;
	}

	private static String title(String ai) {
		for (String[] t : TITLES) {
			if (ai.equals(t[0]) || (ai.length() == 4 && ai.startsWith(t[0]) && t[0].length() == 3)) return t[1];
		}
		return "";
	}
}
