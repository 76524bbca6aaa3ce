/*
 * Holds one form question read from XML. The constructor takes attributes from the current start
 * tag, then walks the child elements up to the matching end tag, collecting the text, a JSON
 * decoder config and the answers. Each answer goes through addAnswer, which can also set the
 * autofill text from answers flagged as autofill. merge fills this question's gaps from another
 * question, and the boolean accessors turn the raw string flags into booleans through
 * AppSettings.parseFlag.
 */
package com.velsavan.app.texasjasmine;

import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Question {
    String id;
    String type;
    String condition;
    String text;
    /**
     * required, readonly and hidden stay raw attribute strings; isRequired, isReadonly and
     * isHidden interpret them.
     */
    String required;
    LinkedList<String> answers;
    String autofillText;
    String externalId;
    JSONObject decoderJson;
    String decoderConfig;
    String readonly;
    String hidden;

    {
        id = null;
        text = null;
        type = null;
        readonly = null;
        hidden = null;
        condition = null;
        required = null;
        autofillText = null;
        externalId = null;
        // answers is the only field given a non-null starting value, so addAnswer and toString use
        // it without a null check.
        answers = new LinkedList<>();
    }

    public Question() {
    }

    /**
     * Expects the parser on the question's start tag. The type argument is that tag's name and
     * ends the loop, while this.type comes from the type attribute. Reading stops at the matching
     * end tag or at the end of the document.
     */
    public Question( XmlPullParser xpp, String type) throws IOException, XmlPullParserException{
        this();
        this.id = xpp.getAttributeValue(xpp.getNamespace(), "id");
        // this.type must be set before the loop, because addAnswer checks it for each answer.
        this.type = xpp.getAttributeValue(xpp.getNamespace(), "type");
        this.condition = xpp.getAttributeValue(xpp.getNamespace(), "condition");
        this.required = xpp.getAttributeValue(xpp.getNamespace(), "required");
        this.externalId = xpp.getAttributeValue(xpp.getNamespace(), "external_id");
        this.readonly = xpp.getAttributeValue(xpp.getNamespace(), "readonly");
        this.hidden = xpp.getAttributeValue(xpp.getNamespace(), "hidden");
        int eventType = xpp.getEventType();
        while (!(eventType == XmlPullParser.END_TAG && type.equals(xpp.getName())) && eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && "text".equals(xpp.getName())) {
                this.text = xpp.nextText();
            } else if (eventType == XmlPullParser.START_TAG && "config".equals(xpp.getName())) {
                this.parseDecoderConfig(xpp.nextText());
            } else if (eventType == XmlPullParser.START_TAG && "answer".equals(xpp.getName())) {
                // The attribute is read before nextText, since attributes are only available while
                // the parser sits on the start tag.
                String autofillText = xpp.getAttributeValue(xpp.getNamespace(), "autofill");
                this.addAnswer(xpp.nextText(), autofillText);
            }
            eventType = xpp.next();
        }
    }

    private void addAnswer(String answer, String autofill) {
        answers.add(answer);
        // When the flag is set, the answer becomes the autofill text. For media types the
        // normalized link form is stored; if the link fails to parse, the autofill text stays
        // unchanged, although the raw answer is already in answers.
        if (AppSettings.parseFlag(autofill)) {
            if (DropboxFileWidget.isMediaType(type)) {
                DropboxLink link = new DropboxLink();
                if (!link.parseLink(answer)) {
                    return;
                }
                answer = link.toString();
            }
            else if (hasAutofillText() && "checkbox".equalsIgnoreCase(type))
                answer = autofillText + "|^|" + answer;
            this.autofillText = answer;
        }
    }


    /**
     * Adds q1's answers that are not already present, passing them as non-autofill. It takes q1's
     * type unconditionally and copies the other fields only where this question's value is null.
     * The decoder config is re-parsed from q1's JSON text, so decoderConfig is rebuilt as well.
     */
    void merge(Question q1) {
        if (q1 == null)
            return;
        // Merge answers
        for (String answer : q1.answers) {
            // Only add it if not already there
            if (!answers.contains(answer))
                addAnswer(answer, "0");
        }
        // Copy over the type and any null fields
        type = q1.type;
        if (text == null)
            text = q1.text;
        if (condition == null)
            condition = q1.condition;
        if (required == null)
            required = q1.required;
        if (externalId == null)
            externalId = q1.externalId;
        if (readonly == null)
            readonly = q1.readonly;
        if (hidden == null)
            hidden = q1.hidden;
        if (autofillText == null)
            autofillText = q1.autofillText;
        if (decoderJson == null && q1.decoderJson != null)
            this.parseDecoderConfig(q1.decoderJson.toString());
    }

    public boolean hasAutofillText() {
        return autofillText != null && autofillText.length() > 0;
    }

    public boolean isHidden() {
        return AppSettings.parseFlag(this.hidden);
    }

    public boolean isReadonly() {
        return AppSettings.parseFlag(this.readonly);
    }

    public boolean isRequired() {
        return AppSettings.parseFlag(required);
    }

    /**
     * A parse failure is logged and leaves both decoder fields as they were. decoderConfig is only
     * set when a decoder_config object exists.
     */
    void parseDecoderConfig(String json) {
        try {
            decoderJson = new JSONObject(json);
            JSONObject conf = decoderJson.optJSONObject("decoder_config");
            if (conf != null)
                decoderConfig = conf.toString();
        }
        catch (Exception ex) {
            Log.e("readr", "Bad question config", ex);
        }
    }

    @Override
    public String toString() {
        // The answers part is left out when the list is empty.
        return "Question[id=" + id + ", type=" + type + ", condition=" + condition + ", text=" + text + (
                this.answers.size() == 0 ? "" : ", answers=" + answers
        ) + ", autofillText=" + this.autofillText + ", readonly=" + this.readonly + ", hidden=" + this.hidden + "]";
    }


}
