package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class that encapsulates all user values for a user, as obtained from server during the
 * login process.
 */
public class UserSession {
    
    /**
     * Stays null unless the account element supplied accountid, billdate and scanlimit. Every
     * scan-limit method checks for null first.
     */
    ScanCountTracker scanCounter = null;
    
    Context context;
    XmlPullParser parser;
    
    /**
     * True only when EmergencyMode returns a non-blank value for this app id and secret.
     */
    boolean configValid;
    boolean hardwareAccelDisabled;
    String xml;
    String accountType = null;
    String billDate = null;
    String scanLimit = null;
    String scanCount = null;
    String accountId = null;
    String agreementVersion = null;
    String deviceId = null;
    String userId = null;
    String brandName = null;
    String brandUrl = null;
    String versionNumber = null;
    String versionCritical = null;
    String versionUrl = null;
    String basicEngineVersion = null;
    BitmapDrawable brandImage = null;
    String messageText = null;
    String messageStatus = null;
    String token = null;
    String lifespanText = null;
    String customHelpUrl = null;
    String appId;
    protected String appSecret;
    String languageCode;
    /**
     * Derived from the lifespan element and its metric. See parseElement for the conversion and
     * the five-day fallback.
     */
    long lifespanMillis;
    Date timestamp = null;
    LinkedList<AppSettings> services = null;
    FeedbackPlayer brandValidSound;
    FeedbackPlayer brandInvalidSound;
    String brandSoundValidUrl;
    String brandSoundInvalidUrl;

    /**
     * Holds the element name at each parser depth, so a tag is matched only under the expected
     * parent. The root has depth 1 and the depth is used directly as the index, so the XML must
     * not nest deeper than five levels.
     */
    private String[] elementStack = new String[6];


    public UserSession(String _user_services_xml, String _appId, String _appSecret,
            Context _context) throws IOException, XmlPullParserException {
        xml = _user_services_xml;
        appId = _appId;
        appSecret = _appSecret;
        context = _context;
        String emcVal = EmergencyMode.getEmcValue(_context, appId, appSecret);
        configValid = StringUtils.isNotBlank(emcVal);
        services = new LinkedList<>();
        
        // get a new XmlPullParserFactory
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        
        // get the parser
        parser = factory.newPullParser();
        parser.setInput(new StringReader(_user_services_xml));

        int type = parser.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG)
            {
                // Recorded before parseElement runs, because parseElement looks up the parent at
                // depth-1.
                elementStack[parser.getDepth()] = parser.getName();
                // nextText inside parseElement moves the parser to that element's END_TAG, so the
                // END_TAG branch below never sees it. The leftover name is overwritten by the next
                // start tag at the same depth.
                parseElement();
                
            } else if (type == XmlPullParser.END_TAG)
            {
                elementStack[parser.getDepth()] = null;
            }
            
