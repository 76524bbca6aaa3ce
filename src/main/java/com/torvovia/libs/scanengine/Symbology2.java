/*
 * Lists barcode symbologies, each paired with the name string used to look it up and to report it.
 * Three fixed subsets serve as the full, default and basic selections. Whenever DecodeController
 * reports being locked down, both getAllSymbologies and getDefaultSymbologies return the smaller
 * basic list instead. getSymbology maps a name back to a constant by a trimmed, case-insensitive
 * comparison over every constant, including those in no subset.
 */
package com.torvovia.libs.scanengine;

@SuppressWarnings("WeakerAccess")
public enum Symbology2 {

    SESYM_CODABAR("CODABAR"),
    SESYM_CODE_11("CODE_11"),
    SESYM_CODE_39("CODE_39"),
    SESYM_CODE_93("CODE_93"),
    SESYM_CODE_128("CODE_128"),
    SESYM_COUPON_CODE("COUPON_CODE"),
    SESYM_EAN_8("EAN_8"),
    SESYM_EAN_8_2CHAR_ADDENDA("EAN_8_2CHAR_ADDENDA"),
    SESYM_EAN_8_5CHAR_ADDENDA("EAN_8_5CHAR_ADDENDA"),
    SESYM_EAN_13("EAN_13"),
    SESYM_EAN_13_2CHAR_ADDENDA("EAN_13_2CHAR_ADDENDA"),
    SESYM_EAN_13_5CHAR_ADDENDA("EAN_13_5CHAR_ADDENDA"),
    SESYM_EAN_13_ISBN("EAN_13_ISBN"),
    SESYM_GS1_128("GS1_128"),
    SESYM_HK25("HK25"),
    SESYM_IATA25("IATA25"),
    SESYM_I25("I25"),
    SESYM_KOREA_POST("KOREA_POST"),
    SESYM_M25("M25"),
    SESYM_MSI("MSI"),
    SESYM_RSS_14("RSS_14"),
    SESYM_RSS_EXPANDED("RSS_EXPANDED"),
    SESYM_RSS_LIMITED("RSS_LIMITED"),
    SESYM_S25("S25"),
    SESYM_TRIOPTIC("TRIOPTIC"),
    SESYM_UPC_A("UPC_A"),
    SESYM_UPC_A_2CHAR_ADDENDA("UPC_A_2CHAR_ADDENDA"),
    SESYM_UPC_A_5CHAR_ADDENDA("UPC_A_5CHAR_ADDENDA"),
    SESYM_UPC_E0("UPC_E0"),
    SESYM_UPC_E1("UPC_E1"),
    SESYM_UPC_E_2CHAR_ADDENDA("UPC_E_2CHAR_ADDENDA"),
    SESYM_UPC_E_5CHAR_ADDENDA("UPC_E_5CHAR_ADDENDA"),
    SESYM_UPC_E_EXPAND("UPC_E_EXPAND"),
    SESYM_TELEPEN("TELEPEN"),
    SESYM_CODABLOCK_F("CODABLOCK_F"),
    SESYM_COMPOSITE("COMPOSITE"),
    SESYM_COMPOSITE_WITH_UPC("COMPOSITE_WITH_UPC"),
    SESYM_MICROPDF("MICROPDF"),
    SESYM_PDF_417("PDF_417"),
    SESYM_AZTEC("AZTEC"),
    SESYM_DATA_MATRIX("DATA_MATRIX"),
    SESYM_DATA_MATRIX_RECTANGLE("DATA_MATRIX_RECTANGLE"),
    SESYM_HANXIN("HANXIN"),
    SESYM_MAXICODE("MAXICODE"),
    SESYM_QR_CODE("QR_CODE"),
    SESYM_C128_ISBT("C128_ISBT"),
    SESYM_GRID_MATRIX("GRID_MATRIX"),
    SESYM_DOT("DOT"),
    /**
     * SmartScanConfig gives this symbology to barcodes joined from several results. CONCAT_SCAN,
     * OCR and UNKNOWN are in none of the three lists, and UPC_E appears only in the basic list.
     */
    SESYM_CONCAT_SCAN("CONCAT_SCAN"),
    SESYM_OCR("OCR"),
    SESYM_UPC_E("UPC_E"),
    SESYM_UNKNOWN("UNKNOWN");

