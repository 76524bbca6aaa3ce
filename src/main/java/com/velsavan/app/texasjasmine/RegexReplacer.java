/*
 * Holds one compiled pattern and a replacement prepared by CustomWebView. hasMatch() tests a
 * string, and replaceMatches() replaces every occurrence but returns null when nothing matches, so
 * callers can tell that nothing changed.
 */
package com.velsavan.app.texasjasmine;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexReplacer {
    Pattern pattern;
    String replacement;

    public RegexReplacer(String pattern, String replacementString) {
        compile(pattern, replacementString);
    }

    private void compile(String pattern, String replacementString) {
        try {
            // A blank or whitespace-only pattern becomes the empty regex, which matches at every
            // position, so hasMatch() is true for any input.
            if (pattern == null || pattern.trim().length() == 0) {
                pattern = "";
            }
            this.pattern = Pattern.compile(pattern);
            if (replacementString == null) {
                replacementString = "";
            }
            this.replacement = replacementString;
            this.replacement = CustomWebView.prepareReplacement(this.replacement);
        } catch (Exception ex) {
            Log.e("readr", "Failed to compile CodeReplace pattern.", ex);
            // With a null pattern both methods reach their catch blocks and give false or null.
            this.pattern = null;
        }
    }

    public boolean hasMatch(String html) {
        try {
            return this.pattern.matcher(html).find();
        } catch (Exception ex) {
            Log.e("readr", "RegEx hasMatch check failed!", ex);
            return false;
        }
    }

    public String replaceMatches(String html) {
        try {
            Matcher matcher = this.pattern.matcher(html);
            if (matcher.find()) {
                return matcher.replaceAll(this.replacement);
            }
        } catch (Exception ex) {
            Log.e("readr", "RegEx replaceMatches failed!", ex);
        }
        // Null means either that there was no match or that an error occurred.
        return null;
    }
}
