package com.honeywell.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import com.honeywell.camera.CameraManager;
import com.honeywell.camera.FullResolutionDecode;
import com.honeywell.camera.HSMCameraPreview;
import com.honeywell.misc.APIVersion;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.honeywell.plugins.decode.DefaultDecodePlugin;

import java.util.HashMap;

/// <summary>
/// This is the primary class used by aplication developers
/// </summary>
public class HSMDecoder
{
    //This is the private instance of the hsm decoder instance
    private static HSMDecoder instance;
    //This is our camera manager to handle all camera operations
    private CameraManager cameraMgr = null;
    //Private instance of the DecodeManager used to decode barcodes
    private DecodeManager decodeMgr = null;
    //Time of the last scan request, used to lock out repeated scans
    private Long scanLockoutTimer = 0L;
    //This Intent is used to launch the CameraPreviewActivity and is used if the decoder needs to be launched from a static
    private Intent previewIntent = null;
    //This is the instance of our application context
    private Context context;
    //This is the default decoding plugin if none are provided
    private DefaultDecodePlugin decodePlugin = null;

    /// <summary>
    /// The constructor is never going to be called by our application. To access this instance the Application must call
    /// HSMDecoder.getInstance(appContext)
    /// </summary>
    /// <param name="appContext">The application context should be passed in</param>
    private HSMDecoder(Context appContext)
    {
        HSMLog.trace();
        // Fields are filled in order: context, preview intent, camera manager, decode manager,
        // plugin. An exception or the early return leaves the later fields null. getInstance still
        // caches this object, so it keeps returning the partly built decoder until disposeInstance
        // runs. Methods that use decodePlugin without a null check then fail inside their own try
        // and only log.
        try
        {
            //Save our app context
            context = appContext;
            //This Intent is here if we need to create the decode preview from a static context
            previewIntent = new Intent(context, HSMCameraPreview.class);

            //Get a copy of our cameraManagerInstance
            cameraMgr = CameraManager.getInstance(context);
            //Get a copy of our decodeManager Instance
            decodeMgr = DecodeManager.getInstance(context);
            //If no decode manager was returned then this application is not valid
            if (decodeMgr == null)
            {
                //Display message saying invalid
                Toast.makeText(context, "This app is no longer valid, please contact a representative.", Toast.LENGTH_LONG).show();
                //Don't do anything else
                return;
            }
            if (decodePlugin == null)
            {
                //Set our default decode plugin
                decodePlugin = new DefaultDecodePlugin(context);
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will close the camera and release key objects
    /// </summary>
    private void dispose()
    {
        HSMLog.trace();
        try
        {
            //Dispose of our plugin
            if (decodePlugin != null)
            {
                decodePlugin.dispose();
                decodePlugin = null;
            }

            //First stop the plugins
            PluginManager.stopPlugins();
            //Then get rid of the plugins
            PluginManager.removeAllPlugins();

            //Destroy the decode manager
            DecodeManager.destroyInstance();
            //Destroy the camera manager
            CameraManager.destroyInstance();
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// Call this function in the onDestroy() method of your activity to release the decoder
    /// </summary>
    public static void disposeInstance()
    {
        try
        {
            // dispose catches its own exceptions, so instance is always cleared here. The next
            // getInstance then builds a fresh decoder and fetches new manager singletons.
            if (instance != null)
            {
                instance.dispose();
                instance = null;
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This function will return the full SDK version
    /// </summary>
    public static String getAPIVersion()
    {
        return APIVersion.getVersion();
    }

    /// <summary>
    /// This is the class entry point from any activity or from a static class.
    /// Only one instance is created and shared.
    /// </summary>
    /// <param name="context">(Application only) The application context should be passed in</param>
    public static HSMDecoder getInstance(Context context)
    {
        //If the current instance is null then create one
        if (instance == null)
        {
            //Create a new HSMDecoder
            instance = new HSMDecoder(context);
        }
        //Return the current instance
        return instance;
    }

    /// <summary>
    /// Add listener to the decode plugin
    /// </summary>
    /// <param name="listener">this is the listener used to retrieve a result</param>
    public void addResultListener(DecodeResultListener listener)
    {
        try
        {
            HSMLog.trace();
            // The plugin is registered with the PluginManager only when the first listener
            // arrives. removeResultListener unregisters it when the last one leaves, so these two
            // calls must stay paired.
            if (decodePlugin.getResultListeners().size() == 0)
                registerPlugin(decodePlugin);

            decodePlugin.addResultListener(listener);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This function will decode any image based on the size specified
    /// </summary>
    /// <param name="imageData">A greyscale byte array</param>
    /// <param name="width">The width of the image</param>
    /// <param name="height">The height of the image</param>
    public HSMDecodeResult[] decodeImage(byte[] imageData, int width, int height)
    {
        HSMLog.trace();
        try
        {
            //If the decoderManager is null then return null
            if (decodeMgr == null)
                return null;

            //Call the decode functionality of the library
            return decodeMgr.decode(imageData, width, height);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return null;
    }

    /// <summary>
    /// This will disable the specified symbology
    /// </summary>
    /// <param name="symbologyId">The specific symbology defined by the DecodeSymbology enumeration</param>
    public void disableSymbology(int symbologyId)
    {
        try
        {
            int[] symbologies = {symbologyId};
            // The single id is wrapped in an array so both overloads follow the same rules for ids
            // 1 to 30.
            disableSymbology(symbologies);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will disable a list of symbologies
    /// </summary>
    /// <param name="symbologyIds">An array of symbologies defined by the DecodeSymbology enumeration</param>
    public void disableSymbology(int[] symbologyIds)
    {
        try
        {
            HSMLog.trace();
            final HashMap<String, Object> info = new HashMap<String, Object>();
            for (int i : symbologyIds)
                info.put("Id", String.valueOf(i));

            //Loop through all of the symbology ids in the array
            for(int i = 0; i < symbologyIds.length; i++)
                // 1 to 30 is applicable to the 2DEnable property
                if (symbologyIds[i] >= 1 && symbologyIds[i] <= 30)
                {
                    //Disable the symbology through the 2D enable property
                    decodeMgr.SetProperty(437321729, 0);
                }
                    //Otherwise apply the change to the symbology
                else
                {
                    //Make the property the given symbology
                    decodeMgr.SetProperty(symbologyIds[i], 0);
                }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will enable or disable the aimer on the decode plugin.
    /// </summary>
    /// <param name="showAimer">The enable/disable flag</param>
    public void enableAimer(boolean showAimer)
    {
        try
        {
            HSMLog.trace();
            decodePlugin.enableAimer(showAimer);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will enable or disable the AutoContrast text option.
    /// </summary>
    /// <param name="enableAutocontrast">The enable/disable flag</param>
    public void enableAutoContrastText(boolean enableAutocontrast)
    {
        try
        {
            HSMLog.trace();
            decodePlugin.enableAutoContrastText(enableAutocontrast);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// Enables or disables decoding on the calling activity
    /// </summary>
    public void enableDecoding(boolean enableDecoding)
    {
        try
        {
            HSMLog.trace();
            if (decodeMgr != null)
                decodeMgr.enableDecoding(enableDecoding);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will enable or disable the flashlight on decode in the decode plugin.
    /// </summary>
    /// <param name="enableFlashlight">The enable/disable flag</param>
    public void enableFlashOnDecode(boolean enableFlashlight)
    {
        try
        {
            HSMLog.trace();
            // This is the plugin's flash-on-decode setting, not the camera flash that toggleFlash
            // changes.
            if (decodePlugin != null)
                decodePlugin.enableFlash(enableFlashlight);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will enable or disable the guessing shift jis property
    /// </summary>
    /// <param name="enableShiftJIS">Enable or disable the guessing shift jis property</param>
    public void enableGuessingShiftJIS(boolean enableShiftJIS)
    {
        // There is no try block here, but the null check covers the missing-manager case.
        if (decodeMgr != null)
            decodeMgr.enableGuessingShiftJIS(enableShiftJIS);
    }

    /// <summary>
    /// This will enable or disable the sound on the plugin.
    /// </summary>
    /// <param name="enableFlashBeep">The enable/disable flag</param>
    public void enableSound(boolean enableFlashBeep)
    {
        try
        {
            HSMLog.trace();
            decodePlugin.enableSound(enableFlashBeep);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will enble the specified symbology
    /// </summary>
    /// <param name="symbologyId">The specified symbology</param>
    public boolean enableSymbology(int symbologyId)
    {
        try
        {
            //Create a new int array with the one element in it
            final int[] symbologies = {symbologyId};
            //Enable the symbology
            return enableSymbology(symbologies);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return false;
    }

    /// <summary>
    /// This will enable a list of symbologies
    /// </summary>
    /// <param name="symbologyIds">An array of symbologies to be enabled</param>
    public boolean enableSymbology(int[] symbologyIds)
    {
        try
        {
            HSMLog.trace();
            final HashMap<String, Object> info = new HashMap<String, Object>();
            for (int i : symbologyIds)
                info.put("SymbologyId", String.valueOf(i));

            boolean success = true;
            //Loop through all of the symbology ids in the array
            for(int i = 0; i < symbologyIds.length; i++)
            {
                // 1 to 30 is applicable to the 2DEnable property
                if (symbologyIds[i] >= 1 && symbologyIds[i] <= 30)
                {
                    //Enable the symbology through the 2D enable property
                    success &= (decodeMgr.SetProperty(437321729, symbologyIds[i]) == 1 ? true : false);
                }
                //Otherwise apply the change to the symbology
                else
                {
                    //Default the property to enabled
                    int property = 1;
                    //Some symbologies need a different enable value
                    switch (symbologyIds[i])
                    {
                        // These ids are enabled with a value other than 1. isSymbologyEnabled
                        // treats any non-zero value as enabled, so these still read back as
                        // enabled.
                        case 436367361:
                        case 436375553:
                            property = 3;
                            break;
                        case 436371457:
                            property = 127;
                            break;
                        case 436379649:
                            property = 15;
                            break;
                    }
                    //Add our successes together to see if all succeeded
                    success &= (decodeMgr.SetProperty(symbologyIds[i], property) == 1 ? true : false);
                }
            }
            //Return the boolean result
            return success;
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return false;
    }

    /// <summary>
    /// This function is used to grab the camera used by the CameraManager, opening it first. It is
    /// used when the application needs access to the camera directly. If the camera manager is null this
    /// function will return null.
    /// </summary>
    public Camera getCamera()
    {
        HSMLog.trace();
        try
        {
            if (cameraMgr == null)
                return null;

            //Return the camera found in the view
            cameraMgr.openCamera();
            return cameraMgr.getCamera();
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return null;
    }

    /// <summary>
    /// This gets the property valie associated with the property ID
    /// </summary>
    /// <param name="propertyId">The property ID</param>
    public int getDecoderProperty(int propertyId)
    {
        try
        {
            HSMLog.trace();
            //If Decder Manager is null return -1
            if (decodeMgr != null)
                return decodeMgr.GetProperty(propertyId);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return -1;
    }

    /// <summary>
    /// This will get decoder Version Information and of the Large Model and place that data in a string
    /// </summary>
    public String getDecoderVersion()
    {
        try
        {
            HSMLog.trace();
            //If the decode manager is null then return an empty string
            if (decodeMgr == null)
                return "";

            //Get the version information
            String em3500 = decodeMgr.ReportDecoderVersion(0);
            String em3600 = decodeMgr.ReportDecoderVersion(1);
            // Only the third part depends on activation. When inactive it is replaced by a fixed
            // line ending in CRLF. The parts are joined with no separator of their own.
            String ple4 = (DecodeManager.getInstance(context).isActivated() ? decodeMgr.ReportDecoderVersion(2) : "decoder inactive\r\n");
            String lm = "LM Version: " + decodeMgr.GetLMRevision();
            //return a 4 elemant string with all the version information
            return em3500 + em3600 + ple4 + lm;
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return "";
    }

    /// <summary>
    /// This is the number of attempted decodes per auto-focus cycle.
    /// </summary>
    /// <returns>The number of decode attempts per AF cycle.</returns>
    public int getDecodesPerAFCycle()
    {
        HSMLog.trace();
        try
        {
            // -1 means no camera manager; it is not an attempt count.
            if (cameraMgr != null)
                return cameraMgr.getDecodeAttemptsPerAFCycle();
            return -1;
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return -1;
    }

    /// <summary>
    /// This will get a bitmap of the last image that was cropped first
    /// </summary>
    /// <param name="bounds">The coordinates of the cropped image</param>
    public Bitmap getLastBarcodeImage(BarcodeBounds bounds)
    {
        try
        {
            HSMLog.trace();
            //If the camera manager is not yet instantiated, then return null
            if (cameraMgr != null)
            {
                //Get the last raw barcode image
                byte[] rawImageData = cameraMgr.getLastImage();
                //If the raw image is not yet set, then return null
                if (rawImageData != null)
                {
                    //Create the JPEG and wait for it to complete
                    byte[] imageData = ImageUtils.CreateCroppedGreyscaleJpg(rawImageData, cameraMgr.getLastImageWidth(), cameraMgr.getLastImageHeight(), bounds, 100);
                    //Return the image
                    return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                }
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return null;
    }

    /// <summary>
    /// This gets the last image handled by the camera manager
    /// </summary>
    public Bitmap getLastImage()
    {
        Bitmap returnValue = null;
        try
        {
            HSMLog.trace();
            //If the camera manager is null then return null
            if (cameraMgr != null)
            {
                //Get the last image from the camera
                byte[] imageData = cameraMgr.getLastImage();
                //If the image data is not null, then convert it to a bitmap
                if (imageData != null)
                {
                    //Create the greyscale image
                    returnValue = ImageUtils.CreateGreyscaleBitmap(imageData, cameraMgr.getLastImageWidth(), cameraMgr.getLastImageHeight());
                }
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return returnValue;
    }

    /// <summary>
    /// This will read the decoding window from the decoder properties. Values that cannot be read are -1.
    /// </summary>
    /// <returns>int[0] = XPosition; int[1] = YPosition; int[2] = Width; int[3] = Height</returns>
    public int[] getWindow()
    {
        try
        {
            HSMLog.trace();
            // Each entry is read on its own and becomes -1 if that read fails, so one failure does
            // not hide the others. The order is x, y, width, height, the same order setWindow
            // writes them.
            return new int[]
                    {
                            getDecoderProperty(436211726),
                            getDecoderProperty(436211727),
                            getDecoderProperty(436211724),
                            getDecoderProperty(436211725)
                    };
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return null;
    }

    /// <summary>
    /// This will return CENTERING, WINDOWING, or OFF
    /// </summary>
    public WindowMode getWindowMode()
    {
        try
        {
            HSMLog.trace();
            //Get window mode value
            int windowMode = getDecoderProperty(436211723);
            //Return the corresponding enum
            switch (windowMode)
            {
                //This is centering
                case 2:
                    return WindowMode.CENTERING;
                //This is windowing
                case 3:
                    return WindowMode.WINDOWING;
                //This is off or default case
                case 0:
                default:
                    return WindowMode.OFF;
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return WindowMode.OFF;
    }

    /// <summary>
    /// This will grab a copy of a camera to be used by a calling activity
    /// </summary>
    /// <returns>Returns true if successful</returns>
    public boolean initCameraConnection()
    {
        HSMLog.trace();
        try
        {
            //Get a copy of our cameraManagerInstance
            cameraMgr = CameraManager.getInstance(context);
            //Instruct the camera manager to open a camera
            cameraMgr.openCamera();
            return true;
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return false;
    }

    /// <summary>
    /// This will give the current state of the camera
    /// </summary>
    /// <returns>True if opened</returns>
    public boolean isCameraOpen()
    {
        HSMLog.trace();
        // Returns false rather than throwing after releaseCameraConnection.
        return (cameraMgr != null && cameraMgr.isCameraOpen());
    }

    /// <summary>
    /// If decode on the UI Thread is enabled return true
    /// </summary>
    public boolean isDecodeOnUIThreadEnabled()
    {
        HSMLog.trace();
        // This reads a static setting on CameraManager, so it works even when cameraMgr is null.
        return CameraManager.isDecodeOnUIThreadEnabled();
    }

    /// <summary>
    /// This will tell if decoding is enabled on the calling activity
    /// </summary>
    public boolean isDecodingEnabled()
    {
        try
        {
            HSMLog.trace();
            //If the decode manager is not null, then return true if the decoding is enabled
            if (decodeMgr != null)
                return decodeMgr.isDecodingEnabled();
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return false;
    }

    /// <summary>
    /// This will determine if the flash is enabled on decode
    /// </summary>
    public boolean isFlashOnDecodeEnabled()
    {
        try
        {
            HSMLog.trace();
            // This reads the plugin's setting. It returns false when the plugin is null, because
            // the exception is caught here.
            return decodePlugin.isFlashEnabled();
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return false;
    }

    /// <summary>
    /// This will determine if the flash is enabled on the camera manager. If the camera manager is null this
    /// will return false;
    /// </summary>
    public boolean isFlashToggled()
    {
        try
        {
            HSMLog.trace();
            //If the camera manager is not null then return the value of the flash enabled
            if (cameraMgr != null)
                return cameraMgr.isFlashEnabled();
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return false;
    }

    /// <summary>
    /// This will retrieve the status of the isGuessingShiftJIS property
    /// </summary>
    public boolean isGuessingShiftJIS()
    {
        return (decodeMgr != null && decodeMgr.isGuessingShiftJIS());
    }

    /// <summary>
    /// If show non-printable characters is enabled
    /// </summary>
    public boolean isShowNonPrintableChars()
    {
        return decodeMgr != null && decodeMgr.isShowNonPrintableChars();
    }

    /// <summary>
    /// This will determine if a specified symbology is enabled or disabled
    /// </summary>
    /// <param name="symbologyId">The specified symbology</param>
    public boolean isSymbologyEnabled(int symbologyId)
    {
        try
        {
            HSMLog.trace();
            //Return true if the symbology returns a result, otherwise return false
            return (decodeMgr.GetProperty(symbologyId) != 0 ? true : false);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return false;
    }

    /// <summary>
    /// Call this to keep the camera open or to close it right away
    /// </summary>
    /// <param name="keepCameraInitialized">The flag used to keep the camera initialized or not</param>
    public void keepCameraInitialized(boolean keepCameraInitialized)
    {
        try
        {
            HSMLog.trace();
            //Set the flag on the camera manager singleton to whatever was passed in
            cameraMgr.keepCameraInitialized = keepCameraInitialized;
            //If this then open the camera right away
            if (keepCameraInitialized && !cameraMgr.isCameraOpen())
                cameraMgr.openCamera();
            //If it is false, then close the camera right away
            else if (!keepCameraInitialized)
                cameraMgr.closeCamera();
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This function will register the passed in Plugin with the PluginManager
    /// </summary>
    public void registerPlugin(SwiftPlugin plugin)
    {
        try
        {
            HSMLog.trace();
            // Called by addResultListener for the default plugin when its first listener is added.
            // Other plugins are registered only when the caller does it.
            PluginManager.addPlugin(plugin);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will close the camera that was opened with the calling acitivty
    /// </summary>
    /// <returns>False to indicate error</returns>
    public boolean releaseCameraConnection()
    {
        HSMLog.trace();
        try
        {
            // This destroys the shared CameraManager singleton, not just this reference. Every
            // method that null-checks cameraMgr returns its default until initCameraConnection
            // fetches a new one.
            CameraManager.destroyInstance();
            cameraMgr = null;
            return true;
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return false;
    }

    /// <summary>
    /// Remove a result listener from the decode plugin. This will unregister the plugin if it is the last one
    /// </summary>
    public void removeResultListener(DecodeResultListener listener)
    {
        try
        {
            HSMLog.trace();
            decodePlugin.removeResultListener(listener);
            // Checked after the removal so that taking away the last listener unregisters the
            // plugin. It is then registered again by the next addResultListener.
            if (decodePlugin.getResultListeners().size() == 0)
                unRegisterPlugin(decodePlugin);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This function will save the last image downloaded from the camera manager as a JPEG to the file path
    /// passed in. If the camera manager or the last image is null this function will return false
    /// </summary>
    /// <param name="fileName">The filename to be used for the JPEG</param>
    /// <param name="quality">An integer supplying the image quality, expressed as a percentage (0-100)</param>
    /// <returns>If true then the image was saved successfully</returns>
    public boolean saveLastImageAsJpg(String fileName, int quality)
    {
        try
        {
            HSMLog.trace();
            //If the camera manager is not null then get the raw byte array
            if (cameraMgr != null)
            {
                //Get the last raw barcode image
                byte[] rawImageData = cameraMgr.getLastImage();
                //If the last image is not null then return the result of the SaveImageAsJPG call
                if (rawImageData != null)
                    return ImageUtils.SaveImageAsJPG(fileName, rawImageData, cameraMgr.getLastImageWidth(), cameraMgr.getLastImageHeight(), quality);
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return false;
    }

    /// <summary>
    /// This function will save the last image downloaded from the camera manager as a PNG to the file path
    /// passed in. If the camera manager or the last image is null this function will return false
    /// </summary>
    /// <param name="fileName">The filename to be used for the PNG</param>
    /// <returns>If true then the image was saved successfully</returns>
    public boolean saveLastImageAsPng(String fileName)
    {
        try
        {
            HSMLog.trace();
            //If the camera manager is not null then get the raw byte array
            if (cameraMgr != null)
            {
                //Get the last raw barcode image
                byte[] rawImageData = cameraMgr.getLastImage();
                //If the last image is not null then return the result of the SaveImageAsPNG call
                if (rawImageData != null)
                    return ImageUtils.SaveImageAsPNG(fileName, rawImageData, cameraMgr.getLastImageWidth(), cameraMgr.getLastImageHeight());
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return false;
    }

    /// <summary>
    /// This function will save the last image downloaded from the camera manager as a RAW byte MAP to the file path
    /// passed in. If the camera manager or the last image is null this function will return false
    /// </summary>
    /// <param name="fileName">The filename to be used for the raw byte map</param>
    /// <returns>If true then the image was saved successfully</returns>
    public boolean saveLastImageAsRaw(String fileName)
    {
        try
        {
            HSMLog.trace();
            //If the camera manager is not null then get the raw byte array
            if (cameraMgr != null)
            {
                //Get the last raw barcode image
                byte[] rawImageData = cameraMgr.getLastImage();
                //If the last image is not null then return the result of the SaveImageAsRaw call
                if (rawImageData != null)
                    return ImageUtils.SaveRawImage(fileName, rawImageData);
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return false;
    }

    /// <summary>
    /// This launches the scan Activity
    /// </summary>
    public void scanBarcode()
    {
        try
        {
            HSMLog.trace();
            //If the decode manager is not null, then scan the barcode
            if (decodeMgr != null)
            {
                //If the current time minus the lockout timer is greater than 350ms then scan for the barcode
                if ((System.currentTimeMillis() - scanLockoutTimer) > 350)
                {
                    //Reset the scan lockout timer
                    scanLockoutTimer = System.currentTimeMillis();
                    //A non-activity context needs a new task to start the preview
                    if (!(context instanceof Activity))
                        previewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //Launch the preview intent
                    context.startActivity(previewIntent);
                }
                //Otherwise scan lockout occurred
                else
                {
                    //Log lockout
                    Log.d("HSMDecoder", "ScanLockoutOccurred!");
                }
            }
            //Otherwise notify the user
            else
            {
                //Notify the user
                Toast.makeText(context, "Your trial period has ended, this software is no longer valid!", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This launches the scan Activity in full resolution mode
    /// </summary>
    public void scanBarcodeFullResolution()
    {
        try
        {
            HSMLog.trace();
            //If the decode manager is not null, then scan the barcode
            if (decodeMgr != null)
            {
                //If the current time minus the lockout timer is greater than 350ms then scan for the barcode
                if ((System.currentTimeMillis() - scanLockoutTimer) > 350)
                {
                    //Reset the scan lockout timer
                    scanLockoutTimer = System.currentTimeMillis();
                    //Launch the full resolution scan
                    FullResolutionDecode.scanBarcode(context);
                }
                //Otherwise scan lockout occurred
                else
                {
                    //Log lockout
                    Log.d("HSMDecoder", "ScanLockoutOccurred!");
                }
            }
            //Otherwise notify the user
            else
            {
                //Notify the user
                Toast.makeText(context, "Your trial period has ended, this software is no longer valid!", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will determine if the front or rear facing camera is used in scanning
    /// </summary>
    /// <param name="activeCamera">This specifies the active front or rear facing camera</param>
    public void setActiveCamera(ActiveCamera activeCamera)
    {
        try
        {
            HSMLog.trace();
            //Switch to either the front or back camera based on the value passed in
            cameraMgr.switchToFrontFacingCamera(activeCamera == ActiveCamera.FRONT_FACING);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// Set the aimer color
    /// </summary>
    /// <param name="colorId">colorId of the aimer</param>
    public void setAimerColor(int colorId)
    {
        try
        {
            HSMLog.trace();
            decodePlugin.setAimerColor(colorId);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// Set the red, green and blue bearings of the aimer color. 0-255
    /// </summary>
    /// <param name="red">The amount of red, 0-255</param>
    /// <param name="blue">The amount of blue, 0-255</param>
    /// <param name="green">The amount of green, 0-255</param>
    public void setAimerColor(int red, int blue, int green)
    {
        try
        {
            // The parameters arrive as red, blue, green and are passed to Color.rgb in red, green,
            // blue order. Color.rgb shifts each channel into place without masking it, so values
            // outside 0-255 spill into the neighbouring channel. With red=255, blue=128 and
            // green=0 the result is 0xFFFF0080.
            setAimerColor(Color.rgb(red, green, blue));
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// Call this to instruct the camera manager which AF mode to use.
    /// </summary>
    /// <param name="afMode">Call Camera Manager constants to determine which auto-focus mode to use</param>
    public void setAutofocus(String afMode)
    {
        // There is no try block here, so any exception reaches the caller. That includes the null
        // reference left by releaseCameraConnection.
        cameraMgr.setAutofocus(afMode);
    }

    /// <summary>
    /// This function will set a flag allowing decoding to take place on the UI Thread
    /// </summary>
    public void setDecodeOnUIThread(boolean enable)
    {
        HSMLog.trace();
        // This is a static setting on CameraManager, so it applies to whatever camera manager
        // instance exists, not just this field.
        CameraManager.setDecodeOnUIThread(enable);
    }

    /// <summary>
    /// Call this to set a decode property and return the value.
    /// </summary>
    /// <param name="propertyId">The property ID</param>
    /// <param name="propertyValue">The new property value</param>
    public int setDecoderProperty(int propertyId, int propertyValue)
    {
        try
        {
            HSMLog.trace();
            //If Decder Manager is null return -1
            if (decodeMgr != null)
                return decodeMgr.SetProperty(propertyId, propertyValue);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        return -1;
    }

    /// <summary>
    /// This is the number of attempted decodes per auto-focus cycle.
    /// </summary>
    /// <param name="attemptsPerCycle">The number of decode attempts per AF cycle.</param>
    public void setDecodesPerAFCycle(int attemptsPerCycle)
    {
        HSMLog.trace();
        try
        {
            // The value is dropped without notice when there is no camera manager.
            if (cameraMgr != null)
                cameraMgr.setDecodeAttemptsPerAFCycle(attemptsPerCycle);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will set the Active OCR Template
    /// </summary>
    public void setOCRActiveTemplate(int activeOCRTemplate)
    {
        try
        {
            HSMLog.trace();
            //OCR active template property
            decodeMgr.SetProperty(453169155, activeOCRTemplate);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will set a user OCR template
    /// </summary>
    public void setOCRUserTemplate(byte[] ocrTemplate)
    {
        try
        {
            HSMLog.trace();
            //OCR user template data property
            decodeMgr.SetStringProperty(-1711091710, ocrTemplate);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will set the default plugin text overlay
    /// </summary>
    public void setOverlayText(String text)
    {
        try
        {
            HSMLog.trace();
            decodePlugin.setText(text);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// Set the text color
    /// </summary>
    /// <param name="textColor">The color of the text</param>
    public void setOverlayTextColor(int textColor)
    {
        try
        {
            HSMLog.trace();
            decodePlugin.setTextColor(textColor);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// Set the red, green and blue bearings of the text color. 0-255
    /// </summary>
    /// <param name="red">The amount of red, 0-255</param>
    /// <param name="blue">The amount of blue, 0-255</param>
    /// <param name="green">The amount of green, 0-255</param>
    public void setOverlayTextColor(int red, int blue, int green)
    {
        try
        {
            // Same reordering as setAimerColor: red, blue, green in, Color.rgb(red, green, blue)
            // out. Values must stay in 0-255 or they spill into the next channel.
            setOverlayTextColor(Color.rgb(red, green, blue));
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will set the show NonPrintable characters property
    /// </summary>
    public void setShowNonPrintableChars(boolean showNonPrintable)
    {
        if (decodeMgr != null)
            decodeMgr.setShowNonPrintableChars(showNonPrintable);
    }

    /// <summary>
    /// This function will set the decoding window properties on the decoder
    /// </summary>
    /// <param name="xPosition">The target X-Pos</param>
    /// <param name="yPosition">The target Y-Pos</param>
    /// <param name="width">The target width</param>
    /// <param name="height">The target height</param>
    public void setWindow(int xPosition, int yPosition, int width, int height)
    {
        try
        {
            HSMLog.trace();
            //Set the X position
            setDecoderProperty(436211726, xPosition);
            //Set the Y position
            setDecoderProperty(436211727, yPosition);
            //Set the width
            setDecoderProperty(436211724, width);
            //Set the height
            setDecoderProperty(436211725, height);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This function will set the window mode on the decoder
    /// </summary>
    /// <param name="windowingMode">WindowMode.CENTERING, WindowMode.WINDOWING,
    /// or WindowMode.OFF to enable the corresponding option. Any other value does nothing</param>
    public void setWindowMode(WindowMode windowingMode)
    {
        try
        {
            HSMLog.trace();
            //Change the decoders window mode based on the center input
            switch (windowingMode)
            {
                case CENTERING:
                    // 2, 3 and 0 are the same values getWindowMode maps back to CENTERING,
                    // WINDOWING and OFF.
                    setDecoderProperty(436211723, 2);
                    break;
                case WINDOWING:
                    setDecoderProperty(436211723, 3);
                    break;
                case OFF:
                    setDecoderProperty(436211723, 0);
                    break;
                //Any other mode is ignored
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This will set the flash on the camera for the calling activity
    /// </summary>
    public void toggleFlash(boolean enable)
    {
        try
        {
            HSMLog.trace();
            //Toggle the flash if the camera manager is not null
            if (cameraMgr != null)
                cameraMgr.enableFlash(enable);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    /// <summary>
    /// This function will unregister the passed in plugin with the plugin manager
    /// </summary>
    public void unRegisterPlugin(SwiftPlugin plugin)
    {
        try
        {
            HSMLog.trace();
            // removeResultListener calls this for the default plugin when its last listener is
            // removed.
            PluginManager.removePlugin(plugin);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }
}
