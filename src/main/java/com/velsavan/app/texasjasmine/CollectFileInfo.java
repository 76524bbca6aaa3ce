/*
 * Holds per-file transfer metadata as a JSON object, built either from a stored JSON string or
 * from a new file's id, size, mime type and scan name. Getters read named keys as null when
 * missing, and setters write them, with put failures only printed. The transfer status is one-way:
 * once a record is marked verified, status writes are dropped and reported, and a missing status
 * reads back as VERIFIED. The scan value is substituted, sanitised, into the upload path and file
 * name wherever they contain "__SCAN_VALUE__", so setScanValue has to come before setUploadPath
 * and setFileName.
 */
package com.velsavan.app.texasjasmine;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectFileInfo {

    /**
     * The static block sorts this array because sanitize looks characters up with binarySearch,
     * which needs sorted input.
     */
    private static char[] allowedChars = {'_', '-', '.', ' '};
    static {
        Arrays.sort(allowedChars);
    }

    /**
     * Scan values are cut to this many characters before being substituted.
     */
    private static int maxScanLength = 200;

    private final JSONObject json;
    private boolean verified;

    CollectFileInfo(String jsonStr) throws JSONException {
        json = new JSONObject(jsonStr);
        // A stored record that has a crc_file_id and no transfer status is verified, which locks
        // its status and clears its scan value.
        if (getCrcFileId() != null && isStatusUnset())
            markVerified();
    }
    /**
     * A new record starts in LOADING status; the size is stored as its decimal text, e.g. 2048
     * becomes "2048".
     */
    CollectFileInfo(String crcFileId, long size, String mimeType, String scanFileName){
        json = new JSONObject();
        setCrcFileId(crcFileId);
        setSize("" + size);
        setMimeType(mimeType);
        setScanValue(scanFileName);
        setStatus(ImageTransferListener.TransferStatus.LOADING.toString());
    }

    /**
     * Serialises while holding the object's monitor; if toString throws, it copies the object
     * through its key names and serialises the copy, returning null when both attempts fail or the
     * object has no keys.
     */
    private static String toStringSync(JSONObject json){
        synchronized (json) {
            try{
                return json.toString();
            }catch(Exception e){
                Log.e("readr","CRCollectFileInfo.toString() Failed", e);
                TorvoVia.trackException("CRCollectFileInfo.toStringSync1", e);
            }

            // fall back to copying the object by its names
            try{
                JSONArray names = json.names();
                if (names == null) return null;

                int len = names.length();
                String[] namesStr = new String[len];

                for (int loop = 0; loop < len; loop++){
                    namesStr[loop] = names.getString(loop);
                }

                return new JSONObject(json, namesStr).toString();
            }catch(Exception e){
                Log.e("readr","CRCollectFileInfo.toString() Failed[2]", e);
                TorvoVia.trackException("CRCollectFileInfo.toStringSync2", e);
            }

            return null;

        }
    }

    /**
     * Each character that is neither a letter, a digit nor one of allowedChars becomes '_', e.g.
     * "a/b:c d" becomes "a_b_c d".
     */
    private String sanitize(String text){
        if (text.length() > maxScanLength) text = text.substring(0, maxScanLength);
        char[] charArray = text.toCharArray();
        for (int loop=0; loop<charArray.length; loop++){
            if (!Character.isLetterOrDigit(charArray[loop]) && Arrays.binarySearch(allowedChars, charArray[loop]) < 0)
                charArray[loop] = '_';
        }
        return new String(charArray);
    }
    private String readString(String name){
        try {
            return json.getString(name);
        } catch (JSONException ignored) {
            return null;
        }
    }
    private String replaceScanValue(String value){
        String scanValue = getScanValue();
        // The value is returned unchanged when it or the scan value is null; otherwise every
        // marker is replaced, e.g. "up/__SCAN_VALUE__/" with scan value "INV#7" gives "up/INV_7/".
        return scanValue == null || value == null ? value : value.replace("__SCAN_VALUE__", sanitize(scanValue));
    }
    private void putValue(String name, String valye){
        try {
            // In org.json, putting a null value removes the key, which markVerified relies on to
            // clear the status.
            json.put(name, valye);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void setSha1(String sha1){putValue("sha1",sha1);}
    void setScanValue(String scanValue){
        putValue("scan_value",scanValue);
    }
    void setSize(String size){
        putValue("size", size);
    }
    void setStorageFileId(String storageFileId){
        putValue("storage_file_id", storageFileId);
    }
    void setStatus(String status){
        // Verified records and null statuses keep their stored status; both cases are only
        // reported as events.
        if (verified) TorvoVia.trackEvent("CRCollectFileInfo - Status already verified", null);
        else if (status != null) putValue("__crc_file_transfer_status__", status);
        else TorvoVia.trackEvent("CRCollectFileInfo - Blocked null Status", null);
    }
    void setTransferType(String transferType){
        putValue("__crc_file_transfer_type__", transferType);
    }
    void setUploadPath(String uploadPath){
        putValue("upload_path", replaceScanValue(uploadPath));
    }

    ImageTransferListener.TransferStatus getStatus() {
        String status = getTransferStatusRaw();
        // An absent status key reads as VERIFIED, the state markVerified leaves behind.
        if (status == null) return ImageTransferListener.TransferStatus.VERIFIED;
        try {
            // Matching ignores case, e.g. "loading" maps to LOADING; text naming no constant
            // becomes UNKNOWN_STATUS and is reported with its value.
            return ImageTransferListener.TransferStatus.valueOf(status.toUpperCase());
        } catch (Exception ignored){
            HashMap<String,String> details = new HashMap<>();
            details.put("Status", status);
            TorvoVia.trackEvent("CRCollectFileInfo - UNKNOWN_STATUS", details);
            return ImageTransferListener.TransferStatus.UNKNOWN_STATUS;
        }
    }
    String getCrcFileId(){
        return readString("crc_file_id");
    }
    String getDbxHash(){
        return readString("dbx_hash");
    }
    String getFileName(){
        return readString("filename");
    }
    String getLink(){
        return readString("link");
    }
    String getMd5(){
        return readString("md5");
    }
    String getMimeType(){
        return readString("mime_type");
    }
    String getSha1(){
        return readString("sha1");
    }
    String getScanValue(){
        return readString("scan_value");
    }
    String getSize(){
        return readString("size");
    }
    String getStorageFileId(){
        return readString("storage_file_id");
    }
    String getTransferStatusRaw(){
        return readString("__crc_file_transfer_status__");
    }
    String getUploadPath(){
        return readString("upload_path");
    }

    boolean hasCrcFileId(){
        return getCrcFileId() != null;
    }
    boolean isStatusUnset(){
        return getTransferStatusRaw() == null;
    }
    /**
     * The flag is set first so every later setStatus call is blocked; clearing scan_value stops
     * later setUploadPath or setFileName calls from substituting it.
     */
    void markVerified(){
        verified = true;
        putValue("__crc_file_transfer_status__", null);
        setScanValue(null);
    }
    void setCrcFileId(String crcFileId){
        putValue("crc_file_id", crcFileId);
    }
    @Override
    public String toString() {
        return toStringSync(json);
    }
    void setDbxHash(String dbxHash){
        putValue("dbx_hash",dbxHash);
    }
    void setFileName(String filename){
        putValue("filename",replaceScanValue(filename));
    }
    void setLink(String link){putValue("link",link);}
    void setMd5(String md5){
        putValue("md5",md5);
    }
    void setMimeType(String mimeType){
        putValue("mime_type",mimeType);
    }

}
