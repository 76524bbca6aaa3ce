/*
 * Sends one scanned barcode to the service's server and keeps the answer. submitScan runs the
 * service's scan rules, which may swap the code, and collects capture metadata, identity and
 * default request values in params. submitToServer then posts them with the service's credentials
 * and parses the reply into resultCode, resultType and errorMessage. Success means a non-blank
 * resultCode.
 */
package com.velsavan.app.texasjasmine;

import android.util.Log;

import java.util.LinkedHashMap;

// Handle submitting the scanned data to the server
public class ScanSubmitter{
    XCallbackRequest scanRequest;
    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    /**
     * replacedCode holds a rule's substitute for the scanned code; the three result fields are
     * filled by submitToServer.
     */
    String replacedCode;
    String resultCode;
    String resultType;
    String errorMessage;

    public ScanSubmitter(XCallbackRequest scanRequest) {
        this.scanRequest = scanRequest;
    }

    private void putParam(String key, String val){
        params.put(key, val );
    }

    /**
     * Formats the defaults as "<appversion> for <os>".
     */
    private String buildAppInfo(){
        LinkedHashMap<String, String> defParams = XCallbackRequest.getDefaultParams(scanRequest.ctx);
        return defParams.get("appversion") + " for " + defParams.get("os");
    }

    /**
     * Names a decoder version only when the service uses an external decoder, choosing BASIC or
     * SWIFT from the service's engine setting.
     */
    private String scanEngineName(){
        if( !scanRequest.service.usesExternalDecoder() ) return "no_engine_configured";
        ScanEngine2.ScanEngineType type = scanRequest.service.isBasicEngineActive() ? ScanEngine2.ScanEngineType.BASIC : ScanEngine2.ScanEngineType.SWIFT;
        return BarcodeSymbologies.versionFor(type);
    }

    /**
     * The URL is built from the service and the tid parameter, so submitScan must put tid before
     * calling this.
     */
    private void submitToServer(){
        String url;
        HttpClientFactory factory = HttpClientFactory.getInstance();
        HttpRequest request = factory.newSession();

        TorvoVia.fillRequestParams( scanRequest.ctx );
        url = CustomWebView.buildUrl( scanRequest.service, params.get("tid"), scanRequest.service.baseUrl );

        request.setUrl( url );
        request.setMethod("POST");
        request.setParams(params);
        TorvoVia.applyUdidParams(request, scanRequest.ctx);
        request.setCredentials(scanRequest.service.getAuthUser(), scanRequest.service.getAuthPassword());
        request.execute();

        ScanEngine2.ScanResultInfo result = ResponseParser.parseScanResult(request.getResponse(), scanRequest.service.useRawResponseOnError);
        resultCode = result.scanId;
        resultType = result.status;
        errorMessage = result.text;

        XCallbackActivity.logDebug( String.format("SCANNING RESULT %s / %s / %s", resultCode, resultType, errorMessage) );
    }


    /**
     * Returns false without a request for on-device services or a null barcode. An exception
     * during submission is only logged, and the result then rests on resultCode.
     */
    public boolean submitScan(String barcodeVal, String barcodeFormat){
        if( scanRequest.service.isOnDevice() ){
            errorMessage = "On-Device services are not supported at this time.";
            return false;
        }

        if( barcodeVal != null ) {
            XCallbackActivity.logDebug(String.format("SCANNING %s / %s / %s", barcodeVal, barcodeFormat, scanRequest.sourceId));
            try {
                String scanTid = scanRequest.service.applyScanRules(barcodeVal);
                // When a rule replaces the code, the original is sent as code_replaced and the
                // replacement becomes the tid.
                if (scanTid != null) {
                    putParam("code_replaced", barcodeVal);
                    replacedCode = scanTid;
                    barcodeVal = scanTid;
                }
                if (barcodeFormat != null) putParam("barcode_format", barcodeFormat);
                if ("scan-camera".equals(scanRequest.sourceId)) {
                    putParam("scan_engine", scanEngineName());
                }
                putParam("capture_type", scanRequest.uri.getScheme() + "://" + scanRequest.uri.getHost() + scanRequest.uri.getPath());
                putParam("time_zone", ScanEngine2.getTimeZone());
                putParam("app_used", buildAppInfo());
                putParam("scanned_at_utc", MainActivities.formatUtcTimestamp(System.currentTimeMillis()));

                params.put("xcallback", scanRequest.sourceId);
                params.put("token", scanRequest.services.token);
                params.put("userid", scanRequest.services.userId);
                params.put("deviceid", scanRequest.services.deviceId);
                params.put("sid", scanRequest.service.id);
                params.put("tid", barcodeVal);
                // Default parameters go in last, so they overwrite any earlier key of the same
                // name.
                params.putAll(XCallbackRequest.getDefaultParams(scanRequest.ctx));

                submitToServer();
            } catch (Exception e) {
                Log.e("readr", "Failed To Submit Scan", e);
            }
        } else {
            errorMessage = "No scan value to submit";
            return false;
        }
        return resultCode != null && resultCode.trim().length() > 0;
    }
}