    /**
     * Runs from CODABAR to DOT in declaration order. Because it is separate from values(), the
     * trailing constants are left out.
     */
    private static final Symbology2[] ALL_SYMBOLOGIES = new Symbology2[] {
            SESYM_CODABAR,
            SESYM_CODE_11,
            SESYM_CODE_39,
            SESYM_CODE_93,
            SESYM_CODE_128,
            SESYM_COUPON_CODE,
            SESYM_EAN_8,
            SESYM_EAN_8_2CHAR_ADDENDA,
            SESYM_EAN_8_5CHAR_ADDENDA,
            SESYM_EAN_13,
            SESYM_EAN_13_2CHAR_ADDENDA,
            SESYM_EAN_13_5CHAR_ADDENDA,
            SESYM_EAN_13_ISBN,
            SESYM_GS1_128,
            SESYM_HK25,
            SESYM_IATA25,
            SESYM_I25,
            SESYM_KOREA_POST,
            SESYM_M25,
            SESYM_MSI,
            SESYM_RSS_14,
            SESYM_RSS_EXPANDED,
            SESYM_RSS_LIMITED,
            SESYM_S25,
            SESYM_TRIOPTIC,
            SESYM_UPC_A,
            SESYM_UPC_A_2CHAR_ADDENDA,
            SESYM_UPC_A_5CHAR_ADDENDA,
            SESYM_UPC_E0,
            SESYM_UPC_E1,
            SESYM_UPC_E_2CHAR_ADDENDA,
            SESYM_UPC_E_5CHAR_ADDENDA,
            SESYM_UPC_E_EXPAND,
            SESYM_TELEPEN,
            SESYM_CODABLOCK_F,
            SESYM_COMPOSITE,
            SESYM_COMPOSITE_WITH_UPC,
            SESYM_MICROPDF,
            SESYM_PDF_417,
            SESYM_AZTEC,
            SESYM_DATA_MATRIX,
            SESYM_DATA_MATRIX_RECTANGLE,
            SESYM_HANXIN,
            SESYM_MAXICODE,
            SESYM_QR_CODE,
            SESYM_C128_ISBT,
            SESYM_GRID_MATRIX,
            SESYM_DOT
    };

    /**
     * Default selection of 19 constants when not locked down; it holds UPC_E0 and UPC_E1 but not
     * UPC_E.
     */
    private static final Symbology2[] POPULAR_SYMBOLOGIES = new Symbology2[] {
            SESYM_AZTEC,
            SESYM_CODABAR,
            SESYM_CODE_128,
            SESYM_CODE_39,
            SESYM_CODE_93,
            SESYM_DATA_MATRIX,
            SESYM_EAN_13,
            SESYM_EAN_8,
            SESYM_GS1_128,
            SESYM_I25,
            SESYM_PDF_417,
            SESYM_QR_CODE,
            SESYM_RSS_14,
            SESYM_RSS_EXPANDED,
            SESYM_RSS_LIMITED,
            SESYM_S25,
            SESYM_UPC_A,
            SESYM_UPC_E0,
            SESYM_UPC_E1
    };

    /**
     * Eleven constants, used for both the full and default selections when locked down; here UPC_E
     * stands in place of UPC_E0 and UPC_E1.
     */
    private static final Symbology2[] BASIC_SCAN_SYMBOLOGIES = new Symbology2[] {
            SESYM_CODABAR,
            SESYM_CODE_128,
            SESYM_CODE_39,
            SESYM_CODE_93,
            SESYM_DATA_MATRIX,
            SESYM_EAN_13,
            SESYM_EAN_8,
            SESYM_I25,
            SESYM_QR_CODE,
            SESYM_UPC_A,
            SESYM_UPC_E
    };

    private String symbologyString;

    Symbology2(String symbologyString) {
        this.symbologyString = symbologyString;
    }

    /**
     * Hands back the shared static array itself, so writing into the result changes what every
     * later call returns.
     */
    public static Symbology2[] getAllSymbologies() {
        return DecodeController.isLockedDown() ? BASIC_SCAN_SYMBOLOGIES : ALL_SYMBOLOGIES;
    }

    public static Symbology2[] getDefaultSymbologies() {
        return DecodeController.isLockedDown() ? BASIC_SCAN_SYMBOLOGIES : POPULAR_SYMBOLOGIES;
    }

    /**
     * Null or an unknown name gives null. For example " qr_code " is trimmed to "qr_code", which
     * equals "QR_CODE" ignoring case, giving SESYM_QR_CODE.
     */
    public static Symbology2 getSymbology(String symName) {
        if (symName != null) {
            symName = symName.trim();
            for (Symbology2 sym : Symbology2.values()) {
                if (sym.symbologyString.equalsIgnoreCase(symName)) {
                    return sym;
                }
            }
        }
        return null;
    }

    /**
     * The name without the SESYM_ prefix, e.g. "CODE_128" for SESYM_CODE_128; SmartScanConfig
     * rules compare against such names.
     */
    public String getSymbologyString() {
        return symbologyString;
    }
}
