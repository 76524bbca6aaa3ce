/*
 * Wraps one decoder result (an HSMDecodeResult) together with the source bitmap and the barcode's
 * rectangle, and derives a symbology from the result's code id and AIM letter. The package
 * constructor takes a decoder result and converts its bounds to a Rect. The public constructor
 * goes the other way: it builds a decoder result from text or bytes and turns the Rect back into
 * barcode bounds sized to the image. Symbology, symbology name and cropped image are worked out on
 * first request and then kept in fields. withData copies a result with new text but keeps the
 * bounds, code id and AIM letter.
 */
package com.torvovia.libs.scanengine;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.honeywell.barcode.HSMDecodeResult;

public class DecodedBarcode
{
    private HSMDecodeResult decodeResult;
    private Bitmap image;
    private Rect bounds;
    /**
     * Empty until getSymbology first runs; after that it holds the resolved value.
     */
    private Symbology2 symbology;
    /**
     * Either passed to the public constructor or filled lazily by getSymbologyName.
     */
    private String symbologyName;
    /**
     * Copied from the result by setResult; withData overwrites it on the copy after construction.
     */
    private char codeId;
    private char aimCodeLetter;
    /**
     * Either supplied by the caller or filled on the first getImage call.
     */
    private Bitmap croppedImage;

    /**
     * The result must be non-null, because setResult reads its code id straight away; bounds are
     * then converted from the decoder's own bounds type.
     */
    DecodedBarcode(HSMDecodeResult result, Bitmap image)
    {
        setResult(result, image);
        this.bounds = DecodeController.toRect(result.getBarcodeBounds());
    }

    public DecodedBarcode(String data, byte[] binary, String symbologyName, Bitmap image, Rect bounds, Bitmap croppedImage, long decodeTime)
    {
        // At least one of data and binary must be non-null, since data.length() is called below. A
        // missing side is derived using the platform default charset.
        if ( data == null && binary != null)
            data = new String(binary);

        if ( binary == null && data != null)
            binary = data.getBytes();

        this.symbologyName = symbologyName;
        this.croppedImage = croppedImage;
        this.bounds = bounds;
        // A missing image gives 0 by 0 dimensions to the bounds conversion.
        int imageW = image == null ? 0 : image.getWidth();
        int imageH = image == null ? 0 : image.getHeight();
        // The length passed is the character count of data, not the byte count. For non-ASCII text
        // the two differ: "é" is 1 char but 2 bytes in UTF-8.
        setResult(new HSMDecodeResult(binary, data, data.length(), symbologyName, decodeTime, DecodeController.toBarcodeBounds(this.bounds, imageW, imageH), new long[0]), image);
    }

