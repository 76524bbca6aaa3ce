package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles building and managing the Q/A form that scan responders fill out. This
 * class adds widgets to the form for every question type (manual text views,
 * barcode views, web collect views, dropdowns, etc.), drives keyboard focus to the
 * first question field, applies "read-only" styling to non-editable fields, reads
 * values from the finished form and parses/serializes answer data.
 */
public class QaFormBuilder {
	
	/**
	 * A single space is the stored form of an empty answer. It keeps the value count even when
	 * parsing, and it is turned back into "" when the form is filled.
	 */
	private static String space = " ";
	
	private static InputFilter emptyFilter[] = new InputFilter[] {new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend ) {
        	// Allow deletes
        	return (source.length() < 1) ? dest.subSequence(dstart, dend):"";  
        } 
   }};

	/** Delimiter used when next answer option/result in text */
	private static String itemSeparator = "|^|";
	/** Delimiter used when next question/answer pair in text */
	private static String pairSeparator = "&^&";
	/** Delimiter used between question/answer in text */
	private static String keyValueSeparator = "=^=";
	
	/** Text preceding each following question ID in serialized answers */
	private static String answersPrefix = pairSeparator + "answers[";
	/** Text following each question ID in serialized answers */
	private static String answersSuffix = "]" + keyValueSeparator;
	
	/** Regex for breaking on the tokens we use during encoding */
	private static Pattern answersPattern = Pattern.compile("\\Q" + answersPrefix + "\\E|\\Q" + answersSuffix + "\\E");
	
	/** Regex for breaking on the tokens we use when encoding properties */
	private static Pattern propertiesPattern = Pattern.compile("\\Q" + pairSeparator + "\\E|\\Q" + keyValueSeparator + "\\E");

	Dialog dialog;
	
	private final long initialDelay = 200;

	/**
	 * Delay before the next attempt to transfer focus to a view that hasn't been
	 * laid out yet. It grows with every retry.
	 */
	private long retryDelay = 200;
	
	/**
	 * This is the click listener used for the cancel and submit buttons of the form.
	 */
	private View.OnClickListener clickListener;
	
	/** This holds a map in which the keys are Question objects and the values are views that capture the answer for that question */
	LinkedHashMap<Question, View> answerViews = new LinkedHashMap<Question, View>();
	
	/** This parameter sets the question ID prefix. Every question view ID is derived from "qID_<service id>__<layout index>" */
	private String questionIdPrefix = null;
	
	/** This holds the validation result of the scan ("1" for valid) while the form is being built */
	private String scanResult = null;
	
	/** This holds the calling mode while the form is being built */
	private String mode = null;
	
	/** This holds extra information for the scan while the form is being built */
	private String extraInfo = null;
	
	/** When non-null, this contains the questions to show on the form. This allows other classes to inject a list of questions that are different from the list for the current Web Service. */
	private LinkedList<Question> overrideQuestions = null;
	
	/**
	 * Questions merged with the given answers during the last form build.
	 */
	private LinkedList<Question> loadedQuestions = null;
	
	public QaFormBuilder() {
		super();
	}
	
	// -------------------- Convenience Methods ----------------------------
	
	/**
	 * Increase the retry delay and try again to focus the view.
	 */
	private void retryFocusAfterDelay(final View view, final int attempt) {
		retryDelay += 200;
		requestFocusWhenLaidOut(view, attempt + 1);
	}
	
	/**
	 * Utility method to determine if a question should be shown given the mode.
	 * The mode names used for this method are "pre_submit", "post_submit",
	 * "shared_submit", "valid_scan", "invalid_scan", "show_asked_qna" and
	 * "edit_asked_qna".
	 * 
	 * @param question the question who's mode we want to determine
	 * @param mode the mode being investigated
	 * @return true if and only if the question could be displayed in the specified mode
	 */
	public static boolean hasQuestionTag(Question question, String mode) {
		return isVisibleForScan(question, mode, null);
	}
	
	/**
	 * Utility method to determine if a question should be shown given the mode.
	 * The mode names used for this method are "pre_submit", "post_submit",
	 * "shared_submit", "valid_scan", "invalid_scan", "show_asked_qna" and
	 * "edit_asked_qna". If a scan response is passed (e.g. "0" or "1") for the
	 * asked-questions modes, questions are chosen by the scan response, except
	 * for pre-submit and shared-submit questions which are always shown.
	 * 
	 * @param question the question who's mode we want to determine
	 * @param mode the mode being investigated
	 * @param scanResponse the scan response being investigated (1 or 0)
	 * @return true if and only if the question could be displayed in the specified mode
	 */
	public static boolean isVisibleForScan(Question question, String mode, String scanResponse) {
		// pre_submit and shared_submit show only their own condition. post_submit shows a null
		// condition and the post_submit, valid_scan and invalid_scan conditions. valid_scan and
		// invalid_scan show post_submit plus their own. Any other mode shows every question.
		// Comparisons ignore case.
		boolean include = true;
		
		boolean editResp = "edit_asked_qna".equalsIgnoreCase(mode);
		if ("show_asked_qna".equalsIgnoreCase(mode) || editResp) {
			// In the asked-questions modes, pre-submit and shared-submit questions, and calls
			// without a scan response, return true before any condition check. "1" maps to
			// valid_scan; any other response maps to invalid_scan.
			if (scanResponse != null && !"pre_submit".equalsIgnoreCase(question.condition) && !"shared_submit".equalsIgnoreCase(question.condition)) {
				// Convert scan response 1 to valid_scan else invalid_scan
				mode = "1".equals(scanResponse) ? "valid_scan" : "invalid_scan";
			} else {
				// Show every question when no scan response is given
				return include;
			}
		}
		
		String condition = question.condition;
		if ("pre_submit".equalsIgnoreCase(mode)) {
			include &= "pre_submit".equalsIgnoreCase(condition);
		} else if ("shared_submit".equalsIgnoreCase(mode)) {
			include &= "shared_submit".equalsIgnoreCase(condition);
		} else if ("post_submit".equalsIgnoreCase(mode)) {
			include &= !((condition != null) && !"post_submit".equalsIgnoreCase(condition)
							&& !"valid_scan".equalsIgnoreCase(condition)
							&& !"invalid_scan".equalsIgnoreCase(condition));
		} else if ("valid_scan".equalsIgnoreCase(mode)) {
			include &= ("post_submit".equalsIgnoreCase(condition)
							|| "valid_scan".equalsIgnoreCase(condition));
		} else if ("invalid_scan".equalsIgnoreCase(mode)) {
			include &= ("post_submit".equalsIgnoreCase(condition) || "invalid_scan".equalsIgnoreCase(condition));
		}
		return include;
	}
	
	/**
	 * Utility method to parse a serialized list of answers and convert it into
	 * a map with one entry per question, in which the key is the question ID
	 * and the value is the answer text.
	 * 
	 * @param answers the answers being reviewed
	 * @return a map containing a list of answers where each entry has the question ID as the map key and answer text as the value
	 * @see #serializeAnswers
	 */
	public static LinkedHashMap<String, String> parseAnswers(String answers) {
		return parseAnswersWithPrefix(answers, true);
	}
	
	/**
	 * Utility method to parse a serialized list of answers and convert it into
	 * a map with one entry per question, in which the value is the answer text.
	 * 
	 * @param answers the answers being reviewed
	 * @param prefix if true, the keys are the bare question IDs; otherwise they are wrapped as "answers[...]"
	 * @return a map containing a list of answers where each entry has the question key as the map key and answer text as the value
	 * @see #serializeAnswers
	 */
	public static LinkedHashMap<String, String> parseAnswersWithPrefix(String answers, boolean prefix) {
		LinkedHashMap<String, String> results = new LinkedHashMap<String, String>();
		
		boolean valid = true;
		
		try {
			// A null input throws here and is caught below, so null yields an empty map. The first
			// entry has no pair separator before it, so its "answers[" is not matched by the
			// pattern and has to be stripped by hand.
			if (answers.startsWith("answers[")) {
				// Drop the leading "answers[" of the first entry
				answers = answers.substring(8);
			}
			
			// String.split drops trailing empty strings, so a last entry with an empty value
			// leaves an odd count and the whole map comes back empty. That is why empty answers
			// are stored as a single space. Example: "answers[7]=^=yes&^&answers[9]=^=no" becomes
			// "7]=^=yes&^&answers[9]=^=no" after the strip above and splits into ["7", "yes", "9",
			// "no"].
			String[] values = answersPattern.split(answers);
			
			// If this encoding is valid, the total number of values should be an even number
			if (values.length % 2 != 0) {
				valid = false;
			}
			
			for (int i = 0 ; i < values.length && valid ; i = i + 2) {
				String key = null;
				String value = null;
				
				if (prefix) {
					key = values[i];
					value = values[i + 1];
				} else {
					key = "answers[" + values[i] + "]";
					value = values[i + 1];
				}
				
				results.put(key, value);
			}
		} catch (Exception ex) {
			Log.e("readr", "ERROR while parsing answers" + "", ex);
		}
		return results;
	}
	
	/**
	 * Pass in a list of serialized answers and receive a short summary of the
	 * answer values (at most 3 lines).
	 * 
	 * @param answers the answers being reviewed
	 * @return a brief summary of answers with a maximum of 3 lines
	 */
	public static String summarizeAnswers(String answers) {
		LinkedHashMap<String, String> parsed = parseAnswers(answers);
		return summarizeValues(parsed.values().toArray(new String[0]));
	}
	/**
	 * Pass in a list of properties (for example: "K1=^=V1&^&K2=^=V2") and
	 * get back a map of them (for example: [K1=V1, K2=V2]).
	 * 
	 * @param properties the properties being parsed
	 */
	public static LinkedHashMap<String, String> parseProperties(String properties) {
		LinkedHashMap<String, String> results = new LinkedHashMap<String, String>();
		try {
			String[] values = propertiesPattern.split(properties);
			// If this is valid, the total number of values should be an even number
			boolean valid = (values.length % 2 == 0);
			for (int i = 0 ; i < values.length && valid ; i = i + 2) {
				results.put(values[i], values[i + 1]);
			}
		} catch (Exception ex) {
			Log.e("readr", "Error in parseProperties", ex);
		}
		return results;
	}
	
	/**
	 * Configures a "manualnumeric" or "barcodenumeric" EditText for
	 * phone-style numeric input.
	 * 
	 * @param question the question the EditText belongs to
	 * @param widget the EditText to configure
	 */
	public static void applyNumericInput(Question question, EditText widget) {
		if ("manualnumeric".equalsIgnoreCase(question.type) || "barcodenumeric".equalsIgnoreCase(question.type)) {
			widget.setInputType(InputType.TYPE_CLASS_PHONE);
			// setFilters replaces any filters already on the field. The dialer listener, used here
			// as a filter, drops characters DialerKeyListener does not accept.
			widget.setFilters(new InputFilter[] {new DialerKeyListener() {
		        @Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend ) {
		        	return super.filter(source, start, end, dest, dstart, dend);
		        } 
		   }});
		}
	}
	
	/**
	 * Expose the private item separator to other classes.
	 * 
	 * @return This returns the value
	 */
	static String getItemSeparator() {
		return itemSeparator;
	}
	
	/**
	 * Lets users submit their answers by pressing Enter in the given field.
	 */
	private void setSubmitOnEnter(final EditText target, final View.OnClickListener listener, final View submitButton) {
		if (listener != null && submitButton != null) {
			target.setImeOptions(EditorInfo.IME_ACTION_GO);
			target.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int site, KeyEvent ev) {
				     // Only Enter key events submit; an IME action without a key event does
				     // nothing here. Returning false lets the default editor action run as well.
				     if (ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				    	 listener.onClick(submitButton);
				     }
		             return false;
		         }
			});
		}
	}
	
	/**
	 * Utility method to take an answers map (with one key/value pair per answer) 
	 * and create a String version of it.
	 * 
	 * @param answers the answers being reviewed
	 * @return the serialized version of the answers
	 * @see #parseAnswers
	 */
	public static String serializeAnswers(LinkedHashMap<String, String> answers) {
		return serializeAnswersInto(answers, null);
	}
	
	/**
	 * Utility method to take an answers map (with one key/value pair per answer) 
	 * and create a String version of it. Whilst going through all entries, this
	 * also copies them to a target map.
	 * 
	 * @param answers the answers being reviewed
	 * @param results the map the entries are copied to, may be null
	 * @return the serialized version of the answers
	 * @see #parseAnswers
	 */
	public static String serializeAnswersInto(LinkedHashMap<String, String> answers, LinkedHashMap<String, String> results) {
		String ans = "";
		
		if (answers != null && answers.size() > 0) {
			for (Map.Entry<String, String> each_ans : answers.entrySet()) {
				if (results != null) {
					// If we've been provided a target map to place each entry into, do so
					results.put(each_ans.getKey(), each_ans.getValue());
				}
				// The pair separator goes only between entries. Keys are written as given, with no
				// "answers[" added.
				ans += (ans.equals("")) ? "" : pairSeparator;
				ans += each_ans.getKey() + keyValueSeparator + each_ans.getValue();
			}
		}
		return ans;
	}
	
	/**
	 * Convenience method to combine the process of serializing and deserializing
	 * an answers map.
	 */
	public static LinkedHashMap<String, String> classify(LinkedHashMap<String, String> answers) {
		// The round trip turns "answers[id]" keys into bare IDs: {"answers[7]": "yes"} serializes
		// to "answers[7]=^=yes" and parses back as {"7": "yes"}. An empty map comes back empty.
		return (answers == null) ? null : parseAnswers(serializeAnswers(answers));
	}
	
	/** 
	 * Helper function for adding multiple checkbox values to the result map.
	 */
	private void addCheckboxAnswers(Question question, LinearLayout container, LinkedHashMap<String, String> answers, String noAnswer) {
		// For a checkbox question, we'll get all the checked items
		// and insert them (separated) as the single answer for the question.
		// If no choices are checked, we'll "skip" the question by applying
		// the placeholder answer.
		String value = "";

		int children = container.getChildCount();

		for (int i = 0; i < children; i++) {
			View view = container.getChildAt(i);
			if (view instanceof CheckBox) {
				CheckBox box = (CheckBox) view;
				if (box.isChecked()) {
					value += box.getText() + itemSeparator;
				}
			}
		}

		if (value.equals("")) {
			answers.put("answers[" + question.id + "]", noAnswer);
		} else if (value.endsWith(itemSeparator)) {
			value = value.substring(0, value.length() - itemSeparator.length());
			answers.put("answers[" + question.id + "]", value);
		}
	}
	
	/** 
	 * Converts "key=^=value" pairs separated by the pair separator into the
	 * serialized answer format, numbering each entry by its position.
	 */
	private static String formatAnswers(String text) {
		// Example: "Color=^=red&^&Size=^=" becomes
		// "answers[1|^|Color]=^=red&^&answers[2|^|Size]=^= ". Numbers follow the position in the
		// input, so a skipped part leaves a gap. The method returns null when nothing was
		// converted.
		String outvalue = "";

	    String[] parts = text.split("\\Q" + pairSeparator + "\\E");

	    for (int i = 0; i < parts.length;i++) {
	    	// Padding keeps an empty value from being dropped by split, which would leave one
	    	// piece and skip the pair.
	    	parts[i] = padEmptyAnswer(parts[i]);
			
	    	String[] split = parts[i].split("\\Q" + keyValueSeparator + "\\E");
			if (split.length == 2) {
			    if (!outvalue.equals("")) {
			    	outvalue += pairSeparator;
			    }
				String encoded = "answers[" + (i + 1) + itemSeparator + split[0] + "]" + keyValueSeparator + split[1];
				outvalue += encoded;
			}
	    }
	    return (outvalue.equals("") ? null : outvalue);
	}
	
	/**
	 * Converts search scan answers given as a JSON array of objects with "qid",
	 * "qtext", "qtype" and a "value" array into the serialized answer format.
	 */
	private static String parseSearchScanAnswers(String dump) {
		// Example: {"qid":"q1","qtext":"Size","qtype":"dropdown","value":["L",""]} becomes
		// "answers[q1|^|Size|^|dropdown]=^=L|^| ". ScanAnswerItem splits this three-part key into
		// ID, text and type.
		String serialized = "";
		
		try {
			JSONArray searchScanAnswers = new JSONArray(dump);
			
			for (int i = 0; i < searchScanAnswers.length(); i++) {
				JSONObject answer = searchScanAnswers.getJSONObject(i);
				
				JSONArray values = answer.getJSONArray("value");
				// An empty "value" array throws here. The loop then stops, and the entries
				// serialized so far are returned.
				String flattenedAnswer = padEmptyAnswer(values.getString(0));
				for (int v = 1; v < values.length(); v++) {
					flattenedAnswer += itemSeparator + padEmptyAnswer(values.getString(v));
				}
				
				// Assemble item from object which contains qid, qtext and qtype
				String key = answer.getString("qid") + itemSeparator + answer.getString("qtext") 
								+ itemSeparator + answer.getString("qtype");
				
				// If we've already put one in, append a pair separator first
				serialized += ((i > 0) ? pairSeparator : "") + "answers[" + key + "]";
				serialized += keyValueSeparator + flattenedAnswer;
			}
		} catch (JSONException e) {
			Log.e("readr", "Error parsing search scans answers", e);
		}
		
		return (serialized.equals("") ? null : serialized);
	}
	
	/** 
	 * Converts raw answer text into the serialized answer format. Mode "3" marks
	 * a JSON array of search scan answers.
	 */
	static String convertAnswers(String text, String mode) {
		return (text == null) ? null : "3".equals(mode) ? parseSearchScanAnswers(text) : formatAnswers(text);
	}
	
	/**
	 * Helper method for inflating the card layout used for each question.
	 * 
	 * @param context the Context to use for resolution of the layout inflation
	 * @return the inflated card layout
	 */
	private ViewGroup inflateCardLayout(Context context) {
		LayoutInflater factory = LayoutInflater.from(context);
		return (ViewGroup) factory.inflate(R.layout.code_response_card, null);
	}
	
	/**
	 * Make text view non-editable while keeping its default text color.
	 * 
	 * @param widget the TextView to lock down
	 */
	static void lockTextView(TextView widget) {
		ColorStateList color = widget.getTextColors();
		// Disabling switches the text to the disabled color, so the default color read beforehand
		// is set back to keep the value readable.
		widget.setEnabled(false);
		widget.setTextColor(color.getDefaultColor());
	}
	
	/** helper method restoring checkboxes to the list of answers */
	private static void restoreCheckboxes(View mainView, String answer, LinkedList<String> answers, String prefix) {
		if (mainView instanceof LinearLayout) {
			LinearLayout box = (LinearLayout) mainView;
			
			String answerText = null;
		    String[] selections = {};
			
			// This is the list of selections so its possible it is blank or null
			if (answer != null) {
				answerText = answer;
			    // A null answer checks nothing. Several selections arrive joined by the item
			    // separator.
			    selections = answerText.split("\\Q" + itemSeparator + "\\E");
			}

			int index = 0;
			for (String text : answers) {
				int cbindex = index++;

				String keypair = prefix + "_" + cbindex;
				// Same ID rule as the buttons built in buildQuestions.
				int viewId = Math.abs(keypair.hashCode());

				for (String selection : selections) {
					if (text.equals(selection)) {
						// Check the box matching this selection
						View view = box.findViewById(viewId);
						if (view != null && (view instanceof CheckBox)) {
							CheckBox but = (CheckBox)view;
							but.setChecked(true);
						}
					}
				}
			}
		}
	}

	/** helper method selecting the spinner item that has the answer in the list of answers */
	private static void selectSpinnerItem(View mainView, String answerText) {
		if (mainView instanceof Spinner) {
			Spinner spinner = (Spinner) mainView;
			int count = spinner.getCount();
			// The first exact match is selected; with no match the spinner keeps its current
			// selection.
			for (int i = 0; i < count; i++) {
				Object item = spinner.getItemAtPosition(i);
				if (item != null && item.toString().equals(answerText)) {
					// If we find a match, select it
					spinner.setSelection(i);
					break;
				}
			}
		}
	}

	/** helper method populating the location value view with the geo query string */
	private static void addLocationView(View mainView, String answerText) {
		if (answerText != null) {
			Location location = LocationTracker.parseGeoUri(answerText);
			if (location != null) {
				((LinearLayout)mainView).addView(LocationTracker.createLocationView(mainView.getContext(), location, false, MainActivities.currentInstance.activeService, "question"));
				// The Location is kept in the tag so collectAnswers can write it back as a geo
				// URI. A null answer adds nothing and leaves the tag as the caller set it.
				mainView.setTag(R.id.locationProviderWebview, location);
			} else {
				((LinearLayout)mainView).addView(LocationTracker.createMessageView(mainView.getContext(), "Location Unavailable."));
			}
		}
	}

	/** helper method selecting the radio button that has the answer in the list of choices */
	private static void restoreRadioGroup(View mainView, String answer, LinkedList<String> answers, String prefix) {
		if (mainView instanceof RadioGroup) {
			RadioGroup group = (RadioGroup) mainView;
	
			int index = 0;
		    for (String text : answers) {
				String keypair = prefix + "_" + (index++);
				// IDs must be built exactly as in buildQuestions, from the key plus "_" plus the
				// option index over the same list, or no button is checked. Only the first
				// matching option is selected.
				int viewId = Math.abs(keypair.hashCode());

				if (text.equals(answer)) {
					// We found a match, so set this and exit
					group.check(viewId);
					break;
				}
			}
		}
	}
	/**
	 * Ensure this view has focus once it has been laid out. After 10 attempts
	 * the focus is requested even if the view is still not laid out.
	 * 
	 * @param target the view that needs to receive focus after laying out
	 */
	private void requestFocusWhenLaidOut(final View target, final int attemptCount) {
		// Attempts 0 to 9 post a retry, and attempt 10 forces focus. With the delay starting at
		// 200 ms and growing by 200, the waits are 200, 400, ... 2000 ms, about 11 seconds in all.
		// Handler() binds to the calling thread's looper, so this has to run on a looper thread
		// such as the UI thread.
		final int retryLimit = 10;
		
		if (attemptCount >= retryLimit) {
			// If this is already the last chance we're getting, just set focus and leave
			target.requestFocus();
			return;
		}
		
		if (!target.isLaidOut()) {
			final QaFormBuilder self = this;
			new Handler().postDelayed(() -> self.retryFocusAfterDelay(target, attemptCount), retryDelay);
		} else {
			target.requestFocus();
		}
	}
	
	/**
	 * Requests that focus is transferred to this view once it has been laid out.
	 * 
	 * @param target the view that is requesting focus
	 */
	private void requestFocusDelayed(final View target) {
		requestFocusWhenLaidOut(target, 0);
	}
	
	/**
	 * Find the answer for the question: a stored answer item carries its own value,
	 * otherwise the first entry of the answers map whose key equals the question ID.
	 **/
	private static String findAnswerValue(Question question, LinkedHashMap<String, String> answers) {
		String value = null;
		if (question != null) {
			if (question instanceof ScanAnswerItem) {
				// No need to run through the default loop
				value = ((ScanAnswerItem) question).rawValue;
			} else if (answers != null) {
				// Keys are compared with the bare question ID, so the map must use parseAnswers
				// keys, not "answers[...]" keys.
				for (Map.Entry<String, String> entry : answers.entrySet()) {
					String key = entry.getKey();
					if (key.equals(question.id)) {
						value = entry.getValue();
						break;
					}
				}
			}
		}
		return value;
	}

	/** Utility method to turn an array of answer text into a human-readable summary */
	public static String summarizeValues(String[] items) {
		// Blank items are skipped and do not count toward the limit. Example: ["red|^|blue", "",
		// "a\nb"] gives two lines, "red, blue" and "a b", each after the two prefix characters and
		// separated by a blank line.
		final int maxLines = 3;

		StringBuilder buffer = new StringBuilder();
		int lines = 0;
		
		// Replace all of the "|^|" separators with ", " list items and replace
		// newlines with space so that we can fit the results in a standard set
		// of 3 lines.
		for (int i = 0;i < items.length && lines < maxLines;i++) {
			String line = items[i].replaceAll("\\Q" + itemSeparator + "\\E", ", ").replace('\n', ' ').trim();
			// Lines over 45 characters are cut to 45 and one trailing character is added.
			if (line.length() > 45) {
				line = line.substring(0, 45) + "\u2026";
			}
			if (line.length() > 0) {
				buffer.append(buffer.length() == 0 ? "" : "\n\n");
				buffer.append('\u2192');
				buffer.append('\u00A0');
				buffer.append(line);
				lines++;
			}
		}
		
		return buffer.toString();
	}

	/** 
	 * Utility method to merge question items with answer items. Each question that
	 * has a matching answer item is replaced by that item, which is removed from the
	 * remaining answer items; unmatched questions get an empty answer item unless
	 * shared. The remaining answer items are appended at the end.
	 **/
	private LinkedList<Question> mergeQuestions(LinkedList<Question> questions, LinkedHashMap<String, String> answers, boolean shared) {
		// Example: questions [A, B] with answer items whose IDs are B and Z. Unshared gives [empty
		// item for A, item B, item Z]; shared gives [item B, item Z]. Order is question order
		// first, then leftover answers in map order.
		LinkedList<Question> joined = new LinkedList<Question>();
		
		LinkedList<Question> extras = new LinkedList<Question>();
		if (answers != null) {
			for (Map.Entry<String, String> entry : answers.entrySet()) {
				extras.add(new ScanAnswerItem(entry.getKey(), entry.getValue(), shared));
			}
		}
		
		if (questions != null) {
			for (Question question : questions) {
				Question match = AppSettings.findQuestion(extras, question.id);
				if (match != null) {
					extras.remove(match);
				} else if (!shared) {
					match = new ScanAnswerItem(question.id, question.type, question.text, "", shared);
					// The condition is copied after construction because initFromValues always
					// sets "post_submit".
					match.condition = question.condition;
				} else {
					continue;
				}
				joined.add(match);
			}
		}
		
		joined.addAll(extras);
		
		return joined;
	}
	
	/**
	 * Utility method to find the active service's question for an answer key
	 * (either a bare question ID or "answers[<ID>]").
	 **/
	static Question findQuestionByKey(String itemId) {
		Question question = null;
		
		if ((itemId != null) && (MainActivities.currentInstance != null) && (MainActivities.currentInstance.activeService != null)) {
			String questionId = itemId;
			if (itemId.startsWith("answers[")) {
				// "answers[q7]" becomes "q7"; the last character is dropped without being checked.
				// Without an active service, the result is null.
				questionId = itemId.substring(8, itemId.length() - 1);
			}
			question = MainActivities.currentInstance.activeService.getQuestion(questionId);
		}
		
		return question;
	}

	/**
	 * Examples: "Size=^=" becomes "Size=^= " and "" becomes " "; other values pass through
	 * unchanged.
	 */
	private static String padEmptyAnswer(String value) {
		if (value.endsWith(keyValueSeparator)) {
			return value + space;
		} else {
			return "".equals(value) ? space : value;
		}
	}
	
	/**
	 * Returns true when an override list of questions with at least one entry is set.
	 */
	public boolean hasQuestions() {
		LinkedList<Question> questions = this.overrideQuestions;
		// An empty override list counts as none here, but getQuestions still returns it.
		return questions != null && questions.size() > 0;
	}
	
	/**
	 * A question built from a stored answer entry, carrying the answer value.
	 */
	static class ScanAnswerItem extends Question {
		
		/** true if the active service still has a question for this answer */
		boolean hasScan;
		
		/** the text form of the answer value */
		String rawValue;
		
		public ScanAnswerItem(String id, String type, String text, String ansvalue, boolean shared) {
			super();
			this.initFromValues(id, type, text, ansvalue, shared);
		}

		/** Creates an item from an answer key of the form "id|^|text|^|type" and its value. */
		public ScanAnswerItem(String key, String value, boolean shared) {
			super();
			
			String[] keyparts = (key == null) ? null : key.split("\\Q" + QaFormBuilder.getItemSeparator() + "\\E");
			
			// Only keys with at least three parts keep their ID. A bare ID such as "7", or a
			// two-part key, gets a generated ID instead and is shown with "..." before the raw
			// key.
			if ((keyparts == null) || (keyparts.length <= 2)) {
				initFromValues(null, null, "..." + key, value, shared);
			} else {
				// Key parts run id, text, type, while initFromValues takes id, type, text.
				initFromValues(keyparts[0], keyparts[2], keyparts[1], value, shared);
			}
		}

		/** Helper method, building an HTML view showing the image with a caption below it. */
		private static String buildImageHtml(String qid, String caption) {
			return "<html>" +
				  "<p style='text-align:center; width:90%; min-height:200px; word-wrap:break-word;'>" +
				  "<img src='" + TextUtils.htmlEncode(qid) + "' style='max-width:100%; max-height:100%' />" + "<br/>" +
				  TextUtils.htmlEncode(caption) + "</p></html>";
		}
		
		private void initFromValues(String id, String type, String text, String value, boolean shared) {
			// The fallback ID comes from the clock, so two items created in the same millisecond
			// share it.
			this.id = (id == null) ? ("s" + System.currentTimeMillis()) : id;
			this.type = type;
			this.text = text;
			
			boolean scanAnswer = QaFormBuilder.findQuestionByKey(this.id) != null;
			
			this.hasScan = scanAnswer;
			// Items are read-only when shared or when the active service has no question for their
			// ID.
			boolean readOnly = shared || !this.hasScan;
			this.readonly = "" + readOnly;
			
			// Web collect answers without a matching question are shown as multi-line text
			if (this.hasScan || (type == null) || !type.toLowerCase(Locale.US).startsWith("webcollect")) {
			} else {
				this.type = "manualmultiline";
			}

			// Image types keep the decoder settings of the service question or fall back to a
			// fixed default. CRC file values are retyped as imagecollect. Failures are logged and
			// leave type and value as set so far.
			boolean imageQuestion = CollectFileView.isValidQuestionType(this.type);
			if (imageQuestion || ((value != null) && OfflineDbQuery.isCrcFile(value))) {
				CollectFileInfo info = null;
				try {
					if (imageQuestion) {
						Question question = (MainActivities.currentInstance == null || MainActivities.currentInstance.activeService == null) ? 
								null: QaFormBuilder.findQuestionByKey(this.id);
						
						this.decoderJson = (question != null) ? question.decoderJson : 
							new JSONObject("{\"capture\":\"camera_and_gallery\",\"adapter_type\":\"dropbox\",\"adapter_details\":{}}");
						
						this.rawValue = value;
					} else {
						info = new CollectFileInfo(value);
						
						this.type = CollectFileView.QuestionType.imagecollect.toString();
						
						Question question = OfflineDbQuery.getRecordForFile(info);
						this.decoderJson = (question != null) ? question.decoderJson : 
								new JSONObject("{\"capture\":\"camera_and_gallery\",\"adapter_type\":\"dropbox\",\"adapter_details\":{}}");
						
						this.rawValue = value;
					}
				} catch (Exception ex) {
					Log.e("readr", "Trouble with CRCollectFile online history", ex);
				}
			} else {
				if ((type == null || type.toLowerCase(Locale.US).startsWith("dropboximage")) && (value != null) 
						&& value.toLowerCase(Locale.US).startsWith("<dropbox")) {
					this.readonly = "true";
					this.rawValue = value;
					// Escaped quotes in the stored value are unescaped before the link is parsed.
					DropboxLink dropbox = new DropboxLink(value.replace("\\\"", "\""));
					if (dropbox.hasLink()) {
						this.type = "webcollect";
						this.answers.add(buildImageHtml(dropbox.link, dropbox.filePath));
					}
				} else if ((this.type == null) && (value != null)) {
					if (value.toLowerCase(Locale.US).startsWith("data:image/png;base64,")) {
						this.type = "webcollect";
						this.rawValue = null;
						this.answers.add("<html><body><p style='text-align:center;'><img src='" + TextUtils.htmlEncode(value) + "' style='max-width:95%;' /></p></body></html>");
					}
				} else if (this.type != null) {
					this.rawValue = value;
					Question forQuestion = QaFormBuilder.findQuestionByKey(this.id);
					if ((forQuestion != null) && (forQuestion.answers != null)) {
						this.answers.addAll(forQuestion.answers);
					}

					// For read-only choice questions, stored selections missing from the option
					// list are added so they can still be shown and matched.
					if ((this.rawValue != null) && readOnly && (this.type.equalsIgnoreCase("option") || this.type.equalsIgnoreCase("checkbox") ||
							this.type.equalsIgnoreCase("dropdown"))) {
						String[] parts = this.rawValue.split("\\Q" + QaFormBuilder.getItemSeparator() + "\\E");
						for (String part : parts) {
							if (StringUtils.isNotBlank(part) && !this.answers.contains(part)) {
								this.answers.add(part);
							}
						}
					}
				}
			}
			
			if (this.type == null) {
				this.type = value.startsWith("geo://") ? "gps" : "manual";
				this.rawValue = value;
			}
			
			// Every item gets the post_submit condition, which is shown in the post_submit,
			// valid_scan and invalid_scan modes.
			this.condition = "post_submit";
		}
	}
	
	// ----------------- Core Q/A Widget Builder Methods -----------------------------

	/**
	 * Builds the Q/A form inside the dialog, one card per visible question.
	 * 
	 * @param dialog the modal dialog owning the Q/A form
	 * @param listener the click listener for the cancel and submit buttons
	 * @param mode the mode to show questions within 
	 * @param questions the list of questions to display in place of the standard set from the WebService
	 * @param webSvcId the service ID used for the question view IDs
	 * @param answers the answers to show, may be null
	 * @param scanMode the calling mode
	 * @param scanId the scan validation result ("1" for valid)
	 * @param appMode extra information for the scan
	 * @param context the optional calling context
	 */
	public void buildQuestions(Dialog dialog, View.OnClickListener listener, String mode, LinkedList<Question> questions,
			String webSvcId, LinkedHashMap<String, String> answers, String scanMode, String scanId, String appMode, Context context) {
		EditText preRequestedEdit = null;
		Question preRequestedQuestion = null;
		// Cleared first so that getQuestions below returns the override or service list, not the
		// previous merge.
		loadedQuestions = null;
		// These fields hold only for this call and are read by views created below.
		this.scanResult = scanId;
		this.mode = scanMode;
		this.extraInfo = appMode;
		
		try {
			this.dialog = dialog;
			this.clickListener = listener;
			Button button;
			
			button = (Button)dialog.findViewById(R.id.cancelQues);
			if (button != null) {
				button.setOnClickListener(this.clickListener);
			}
			
			button = (Button)dialog.findViewById(R.id.submitQues);
			if (button != null) {
				button.setOnClickListener(this.clickListener);
			}
			
			this.questionIdPrefix = "qID_" + webSvcId + "_";
			
			LinearLayout target = (LinearLayout)dialog.findViewById(R.id.questionsView);
			target.removeAllViews();
			
			this.answerViews.clear();
			
			// A caller-supplied list is shown as is. Otherwise questions are merged with answers
			// only when answers are given or the service keeps answer history or shared answers;
			// if neither holds, nothing is shown.
			boolean hasOverride = questions != null;
			boolean onlyOne;
			int questionCount;
			Context context1 = dialog.getContext();
			
			if (hasOverride) {
				// The caller provides its own set of questions
				onlyOne = false;
				questionCount = questions.size();
			} else {
				onlyOne = false;
				questionCount = 0;
				
				if (answers != null || (MainActivities.currentInstance != null && MainActivities.currentInstance.activeService != null
							&& (MainActivities.currentInstance.activeService.answerHistoryEnabled || MainActivities.currentInstance.activeService.hasSharedSubmit))) {

					boolean shares = "show_asked_qna".equalsIgnoreCase(mode);
					this.loadedQuestions = mergeQuestions(getQuestions(), answers, shares);
					if (this.loadedQuestions != null) {
						questionCount = this.loadedQuestions.size();
					}
					onlyOne = true;
				}
			}

			// Autofill text is used only for a fresh form, with nothing merged and no answers
			// passed.
			boolean preload = !onlyOne && (answers == null);

			LinearLayout layoutParams;

			ImageView separator = null;
			Question question = null;
			int viewIndex = 0;
			for (int i = 0; i < questionCount; i++) {
				question = onlyOne ? (this.loadedQuestions.get(i)) : (questions.get(i));
				
				if (isVisibleForScan(question, mode, this.scanResult)) {
					View widget = null;
					EditText editText = null;
					boolean modifyQuestion = !question.isReadonly() && !"show_asked_qna".equalsIgnoreCase(mode);
					
					int separatorInset = context1.getResources().getDimensionPixelOffset(
							R.dimen.record_view_qa_separator);
					
					// separator is null only before the first visible question, whose separator
					// gets no padding.
					boolean firstQuestion = separator == null;
					int separatorSize = firstQuestion ? 0 : separatorInset;
					
					separator = new ImageView(context1);
					
					separator.setScaleType(ImageView.ScaleType.FIT_XY);
					separator.setPadding(0, separatorSize / 2, 0, separatorSize / 2);
					target.addView(separator, viewIndex++, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					ViewGroup linearLayout = inflateCardLayout(context1);

					target.addView(linearLayout, viewIndex++, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					
					ViewGroup qaList = (ViewGroup)linearLayout.findViewById(R.id.recordViewQaId);
					TextView ques = new TextView(context1);
					
					if (MainActivities.currentInstance.activeService.hasHiddenQuestion(question.id) || (question.text.trim().length() == 0)) {
						ques.setVisibility(View.GONE);
					}
	
					ques.setText(question.text);
					ques.setTextAppearance(context1, android.R.style.TextAppearance_Medium);
					ques.setTextColor(context1.getResources().getColor(R.color.record_view_ques_text));
					ques.setTypeface(Typeface.DEFAULT_BOLD);
					ques.setPadding(0, 0, 0, separatorSize / 2);
					qaList.addView(ques, 0, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					
					// View IDs are derived from the prefix and the current layout index
					String viewKey = this.questionIdPrefix + "_" + viewIndex;
					// The key reads like "qID_42__2" for service 42. viewIndex already counts this
					// question's separator and card, so the first visible question gets 2 and the
					// next 4.
					int viewId = Math.abs(viewKey.hashCode());
					String answerText = findAnswerValue(question, answers);
					
					if (preload && question.hasAutofillText()) {
						answerText = question.autofillText;
					}
					
					// The single-space marker of an empty answer is shown as an empty field.
					if (answerText == null || answerText.equals(space)) {
						answerText = "";
					}
					
					if (CollectFileView.isValidQuestionType(question.type)) {
						// A skipped question gets no view and no answer, but its separator and
						// card stay in the layout. Resetting preRequestedEdit keeps the next field
						// from turning an earlier one's action into Next.
						if (this.dialog.getOwnerActivity() == null) {
							// Without an owner activity the view can't be created
							preRequestedEdit = null;
							continue;
						}
						
						// context must be an Activity here; an embedded activity's parent is used
						// when it has one.
						Activity activity = ((Activity)context).getParent() != null ? 
								((Activity)context).getParent() : this.dialog.getOwnerActivity();
						CollectFileView layout = new CollectFileView(activity, question.id,
							question.type, question.decoderJson, this.mode);
						widget = layout;
						
						// Merged answers that cannot be edited only allow download.
						layout.setDownloadOnlyMode(onlyOne && !modifyQuestion);
						
						layout.setPadding(0, 0, 0, 0);
						layout.setAnswer(answerText);
						layout.setEditable(modifyQuestion);
					} else if (DropboxFileWidget.isMediaType(question.type)) {
						if (this.dialog.getOwnerActivity() == null) {
							// Without an owner activity the view can't be created
							preRequestedEdit = null;
							continue;
						}
						
						Activity activity = ((Activity)context).getParent() != null ? 
								((Activity)context).getParent() : this.dialog.getOwnerActivity();
						DropboxFileWidget widget1 = new DropboxFileWidget(activity, question.id,
							question.type);
						widget = widget1;
						
						widget1.setPadding(0, 0, 0, 0);
						widget1.setAnswer(answerText);
						widget1.setEditable(false);
					} else if (("barcode".equals(question.type)) || ("barcodenumeric".equals(question.type)) 
									|| ("barcodemultiline".equals(question.type))) {
						if (this.dialog.getOwnerActivity() == null) {
							// Without an owner activity the view can't be created
							preRequestedEdit = null;
							continue;
						}
						Activity activity = ((Activity)context).getParent() != null ? 
								((Activity)context).getParent() : this.dialog.getOwnerActivity();
						CollectBarcodeView seg = new CollectBarcodeView(activity, viewKey, question);
						seg.setAnswerText(answerText);
						seg.setEditable(modifyQuestion);
						editText = (EditText) seg.valueView;
						
						if (modifyQuestion) {
							applyNumericInput(question, editText);
						}

						if (!"barcodemultiline".equals(question.type)) {
							editText.setSingleLine();
							editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
						}
						widget = seg;
					} else if ("webcollect".equals(question.type) || "datasignature".equals(question.type) 
									|| "webimagecollect".equals(question.type) || "webvideocollect".equals(question.type)) {
						// The card padding moves onto the question text so the web view spans the
						// full card width.
						int webPadding = qaList.getPaddingLeft(); 
						qaList.setPadding(0, 0, 0, 0);
						ques.setPadding(webPadding, webPadding, webPadding, ques.getPaddingBottom());

						Context webContext = (context != null) ? context : dialog.getContext();
						
						LinkedList<String> items = question.answers;
						// The first answers entry holds the URL or markup the web view loads;
						// signature questions always load the built-in page.
						String url = (items == null || items.isEmpty()) ? "" : question.answers.getFirst();
						
						if ("datasignature".equals(question.type)) {
							url = "<curl>www://custom-questions/signature/index.html</curl>";
						}
						
						CRWebCollectView webview = new CRWebCollectView(webContext, viewId, url, MainActivities.currentInstance.activeService, 
																		this.mode, this.scanResult, this.extraInfo);
						widget = webview;
						
						webview.setParentDialog(this.dialog);
						if ("webimagecollect".equals(question.type)) {
							webview.setChooseType(FileChooserActivity.FileType.IMAGE);
						} else if ("webvideocollect".equals(question.type)) {
							webview.setChooseType(FileChooserActivity.FileType.VIDEO);
						}
						
						widget.setId(viewId);
						webview.fireAnswer(answerText);
						webview.setEditable(modifyQuestion);
					} else if ("gps".equals(question.type)) {
						widget = new LinearLayout(context1);
						widget.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						
						layoutParams = (LinearLayout) widget;
						layoutParams.setOrientation(LinearLayout.VERTICAL);
						widget.setId(viewId);
						widget.setTag(R.id.locationProviderWebview, "Location Unavailable.");

						// The current location is fetched only for editable fields, either on a
						// fresh form or in shared_submit when no location was stored; otherwise
						// the stored answer is shown.
						boolean performFetch = "shared_submit".equals(mode) && (answerText.trim().length() == 0);

						// Only editable new answers take the current location
						if (!modifyQuestion || (!preload && !performFetch)) {
							addLocationView(widget, answerText);
						} else {
							View pseudoWidget;
							LocationTracker fetcher = MainActivities.locationService;

							if (fetcher != null) {
								Location loc = fetcher.getLocationWithAddress();
								// collectAnswers reads this Location from the tag. Without a
								// tracker, the tag keeps the "Location Unavailable." text.
								widget.setTag(R.id.locationProviderWebview, loc);

								pseudoWidget = LocationTracker.createLocationView(context1, loc,
										        true, MainActivities.currentInstance.activeService, "question");
							} else {
								pseudoWidget = LocationTracker.createMessageView(context1,
										        "" + widget.getTag(R.id.locationProviderWebview));
							}
							layoutParams.addView(pseudoWidget);
						}
					} else if ("manual".equals(question.type) || "manualnumeric".equals(question.type) 
										|| "manualmultiline".equals(question.type)) {
						editText = new EditText(context1);
						widget = editText;
						
						if (!"manualmultiline".equals(question.type)) {
							editText.setSingleLine();
							editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
						}

						widget.setId(viewId);
						
						InputMethodManager imM = (InputMethodManager) context1.getSystemService(Context.INPUT_METHOD_SERVICE);
						imM.showSoftInput(widget, InputMethodManager.SHOW_FORCED);

						editText.setText(answerText);

						if (!modifyQuestion) {
							lockTextView(editText);
						} else {
							applyNumericInput(question, editText);
						}
					} else if ("option".equals(question.type)) {
						RadioGroup radioGroup = new RadioGroup(context1);
						widget = radioGroup;
										
						int index = 0;
						RadioButton btn;
						// Option, dropdown and checkbox questions need a non-null answers list.
						// IDs use viewKey plus the option index, as restoreRadioGroup and
						// restoreCheckboxes expect.
						for (String text : question.answers) {
							String keypair = viewKey + "_" + (index++);
							int viewId1 = Math.abs(keypair.hashCode());

							btn = new RadioButton(context1);
							// Allow the control to be clicked (i.e., the answer selected) only when the question is modifiable
							btn.setClickable(modifyQuestion);
							btn.setId(viewId1);
							btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							btn.setText(text);
							btn.setTextColor(context1.getResources().getColor(R.color.record_view_ans_text));
							radioGroup.addView(btn);
						}
						
						restoreRadioGroup(widget, answerText, question.answers, viewKey);
					} else if ("dropdown".equals(question.type)) {
						Spinner dropdown;
	
						// The styled spinner constructor needs API 21.
						if (Build.VERSION.SDK_INT >= 21) {
							dropdown = new Spinner(context1, null, 0, R.style.CR_Spinner, Spinner.MODE_DROPDOWN);
							widget = dropdown;
						} else {
							dropdown = new Spinner(context1);
							widget = dropdown;
						}

						widget.setId(viewId);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(context1,
								android.R.layout.simple_spinner_item, question.answers);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						((Spinner) widget).setAdapter(adapter);
						
						selectSpinnerItem(widget, answerText);
						widget.setEnabled(modifyQuestion);
						if (!modifyQuestion) {
							// Disabling greys the shown item, so each selection sets the default
							// text color again.
							dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
								@Override
								public void onItemSelected(AdapterView<?> parentView, 
										View selectedItemView, int position, long id) {
									
									// the selected item view is a TextView, lock it
									TextView textView = (TextView) parentView.getChildAt(0);
									if (textView != null) {
										lockTextView(textView);
									}
								}
	
								@Override
								public void onNothingSelected(AdapterView<?> parentView) { }
								
							});
						}
					} else if ("checkbox".equals(question.type)) {
						LinearLayout just = new LinearLayout(context1);
						widget = just;
						
						just.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						just.setOrientation(LinearLayout.VERTICAL);

						int index = 0;
						CheckBox cb;
						for (String text : question.answers) {
							String keypair = viewKey + "_" + (index++);
							int viewId1 = Math.abs(keypair.hashCode());

							cb = new CheckBox(context1);
							cb.setClickable(modifyQuestion);
							cb.setId(viewId1);
							cb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
							cb.setText(text);
							cb.setTextColor(context1.getResources().getColor(R.color.record_view_ans_text));
							just.addView(cb);
						}
						restoreCheckboxes(just, answerText, question.answers, viewKey);
					} else {
						// Unknown types get a locked field with a hint, and its empty text is
						// collected as a single space.
						widget = editText = new EditText(context1);
						editText.setHint("Cannot Answer");
						widget.setId(viewId);
						lockTextView(editText);
						// This field takes no part in keyboard focus handling
						editText = null;
					}
					
					this.answerViews.put(question, widget);
					
					widget.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					
					// Index 1 puts the answer under the question text at index 0; the deactivated
					// notice goes at index 2, below it.
					qaList.addView(widget, 1);
					
					// Show currently deactivated message to user when scan response is deactivated (hasScan false)
					if (!question.isHidden() && (question instanceof ScanAnswerItem) && (!((ScanAnswerItem)question).hasScan)) {
						TextView hasNoScanText = new TextView(context1);
						hasNoScanText.setText(R.string.scan_response_currently_deactivated);

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						int lm = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
								context1.getResources().getDisplayMetrics());
						lp.setMargins(0, lm, 0, lm / 2);
						hasNoScanText.setLayoutParams(lp);

						qaList.addView(hasNoScanText, 2);
					}
					
					qaList.setVisibility(question.isHidden() ? View.GONE : View.VISIBLE);
					
					// When the first visible question has no text field, the container takes focus
					// so it does not land on a later field.
					if (firstQuestion && editText == null) {
						target.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
						target.setFocusableInTouchMode(true);
						target.requestFocus();
					}
					
					boolean enableFocus = MainActivities.currentInstance != null && MainActivities.currentInstance.activeService != null 
							&& StringUtils.isNotBlank(MainActivities.currentInstance.activeService.autoFocusInput) 
							&& MainActivities.currentInstance.activeService.autoFocusInput.equalsIgnoreCase("1");

					if (editText != null) {
						boolean isPreSubmit = "pre_submit".equals(mode) || "shared_submit".equals(mode);
						
						// Only the first visible question gets automatic focus, and only in pre-
						// or shared-submit mode or when the service's autofocus setting is "1".
						if (firstQuestion && (isPreSubmit || enableFocus)) {
							requestFocusDelayed(editText);
						}
						
						if (preRequestedEdit != null) {
							// Each text field that follows another turns the previous one's action
							// into Next; the last one keeps Done or gets submit on Enter below.
							preRequestedEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
						}
					}
					
					// This is set on every visible question, so after the loop it holds the last
					// visible question's text field, or null.
					preRequestedEdit = editText;
					preRequestedQuestion = question;
				}
			}
			
			// The dialog can only be left when there is nothing to answer or in view-only mode
			this.dialog.setCancelable((this.answerViews.size() == 0) || ("show_asked_qna".equalsIgnoreCase(mode)));
			
			// Submit on Enter is added only outside merged mode and not to multi-line fields.
			// button here is the submit button looked up above; if it is null, nothing is
			// attached.
			if ((preRequestedEdit != null) && !onlyOne && "manualmultiline".equals(preRequestedQuestion.type)) {
				// no-op ... retain the IME Done UX
			} else if ((preRequestedEdit != null) && !onlyOne && "barcodemultiline".equals(preRequestedQuestion.type)) {
				// no-op ... retain the IME Done UX
			} else if (preRequestedEdit != null && !onlyOne) {
				setSubmitOnEnter(preRequestedEdit, listener, button);
			}

			View hackView = (View) dialog.findViewById(R.id.hackForSoftKeyboard);
			if (hackView != null) {
				hackView.setVisibility(View.GONE);
			}
			
			ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.questionsScroll);
			if (scrollView != null) {
				scrollView.scrollTo(0, 0);
			}
		} catch (Exception e) {
			// A failure leaves the form partly built; the fields below are still reset.
			Log.e("readr", "Trouble inflating Q&A!", e);
		}
		
		// Reset in case we've opened another questions set to fill
		this.extraInfo = null;
		this.mode = null;		
		this.scanResult = null;
	}

	// ----------------- Entry Points, Callers and Frontend Support -----------------------------
	
	/**
	 * Shows the valid-scan or invalid-scan questions of the active service.
	 * 
	 * @param dialog the modal dialog owning the Q/A form
	 * @param listener the click listener for the cancel and submit buttons
	 * @param mode the calling mode
	 * @param isValid "1" if the scan was valid
	 * @param scanId extra information for the scan
	 * @param context the calling context
	 */
	public void showResponseQuestions(Dialog dialog, View.OnClickListener listener, String mode, String isValid, String scanId, Context context) {
		LinkedList<Question> questions;
		String scope;
		
		// Both branches load the same list; only the scope differs. The arguments shift: scope
		// becomes the visibility mode, mode the calling mode, isValid the scan result and scanId
		// the extra information.
		if ((isValid != null) && isValid.equals("1")) {
			questions = getQuestions();
			scope = "valid_scan";
		} else {
			questions = getQuestions();
			scope = "invalid_scan";
		}
		
		this.buildQuestions(dialog, listener, scope, questions, MainActivities.currentInstance.activeService.id, null, mode, isValid, scanId, context);
	}
	
	/** 
	 * Shows the pre-submit questions of the active service.
	 * 
	 * @param dialog the modal dialog owning the Q/A form
	 * @param listener the click listener for the cancel and submit buttons
	 * @param mode the calling mode
	 * @param context the calling context
	 */
	public void showQuestions(Dialog dialog, View.OnClickListener listener, String mode, Context context) {
    	MainActivities activitiesLocal = MainActivities.currentInstance;
		this.buildQuestions(dialog, listener, "pre_submit", getQuestions(), activitiesLocal.activeService.id, null, mode, null, null, context);
	}

	/**
	 * Shows the shared-submit questions of the active service with the given answers.
	 * 
	 * @param dialog the modal dialog owning the Q/A form
	 * @param listener the click listener for the cancel and submit buttons
	 * @param answers the set of answers to present
	 * @param context the calling context
	 */
	public void showSharedAnswers(Dialog dialog, View.OnClickListener listener, LinkedHashMap<String, String> answers, Context context) {
    	MainActivities activitiesLocal = MainActivities.currentInstance;
		// The calling mode passed is the four-letter text "null", not a null reference.
		this.buildQuestions(dialog, listener, "shared_submit", getQuestions(), activitiesLocal.activeService.id, answers, "null", null, null, context);
	}

	// --------------------- Conversion and Data Transfer Methods --------------------------

	/**
	 * @return false if the form contains a web collect view, otherwise true.
	 */
	public boolean noWebCollectViews() {
		boolean retval = true;
	
		if ((this.answerViews != null) && (this.answerViews.size() > 0)) {
			for (Map.Entry<Question, View> entry : this.answerViews.entrySet()) {
				View view = (View) entry.getValue();
				if (view instanceof CRWebCollectView) {
					retval = false;
					break;
				}
			}
		}
		return retval;
	}
	
	/** 
	 * This method sets the question list to use in place of the active service's questions.
	 * 
	 * @param questions the list of questions to display in place of the standard set from the WebService
	 */
	public void setQuestions(LinkedList<Question> questions) {
		this.overrideQuestions = questions;
	}
	
	/**
	 * This method reads the answers from the answer views of the form into a map
	 * keyed "answers[<question ID>]". Empty answers are stored as a single space.
	 */
	public LinkedHashMap<String, String> collectAnswers() {
		LinkedHashMap<Question, View> answerCollection = this.answerViews;
		LinkedHashMap<String, String> answers = new LinkedHashMap<String, String>();
		
		if ((answerCollection != null) && (answerCollection.size() >= 1)) {
			LinkedList<Question> questions = getQuestions();
			
			// Widgets are looked up by the same question objects the form was built with, so this
			// list has to be the one used for the last build. Questions without a view are
			// skipped, and answers come out in question order.
			for (Question question : questions.toArray(new Question[0])) {
				View widget = answerCollection.get(question);
				String valu;
				String key;
				StringBuilder stateMap;
				
				if (widget == null) {
					continue;
				}
				
				// AnswerSource views are read first, ahead of the TextView and layout branches.
				if (widget instanceof AnswerSource) {
					valu = ((AnswerSource)widget).getAnswer();
					if ("".equals(valu)) {
						valu = space;
					}
					stateMap = new StringBuilder();
					key = stateMap.append("answers[").append(question.id).append("]").toString();
				} else if (!(widget instanceof TextView)) {
					// RadioGroup extends LinearLayout, so it must be tested before the
					// LinearLayout branch below, or a radio question would be read as a checkbox
					// container.
					if (widget instanceof RadioGroup) {
						RadioGroup group = (RadioGroup) widget;
						int id = group.getCheckedRadioButtonId();
						if (id != RadioGroup.NO_ID) {
							RadioButton selectedId = (RadioButton) group.findViewById(id);
							key = "answers[" + question.id + "]";
							valu = selectedId.getText().toString();
						} else {
							stateMap = new StringBuilder();
							key = stateMap.append("answers[").append(question.id).append("]").toString();
							valu = space;
						}
					} else if (!(widget instanceof Spinner)) {
						// A LinearLayout is either the location container, whose tag holds a
						// Location or a message string, or a checkbox container. Views of any
						// other kind are skipped and give no answer.
						if (widget instanceof LinearLayout) {
							if ("gps".equalsIgnoreCase(question.type)) {
								Object tag = widget.getTag(R.id.locationProviderWebview);
								if ((tag != null) && (tag instanceof Location)) {
									key = "answers[" + question.id + "]";
									valu = LocationTracker.toGeoUri((Location)tag);
								} else {
									key = "answers[" + question.id + "]";
									valu = "Location Unavailable.";
								}
							} else {
								// A checkbox question with nothing checked gets a single space.
								this.addCheckboxAnswers(question, (LinearLayout)widget, answers, space);
								continue;
							}
						} else {
							continue;
						}
					} else {
						Object object = ((Spinner)widget).getSelectedItem();
						if (object != null) {
							key = "answers[" + question.id + "]";
							valu = object.toString();
						} else {
							stateMap = new StringBuilder();
							key = stateMap.append("answers[").append(question.id).append("]").toString();
							valu = space;
						}
					}
				} else {
					valu = ((TextView)widget).getText().toString();
					if ("".equals(valu)) {
						valu = space;
					}
					
					stateMap = new StringBuilder();
					key = stateMap.append("answers[").append(question.id).append("]").toString();
				}
	
				answers.put(key, valu);
			}
		 }
		
		return answers;
	}

	/**
	 * This method validates the answers on the form: required questions must have
	 * an answer, file uploads must be ready and web collect answers must be valid.
	 * 
	 * @param synced whether file answers are checked for the synced state instead of the loaded state
	 * @param context provides context for the file checks
	 * @return the resource key for the message to display (or -1 if valid)
	 */
	public int validateAnswers(boolean synced, Context context) {
		LinkedHashMap<Question, View> answerCollection = this.answerViews;
		
		if ((answerCollection != null) && (answerCollection.size() >= 1)) {
			LinkedHashMap<String, String> answers = collectAnswers();
			
			// Checks run in form order, and the first failing question decides the message. The
			// array size is only a hint; toArray allocates a larger array when needed.
			for (Map.Entry<Question, View> entry : answerCollection.entrySet().toArray(new Map.Entry[answers.size()])) {
				Question question = (Question) entry.getKey();
				View widget = (View) entry.getValue();
				
				if (question.isRequired()) {
					String answer = answers.get("answers[" + question.id + "]");
					// collectAnswers stores a blank answer as a single space, and trim() empties
					// it here, so a blank required answer fails.
					boolean hasAnswer = (answer != null) && (answer.trim().length() > 0);
					if (!hasAnswer) {
						return R.string.scan_sharedqa_invalid_qna;
					}
				}
								
				if (widget instanceof CollectFileView) {
					// File and media answers must have finished transferring, checked against the
					// synced or loaded state.
					if (!OfflineDbQuery.isTransferComplete(answers.get("answers[" + question.id + "]"), synced)) {
						return R.string.db_upload_answer_not_ready;
					}
				}
				if (widget instanceof DropboxFileWidget) {
					DropboxLink.SyncState state = (synced ? DropboxLink.SyncState.SYNCED : DropboxLink.SyncState.LOADED);
					if (!DropboxLink.isReady(answers.get("answers[" + question.id + "]"), state, context)) {
						return R.string.db_upload_answer_not_ready;
					}
				}
				if (widget instanceof CRWebCollectView) {
					if (!((CRWebCollectView)widget).checkAnswerValid()) {
						return R.string.scan_sharedqa_invalid_qna;
					}
				}
			}
		}
		
		return -1;
	}
	
	/** 
	 * Returns the override questions if set, otherwise the questions merged during
	 * the last form build, otherwise the questions of the active service.
	 * 
	 * @return the list of questions that are being handled by self given the current state
	 */
	public LinkedList<Question> getQuestions() {
		// Precedence is the override list, then the last merge, then the active service; the last
		// needs an active service.
		return (this.overrideQuestions == null) ? 
				(this.loadedQuestions == null) ? MainActivities.currentInstance.activeService.questions : this.loadedQuestions : this.overrideQuestions;
	}
}
