/*
 * Wraps a JSON settings object for one adapter and derives upload file names, the upload path and
 * image options from it. The constructor copies the object and requires an "adapter_details"
 * child; file name parts and the upload path are read from that child, while compression quality
 * and resize are read from the top level. The static helpers read flags from any JSON object and
 * return null or a caller-given default when a key is missing, instead of throwing.
 */
package com.velsavan.app.texasjasmine;

import android.util.Log;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

class AdapterSettings {

    private JSONObject settings;
    JSONObject adapterDetails;

    AdapterSettings(JSONObject settingsObj) throws JSONException {
        // Reparsing the text gives this instance its own object, so later edits to settingsObj are
        // not seen here.
        settings = new JSONObject(settingsObj.toString());
        // getJSONObject throws when "adapter_details" is absent, so construction fails instead of
        // leaving adapterDetails null.
        adapterDetails = settings.getJSONObject("adapter_details");
    }
    static boolean isFrontCamera(JSONObject jsonSettings) {
        return optBoolean(jsonSettings, "front_camera", false);
    }
    static String getAdapterType(JSONObject jsonSettings){
        return optString(jsonSettings, "adapter_type");
    }
    static String getCapture(JSONObject jsonSettings) {
        return optString(jsonSettings, "capture");
    }
    static String optString(JSONObject jsonObj, String key){
        try{
            return jsonObj.getString(key);
        }catch (JSONException ignored) {
            return null;
        }
    }
    static Boolean optBoolean(JSONObject jsonObj, String key, Boolean defValue){
        try{
            return jsonObj.getBoolean(key);
        }catch (JSONException ignored) {
            return defValue;
        }
    }
    private String getFilePrefix() {
        return optString(adapterDetails,"file_name_prefix");
    }
    private String getFileSuffix() {
        return optString(adapterDetails,"file_name_suffix");
    }
    String getFileName() {
        return optString(adapterDetails,"file_name");
    }
    String buildFileName(String fileId, String mimeType){

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Prefixing "" turns a null mimeType into text, so the lookup never receives null; an
        // unknown type yields no extension.
        String ext = mime.getExtensionFromMimeType("" + mimeType);
        if (ext == null) ext = ""; else ext = "." + ext;

        String fileName = getFileName();
        // A non-blank file_name wins outright and prefix, suffix and fileId are ignored, e.g. "
        // scan " with "image/jpeg" gives "scan.jpg".
        if (fileName != null && fileName.trim().length() > 0)
            return fileName.trim() + ext;

        String prefix = getFilePrefix(); if (prefix == null) prefix = "";
        String suffix = getFileSuffix(); if (suffix == null) suffix = "";

        // Example: prefix "doc_", fileId "42", no suffix and "application/pdf" give "doc_42.pdf".
        return prefix + fileId + suffix + ext;

    }
    int getCompressQuality() {

        String value = optString(settings, "image_compress_quality");
        if (value != null) {
            try {
                int out = Integer.parseInt(value);
                // Values outside 0..100 fall back to 100, as do missing or non-numeric ones, e.g.
                // "150" gives 100 and "abc" is logged and gives 100.
                if (out < 0 || out > 100) return 100;
                return out;
            } catch (Exception e) {
                Log.e("readr","getCompressQuality error",e);
            }
        }

        return 100;

    }
    int getImageResize() {

        String value = optString(settings, "image_resize");
        if (value != null)
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                Log.e("readr","getImageResize error", e);
            }

        // 0 is returned when image_resize is missing or not an integer; negative numbers are
        // passed through unchanged.
        return 0;

    }
    String getUploadPath(){
        return optString(adapterDetails, "upload_path");
    }

    @Override
    public String toString() {
        return settings.toString();
    }
}