    // maps the decoder's code id (and AIM code letter) to a symbology
    private Symbology2 resolveSymbology()
    {
        // The 'f' and 'E' ids also need the AIM letter; with any other letter they fall through to
        // the name lookup at the end. When DecodeController reports lockdown, UPC-E0 and UPC-E1
        // both come back as UPC_E, and GS1-128 comes back as CODE_128.
        if ( codeId == 'a' )
            return Symbology2.SESYM_CODABAR;
        else if ( codeId == 'b' )
            return Symbology2.SESYM_CODE_39;
        else if ( codeId == 'c' )
            return Symbology2.SESYM_UPC_A;
        else if ( codeId == 'd' )
            return Symbology2.SESYM_EAN_13;
        else if ( codeId == 'e' )
            return Symbology2.SESYM_I25;
        else if ( codeId == 'f' && aimCodeLetter == 'R' )
            return Symbology2.SESYM_IATA25;
        else if ( codeId == 'f' && aimCodeLetter == 'S' )
            return Symbology2.SESYM_S25;
        else if ( codeId == 'g' )
            return Symbology2.SESYM_MSI;
        else if ( codeId == 'h' )
            return Symbology2.SESYM_CODE_11;
        else if ( codeId == 'i' )
            return Symbology2.SESYM_CODE_93;
        else if ( codeId == 'j' )
            return Symbology2.SESYM_CODE_128;
        else if ( codeId == 'm' )
            return Symbology2.SESYM_M25;
        else if ( codeId == 'q' )
            return Symbology2.SESYM_CODABLOCK_F;
        else if ( codeId == 'r' )
            return Symbology2.SESYM_PDF_417;
        else if ( codeId == 's' )
            return Symbology2.SESYM_QR_CODE;
        else if ( codeId == 't' )
            return Symbology2.SESYM_TELEPEN;
        else if ( codeId == 'w' )
            return Symbology2.SESYM_DATA_MATRIX;
        else if ( codeId == 'x' )
            return Symbology2.SESYM_MAXICODE;
        else if ( codeId == 'y' )
            return Symbology2.SESYM_RSS_14;
        else if ( codeId == 'z' )
            return Symbology2.SESYM_AZTEC;
        else if ( codeId == 'D' )
            return Symbology2.SESYM_EAN_8;
        else if ( codeId == 'E' && aimCodeLetter == 'E' )
            return DecodeController.isLockedDown() ? Symbology2.SESYM_UPC_E : Symbology2.SESYM_UPC_E0;
        else if ( codeId == 'E' && aimCodeLetter == 'X' )
            return DecodeController.isLockedDown() ? Symbology2.SESYM_UPC_E : Symbology2.SESYM_UPC_E1;
        else if ( codeId == 'H' )
            return Symbology2.SESYM_HANXIN;
        else if ( codeId == 'I' )
            return DecodeController.isLockedDown() ? Symbology2.SESYM_CODE_128 : Symbology2.SESYM_GS1_128;
        else if ( codeId == 'R' )
            return Symbology2.SESYM_MICROPDF;
        else if ( codeId == 'X' )
            return Symbology2.SESYM_GRID_MATRIX;
        else if ( codeId == ';' )
            return Symbology2.SESYM_COUPON_CODE;
        else if ( codeId == '?' )
            return Symbology2.SESYM_KOREA_POST;
        else if ( codeId == '=' )
            return Symbology2.SESYM_TRIOPTIC;
        else if ( codeId == '}')
            return Symbology2.SESYM_RSS_EXPANDED;
        else if  ( codeId == '{')
            return Symbology2.SESYM_RSS_LIMITED;
        else if  ( codeId == '.')
            return Symbology2.SESYM_DOT;
        else
        {
            // Fallback when no code id matched. The decoder's symbology string is compared
            // case-insensitively with concat-scan and OCR first, then looked up generally.
            String dr = decodeResult.getSymbology();
            Symbology2 s = null;

            if ( dr == null )
            {
                s = null;
            }
            else if ( dr.equalsIgnoreCase(Symbology2.SESYM_CONCAT_SCAN.getSymbologyString()) )
            {
                s = Symbology2.SESYM_CONCAT_SCAN;
            }
            else if ( dr.equalsIgnoreCase(Symbology2.SESYM_OCR.getSymbologyString()) )
            {
                s = Symbology2.SESYM_OCR;
            }
            else
            {
                s = Symbology2.getSymbology(dr);
            }

            // A null or unrecognised name gives SESYM_UNKNOWN, so this method never returns null.
            return s == null ? Symbology2.SESYM_UNKNOWN : s;
        }
    }

    /**
     * Shared by both constructors. Code id and AIM letter are copied into fields so that
     * resolveSymbology reads them rather than the result.
     */
    private void setResult(HSMDecodeResult result, Bitmap image)
    {
        this.decodeResult = result;
        this.image = image;
        this.codeId = decodeResult.getCodeId();
        this.aimCodeLetter = decodeResult.getAIMCodeLetter();
    }

    DecodedBarcode withData(String data)
    {
        // Null keeps the current text, giving a plain copy.
        if (data == null)
            data = decodeResult.getBarcodeData();

        // getSymbologyName() is resolved now, so the copy carries the name even if the new result
        // reports a different one.
        DecodedBarcode d = new DecodedBarcode(data, data.getBytes(), getSymbologyName(), image, bounds, croppedImage, decodeResult.getDecodeTime());
        // The constructor rebuilds bounds from the Rect; this restores the decoder's exact bounds
        // over that round trip.
        d.getResult().setBarcodeBounds(decodeResult.getBarcodeBounds());
        // Set after construction so that they replace whatever the rebuilt result reported. The
        // copy's symbology cache is still empty, so it resolves from these values.
        d.codeId = codeId;
        d.aimCodeLetter = aimCodeLetter;
        return d;
    }

    public Bitmap getImage()
    {
        // The first call crops to bounds, or uses the whole image when bounds is null, and caches
        // the result. It returns null only when neither an image nor a crop was given.
        if ( croppedImage == null && image != null )
            croppedImage = bounds == null ? image : DecodeController.cropBitmap(image, bounds);
        return croppedImage;
    }

    public String getData()
    {
        return decodeResult.getBarcodeData();
    }

    public Long getDecodeTime()
    {
        return decodeResult.getDecodeTime();
    }

    HSMDecodeResult getResult()
    {
        return decodeResult;
    }

    public Symbology2 getSymbology()
    {
        // resolveSymbology never returns null, so resolution happens at most once per instance.
        if ( symbology == null )
            symbology = resolveSymbology();
        return symbology;
    }

    public String getSymbologyName()
    {
        // An unknown symbology with a non-empty raw decoder name keeps that raw name. Any other
        // case uses the enum's string, so unrecognised types still report what the decoder said.
        if ( symbologyName == null )
            symbologyName = getSymbology() == Symbology2.SESYM_UNKNOWN &&
                    decodeResult.getSymbology() != null &&
                    decodeResult.getSymbology().length() > 0 ? decodeResult.getSymbology() : getSymbology().getSymbologyString();
        return symbologyName;
    }
}
