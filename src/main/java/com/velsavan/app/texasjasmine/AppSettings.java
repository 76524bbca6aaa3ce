package com.velsavan.app.texasjasmine;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;
import android.webkit.WebView;
import android.widget.Toast;

import com.torvovia.libs.scanengine.ScanProfile;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppSettings {

	private LinkedList<RegexReplacer> regexRules = null;
	private LinkedList<RegexReplacer> responseRules = null;

	private TrustManager[] trustManagers = null;
	private KeyManager[] keyManagers = null;

	KeyManager[] getKeyManagers() {
		return this.keyManagers;
	}

	void setKeyManagers(final KeyManager[] kms) {
		this.keyManagers = kms;
	}

	TrustManager[] getTrustManagers() {
		return this.trustManagers;
	}

	void setTrustManagers(final TrustManager[] tms) {
		this.trustManagers = tms;
	}

	JSONObject scanPropertiesOverride = null;

	public void setScanPropertiesOverride(final JSONObject scanProperties) {
		this.scanPropertiesOverride = scanProperties;
	}

    @Override
    public boolean equals(final Object o) {
        return super.equals(o);
    }

    public String getSetting(final String name) {
        // A set override replaces scanDisplayConfig completely. Keys that exist only in the
        // display config are not consulted while an override is present. A missing key gives null.
        JSONObject obj = this.scanPropertiesOverride != null ? this.scanPropertiesOverride : this.scanDisplayConfig;
        if (obj != null) {
            try {
                return obj.getString(name);
            } catch (final Exception exp) {
                // squelch
            }
        }
        return null;
    }

    private String prefKey(final boolean wantTime) {
		// For userId "42" and id "7", this gives "42_u_7_dbmod", and "42_u_7_dbmod_time" when
		// wantTime is set.
		return this.userSession.userId + "_u_" + this.id + "_dbmod" + (wantTime ? "_time" : "");
	}

    String id = null, name = null;

    String description = null;
    String baseUrl = null;
    String searchUrl = null;
    String searchScansUrl = null;
    String authorized = null;
    String authorizedNote = null;
    String type = null;
    String dbUrl = null;
    String dbName = null;
    String dbMod = null;
    String cachedMod = null;
    String modTime = null;
    String duplicateScans = null, duplicateScansValue = null;

    String uploadScansUrl = null;

    String uploadScansCsvUrl = null;

    String extraText = null;

    boolean gpsQuestion = false;
    boolean gpsEnabled = false;
    boolean gpsPropEnabled = false;
    boolean deviceDuplicateScans = false;
    boolean hasMediaQuestion = false;
    boolean hasCollectQuestion = false;
    boolean hasSharedSubmit;
    boolean hasPreSubmit;
    boolean hasInvalidScan;
    boolean hasValidScan;
    boolean hasScanValidation;

    String locationMode = null;
    int timeoutMs = 5000;
    int autoNextDelayMs = -1;

    int autoNextType = 0;
    String extraLabel = null;
    int iconRes = 0;

    boolean enabledByDefault = true;

    boolean allowDuplicates = false;
    boolean rePromptSharedQuestions = true;
    boolean useRawResponseOnError;

    boolean blockHistory, blockSettings;

	boolean canDelete = false, canEdit = false;

    boolean closeAfterScan = false;
	boolean showScanResponseChanges = false;
	boolean editOnlineScan = false;

	int nativeCloudHistory = 0;

	String scanActionLabel = null;
    String swiftDecoderUrl = null;

    String basicEngineUrl = null;
    long basicEngineDelayMs;
	String symbologies = null;
	boolean invertedBarcode = false;

	boolean scanSimulation = false;

    private boolean swiftDecoderEnabled = false;
    private boolean basicEngineUrlValid = false;

	boolean duplicatesDisabled = false;

	boolean caseSensitive = false;
	boolean onlineOnly = false;
	boolean nfcUidOnly = false;

	boolean nfcUidWithContent = false;

	boolean hasDirectLookup = false;

    boolean hasDirectHistory = false;

    String directLookupUrl = null;
	String directHistoryUrl = null;

	String regexPattern = null;
	String regexReplacement = null;

    String responsePattern = null;
    String responseReplacement = null;

    String dbInfoUrl = null;

    String autoSyncUpUrl = null;
    String autoSyncDownUrl = null;

    long autoSyncUpDelayMs;
    long autoSyncDownDelayMs;

	String autoFocusInput = null;

	String scansBarLabel = null;
	String scansBarAction = null;

	String autoOpenFlag = null;
	String mapViewUrl = null;

	LinkedList<ScanMaskRule> scanMasks = null;

    JSONObject scanDisplayConfig = null;

    JSONObject postbackWebhookConfig = null;

    JSONObject kioskModeConfig = null;

    JSONObject passthruScanProperties = null;
    BarcodeRule barcodeRule = null;
    TagScanConfig nfcConfig = null;

    ScanProfile decoderProfile = null;

    WebView printWebView = null;

    String mobiprintScript = null;
	String customValidationScript = null;

	CustomValidator customValidator = null;

    String mutualAuthCert = null;
	String selfSignedCert = null;

	LinkedList<Question> questions;
	
	UserSession userSession = null;
	ServiceObserver fileChecker = new ServiceObserver(this);

	private long cachedRowCount = -2L;

    static Question findQuestion(final LinkedList<Question> list, final String questionId) {
		// Iterates over a snapshot array, so changes to the list during the loop do not affect it.
		// Every question needs a non-null id. A null questionId gives null.
		for (final Question question : list.toArray(new Question[0])) {
			if (question.id.equals(questionId)) {
				return question;
			}
		}
		return null;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public boolean isDuplicatesDisabled() {
		return duplicatesDisabled;
	}

	public Question getQuestion(final String questionId) {
		return findQuestion(this.questions, questionId);
	}

	public ScanMaskRule findScanMask(final String input) {
		if(this.scanMasks != null)
			for(final ScanMaskRule m : this.scanMasks)
				if(m.matches(input)) {
					return m;
				}
		return null;
	}

	static boolean parseFlag(final String value) {
		// Surrounding whitespace is ignored and "true" may have any case, so " TRUE " gives true.
		// "yes", an empty string or null give false.
		return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
	}

	static boolean isValidWebUrl(String url) {
		return url != null && Patterns.WEB_URL.matcher(url).matches();
	}

	public AppSettings (final String itemTag, final UserSession session) throws IOException, XmlPullParserException {
		String simulationData = null;
		this.userSession = session;
		questions = new LinkedList<>();
		
		int eventType = userSession.parser.getEventType();
		// Reads until the closing itemTag or the end of the document. Question and ScanMaskRule
		// are given the parser and consume their own elements. Other tags are read with
		// nextText(), which stops on their end tag before next() moves on.
		while(!(eventType == XmlPullParser.END_TAG && itemTag.equals(userSession.parser.getName())) && eventType != XmlPullParser.END_DOCUMENT) {
			if(eventType == XmlPullParser.START_TAG && "id".equals(userSession.parser.getName())) {
				this.id = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "name".equals(userSession.parser.getName())) {
				this.name = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "description".equals(userSession.parser.getName())) {
				this.description = userSession.parser.nextText();
				if(description != null)
					this.description = this.description.trim();
			} else if(eventType == XmlPullParser.START_TAG && "baseurl".equals(userSession.parser.getName())) {
				this.baseUrl = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "searchurl".equals(userSession.parser.getName())) {
				this.searchUrl = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "searchscansurl".equals(userSession.parser.getName())) {
				this.searchScansUrl = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "directLookupURL".equals(userSession.parser.getName())) {
				this.directLookupUrl = userSession.parser.nextText();
				this.hasDirectLookup = true;
			} else if(eventType == XmlPullParser.START_TAG && "directHistoryURL".equals(userSession.parser.getName())) {
				this.directHistoryUrl = userSession.parser.nextText();
				this.hasDirectHistory = true;
			} else if (eventType == XmlPullParser.START_TAG && "kiosk_mode_config".equals(userSession.parser.getName())) {
                final String configText = userSession.parser.nextText();
                try {
                    this.kioskModeConfig = new JSONObject(configText);
                } catch (Exception ex) {
                    Log.e("readr", "Bad kioskModeConfig", ex);
                }
            } else if (eventType == XmlPullParser.START_TAG && "smart_scan_config".equals(userSession.parser.getName())) {
                final String configText = userSession.parser.nextText();
                try {
                    barcodeRule = BarcodeRule.parse(new JSONArray(configText));
                } catch (Exception ex) {
                    Log.e("readr", "Bad smartScanConfig", ex);
                }
            } else if (eventType == XmlPullParser.START_TAG && "nfc_config".equals(userSession.parser.getName())) {
                final String configText = userSession.parser.nextText();
                try {
                    nfcConfig = new TagScanConfig(new JSONObject(configText));
                    // A DISABLED trigger mode blocks NFC scanning. Nothing in this parse sets
                    // blockNfcScan back to false, so a block_nfc_scan before or after keeps it
                    // blocked.
                    blockNfcScan |= nfcConfig.getTriggerMode() == TagScanConfig.TriggerMode.DISABLED;
                } catch (Exception ex) {
                    Log.e("readr", "Bad NFC Config", ex);
                }
            } else if (eventType == XmlPullParser.START_TAG && "decoder_config".equals(userSession.parser.getName())) {
                final String configText = userSession.parser.nextText();
                try {
                    decoderProfile = ScanProfile.parse(configText);
                } catch (Exception ex) {
                    Log.e("readr", "Bad decoder config", ex);
                }
            } else if (eventType == XmlPullParser.START_TAG && "scan_properties".equals(userSession.parser.getName())) {
				final String configText = userSession.parser.nextText();
				try {
					this.passthruScanProperties = new JSONObject(configText);
				} catch (Exception ex) {
					Log.e("readr", "Bad passthruScanProperties", ex);
				}
			} else if (eventType == XmlPullParser.START_TAG && "scan_display_config".equals(userSession.parser.getName())) {
                final String configText = userSession.parser.nextText();
                try {
                    this.scanDisplayConfig = new JSONObject(configText);
                } catch (Exception ex) {
                    Log.e("readr", "Bad scanDisplayConfig", ex);
                }
            }else if (eventType == XmlPullParser.START_TAG && "postbackWebhookConfig".equals(userSession.parser.getName())) {
                final String configText = userSession.parser.nextText();
                try {
                    this.postbackWebhookConfig = new JSONObject(configText);
                } catch (Exception ex) {
                    Log.e("readr", "Bad scanDisplayConfig", ex);
                }
            } else if (eventType == XmlPullParser.START_TAG && "scan_action_label".equals(userSession.parser.getName())) {
				this.scanActionLabel = userSession.parser.nextText();
			} else if (eventType == XmlPullParser.START_TAG && "swift_decoder_url".equals(userSession.parser.getName())) {
                this.swiftDecoderUrl = userSession.parser.nextText();
                swiftDecoderEnabled = true;
            } else if(eventType == XmlPullParser.START_TAG && "basicEngineUrl".equals(userSession.parser.getName())) {
                String url = userSession.parser.nextText().trim();
                // The check is case-insensitive and also admits "https". Anything else leaves the
                // URL null and the engine inactive.
                if(url.toLowerCase().startsWith("http")) {
                    this.basicEngineUrl = url;
                    this.basicEngineUrlValid = true;
                }
			} else if(eventType == XmlPullParser.START_TAG && "basicEngineDelay".equals(userSession.parser.getName())) {
				try {
					double d = Double.parseDouble(userSession.parser.nextText());
					// Seconds to milliseconds, for example "0.25" gives 250. A bad value leaves
					// the previous delay, 0 by default.
					this.basicEngineDelayMs = (long)(d * 1000.0);
				} catch(Exception exp) {
					Log.e("readr", "basicEngineDelay issue", exp);
				}
			} else if(eventType == XmlPullParser.START_TAG && "symbologies".equals(userSession.parser.getName())) {
				// Locale.US keeps the upper-casing independent of the device locale.
				this.symbologies = userSession.parser.nextText().toUpperCase(Locale.US);
			} else if(eventType == XmlPullParser.START_TAG && "authorized".equals(userSession.parser.getName())) {
				this.authorized = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "authorized_note".equals(userSession.parser.getName())) {
				this.authorizedNote = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "gps_prop_enabled".equals(userSession.parser.getName())) {
				// Presence-only tags: the element's text is never read, so even an empty or "0"
				// body turns the flag on.
				gpsPropEnabled = true;
				gpsEnabled = true;
			} else if(eventType == XmlPullParser.START_TAG && "case_sensitive".equals(userSession.parser.getName())) {
				caseSensitive = true;
			} else if(eventType == XmlPullParser.START_TAG && "online_only".equals(userSession.parser.getName())) {
				onlineOnly = true;
			} else if(eventType == XmlPullParser.START_TAG && "nfc_scan_control".equals(userSession.parser.getName())) {
				String nfcMode = userSession.parser.nextText();
				// Compared case-insensitively. Any other mode leaves both NFC flags false.
				if ("uid_only".equalsIgnoreCase(nfcMode)) {
					nfcUidOnly = true;
				} else if ("uid_with_content_in_response".equalsIgnoreCase(nfcMode)) {
					nfcUidWithContent = true;
				}
			} else if(eventType == XmlPullParser.START_TAG && "scan_simulation_mode".equals(userSession.parser.getName())) {
				scanSimulation = true;
				// Kept in a local and handed to ScanSimulator after the loop. The simulator is
				// configured even when this tag is absent and the data is null.
				simulationData = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "inverted_barcode".equals(userSession.parser.getName())) {
				invertedBarcode = true;
			} else if(eventType == XmlPullParser.START_TAG && "block_camera_scan".equals(userSession.parser.getName())) {
				blockCameraScan = true;
			} else if(eventType == XmlPullParser.START_TAG && "block_nfc_scan".equals(userSession.parser.getName())) {
				blockNfcScan = true;
			} else if(eventType == XmlPullParser.START_TAG && "block_link_scan".equals(userSession.parser.getName())) {
				this.blockLinkScan = true;
			} else if(eventType == XmlPullParser.START_TAG && "block_manual_scan".equals(userSession.parser.getName())) {
				this.blockManualScan = true;
			} else if(eventType == XmlPullParser.START_TAG && "block_db_search".equals(userSession.parser.getName())) {
				this.blockDbSearch = true;
			} else if(eventType == XmlPullParser.START_TAG && "block_history".equals(userSession.parser.getName())) {
				blockHistory = parseFlag(userSession.parser.nextText());
			} else if(eventType == XmlPullParser.START_TAG && "block_settings".equals(userSession.parser.getName())) {
				blockSettings = parseFlag(userSession.parser.nextText());
			} else if(eventType == XmlPullParser.START_TAG && "rePromptSharedQuestions".equals(userSession.parser.getName())) {
				this.rePromptSharedQuestions = parseFlag(userSession.parser.nextText());
			} else if(eventType == XmlPullParser.START_TAG && "useRawResponseOnError".equals(userSession.parser.getName())) {
				this.useRawResponseOnError = parseFlag(userSession.parser.nextText());
			} else if(eventType == XmlPullParser.START_TAG && "editlevel".equals(userSession.parser.getName())) {
				String editLevel = userSession.parser.nextText();
				// "full" allows editing and deleting, "answers" allows editing only, and "delete"
				// allows deleting only. Any other value allows neither.
				this.canEdit = "full".equals(editLevel) || "answers".equals(editLevel);
				this.canDelete = "full".equals(editLevel) || "delete".equals(editLevel);
			} else if(eventType == XmlPullParser.START_TAG && "edit_online_scan".equals(userSession.parser.getName())) {
                this.editOnlineScan = parseFlag(userSession.parser.nextText());
            } else if(eventType == XmlPullParser.START_TAG && "autoOpenFlag".equals(userSession.parser.getName())) {
				this.autoOpenFlag = userSession.parser.nextText().trim().toLowerCase();
			} else if(eventType == XmlPullParser.START_TAG && "nativeCloudHistory".equals(userSession.parser.getName())) {
				try {
					nativeCloudHistory = Integer.parseInt(userSession.parser.nextText());
				} catch(NumberFormatException nfe) {
					nativeCloudHistory = 0;
				}
			} else if(eventType == XmlPullParser.START_TAG && "question".equals(userSession.parser.getName())) {
				Question q = new Question(userSession.parser, "question");
				if (!this.hasMediaQuestion && DropboxFileWidget.isMediaType(q.type)) {
					this.hasMediaQuestion = true;
				}
				if (!this.hasCollectQuestion && CollectFileView.isValidQuestionType(q.type)) {
					this.hasCollectQuestion = true;
				}
				questions.add(q);
				if (QaFormBuilder.hasQuestionTag(q, "shared_submit")) {
					hasSharedSubmit = true;
				}
				if (QaFormBuilder.hasQuestionTag(q, "pre_submit")) {
					hasPreSubmit = true;
				}
				if (QaFormBuilder.hasQuestionTag(q, "invalid_scan")) {
					hasInvalidScan = true;
					hasScanValidation = true;
				}
				if (QaFormBuilder.hasQuestionTag(q, "valid_scan")) {
					hasValidScan = true;
					hasScanValidation = true;
				}
				if ("gps".equalsIgnoreCase(q.type)) {
					this.gpsQuestion = true;
				}
			} else if(eventType == XmlPullParser.START_TAG && "scanmask".equals(userSession.parser.getName())) {
				ScanMaskRule scanMaskRule = new ScanMaskRule(userSession.parser, "scanmask");
				if (this.scanMasks == null) {
					this.scanMasks = new LinkedList<>();
				}
				this.scanMasks.add(scanMaskRule);
			} else if(eventType == XmlPullParser.START_TAG && "regex_scan_pattern".equals(userSession.parser.getName())) {
				this.regexPattern = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "regex_scan_replacement".equals(userSession.parser.getName())) {
				this.regexReplacement = userSession.parser.nextText();
            } else if(eventType == XmlPullParser.START_TAG && "regex_response_pattern".equals(userSession.parser.getName())) {
                this.responsePattern = userSession.parser.nextText();
            } else if(eventType == XmlPullParser.START_TAG && "regex_response_replacement".equals(userSession.parser.getName())) {
                this.responseReplacement = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "mobiprint_script".equals(userSession.parser.getName())) {
				this.mobiprintScript = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "custom_validation_script".equals(userSession.parser.getName())) {
				this.customValidationScript = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "type".equals(userSession.parser.getName())) {
				this.type = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "scans_bar_label".equals(userSession.parser.getName())) {
				this.scansBarLabel = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "scans_bar_action".equals(userSession.parser.getName())) {
				this.scansBarAction = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "db_info_url".equals(userSession.parser.getName())) {
				this.dbInfoUrl = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "auto_sync_up_url".equals(userSession.parser.getName())) {
				this.autoSyncUpUrl = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "auto_sync_down_url".equals(userSession.parser.getName())) {
				this.autoSyncDownUrl = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "auto_sync_up_delay".equals(userSession.parser.getName())) {
				try {
					double d = Double.parseDouble(userSession.parser.nextText());
                    this.autoSyncUpDelayMs = (long)(d * 1000.0);
				} catch(Exception exp) {
					Log.e("readr", "autoSyncUpDelay issue", exp);
				}
			} else if(eventType == XmlPullParser.START_TAG && "auto_sync_down_delay".equals(userSession.parser.getName())) {
                try {
                    double d = Double.parseDouble(userSession.parser.nextText());
                    this.autoSyncDownDelayMs = (long)(d * 1000.0);
                } catch(Exception exp) {
                    Log.e("readr", "autoSyncDownDelay issue", exp);
                }
            } else if(eventType == XmlPullParser.START_TAG && "auto_focus_input".equals(userSession.parser.getName())) {
				this.autoFocusInput = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "auto_next_scan_delay".equals(userSession.parser.getName())) {

				try {
					double d = Double.parseDouble(userSession.parser.nextText());
					// Seconds to milliseconds, for example "1.5" gives 1500. An unparseable value
					// resets to -1, which means no delay was set.
					this.autoNextDelayMs = (int)(d * 1000.0f);
				} catch(Exception exp) {
					this.autoNextDelayMs = -1;
					Log.e("readr", "Failed to load auto-next delay.", exp);
				}
			} else if(eventType == XmlPullParser.START_TAG && "auto_next_scan".equals(userSession.parser.getName())) {
				try {
					String nextScanTxt = userSession.parser.nextText();
					this.autoNextType = StringUtils.isNumeric(nextScanTxt) ? Integer.parseInt(nextScanTxt) : 0;
				} catch(Exception exp) {
					Log.e("readr", "Failed to load auto-next type.", exp);
				}
				// Values 0 to 3 are kept. Negatives become 0, but anything above 3 becomes 1, not
				// 3. Text that is not numeric gives 0.
				if (this.autoNextType < 0) {
					this.autoNextType = 0;
				} else if (this.autoNextType > 3) {
					this.autoNextType = 1;
				}
			} else if(eventType == XmlPullParser.START_TAG && "showScanResponseChanges".equals(userSession.parser.getName())) {
                this.showScanResponseChanges = parseFlag(userSession.parser.nextText());
			} else if(eventType == XmlPullParser.START_TAG && "closeAfterScan".equals(userSession.parser.getName())) {
                this.closeAfterScan = parseFlag(userSession.parser.nextText());
			} else if(eventType == XmlPullParser.START_TAG && "mapViewUrl".equals(userSession.parser.getName())) {
				this.mapViewUrl = userSession.parser.nextText().trim();
			} else if(eventType == XmlPullParser.START_TAG && "databaseurl".equals(userSession.parser.getName())) {
				// Attributes must be read before nextText(), which moves the parser past the start
				// tag and leaves them unreachable.
				this.dbName = userSession.parser.getAttributeValue(userSession.parser.getNamespace(), "name");
				String mod = userSession.parser.getAttributeValue(userSession.parser.getNamespace(), "mod");
				this.dbUrl = userSession.parser.nextText();
				this.dbMod = mod;
				// The preference key comes from userSession.userId and this.id as parsed so far,
				// so the id element has to come before databaseurl for the cached mod to be looked
				// up under the right key.
				this.cachedMod = getCachedMod();
			} else if(eventType == XmlPullParser.START_TAG && "duplicatescans".equals(userSession.parser.getName())) {
				this.duplicateScans = this.duplicateScansValue = userSession.parser.nextText().trim();
				duplicatesDisabled = isDuplicateScansOff();
				deviceDuplicateScans = isDuplicateScansOff();
			} else if(eventType == XmlPullParser.START_TAG && "deviceduplicatescans".equals(userSession.parser.getName())) {
				// Read only while the server-level duplicatescans value is not "0" and no earlier
				// device value has turned duplicates off. When skipped, the element's text is
				// passed over by the loop as non-start events. A duplicatescans element appearing
				// later still overwrites both fields.
				if(!isDuplicateScansOff() && !deviceDuplicateScans) {
					this.duplicateScansValue = userSession.parser.nextText().trim();
					deviceDuplicateScans = "0".equals(this.duplicateScansValue);
					duplicatesDisabled = deviceDuplicateScans;
				}
            } else if(eventType == XmlPullParser.START_TAG && "uploadscansurl".equals(userSession.parser.getName())) {
				this.uploadScansUrl = userSession.parser.nextText();
            } else if(eventType == XmlPullParser.START_TAG && "uploadscanscsvurl".equals(userSession.parser.getName())) {
                this.uploadScansCsvUrl = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "mutualAuthCert".equals(userSession.parser.getName())) {
				this.mutualAuthCert = userSession.parser.nextText();
			} else if(eventType == XmlPullParser.START_TAG && "selfSignedCert".equals(userSession.parser.getName())) {
				this.selfSignedCert = userSession.parser.nextText();
			}
			eventType = userSession.parser.next();
		}
		// After construction both rule lists are non-null. A rule is added only when the pattern
		// and its replacement are both present.
		if (this.regexRules == null) {
			this.regexRules = new LinkedList<>();
		}
		if (this.regexPattern != null && this.regexReplacement != null) {
			this.regexRules.add(new RegexReplacer(this.regexPattern, this.regexReplacement));
		}
        if (this.responseRules == null) {
            this.responseRules = new LinkedList<>();
        }
        if (this.responsePattern != null && this.responseReplacement != null) {
            this.responseRules.add(new RegexReplacer(this.responsePattern, this.responseReplacement));
        }
		DbSyncTask.downloadSimulationFile(session.context, simulationData, this.id);
	}

	public LinkedHashMap<String,String> buildParams(Context context) {
		LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();

		String udid = TorvoVia.getUdid(context);
		try {
			// Values are plain; HttpRequest, Ion and WebLoader form-encode them when sending.
			// Insertion order is kept.
			linkedHashMap.put("udid", udid);
			linkedHashMap.put("userid", userSession.userId);
			linkedHashMap.put("deviceid", userSession.deviceId);
			linkedHashMap.put("token", userSession.token);
			linkedHashMap.put("sid", id);
            linkedHashMap.put("appversion", TorvoVia.getAppVersion(context));
            linkedHashMap.put("os", "android-" + Build.VERSION.RELEASE);
        } catch (Exception exp) {
			Log.e("readr", "Trouble building request params", exp);
		}

		return linkedHashMap;
	}

	public LinkedHashMap<String,String> buildSyncParams(Context context) {
        LinkedHashMap<String,String> params = buildParams(context);
		params.put("mod",cachedMod);
		params.put("timestamp",MainActivities.formatDbTimestamp(System.currentTimeMillis()));
		return params;
	}
	
    public String dbFileName(final Context context) {
		// For userId "42" and id "7", this is "data_u42_s7.db". It is passed along with the
		// download name built from appId.
		final String dbFileName = "data_u" + userSession.userId + "_s" + this.id + ".db";
		return SqliteMigrationHelper.resolveDatabaseName(context, this.downloadDbName(), dbFileName);
	}

	public String downloadDbName() {
		return "dwnld_" + this.userSession.appId + "_sid" + this.id + ".db";
	}

	public String getScansDbPath(final Context context) {
		final String dbFileName = "scans_u" + userSession.userId + "_s" + this.id + ".db";
		return SqliteMigrationHelper.resolveDatabaseName(context, this.scansDbName(), dbFileName);
	}

	private String scansDbName() {
		return "scans_" + this.userSession.appId + "_sid" + this.id + ".db";
	}

	public boolean isAuthorized() {
		return "1".equals(this.authorized);
	}

	boolean hasCustomValidation() {
		return this.customValidationScript != null;
	}

	public boolean hasOfflineDb() {
		return this.hasCollectQuestion || OfflineDbQuery.listCrcFiles(this.userSession.context, this.getUserId(), this.id).length > 0;
	}

	public boolean isDuplicateScansOff() {
		return "0".equals(duplicateScans);
	}

	public boolean hasGpsEnabled() {
		return this.gpsQuestion || this.gpsEnabled;
	}

	public boolean isGpsLocation() {
		return this.locationMode != null && this.locationMode.equalsIgnoreCase("gps");
	}

	public boolean isNetworkLocation() {
		return this.locationMode != null && this.locationMode.equalsIgnoreCase("network");
	}

	public boolean allowsDbSearch() {
		return (this.isOnDeviceDatabase() || this.isDatabase() || this.hasDirectLookup) && !this.blockDbSearch;
	}

	boolean isActiveInstance() {
		return MainActivities.currentInstance != null && this.equals(MainActivities.currentInstance.activeService);
	}

	public boolean hasDbInfoUrl() {
		// A blank or whitespace-only dbInfoUrl counts as absent.
		return this.isOnDeviceDatabase() && this.dbInfoUrl != null && !this.dbInfoUrl.trim().equals("");
	}

	public boolean hasAutoSync() {
		return this.hasValidAutoSyncUpUrl() || this.hasAutoSyncDown();
	}

	public boolean hasValidAutoSyncUpUrl() {
		return AppSettings.isValidWebUrl(this.autoSyncUpUrl);
	}

	public boolean hasAutoSyncDown() {
		return this.isValidAutoSyncDownUrl() || this.isAutoSyncDownEnabled();
	}

	public boolean isValidAutoSyncDownUrl() {
		return AppSettings.isValidWebUrl(this.autoSyncDownUrl);
	}

	public boolean isAutoSyncDownEnabled() {
		// An auto_sync_down_url of exactly "1" turns on sync-down through the db info URL. This
		// applies only to an on-device database that has one.
		return this.autoSyncDownUrl != null && this.autoSyncDownUrl.trim().equals("1") && this.hasDbInfoUrl();
	}

	public boolean isOnDevice() {
		return "ondevicedatabase".equals(this.type) || "ondevicerecord".equals(this.type);
    }

	public boolean isOnDeviceDatabase() {
		return "ondevicedatabase".equals(this.type);
	}

	public boolean isOnDeviceRecord() {
		return "ondevicerecord".equals(this.type);
	}

	public boolean isDatabase() {
		return "database".equals(this.type);
	}

    /**
     * The swift decoder takes precedence. The basic engine runs only with an http(s) URL and a
     * session engine version starting with "1.".
     */
    boolean isBasicEngineActive() {
        return !swiftDecoderEnabled && basicEngineUrlValid && this.userSession.basicEngineVersion != null && this.userSession.basicEngineVersion.startsWith("1.");
    }

	boolean hasMobiprintScript() {
		return this.mobiprintScript != null;
	}

	boolean isOnlineScanning() {
		// On-device types never scan online. Otherwise online_only forces it, or the "scanonline"
		// option does, which defaults to 1.
		return !this.isOnDevice() && (this.onlineOnly || OptionsActivity.getServiceInt("scanonline", 1) == 1);
    }

	boolean usesExternalDecoder() {
		return swiftDecoderEnabled || isBasicEngineActive();
	}

	public String applyScanRules(final String value) {
		return this.applyFirstRule(value, regexRules);
	}

	 public String applyResponseRules(final String value) {
		 return this.applyFirstRule(value, responseRules);
	 }

	// Only the first rule in the list is applied.
	private String applyFirstRule(final String value, final LinkedList<RegexReplacer> rules) {
		if (rules != null) {
			// The loop returns on its first pass, so an empty or null list gives null rather than
			// the unchanged input, and callers must handle null.
			for (RegexReplacer rule : rules) {
				return rule.replaceMatches(value);
			}
		}
		return null;
	}

	public boolean hasHiddenQuestion(final String questionLabel) {
		final String hideQuestions = this.getSetting("question_labels_hidden");
		if (questionLabel != null && hideQuestions != null) {
			// question_labels_hidden is a comma-separated list of labels, matched exactly after
			// trimming. "Name, Notes" hides "Notes" but not "notes". A value of "true" or "1"
			// hides every question.
			for (String q : hideQuestions.split(",")) {
				if (questionLabel.equals(q.trim())) {
					return true;
				}
			}
		}
		return hideQuestions != null && (hideQuestions.equalsIgnoreCase("true") || hideQuestions.equalsIgnoreCase("1"));
	}

	public boolean shouldShowResult(final String response) {
		// Any response other than "1", null included, counts as invalid. A result is shown only
		// when a matching valid_scan or invalid_scan question exists.
		return ("1".equals(response) && this.hasValidScan) || (!"1".equals(response) && this.hasInvalidScan);
	}

    public boolean isResponseHidden() {
        final String hideResponse = this.getSetting("response_hidden");
        return hideResponse != null && (hideResponse.equalsIgnoreCase("true") || hideResponse.equalsIgnoreCase("1"));
    }

    public boolean isStatusIconHidden() {
        final String hideStatus = this.getSetting("status_icon_hidden");
        return hideStatus != null && (hideStatus.equalsIgnoreCase("true") || hideStatus.equalsIgnoreCase("1"));
    }

	public boolean isValueHidden() {
		final String hideValue = this.getSetting("value_hidden");
		return hideValue != null && (hideValue.equalsIgnoreCase("true") || hideValue.equalsIgnoreCase("1"));
	}

	String getRenderedDescription() {
		final String text = new CustomWebView.ContentParts(CustomWebView.expandVariables(this, this.description)).plain;
		// A template that renders blank is reported as null.
		return text == null || text.trim().isEmpty() ? null : text;
	}

	public int statusColor(final int statusType, final Context context) {
		final Resources resources = context.getResources();
		// Precedence is the type-specific setting, then status_color_default, then a built-in
		// color. Integer.MIN_VALUE marks a setting that is missing or does not parse.
		int statusColor = this.parseColorSetting("status_color_default");
		switch (statusType) {
			// Status types mix string resource ids with the small codes -1, 0 and 1. Generated
			// resource ids are large positive values and do not collide with these codes.
			case R.string.scan_data_collection_title:
				final int presubmitColor = this.parseColorSetting("status_color_presubmit");
				if (presubmitColor != Integer.MIN_VALUE) {
					statusColor = presubmitColor;
				} else if (statusColor == Integer.MIN_VALUE) {
					statusColor = resources.getColor(R.color.scanQuestion);
				}
				return statusColor;
			case R.string.settings_session_info_title:
				final int sharedQaColor = this.parseColorSetting("status_color_shared_qa");
				if (sharedQaColor != Integer.MIN_VALUE) {
					statusColor = sharedQaColor;
				} else if (statusColor == Integer.MIN_VALUE) {
					statusColor = resources.getColor(R.color.background_app_light);
				}
				return statusColor;
			case 0: // SCAN_INVALID
				final int invalidColor = this.parseColorSetting("status_color_invalid");
				if (invalidColor != Integer.MIN_VALUE) {
					statusColor = invalidColor;
				} else if (statusColor == Integer.MIN_VALUE) {
					statusColor = resources.getColor(R.color.scanFailure);
				}
				return statusColor;
			case 1: // SCAN_VALID
				final int validColor = this.parseColorSetting("status_color_valid");
				if (validColor != Integer.MIN_VALUE) {
					statusColor = validColor;
				} else if (statusColor == Integer.MIN_VALUE) {
					statusColor = resources.getColor(R.color.scanSuccess);
				}
				return statusColor;
			// Unknown scans and errors share the warning color. Their titles differ only in the
			// fallback text.
			case -1: // SCAN_UNKNOWN
			case R.string.global_error:
				final int warningColor = this.parseColorSetting("status_color_warning");
				if (warningColor != Integer.MIN_VALUE) {
					statusColor = warningColor;
				} else if (statusColor == Integer.MIN_VALUE) {
					statusColor = resources.getColor(R.color.scanWarning);
				}
				return statusColor;
			default:
				return statusColor == Integer.MIN_VALUE ? Color.parseColor("#B2ABC1") : statusColor;
		}
	}

	private int parseColorSetting(final String key) {
		final String color = this.getSetting(key);
		try {
			return Color.parseColor(color);
		} catch (Exception ignored) {}
		return Integer.MIN_VALUE;
	}

	public String statusTitle(final int statusType, final Context context) {
            String statusTitle = this.getSetting("status_title_default");
		switch (statusType) {
			case R.string.scan_data_collection_title:
				final String presubmitTitle = this.getSetting("status_title_presubmit");
				if (presubmitTitle != null) {
					statusTitle = presubmitTitle;
				} else if (statusTitle == null) {
					statusTitle = context.getString(R.string.scan_data_collection_title);
				}
				return statusTitle;
			case R.string.settings_session_info_title:
				final String sharedQaTitle = this.getSetting("status_title_shared_qa");
				if (sharedQaTitle != null) {
					statusTitle = sharedQaTitle;
				} else if (statusTitle == null) {
					statusTitle = context.getString(R.string.settings_session_info_title);
				}
				return statusTitle;
			case 0: // SCAN_INVALID
				final String invalidTitle = this.getSetting("status_title_invalid");
				if (invalidTitle != null) {
					statusTitle = invalidTitle;
				} else if (statusTitle == null) {
					statusTitle = context.getString(R.string.scan_validation_invalid);
				}
				return statusTitle;
			case 1: // SCAN_VALID
				final String validTitle = this.getSetting("status_title_valid");
				if (validTitle != null) {
					statusTitle = validTitle;
				} else if (statusTitle == null) {
					statusTitle = context.getString(R.string.scan_validation_valid);
				}
				return statusTitle;
			case -1: // SCAN_UNKNOWN
				final String unknownTitle = this.getSetting("status_title_warning");
				if (unknownTitle != null) {
					statusTitle = unknownTitle;
				} else if (statusTitle == null) {
                    statusTitle = context.getString(R.string.scan_validation_offline);
				}
				return statusTitle;
			case R.string.global_error:
				final String warningTitle = this.getSetting("status_title_warning");
				if (warningTitle != null) {
					statusTitle = warningTitle;
				} else if (statusTitle == null) {
					statusTitle = context.getString(R.string.global_error);
				}
				return statusTitle;
			default:
				// The default branch never returns null.
				String statusString = statusTitle == null ? "" : statusTitle;
				return statusString;
		}
	}

    JSONObject customValidate(final JSONObject check, final CustomValidator.SubmitMode type) {
		if (this.hasCustomValidation()) {
			try {
				// Built on first use and reused afterwards. With no script, or on any failure, the
				// input object is returned unchanged.
				if (this.customValidator == null) {
					this.customValidator = new CustomValidator(this.customValidationScript, this);
                }
				return this.customValidator.runCustomValidation(check, type);
			} catch (Exception exp) {
                Log.e("readr", "Trouble during ScanService.customValidate(...)", exp);
            }
        }
		return check;
    }

    public String getToken() {
		return userSession.token;
	}

	public String getDeviceId() {
		return userSession.deviceId;
	}

	public String getAppId() {
		return userSession.appId;
	}

	public String getUserId() {
		return userSession.userId;
	}

	@Override
	public String toString() {
		return this.name;
	}

	public int getIconRes() {
		if (this.iconRes != 0) {
			return this.iconRes;
		}
		// The resolved icon is cached, including blank_2 for unrecognized types, so a later change
		// to type does not change the icon.
		int iconRes = R.drawable.blank_2;
		if ("record".equals(this.type)) {
			iconRes = R.drawable.ic_service_record_realtime_black_24dp;
		} else if ("ondevicerecord".equals(this.type)) {
			iconRes = R.drawable.ic_service_record_ondevice_black_24dp;
		} else if ("postback".equals(this.type)) {
			iconRes = R.drawable.ic_service_postback_black_24dp;
		} else if ("database".equals(this.type)) {
			iconRes = R.drawable.ic_service_db_realtime_black_24dp;
		} else if ("ondevicedatabase".equals(this.type)) {
			iconRes = R.drawable.ic_service_db_ondevice_black_24dp;
		} else if ("webview".equals(this.type)) {
			iconRes = R.drawable.ic_service_webview_black_24dp;
		}
		this.iconRes = iconRes;
		return this.iconRes;
	}

	public boolean isWebView() {
		return "webview".equals(this.type);
	}

	public void refreshDatabase() {
		// These removals are only staged in the shared editor. No commit happens here; they are
		// written by a later commit of that editor, such as the one in saveCachedMod.
		if(TorvoVia.session.prefs.contains("local-" + this.id + "-mod")) { //Attempt to remove the saved MOD flag from sessions where it exists.
			TorvoVia.session.editor.remove("local-" + this.id + "-mod");
			TorvoVia.session.editor.remove("local-" + this.id + "-modurl");
		}
		this.saveCachedMod(this.dbMod, this.modTime);
		final MainActivities instance = MainActivities.currentInstance;
		if(instance != null) {
			final AppSettings service = instance.activeService;
			// Matched by id rather than equals(), so a re-parsed copy of the active service also
			// triggers the reopen.
			if(service != null && service.id.equals(this.id)) {
				if (instance.serviceDatabase == null) {
					instance.serviceDatabase = TorvoVia.openLoginDatabase(instance, this.dbFileName(instance), R.string.sql_offline_table, instance.serviceDatabase);
				} else {
					// Locking is only possible on an existing handle, because synchronizing on
					// null throws. That is why the first open is done outside a lock.
					synchronized (instance.serviceDatabase) {
						instance.serviceDatabase = TorvoVia.openLoginDatabase(instance, this.dbFileName(instance), R.string.sql_offline_table, instance.serviceDatabase);
					}
				}
				try {
					// A mismatch between the database's collation and the case_sensitive setting
					// is only reported as an event. The setting is not changed.
					final boolean isCaseSensitive = !ServiceObserver.isCaseInsensitive(instance.serviceDatabase);
					if(this.caseSensitive != isCaseSensitive) {
						TorvoVia.trackEvent("DB_CASE_MISMATCH", null);
					}
				} catch(Exception exp) {
					Log.e("readr", "DB case check went wrong.", exp);
				}
			}
		}
	}

	public int dbStatus(final Context context) {
		// Called for its side effect: cachedMod is loaded from preferences, or set to "-1", so the
		// equals below never runs on null.
		this.getCachedMod();
		final File file = context.getDatabasePath(this.dbFileName(context));
		if(file.exists()) {
			// Returns 0 when no file exists, 1 when the stored mod matches the server's mod, and 2
			// when a file exists but is out of date, including when dbMod is null.
			if(this.cachedMod.equals(this.dbMod)) {
				return 1;
			}
			return 2;
		}
		return 0;
	}

	void saveCachedMod(final String mod, final String modTime) {
		TorvoVia.ensurePrefs(this.userSession.context);
		TorvoVia.session.editor.putString(this.prefKey(false), mod);
		TorvoVia.session.editor.putString(this.prefKey(true), modTime);
		// The in-memory fields change only when the commit succeeds, so they never run ahead of
		// what is stored in preferences.
		if(TorvoVia.session.editor.commit()) {
			this.dbMod = mod;
			this.cachedMod = mod;
			this.modTime = modTime;
		}
	}

	public boolean fetchDbInfo(final Context context) {
		if (this.dbInfoUrl != null) {
			final HttpRequest request = HttpClientFactory.getInstance().newSession();
			TorvoVia.fillRequestParams(context);
			TorvoVia.applyUdidParams(request, context);
			request.setUrl(this.dbInfoUrl);
			request.setMethod("POST");
			request.addParams(this.buildParams(context));
			request.execute();
			if(request.responseBody != null) {
				try {
					ContentValues values = ResponseParser.parseToValues(request.responseBody);
					if ("1".equals(values.getAsString("status"))) {
						final String url = values.getAsString("databaseurl");
						final String name = values.getAsString("databaseurl_name_d3");
						final String mod = values.getAsString("databaseurl_mod_d3");
						// The URL and mod are taken only together, and only with status "1". The
						// name is optional. cachedMod is left untouched, so dbStatus reports 2
						// until saveCachedMod runs.
						if (mod != null && url != null) {
							this.dbUrl = url;
							this.dbMod = mod;
							if (name != null) {
								this.dbName = name;
							}
							return true;
						}
					}
				} catch (Exception exp) {
					Log.e("xml", "Failed to parse response", exp);
				}
			}
		}
		return false;
	}

	void printFormat(final Context context, JSONObject colValues) {
		// The first call only creates the WebView and starts loading the script, then returns
		// without printing. Printing happens on a later call, once getPrintCallback from
		// mobiprintScript exists in the page.
		if (this.printWebView == null) {
			this.printWebView = new WebView(context);
			this.printWebView.getSettings().setJavaScriptEnabled(true);
			this.printWebView.loadDataWithBaseURL(CustomWebView.getBaseDirUrlForWww(), this.mobiprintScript, "text/html", "utf-8", null);
			Toast.makeText(context, "Loading print format for this service.", Toast.LENGTH_LONG).show();
		}
		else {
			if (colValues == null) {
				colValues = new JSONObject();
			}
			final String script = "(function() { return getPrintCallback(" + colValues.toString() + "); })();";
			this.printWebView.evaluateJavascript(script, value -> {
				try {
					final JSONObject valueObj = new JSONObject(value);
					// The suffix is joined with "&", so the url returned by the script is expected
					// to already carry a query string.
					final String urlStr = valueObj.optString("url") + "&x-success=" + context.getPackageName();
					final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(urlStr));
					context.startActivity(intent);
				} catch (Exception e) {
					Log.e("readr", "Trouble trying to print!", e);
					Toast.makeText(context, "Printing Error:\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	boolean needsCertSetup() {
		// True when a certificate is configured but its key or trust managers have not been built
		// yet.
		final boolean keysFound = this.mutualAuthCert != null && this.getKeyManagers() == null;
		final boolean certsFound = this.selfSignedCert != null && this.getTrustManagers() == null;
		return keysFound || certsFound;
	}

	long getCachedRowCount() {
		if (this.isWebView()) {
			// Web view services have no scan count, and -1 reports that.
			return -1;
		}
		// -2 means not yet counted. The active service is recounted on every call, while other
		// services keep their first count.
		if (this.isActiveInstance() || this.cachedRowCount == -2) {
			this.cachedRowCount = MainActivities.countScansForService(this);
		}
		return cachedRowCount;
	}

	boolean blockCameraScan, blockNfcScan, blockLinkScan, blockManualScan, blockDbSearch;

	String getCachedMod() {
		TorvoVia.ensurePrefs(this.userSession.context);
		// Loaded from preferences once. After that the in-memory value is returned without
		// re-reading. A mod that was never saved reads as "-1".
		if (this.cachedMod == null) {
			this.cachedMod = TorvoVia.session.prefs.getString(this.prefKey(false), "-1");
		}
		return this.cachedMod;
	}

	String getCachedModTime() {
		TorvoVia.ensurePrefs(this.userSession.context);
		return TorvoVia.session.prefs.getString(this.prefKey(true), null);
	}

	/** True once the shared (session) answers were reviewed in this session (SharedQaStore). */
	boolean reviewFlag = false;

	/** Earlier answers are offered in the questions (QaFormBuilder); no service tag sets it. */
	boolean answerHistoryEnabled = false;

	/** Keeps the kiosk scan tab from starting the scanner by itself; no service tag sets it. */
	boolean autoStartDisabled = false;

	/** The service's decoder profile fixes the scanner mode, so the user cannot change it. */
	boolean isScannerModeLocked() {
		return this.decoderProfile != null && this.decoderProfile.getScannerModeString() != null;
	}

	/** HTTP basic-auth user from the user info of the service URL ("https://user:pass@host/..."), or null. */
	String getAuthUser() {
		final String[] userInfo = this.getUrlUserInfo();
		return userInfo == null ? null : Uri.decode(userInfo[0]);
	}

	/** HTTP basic-auth password from the user info of the service URL, or null. */
	String getAuthPassword() {
		final String[] userInfo = this.getUrlUserInfo();
		return userInfo == null || userInfo.length < 2 ? null : Uri.decode(userInfo[1]);
	}

	private String[] getUrlUserInfo() {
		final String userInfo = this.baseUrl == null ? null : Uri.parse(this.baseUrl.trim()).getEncodedUserInfo();
		return userInfo == null || userInfo.isEmpty() ? null : userInfo.split(":", 2);
	}

	/** Size in bytes of the downloaded offline database, 0 when there is none. */
	long getDatabaseSize(final Context context) {
		return context.getDatabasePath(this.dbFileName(context)).length();
	}
}
