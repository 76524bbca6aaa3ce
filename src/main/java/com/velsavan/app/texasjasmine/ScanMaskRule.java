/*
 * Holds one scan rule read from XML: attributes give validity, add_value and priority, and the
 * child elements rule and message give the mask and its text. A value matches when it fits the
 * mask position by position, with '?' matching any character, or when the rule is written as
 * <regex>…</regex> and that pattern finds a match.
 */
package com.velsavan.app.texasjasmine;

import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScanMaskRule {

    String maskText;
    String validity;
    String message;
    boolean addValue;
    boolean highPriority;
    RegexReplacer regexMask;
    private char[] maskChars;

    /**
     * Starts on the rule's start tag and consumes events until the end tag named ruleTag or the
     * end of the document; nextText reads each child's text.
     */
    public ScanMaskRule(XmlPullParser parser, String ruleTag)
            throws IOException, XmlPullParserException {

        String maskRegex = null;
        String validity = parser.getAttributeValue(parser.getNamespace(), "validity");
        String addValue = parser.getAttributeValue(parser.getNamespace(), "add_value");
        String priority = parser.getAttributeValue(parser.getNamespace(), "priority");
        String message = null;

        int event = parser.getEventType();
        // keep going until we reach the closing tag for the Rule
        while (!(event == XmlPullParser.END_TAG && ruleTag.equals(parser.getName()))
                && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && "rule".equals(parser.getName())) {
                maskRegex = parser.nextText();
            } else if (event == XmlPullParser.START_TAG && "message".equals(parser.getName())) {
                message = parser.nextText();
            }
            event = parser.next();
        }

        init( maskRegex, validity, message, "1".equals(addValue), "1".equals(priority) );
    }

    /**
     * addValue and priority arrive true only for an attribute of "1". A blank rule leaves an empty
     * mask, which matches every non-null value.
     */
    private void init(String rule, String validity, String message, boolean addValue, boolean priority ){
        maskText = rule != null && rule.trim().length() != 0 ? rule : "";
        maskChars = maskText.toCharArray();
        this.validity = validity == null ? "-1" : validity;
        this.message = message == null ? "" : message;
        this.addValue = addValue;
        this.highPriority = priority;
        String regex = extractRegex(rule);
        regexMask = regex == null ? null : new RegexReplacer(regex, "$0");
    }

    /**
     * The lengths must agree unless the mask is empty. Example: "AB??" matches "AB12" but not
     * "AC12" or "AB1".
     */
    public static boolean matchesMask(char[] maskText, String targetValue){
        if( targetValue == null || (maskText.length != 0 && maskText.length != targetValue.length())) return false;

        char[] match = targetValue.toCharArray();
        for( int i = 0; i < maskText.length; i++ ){
            if( maskText[i] != '?' && maskText[i] != match[i] ){
                return false;
            }
        }

        return true;
    }

    /**
     * The tags are checked ignoring case; 7 and 8 are the lengths of "<regex>" and "</regex>".
     */
    private static String extractRegex(String text){
        if( text != null && text.toLowerCase().startsWith("<regex>") && text.toLowerCase().endsWith("</regex>")){
            try {
                return text.substring(7, text.length() - 8);
            } catch (Exception e ){
                Log.e("readr", "Problem with ScanMask REGEX matching", e);
            }
        }
        return null;
    }

    public boolean matches(String val){
        return matchesMask(maskChars, val) || regexMask != null && regexMask.hasMatch(val);
    }
}
