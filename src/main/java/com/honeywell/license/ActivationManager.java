package com.honeywell.license;

import android.content.Context;

import com.honeywell.barcode.DecodeManager;

import java.util.Arrays;

/**
 * Entry points for activating the decoder license
 */
public class ActivationManager {

    /**
     * The activate function acquires a license for the given activation ID
     *
     * @param context      Application context
     * @param activationID License activation ID
     * @return the activation result
     */
    public static ActivationResult activate(Context context, String activationID) {

        // The decoder's integer result is mapped to an ActivationResult. This runs on the calling
        // thread; the async variants move it to a worker thread.
        return ActivationResult.fromInt(DecodeManager.getInstance(context).activate(activationID));
    }

    /**
     * The activate function use local license server to acquire a license
     *
     * @param context              Application context
     * @param activationID         License activation Id
     * @param licenseManagerURL    URL of the local license manager
     * @param serverIdentityClient Client's authentication unit
     * @return the activation result
     */

    public static ActivationResult activate(Context context, String activationID, String licenseManagerURL, byte[] serverIdentityClient) {
        return ActivationResult.fromInt(DecodeManager.getInstance(context).activateWithLocalServer(activationID, licenseManagerURL, serverIdentityClient));

    }

    /**
     * The activate function use local activation file to acquire a license
     *
     * @param context        Application context
     * @param activationID   License activation Id
     * @param activationFile Client's activation file
     * @return the activation result
     */
    public static ActivationResult activate(Context context, String activationID, byte[] activationFile) {
        return ActivationResult.fromInt(DecodeManager.getInstance(context).activateWithLocalFile(activationID, activationFile));
    }


    /**
     * The activateAsync asynchronously acquires a license for the given activation ID
     *
     * @param context      Application context
     * @param activationID License activation Id
     * @param listener     the result listener
     */
    public static void activateAsync(final Context context, final String activationID, final ActivationResponseListener listener) {
        try {
            // The listener is called on this new worker thread, not the UI thread, so UI work must
            // be posted back. With a null listener the result is discarded.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivationResult result = activate(context, activationID);
                    if (listener != null)
                        listener.onActivationComplete(result);
                }
            }).start();
        } catch (Exception ex) {
            // Reached only if creating or starting the thread fails. An exception thrown inside
            // run() escapes to the thread's uncaught handler, and the listener is then never
            // called.
            ex.printStackTrace();
            if (listener != null)
                listener.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
        }
    }

    /**
     * The activateAsync asynchronously uses local license server to acquire a license
     *
     * @param context              Application context
     * @param activationID         License activation Id
     * @param licenseManagerURL    URL of the local license manager
     * @param serverIdentityClient Client's authentication unit
     * @param listener             the result listener
     */
    public static void activateAsync(final Context context, final String activationID, final String licenseManagerURL, final byte[] serverIdentityClient, final ActivationResponseListener listener) {
        try {
            // Same threading and failure rules as the single-ID activateAsync.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivationResult result = activate(context, activationID, licenseManagerURL, serverIdentityClient);
                    if (listener != null)
                        listener.onActivationComplete(result);
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (listener != null)
                listener.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
        }
    }

    /**
     * The activateAsync asynchronously uses local activation file to acquire a license
     *
     * @param context        Application context
     * @param activationID   License activation Id
     * @param activationFile Client's activation file
     * @param listener       the result listener
     */
    public static void activateAsync(final Context context, final String activationID, final byte[] activationFile, final ActivationResponseListener listener) {
        try {
            // Same threading and failure rules as the single-ID activateAsync.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivationResult result = activate(context, activationID, activationFile);
                    if (listener != null)
                        listener.onActivationComplete(result);
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (listener != null)
                listener.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
        }
    }

    /**
     * Get the client's activation request
     *
     * @param context      Application context
     * @param activationID License activation ID
     * @return Client's activation request
     */
    public static byte[] getLicenseRequest(Context context, String activationID) {
        // The full request bytes are printed to standard output before returning.
        byte[] result = DecodeManager.getInstance(context).getLicenseRequest(context, activationID);
        System.out.println("request = " + Arrays.toString(result));
        return result;
    }

    /**
     * Consume a license response
     *
     * @param context          Application context
     * @param activationID     License activation ID
     * @param dcnServerRequest License response data
     * @return result code of the decoder
     */
    public static int consumeLicenseResponse(Context context, String activationID, byte[] dcnServerRequest) {
        // The decoder's raw result code is returned unmapped, unlike activate, which converts it
        // to an ActivationResult.
        int result = DecodeManager.getInstance(context).consumeLicenseResponse(context, activationID, dcnServerRequest);
        System.out.println("request = " + result);
        return result;
    }

    /**
     * Get last activation error description
     *
     * @param context Application context
     * @return last occurred activation error description
     */
    public static String getLastErrorString(Context context) {
        // Returns the decoder's last error string as is; nothing here clears it.
        String result = DecodeManager.getInstance(context).GetLastLMErrorString();
        return result;
    }

    /**
     * Returns indication if the decoder library is activated. Returns false if not activated.
     *
     * @param context Application context
     */
    public static boolean isActivated(Context context) {
        // Queries the decoder each time; no state is cached in this class.
        return DecodeManager.getInstance(context).isActivated();
    }

}