            type = parser.next();
        }
        
        scanCounter = null;
        // scanCount is not part of this check, but the tracker still parses it with
        // Integer.parseInt. A missing or non-numeric scancount therefore throws
        // NumberFormatException out of this constructor.
        if (accountId != null && billDate != null && scanLimit != null) {
            scanCounter = new ScanCountTracker(accountId, billDate, scanLimit, scanCount);
        }
    }

    /**
     * A limit of zero or less counts as no limit.
     */
    private boolean hasScanLimit()  { return (scanCounter != null && scanCounter.limit> 0); }

    /**
     * Reads the values of the current start tag of the XmlPullParser into the local fields.
     * @throws IOException
     * @throws XmlPullParserException
     */
    private void parseElement() throws IOException, XmlPullParserException
    {
        // Each of these tags is accepted only as a direct child of the root element named "xml".
        if ("userid".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) userId = parser.nextText();
        if ("deviceid".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) deviceId = parser.nextText();
        if ("accountid".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) accountId = parser.nextText();
        // A blank or unsupported code is ignored, and any earlier value is kept.
        if ("languageCode".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) {
            String temp = parser.nextText();
            if (StringUtils.isNotBlank(temp) && LanguageUtils.isSupportedLanguage(context, temp)) {
                languageCode = temp;
            }
        }
        // Only the attributes are read here. Any nested elements have "account" as their parent,
        // not "xml", so they are ignored.
        if ("account".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) {
            accountType = parser.getAttributeValue(parser.getNamespace(), "type");
            billDate = parser.getAttributeValue(parser.getNamespace(), "billdate");
            scanLimit = parser.getAttributeValue(parser.getNamespace(), "scanlimit");
            scanCount = parser.getAttributeValue(parser.getNamespace(), "scancount");
        }
        if ("customHelpURL".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) {
            customHelpUrl = parser.nextText();
        }
        else if ("disableHardwareAccel".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) {
            hardwareAccelDisabled = AppSettings.parseFlag(parser.nextText());
        }
        else if ("lifespan".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) {
            String metric = parser.getAttributeValue(parser.getNamespace(), "metric");
            lifespanText = parser.nextText();
            try {
                // An unknown or missing metric counts as seconds. For example, "2" with metric
                // "hour" gives 2 × 3,600,000 = 7,200,000 ms.
                int addMillis = 1000;
                if ("minute".equalsIgnoreCase(metric)) addMillis = 60 * 1000;
                else if ("hour".equalsIgnoreCase(metric)) addMillis = 60 * 60 * 1000;
                else if ("day".equalsIgnoreCase(metric)) addMillis = 24 * 60 * 60 * 1000;
                // parseLong makes the product a long, so a large count does not wrap at int range.
                lifespanMillis = addMillis * Long.parseLong(lifespanText);

            } catch (Exception ex) {
                // Non-numeric or missing text ends up here and falls back to 5 × 86,400,000 =
                // 432,000,000 ms.
                Log.e("readr", "Failed to convert lifespan '" + lifespanText + " " + metric + "'", ex);
                // Fall back on five (5) days lifespan, specified in milliseconds
                lifespanMillis = 5 * 24 * 60 * 60 * 1000;

            }
            // A zero lifespan clears the display text. Otherwise "2" with metric "hour" becomes "2
            // hours".
            if (lifespanText != null && !lifespanText.trim().equals("0"))
                lifespanText += " " + (metric == null ? "second" : metric) + "s";
            else
                lifespanText = null;
        }
        else if ("timestamp".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) {
            String parseTime = parser.nextText();
            try {
                // Parsed in Locale.US. If parsing fails, timestamp keeps its previous value.
                SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                timestamp = (Date)parseFormat.parse(parseTime);
            }
            catch (Exception e) { Log.e("readr", "Failed to parse timestamp from login. time='" + timestamp + "'"); }
        }
        else if ("token".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) {
            token = parser.nextText();
        }
        else if ("brand".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) {
            brandUrl = parser.getAttributeValue(parser.getNamespace(), "URL");
            brandName = parser.nextText();
        }
        else if ("brand_sound_valid".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) {
            brandSoundValidUrl = parser.nextText();
        }
        else if ("brand_sound_invalid".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) {
            brandSoundInvalidUrl = parser.nextText();
        }
        else if ("version".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) {
            versionUrl = parser.getAttributeValue(parser.getNamespace(), "URL");
            versionCritical = parser.getAttributeValue(parser.getNamespace(), "critical");
            versionNumber = parser.nextText();
        }
        else if ("basicEngineVersion".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) {
            basicEngineVersion = parser.nextText().trim();
        }
        else if ("agreementVersion".equals(parser.getName()) && "xml".equals(elementStack[parser.getDepth()-1])) {
            agreementVersion = parser.nextText().trim();
        }
        else if (parser.getDepth()-2 >= 0 && "xml".equals(elementStack[parser.getDepth()-2])
                && "message".equals(elementStack[parser.getDepth()-1])) {
            if ("status".equals(parser.getName())) messageStatus = parser.nextText();
            else if ("text".equals(parser.getName())) messageText = parser.nextText();
        }
        // A "service..." tag was detected ...
        else if (parser.getName() != null && parser.getName().startsWith("service")
                && "xml".equals(elementStack[parser.getDepth()-1])) {
            try {
                services.add(new AppSettings(parser.getName(), this));
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Increment the local device scan count and server scan count by the specified integers.  This
     * only applies to user accounts that have a scan limit; counts never drop below zero.
     * @param deviceScans Number to increase the locally tracked scans
     * @param serverScans Number to increase the server scan count by
     */
    public void addScans(int deviceScans, int serverScans) {
        // Accounts without a scan limit ignore the call completely, and nothing is saved.
        if (hasScanLimit()) {
            // Negative arguments lower the count but never below zero. For example, deviceCount 2
            // plus -5 stores 0.
            scanCounter.deviceCount = Math.max(0, scanCounter.deviceCount + deviceScans);
            scanCounter.serverCount = Math.max(0, scanCounter.serverCount + serverScans);
            scanCounter.saveCounts();
        }
    }

    /**
     * Downloads and parses the custom brand URLs associated with this user account.  These files are
     * intended to be a brand logo and optional valid/invalid sounds.  Items will not be downloaded
     * unless a corresponding URL node was found during parsing of the XML settings for this User.
     */
    public void downloadBrands() {
        loadBrandFile(brandUrl, "brandImage_");
        loadBrandFile(brandSoundValidUrl, "brandValid_");
        loadBrandFile(brandSoundInvalidUrl, "brandInvalid_");
    }

    /**
     * Check the local app files for the named brand URL file, if found then load the BitmapDrawable or
     * FeedbackPlayer with the file contents accordingly.  If the file is NOT found locally, then it
     * will first be downloaded to the app's private files and then loaded up.
     *
     * @param urlPath Complete URL path to the file that will be downloaded
     * @param prefix Which brand item to load: "brandImage_", "brandValid_" or "brandInvalid_"
     */
    public void loadBrandFile(String urlPath, String prefix) {
        if (urlPath != null) {
            FileInputStream fs = null;
            try {
                // The MD5 of the URL names the cache file in app-private storage, so each URL is
                // downloaded once and then reused.
                String downloadKey = CryptoUtils.md5String(urlPath);
                if (downloadKey != null) {
                    File downloadThere = context.getFileStreamPath(downloadKey);
                    // A zero-length file counts as missing and is fetched again.
                    if (!downloadThere.exists() || downloadThere.length() == 0) {
                        String downloadedPath = WebLoader.downloadToNamedFile(context, urlPath, downloadKey);
                        if (downloadedPath != null && downloadThere.exists() && downloadThere.length() > 0) {
                            fs = context.openFileInput(downloadedPath);
                        }
                    } else {
                        fs = context.openFileInput(downloadKey);
                    }

                    // A null stream clears the matching field. An exception leaves the field
                    // unchanged, and a prefix other than these three loads nothing.
                    if ("brandImage_".equals(prefix)) {
                        if (fs == null)
                            brandImage = null;
                        else
                            brandImage = new BitmapDrawable(context.getResources(), fs);
                    } else if ("brandValid_".equals(prefix)) {
                        if (fs == null)
                            brandValidSound = null;
                        else
                            brandValidSound = new FeedbackPlayer(context, fs.getFD());
                    } else if ("brandInvalid_".equals(prefix)) {
                        if (fs == null)
                            brandInvalidSound = null;
                        else
                            brandInvalidSound = new FeedbackPlayer(context, fs.getFD());
                    }
                }
            } catch (Exception ex) {
                Log.e("readr", "Failed to download BRAND URL.\n" + urlPath, ex);

            }
        }
    }

    /**
     * Search the list of available services associated with this User and return the AppSettings object
     * that has a matching ID to that provided.  If no object was found that matches the specified ID then
     * a null reference will be returned.
     *
     * @param serviceId The string ID of the object to look for in the user services
     *
     * @return AppSettings that was found with a matching ID, or null if no entry found in user services
     */
    public AppSettings findService(String serviceId) {
        if (serviceId != null) {
            // The first match wins.
            for (AppSettings service : services) {
                if (service.id.equals(serviceId)) return service;
            }
        }
        return null;
    }

    /**
     * Flag indicating if the current User has reached their scanning limit, according to the locally
     * tracked device and server scan counts.  Unless the account has a scan limit this will always
     * return false.
     * @return True if this user has reached their scan limit for this billing period
     */
    public boolean isScanLimitReached() {
        // Server and device counts are added together. With limit 100, server 70 plus device 30
        // already counts as reached.
        return hasScanLimit() && scanCounter.deviceCount + scanCounter.serverCount >= scanCounter.limit;
    }

    /**
     * Compares the returned message status value for this login or session fetch to determine if it
     * was successful, ie it matches the value "1".
     *
     * @return True if the status "ok" code matches, otherwise false.
     */
    public boolean isStatusOk()
    {
        // A null status or any value other than "1" gives false.
        return "1".equals(messageStatus) ? true : false;
    }

    @Override
    public String toString()
    {
        return "UserServices\n[userid=" + userId + "\nstatus=" + messageStatus + "\nbrand=" + brandName + "\nbrandURL=" + brandUrl + "\nmessage=" + messageText + "\ntoken=" + token + "\nservices=" + services + "]";
    }

    /**
     * A class that keeps the scan limit count so that it can be saved locally, encrypted in the
     * shared preferences, and incremented without any network hits.
     */
    class ScanCountTracker {

        String cryptKey;
        String prefsKey;
        String billDateText;
        int deviceCount;
        int serverCount;
        int limit;

        /**
         * Field initialisers run before the constructor body, so prefs and the editor already
         * exist when loadCounts is called. The context used is the enclosing session's.
         */
        SharedPreferences prefs = context.getSharedPreferences("azk8f938yr", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        public ScanCountTracker(String _acctId, String _acctBillDate, String _acctScanLimit, String _acctScanCount) {
            String keyPre = "A" + _acctId;
            cryptKey = keyPre + "4hs20fwh";
            prefsKey = keyPre;
            loadCounts();
            // If the stored bill date differs from the server's, a new billing period has started
            // and device scans restart at zero. Missing or unreadable stored data leaves
            // billDateText null, which also resets the count.
            if (!_acctBillDate.equals(billDateText)) deviceCount = 0;

            // The server count and the limit always come from the login response, never from
            // storage.
            serverCount = Integer.parseInt(_acctScanCount);
            limit = Integer.parseInt(_acctScanLimit);
            billDateText = _acctBillDate;

            // Saved immediately so the reset and the new server values survive a restart.
            saveCounts();
        }

        public void loadCounts() {
            int parsed = 0;
            String enc = prefs.getString(prefsKey, null);
            if (enc != null) {
                try {
                    String text = CryptoUtils.decryptText(enc, cryptKey);
                    String[] tok = text.split(",");
                    // Stored text is "<bill date>,<device>,<server>". Fewer than three fields is
                    // treated the same as no data.
                    if (tok != null && tok.length > 2) {
                        billDateText = tok[0];
                        deviceCount = Integer.parseInt(tok[1]);
                        serverCount = Integer.parseInt(tok[2]);
                        ++parsed;
                    }
                }
                catch (Exception e) { Log.e("readr", "Trouble with scan counts [1]", e); }
            }
            // Any failure to decrypt or parse resets all three values.
            if (parsed == 0) {
                billDateText = null;
                serverCount = deviceCount = 0;
            }
        }

        public void saveCounts() {
            // This format must stay in step with the split in loadCounts.
            String myStr = billDateText + "," + deviceCount + "," + serverCount;
            try {
                String encStr = CryptoUtils.encryptString(myStr, cryptKey);
                prefsEditor.putString(prefsKey, encStr);
                // commit writes synchronously and blocks until it is stored.
                prefsEditor.commit();
            }
            catch (Exception e) { Log.e("readr", "Trouble with scan counts [2]", e); }

        }

        @Override
        public String toString() {
            return "{billdate=" + billDate + ",device_cnt=" + deviceCount + ",server_cnt=" + serverCount + "}";
        }
    }
}
