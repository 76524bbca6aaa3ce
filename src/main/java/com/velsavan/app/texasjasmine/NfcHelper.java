package com.velsavan.app.texasjasmine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

/**
 * A helper class to performing NFC operations. Must be created via
 * {@link #NfcHelper(Activity)}.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class NfcHelper {

    /**
     * A simple container for the result of a NFC Forum Text Record.
     */
    static class TextRecord {

        /**
         * Only parseTextRecord fills encoding and languageCode from the record. parseText stores
         * the literal labels shown there.
         */
        String encoding;
        String languageCode;
        String text;

        public TextRecord(String encoding, String languageCode, String text) {
            this.encoding = encoding;
            this.languageCode = languageCode;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
    // NDEF
    /**
     * URI identifier codes and the prefixes they expand to in well-known URI
     * records.
     */
    private static final LinkedHashMap<Byte, String> NDEF_PREFIXES = new LinkedHashMap<Byte, String>();


    private static final byte[] EMPTY_PAYLOAD = {};

    static String RESET_MARKER = "$reset$";
    static String DEFAULT_COUNT = "100";
    static String UPDATE_PREFIX = "NFC Tag Update: ";
    /**
     * Holds a parsed URI record together with the prefix it was expanded with.
     */
    static class UriRecord {

        /**
         * prefix is null for absolute URI records, which carry no identifier code.
         */
        private final Uri uri;
        private final String prefix;

        private UriRecord(String prefix, Uri uri) {
            this.uri = uri;
            this.prefix = prefix;
        }

        @Override
        public String toString() {
            return uri.toString();
        }
    }

    /**
     * Each entry is the string form of the first record of each message, one per line, so three
     * messages give three lines. A message that fails to convert is logged and left out.
     */
    static class SmartPosterRecord {
        LinkedList<NdefMessage> records;
        String text = "";

        public SmartPosterRecord(LinkedList<NdefMessage> records) {
            this.records = records;
            for (int i = 0; i < records.size(); i++) {
                try {
                    text = text + ((i > 0) ? "\n" : "")
                            + NfcHelper.payloadToString(records.get(i).getRecords()[0]);
                } catch (Exception e) {
                    Log.e("nfc", "SmartPosterRecord Constructor Trouble", e);
                }
            }

        }

        @Override
        public String toString() {
            return text;
        }
    }


    static {
        // Keyed by the first payload byte of a well-known URI record. Codes above 0x23 have no
        // entry, so get returns null for them.
        NDEF_PREFIXES.put((byte) 0x00, "");
        NDEF_PREFIXES.put((byte) 0x01, "http://www.");
        NDEF_PREFIXES.put((byte) 0x02, "https://www.");
        NDEF_PREFIXES.put((byte) 0x03, "http://");
        NDEF_PREFIXES.put((byte) 0x04, "https://");
        NDEF_PREFIXES.put((byte) 0x05, "tel:");
        NDEF_PREFIXES.put((byte) 0x06, "mailto:");
        NDEF_PREFIXES.put((byte) 0x07, "ftp://anonymous:anonymous@");
        NDEF_PREFIXES.put((byte) 0x08, "ftp://ftp.");
        NDEF_PREFIXES.put((byte) 0x09, "ftps://");
        NDEF_PREFIXES.put((byte) 0x0A, "sftp://");
        NDEF_PREFIXES.put((byte) 0x0B, "smb://");
        NDEF_PREFIXES.put((byte) 0x0C, "nfs://");
        NDEF_PREFIXES.put((byte) 0x0D, "ftp://");
        NDEF_PREFIXES.put((byte) 0x0E, "dav://");
        NDEF_PREFIXES.put((byte) 0x0F, "news:");
        NDEF_PREFIXES.put((byte) 0x10, "telnet://");
        NDEF_PREFIXES.put((byte) 0x11, "imap:");
        NDEF_PREFIXES.put((byte) 0x12, "rtsp://");
        NDEF_PREFIXES.put((byte) 0x13, "urn:");
        NDEF_PREFIXES.put((byte) 0x14, "pop:");
        NDEF_PREFIXES.put((byte) 0x15, "sip:");
        NDEF_PREFIXES.put((byte) 0x16, "sips:");
        NDEF_PREFIXES.put((byte) 0x17, "tftp:");
        NDEF_PREFIXES.put((byte) 0x18, "btspp://");
        NDEF_PREFIXES.put((byte) 0x19, "btl2cap://");
        NDEF_PREFIXES.put((byte) 0x1A, "btgoep://");
        NDEF_PREFIXES.put((byte) 0x1B, "tcpobex://");
        NDEF_PREFIXES.put((byte) 0x1C, "irdaobex://");
        NDEF_PREFIXES.put((byte) 0x1D, "file://");
        NDEF_PREFIXES.put((byte) 0x1E, "urn:epc:id:");
        NDEF_PREFIXES.put((byte) 0x1F, "urn:epc:tag:");
        NDEF_PREFIXES.put((byte) 0x20, "urn:epc:pat:");
        NDEF_PREFIXES.put((byte) 0x21, "urn:epc:raw:");
        NDEF_PREFIXES.put((byte) 0x22, "urn:epc:");
        NDEF_PREFIXES.put((byte) 0x23, "urn:nfc:");
    }

    /**
     * Known record types map to their constant names. Any other type, such as a MIME type, is
     * decoded from its bytes with the platform default charset, and parseText and
     * findPassWalletBarcode compare that text.
     */
    private static String typeName(byte[] type) {
        if (Arrays.equals(type, NdefRecord.RTD_ALTERNATIVE_CARRIER)) {
            return "RTD_ALTERNATIVE_CARRIER";
        } else if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_CARRIER)) {
            return "RTD_HANDOVER_CARRIER";
        } else if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_REQUEST)) {
            return "RTD_HANDOVER_REQUEST";
        } else if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_SELECT)) {
            return "RTD_HANDOVER_SELECT";
        } else if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER)) {
            return "RTD_SMART_POSTER"; //"Sp"
        } else if (Arrays.equals(type, NdefRecord.RTD_TEXT)) {
            return "RTD_TEXT"; //"T"
        } else if (Arrays.equals(type, NdefRecord.RTD_URI)) {
            return "RTD_URI"; //"U"
        } else {
            return new String(type);
        }
    }

    // EO NDEF
    Activity activity;
    /**
     * Null on devices without NFC. enableDispatch and disableDispatch then do nothing.
     */
    private NfcAdapter adapter;
    private PendingIntent pendingIntent;
    /**
     * Null filters and tech lists make foreground dispatch deliver every tag to this activity.
     */
    private IntentFilter[] intentFilters;
    private NdefMessage lastMessage = null;

    private String[][] techLists;

    /**
     * Creates a NFC helper for the specified {@link Activity}.
     *
     * @param activity the activity to enable NFC on
     */
    public NfcHelper(Activity activity) {
        this.activity = activity;
    }



    static void showNfcStatus(Context context) {
        if (context != null) {
            int rid = R.string.nfc_ready_to_scan;
            // Support is checked first because isNfcEnabled is also false when there is no
            // adapter.
            if (!isNfcSupported(context)) {
                rid = R.string.nfc_no_support;
            } else if (!isNfcEnabled(context)) {
                rid = R.string.nfc_turned_off;
            }
            Toast toast = Toast.makeText(context, rid, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }


    /**
     * A quick convenience check to avoid expensive operations if no tag exists.
     *
     * @param intent
     * @return
     */
    public static boolean hasTag(Intent intent) {
        return intent != null && intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) != null;
    }

    /**
     * Checks if the {@link Intent} is a NFC tag discovered message.
     *
     * @param intent the intent to check
     * @return {@code true} if the intent is a {@link
     * NfcAdapter#ACTION_TECH_DISCOVERED}, {@link NfcAdapter#ACTION_TAG_DISCOVERED} or
     * a {@link NfcAdapter#ACTION_NDEF_DISCOVERED} action, {@code false} otherwise
     */
    public static boolean isNfcIntent(Intent intent) {
        boolean result = false;
        if (intent != null) {
            String action = intent.getAction();
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isNfcEnabled(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return (nfcAdapter != null && nfcAdapter.isEnabled());
    }

    public static boolean isNfcSupported(Context context) {
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    private static void showNotSupported(Activity activity) {
        Toast.makeText(activity, R.string.nfc_not_supported_error, Toast.LENGTH_LONG).show();
    }

    static private String payloadToString(NdefRecord curRecord) {
        String r = null;
        if (curRecord != null) {
            byte[] payload = curRecord.getPayload();
            // Each parser returns null for record types it does not handle, so the first match
            // wins in this order: well-known text, URI, MIME text, smart poster. Anything else
            // falls back to the raw payload as UTF-8. Only a null record yields null.
            Object ndefData = NfcHelper.parseTextRecord(curRecord);
            if (ndefData == null) {
                ndefData = NfcHelper.parseUri(curRecord);
            }
            if (ndefData == null) {
                ndefData = NfcHelper.parseText(curRecord);
            }
            if (ndefData == null) {
                ndefData = NfcHelper.parseSmartPoster(curRecord);
            }
            if (ndefData == null) {
                try {
                    r = new String(payload, "UTF-8");
                } catch (UnsupportedEncodingException eUTF8) {
                    r = new String(payload);
                }
            } else {
                r = ndefData.toString();
            }
        }
        return r;
    }

    public static void openNfcSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } catch (Exception e) {
            Toast toast = Toast.makeText(activity, R.string.nfc_no_wireless_settings,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }


    /*
     * NDEF methods
     */
    private static UriRecord parseAbsoluteUri(NdefRecord record) {
        byte[] payload = record.getType();
        // An absolute URI record carries the whole URI in its type field, with no identifier byte.
        Uri uri = Uri.parse(new String(payload, Charset.forName("UTF-8")));
        return new UriRecord(null, uri);
    }

    public static TextRecord parseText(NdefRecord record) {
        if (record != null && record.getTnf() == NdefRecord.TNF_MIME_MEDIA
                && typeName(record.getType()).toLowerCase().startsWith("text/")) {
            try {
                byte[] payload = record.getPayload();
                // MIME text records have no status byte, so the whole payload is the text, decoded
                // with the platform default charset.
                return new TextRecord("textEncoding", "languageCode", new String(payload));
            } catch (Exception e) {
                String message = TextRecord.class.getSimpleName() + " Parsing Failure!!";
                Log.e("nfc", message, e);
            }
        }
        return null;
    }

    /**
     * A smart poster's payload is itself a run of NDEF records. They are parsed together as one
     * message and each is wrapped in its own single-record message. Returns null if the nested
     * records cannot be parsed.
     */
    private static SmartPosterRecord parseSmartPoster(NdefRecord record) {
        if (record != null && record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER)) {
            try {
                byte[] payload = record.getPayload();

                LinkedList<NdefMessage> records = new LinkedList<NdefMessage>();
                for (NdefRecord nested : new NdefMessage(payload).getRecords()) {
                    records.add(new NdefMessage(new NdefRecord[]{nested}));
                }

                return new SmartPosterRecord(records);
            } catch (Exception e) {
                String message = SmartPosterRecord.class.getSimpleName() + " Parsing Failure!!";
                Log.e("nfc", message, e);
            }
        }
        return null;
    }

    public static TextRecord parseTextRecord(NdefRecord record) {
        if (record != null && record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            try {
                byte[] payload = record.getPayload();

                // In the status byte, bit 7 (0200) selects UTF-16 when set, and the low six bits
                // (0077) give the language code length. Example: status 0x02 followed by "en"
                // gives UTF-8, language "en", and text starting at index 3.
                String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
                int languageCodeLength = payload[0] & 0077;
                String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");

                String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1,
                        textEncoding);
                return new TextRecord(textEncoding, languageCode, text);
            } catch (Exception e) {
                String message = TextRecord.class.getSimpleName() + " Parsing Failure!!";
                Log.e("nfc", message, e);
            }
        }
        return null;
    }

    /**
     * Parses a well-known or absolute URI record.
     *
     * @param record
     * @return the URI record or null if it wasn't a URI
     */
    public static UriRecord parseUri(NdefRecord record) {
        // Other TNFs return null. record must not be null here.
        switch (record.getTnf()) {
            case NdefRecord.TNF_WELL_KNOWN:
                return parseWellKnownUri(record);

            case NdefRecord.TNF_ABSOLUTE_URI:
                return parseAbsoluteUri(record);
        }
        return null;
    }

    /**
     * Represents the value of URI NDEF records that matched TNF_WELL_KNOWN
     *
     * @param record
     * @return
     */
    private static UriRecord parseWellKnownUri(NdefRecord record) {
        // Well-known records of other types, such as text, return null so the caller can try the
        // next parser.
        if (!Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
            return null;
        }
        byte[] payload = record.getPayload();

        if (payload.length == 0 || !NDEF_PREFIXES.containsKey(payload[0])) {
            return null;
        }
        String prefix = NDEF_PREFIXES.get(payload[0]);
        byte[] prefixBytes = prefix.getBytes(Charset.forName("UTF-8"));
        byte[] fullUri = Arrays.copyOfRange(payload, 1, payload.length);
        byte[] joinedUri = new byte[prefixBytes.length + fullUri.length];

        System.arraycopy(prefixBytes, 0, joinedUri, 0, prefixBytes.length);
        System.arraycopy(fullUri, 0, joinedUri, prefixBytes.length, fullUri.length);
        Uri uri = Uri.parse(new String(joinedUri, Charset.forName("UTF-8")));

        return new UriRecord(prefix, uri);

    }

    /**
     * Returns the payload of the first record whose type matches this MIME type, ignoring case,
     * decoded with the platform default charset. Returns null if none matches.
     */
    private static String findPassWalletBarcode(NdefRecord[] records) {
        if (records != null) {
            for (NdefRecord record : records) {
                if ("application/vnd.com.attidomobile.passwallet.barcode"
                        .equalsIgnoreCase(typeName(record.getType()))) {
                    return new String(record.getPayload());
                }
            }
        }

        return null;
    }

    private List<String> readNdef(Tag tag, LinkedHashMap<String, String> nfcProperties) {
        // Returns null when the tag has no NDEF technology, holds no message, or the read throws.
        // A matching barcode record short-circuits to that single value; otherwise every record is
        // converted.
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            return null;
        }
        LinkedList<String> readValues = null;
        String bc;
        try {

            // The message cached at discovery is used when present, which avoids a connect.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();

            if (ndefMessage == null) {
                // Set before connecting and overwritten after a successful read, so the stored
                // value shows whether the reconnect read completed.
                nfcProperties.put("nfc_ndef_no_cache", "Reconnect required.");
                if (!ndef.isConnected()) {
                    ndef.connect();
                }
                ndefMessage = ndef.getNdefMessage();
                nfcProperties.put("nfc_ndef_no_cache", "Msgs read on reconnect.");
                ndef.close();
            }

            if (ndefMessage == null) {
                return null;
            }
            NdefRecord[] records = ndefMessage.getRecords();
            try {
                bc = findPassWalletBarcode(records);
                if (bc != null) {
                    nfcProperties.put("nfc_ndef_type", "passwallet.barcode");

                    return Collections.singletonList(bc);
                }
                nfcProperties.put("nfc_ndef_type", ndef.getType());
            } catch (Exception e) {
                Log.e("nfc", "ERROR collecting NFC props", e);
                nfcProperties.put("nfc_error", "readAsNdef: " + e.toString().replace(',', '_'));
            }

            readValues = parseRecords(records);


        } catch (Exception e) {
            Log.e("nfc", "NFC Trouble", e);
            nfcProperties.put("nfc_ndef_error2", "" + e.toString().replace(',', '_'));

        }
        return readValues;
    }

    private List<String> readTagNdef(Tag tag, LinkedHashMap<String, String> nfcProperties) {

        return readNdef(tag, nfcProperties);
    }

    /**
     * Only ACTION_TAG_DISCOVERED intents are read. The first message with at least one record is
     * used; otherwise this returns null.
     */
    private LinkedList<String> readIntentNdef(Intent intent,
            LinkedHashMap<String, String> nfcProperties) {

        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {

            NdefMessage[] messages = null;
            // The instanceof test guards the cast, since the extra can be a Parcelable[] that is
            // not an NdefMessage[]. It is also false when the extra is missing.
            if (intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES) instanceof NdefMessage[]) {
                messages = (NdefMessage[]) intent
                        .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

                if (messages != null && messages.length >= 1) {
                    for (NdefMessage message : messages) {
                        NdefRecord[] records = message.getRecords();
                        if (records != null && records.length > 0) {
                            return parseRecords(records);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Determine the UID or NDEF value to return. Adds to props as necessary.
     * This method may adjust the default value based on the current service's
     * configuration.
     *
     * @param activeService
     * @param rawUid
     * @param rawNdef
     * @param tagProperties <b>Mutable</b>
     * @return
     */
    private String resolveTagValue(AppSettings activeService, String rawUid, String rawNdef,
            LinkedHashMap<String, String> tagProperties) {
        // With an active service the UID is always recorded. uidMode returns the UID. storeTagData
        // also returns the UID but keeps the NDEF value under nfc_tag_data. Otherwise the NDEF
        // value is returned, or the UID when it is null. Example: storeTagData with NDEF "A1"
        // returns the UID and stores nfc_tag_data=A1.
        String r = rawNdef;
        if (activeService != null) {
            tagProperties.put("nfc_tag_uid", rawUid);
            if (activeService.nfcUidOnly) {
                r = rawUid;
            } else if (activeService != null && activeService.nfcUidWithContent) {
                tagProperties.put("nfc_tag_data", rawNdef);
                r = rawUid;
            }
        }

        if (r == null) {
            r = rawUid;
        }
        return r;
    }

    private LinkedList<String> parseRecords(NdefRecord[] records) {
        // Never returns null. Null input gives an empty list, and records that convert to null are
        // dropped.
        LinkedList<String> resultData = new LinkedList<String>();
        if (records != null) {
            for (NdefRecord curRecord : records) {
                String interptedScanData = payloadToString(curRecord);
                if (interptedScanData != null) {
                    resultData.add(interptedScanData);
                }
            }
        }
        return resultData;
    }

    /**
     * Initializes the NFC dispatch overrides.
     *
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) {
        adapter = NfcAdapter.getDefaultAdapter(activity);
        int flags;
        // From Android 12 on, a PendingIntent must declare its mutability. It has to be mutable so
        // the system can fill in the tag extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        pendingIntent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                flags);

        intentFilters = null;
        techLists = null;
    }

    /**
     * If the specified intent is a NFC intent, then the intent will be consumed
     * and a scan request will happen in a background thread.
     *
     * @param intent the intent to check
     * @return {@code true} if the NFC intent was consumed, {@code false}
     * otherwise
     */
    public boolean handleIntent(final Intent intent) {
        if (!isNfcIntent(intent)) {
            return false;
        }
        Activity currentActivity = activity;
        if (currentActivity instanceof ActivityGroup) {
            // if we have an activity group we want the actual activity that launched
            currentActivity = ((ActivityGroup) currentActivity)
                    .getLocalActivityManager()
                    .getCurrentActivity();
        }

        boolean onScanTab = currentActivity instanceof ScanActivity || currentActivity instanceof SearchActivity;
        int ridToast = R.string.global_goto_scan_tab;

        AppSettings activeService = MainActivities.currentInstance.activeService;
        // A service that disables scanning overrides the tab check and changes the toast text.
        if (activeService != null && activeService.blockNfcScan) {
            onScanTab = false;
            ridToast = R.string.nfc_scanning_not_allowed;
        }

        if (onScanTab) {
            final Activity target = currentActivity;
            // The tag is read off the UI thread because connecting to and reading an NDEF tag
            // blocks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processTag(target, intent);
                }
            }).start();
        } else {
            Toast toast = Toast.makeText(currentActivity, ridToast, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        // True is returned for every NFC intent, even when only a toast is shown, so the caller
        // treats it as consumed.
        return true;
    }

    /**
     * Disables all NFC activity dispatch for our activity.
     */
    public void disableDispatch() {

        if (adapter == null) {
            return;
        }
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * Enables all NFC activity dispatch overrides on the active user specified
     * {@link Activity}.
     */
    public void enableDispatch() {

        if (adapter == null) {
            return;
        }
        adapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
    }

    /**
     * Reads the value of the tag carried by the intent and passes it on as an
     * NFC scan.
     *
     * @param activity activity that receives the scan
     * @param intent {@link Intent} that carries the tag
     */
    public void processTag(Activity activity, Intent intent) {
        Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            if (activity != null) {
                // processTag runs on a background thread started by handleIntent, so the toast is
                // posted to the UI thread.
                activity.runOnUiThread(() -> showNotSupported(activity));
            }
            return;
        }

        LinkedHashMap<String, String> nfcProperties= new LinkedHashMap<String, String>();
        String tagId = CryptoUtils.toHex(tag.getId());

        String[] techList = tag.getTechList();
        String techString = "";
        for (String tech : techList) {
            techString += " " + tech;
        }
        nfcProperties.put("nfc_tech_list", techString.trim());

        ScanEngine2.ScanSource crcSource= ScanEngine2.ScanSource.NFC_READ;
        AppSettings activeService= MainActivities.currentInstance.activeService;
        TagScanConfig.ValueSource nfcTagValues;
        if (activeService != null && activeService.nfcConfig != null) {    //Use the configured value source if gestureSettings exist
            nfcTagValues= activeService.nfcConfig.getValueSource();     //HEX or NDEF message
        }else if (activeService != null && activeService.nfcUidOnly){  //Without gestureSettings, uidMode selects HEX
            nfcTagValues= TagScanConfig.ValueSource.UID;
        } else
            nfcTagValues= TagScanConfig.ValueSource.NDEF;     //Default to the NDEF message if the tag contains it

        //Based on the nfcTagValues to decide if it is NDEF or UID
        String rawBarcodeValue= tagId;      //Default to UID
        if (nfcTagValues!=TagScanConfig.ValueSource.UID) {  //Only get NDEF message if value source is not only UID
            List<String> payLoadValues= readTagNdef(tag, nfcProperties);

            if (payLoadValues == null) {    //Check to see if there is any data to be read
                // The intent's messages are tried only when the tag read gave null. An empty list
                // from the tag does not fall back.
                payLoadValues = readIntentNdef(intent, nfcProperties);
            }

            // With no values the UID stays. NDEF_ALL sends every value as a JSON array such as
            // ["a","b"]; other sources send only the first.
            if (payLoadValues != null && payLoadValues.size()>0){
                //We will start with either a JSON encoded array of the data or a single string value of the data
                rawBarcodeValue= nfcTagValues==TagScanConfig.ValueSource.NDEF_ALL ? new JSONArray(payLoadValues).toString() : payLoadValues.get(0);  

            }
        }

        String barcodeData = resolveTagValue(activeService, tagId, rawBarcodeValue, nfcProperties);

        if (barcodeData != null) {
            ScanActivity.broadcastScan(activity, barcodeData, crcSource, nfcProperties);
        } else {
            Toast.makeText(activity, R.string.nfc_not_supported_error, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
