/*
 * Maps barcode type names onto the scan engine's symbology constants and applies them to an
 * engine. Each type set is a BarcodeType array, flattened once into comma-separated text of enum
 * names. splitList and toSymbolTypes split such text on commas and trim each entry.
 * applySymbolTypes picks a default text when none is given, turns the names into symbologies
 * through symbolTypeMap, and hands the array to the engine. Map keys and texts are both built from
 * the enum's toString, so they agree only while that stays the constant name.
 */
package com.velsavan.app.texasjasmine;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Pattern;

import com.torvovia.libs.scanengine.ScanEngine;
import com.torvovia.libs.scanengine.Symbology2;

final class BarcodeSymbologies {

	/**
	 * Each engine type maps to a fixed label. The first two cases share one label, and any value
	 * not listed returns "unknown".
	 */
	static public String versionFor(final ScanEngine2.ScanEngineType scanEngineType) {
        switch (scanEngineType) {
            case BASIC:
            case SWIFT:
                return "sev1.0_a";
            case FAMOCO:
                return "famoco_v1.3.2";
            default:
                return "unknown";
        }
	}
    
	/**
	 * The constant names, not the trailing comments, are what the texts and the lookup map use.
	 * Renaming a constant therefore changes the input text that is accepted.
	 */
	enum BarcodeType {
		INTERLEAVED_2OF5, // "Interleaved 2 of 5(I 2/5)"
		ITF, // "ITF",
		UPC_E, // "UPC-E"
		CODABAR, // "Codabar (NW-7)"
		CODE_128, // "Code 128"
		CODE_39, // "Code 39"
		CODE_93, // "Code 93"
		DATA_MATRIX, // "Datamatrix"
		EAN_13, // "EAN-13 (GS1)"
		EAN_8, // "EAN-8"
		QR_CODE, // "QR Code (2D)"
		UPC_A, // "UPC-A"
		RSS_14, // "Reduced Space Symbology (RSS-14)"
		PDF_417, // "PDF-417 (2D)"
		AZTEC, //	"AZTEC"
		C128_ISBT, //	"CODE 128 ISBT"
		CODABLOCK_F, //	"CODABLOCK F"
		CODE_11, //	"Code 11"
		COMPOSITE_WITH_UPC, // "Composite CC-C and CC-AB with UPC"
		COMPOSITE, //	"Composite CC-C and CC-AB"
		COUPON_CODE, //	"Coupon Code"
		DATA_MATRIX_RECTANGLE, //	"Data Matrix Rectangle"
		DOT, //	"DOT"
		EAN_13_2CHAR_ADDENDA, //	"EAN-13 2-char. addenda supplemental"
		EAN_13_5CHAR_ADDENDA, //	"EAN-13 5-char. addenda supplemental"
		EAN_13_ISBN, //	"EAN-13 ISBN"
		EAN_8_2CHAR_ADDENDA, //	"EAN-8 2-char. addenda supplemental"
		EAN_8_5CHAR_ADDENDA, //	"EAN-8 5-char. addenda supplemental"
		GRID_MATRIX, //	"Grid Matrix"
		GS1_128, //	"GS1 128"
		HANXIN, //	"Han Xin"
		HK25, //	"Hong Kong 25"
		I25, //	"I25"
		IATA25, //	"IATA25"
		KOREA_POST, //	"Korea Post"
		M25, //	"M25"
		MAXICODE, //	"Maxicode"
		MICROPDF, //	"Micro PDF"
		MSI, //	"MSI"
		RSS_EXPANDED, //	"RSS Expanded"
		RSS_LIMITED, //	"RSS Limited"
		S25, //	"S25"
		TELEPEN, //	"Telepen"
		TRIOPTIC, //	"Trioptic"
		UPC_A_2CHAR_ADDENDA, //	"UPC-A 2-char. addenda supplemental"
		UPC_A_5CHAR_ADDENDA,	// "UPC-A 5-char. addenda supplemental"
		UPC_E_2CHAR_ADDENDA,	// "UPC-E 2-char. addenda supplemental"
		UPC_E_5CHAR_ADDENDA,	// "UPC-E 5-char. addenda supplemental"
		UPC_E_EXPAND,	// "UPC-E Expanded"
		UPC_E0,	// "UPC-E0"
		UPC_E1, // "UPC-E1"
		;
	};

	/**
	 * splitList falls back to this set, as text, when it is given null.
	 */
	protected static final BarcodeType[] basicTypes = new BarcodeType[] {
		BarcodeType.CODABAR,
		BarcodeType.CODE_128,
		BarcodeType.CODE_39,
		BarcodeType.CODE_93,
		BarcodeType.DATA_MATRIX,
		BarcodeType.EAN_13,
		BarcodeType.EAN_8,
		BarcodeType.ITF,
		BarcodeType.PDF_417,
		BarcodeType.QR_CODE,
		BarcodeType.RSS_14,
		BarcodeType.UPC_A,
		BarcodeType.UPC_E,
	};
	
	/**
	 * Shared splitter. Pattern.split drops trailing empty strings but keeps empty entries between
	 * commas, so "A,,B" gives "A", "" and "B"; the empty entry later matches no map key.
	 */
	private final static Pattern commaPattern = Pattern.compile(",");

	/**
	 * Arrays.toString gives "[CODABAR, CODE_128, ..., UPC_E]". The brackets become spaces and trim
	 * removes them, leaving "CODABAR, CODE_128, ..., UPC_E". The comma split plus trim turns that
	 * back into the names.
	 */
	protected final static String basicTypesText = Arrays.toString(basicTypes).replace('[', ' ').replace(']', ' ').trim();

	/**
	 * Every constant except INTERLEAVED_2OF5, ITF and UPC_E appears here. The first two still
	 * reach the engine, because symbolTypeMap maps them to the same symbology as I25.
	 */
	protected final static BarcodeType[] fullTypes = new BarcodeType[] {
		BarcodeType.AZTEC,
		BarcodeType.C128_ISBT,
		BarcodeType.CODABAR,
		BarcodeType.CODABLOCK_F,
		BarcodeType.CODE_11,
		BarcodeType.CODE_128,
		BarcodeType.CODE_39,
		BarcodeType.CODE_93,
		BarcodeType.COMPOSITE_WITH_UPC,
		BarcodeType.COMPOSITE,
		BarcodeType.COUPON_CODE,
		BarcodeType.DATA_MATRIX_RECTANGLE,
		BarcodeType.DATA_MATRIX,
		BarcodeType.DOT,
		BarcodeType.EAN_13_2CHAR_ADDENDA,
		BarcodeType.EAN_13_5CHAR_ADDENDA,
		BarcodeType.EAN_13_ISBN,
		BarcodeType.EAN_13,
		BarcodeType.EAN_8_2CHAR_ADDENDA,
		BarcodeType.EAN_8_5CHAR_ADDENDA,
		BarcodeType.EAN_8,
		BarcodeType.GS1_128,
		BarcodeType.GRID_MATRIX,
		BarcodeType.HANXIN,
		BarcodeType.HK25,
		BarcodeType.I25,
		BarcodeType.IATA25,
		BarcodeType.KOREA_POST,
		BarcodeType.M25,
		BarcodeType.MAXICODE,
		BarcodeType.MICROPDF,
		BarcodeType.MSI,
		BarcodeType.PDF_417,
		BarcodeType.QR_CODE,
		BarcodeType.RSS_14,
		BarcodeType.RSS_EXPANDED,
		BarcodeType.RSS_LIMITED,
		BarcodeType.S25,
		BarcodeType.TELEPEN,
		BarcodeType.TRIOPTIC,
		BarcodeType.UPC_A_2CHAR_ADDENDA,
		BarcodeType.UPC_A_5CHAR_ADDENDA,
		BarcodeType.UPC_A,
		BarcodeType.UPC_E_2CHAR_ADDENDA,
		BarcodeType.UPC_E_5CHAR_ADDENDA,
		BarcodeType.UPC_E_EXPAND,
		BarcodeType.UPC_E0,
		BarcodeType.UPC_E1,
	};

	/**
	 * Used by applySymbolTypes when the engine is not locked down. Unlike defaultTypes, it names
	 * UPC_E0 and UPC_E1 instead of UPC_E and adds AZTEC, C128_ISBT, GS1_128 and PDF_417. It drops
	 * CODABAR, CODE_93 and INTERLEAVED_2OF5.
	 */
	private static final BarcodeType[] preferredTypes = new BarcodeType[] {
		BarcodeType.AZTEC,
		BarcodeType.C128_ISBT,
		BarcodeType.CODE_128,
		BarcodeType.CODE_39,
		BarcodeType.DATA_MATRIX,
		BarcodeType.EAN_13,
		BarcodeType.EAN_8,
		BarcodeType.GS1_128,
		BarcodeType.PDF_417,
		BarcodeType.QR_CODE,
		BarcodeType.UPC_A,
		BarcodeType.UPC_E0,
		BarcodeType.UPC_E1,
	};

	/**
	 * Used by applySymbolTypes for a locked-down engine. Its INTERLEAVED_2OF5, like ITF in
	 * basicTypes, maps to SESYM_I25.
	 */
	protected final static BarcodeType[] defaultTypes = new BarcodeType[] {
		BarcodeType.CODABAR,
		BarcodeType.CODE_128,
		BarcodeType.CODE_39,
		BarcodeType.CODE_93,
		BarcodeType.DATA_MATRIX,
		BarcodeType.EAN_13,
		BarcodeType.EAN_8,
		BarcodeType.INTERLEAVED_2OF5,
		BarcodeType.QR_CODE,
		BarcodeType.UPC_A,
		BarcodeType.UPC_E,
	};

	/**
	 * Holds the same eleven members in the same order as defaultTypes, but as its own array, so
	 * editing one does not change the other.
	 */
	protected final static BarcodeType[] restrictedTypes = new BarcodeType[] {
		BarcodeType.CODABAR,
		BarcodeType.CODE_128,
		BarcodeType.CODE_39,
		BarcodeType.CODE_93,
		BarcodeType.DATA_MATRIX,
		BarcodeType.EAN_13,
		BarcodeType.EAN_8,
		BarcodeType.INTERLEAVED_2OF5,
		BarcodeType.QR_CODE,
		BarcodeType.UPC_A,
		BarcodeType.UPC_E,
	};

	/**
	 * Flattened the same way as basicTypesText, giving the text that applySymbolTypes uses for a
	 * locked-down engine.
	 */
	protected final static String defaultTypesText = Arrays.toString(defaultTypes).replace('[', ' ').replace(']', ' ').trim();
	
	/**
	 * Flattened text used by applySymbolTypes for engines that are not locked down.
	 */
	protected final static String preferredTypesText = Arrays.toString(preferredTypes).replace('[', ' ').replace(']', ' ').trim();

	/**
	 * The composites are removed from the bracketed text. "..., CODE_93, COMPOSITE_WITH_UPC,
	 * COMPOSITE, COUPON_CODE, ..." loses "COMPOSITE_WITH_UPC," first and then "COMPOSITE,",
	 * leaving "..., CODE_93,   COUPON_CODE, ...". The extra spaces are harmless because every
	 * split entry is trimmed. The longer name has to go first, or its "COMPOSITE" part would spoil
	 * the second match.
	 */
	protected final static String fullTypesText = Arrays.toString(fullTypes).replace(BarcodeType.COMPOSITE_WITH_UPC.toString() + ",", "").replace(BarcodeType.COMPOSITE.toString() + ",", "").replace('[', ' ').replace(']', ' ').trim();

	/**
	 * Returns trimmed names without checking them against the enum. An empty string yields a list
	 * holding one "", and the list is a fixed-size view over the array, so add or remove would
	 * throw.
	 */
	static protected Collection<String> splitList(String typeNames) {
		String[] barcodeTypes = commaPattern.split(typeNames != null ? typeNames : basicTypesText);
		for (int i = 0; i < barcodeTypes.length; ++i)
			barcodeTypes[i] = barcodeTypes[i].trim();
		return Arrays.asList(barcodeTypes);
	}
	
	/**
	 * Keyed by exact, case-sensitive constant names, so "qr_code" finds nothing. The static block
	 * gives every BarcodeType constant an entry.
	 */
	private static final HashMap<String, Symbology2> symbolTypeMap = new HashMap<String, Symbology2>();
	static {
		symbolTypeMap.put(BarcodeType.UPC_A.toString(), Symbology2.SESYM_UPC_A);
		symbolTypeMap.put(BarcodeType.UPC_A_2CHAR_ADDENDA.toString(), Symbology2.SESYM_UPC_A_2CHAR_ADDENDA);
		symbolTypeMap.put(BarcodeType.UPC_A_5CHAR_ADDENDA.toString(), Symbology2.SESYM_UPC_A_5CHAR_ADDENDA);
		symbolTypeMap.put(BarcodeType.UPC_E0.toString(), Symbology2.SESYM_UPC_E0);
		symbolTypeMap.put(BarcodeType.UPC_E1.toString(), Symbology2.SESYM_UPC_E1);
		symbolTypeMap.put(BarcodeType.UPC_E.toString(), Symbology2.SESYM_UPC_E);
		symbolTypeMap.put(BarcodeType.UPC_E_EXPAND.toString(), Symbology2.SESYM_UPC_E_EXPAND);
		symbolTypeMap.put(BarcodeType.UPC_E_2CHAR_ADDENDA.toString(), Symbology2.SESYM_UPC_E_2CHAR_ADDENDA);
		symbolTypeMap.put(BarcodeType.UPC_E_5CHAR_ADDENDA.toString(), Symbology2.SESYM_UPC_E_5CHAR_ADDENDA);
		symbolTypeMap.put(BarcodeType.EAN_8.toString(), Symbology2.SESYM_EAN_8);
		symbolTypeMap.put(BarcodeType.EAN_8_2CHAR_ADDENDA.toString(), Symbology2.SESYM_EAN_8_2CHAR_ADDENDA);
		symbolTypeMap.put(BarcodeType.EAN_8_5CHAR_ADDENDA.toString(), Symbology2.SESYM_EAN_8_5CHAR_ADDENDA);
		symbolTypeMap.put(BarcodeType.EAN_13.toString(), Symbology2.SESYM_EAN_13);
		symbolTypeMap.put(BarcodeType.EAN_13_2CHAR_ADDENDA.toString(), Symbology2.SESYM_EAN_13_2CHAR_ADDENDA);
		symbolTypeMap.put(BarcodeType.EAN_13_5CHAR_ADDENDA.toString(), Symbology2.SESYM_EAN_13_5CHAR_ADDENDA);
		symbolTypeMap.put(BarcodeType.EAN_13_ISBN.toString(), Symbology2.SESYM_EAN_13_ISBN);
		symbolTypeMap.put(BarcodeType.CODE_128.toString(), Symbology2.SESYM_CODE_128);
		symbolTypeMap.put(BarcodeType.GS1_128.toString(), Symbology2.SESYM_GS1_128);
		symbolTypeMap.put(BarcodeType.C128_ISBT.toString(), Symbology2.SESYM_C128_ISBT);
		symbolTypeMap.put(BarcodeType.CODE_39.toString(), Symbology2.SESYM_CODE_39);
		symbolTypeMap.put(BarcodeType.COUPON_CODE.toString(), Symbology2.SESYM_COUPON_CODE);
		symbolTypeMap.put(BarcodeType.TRIOPTIC.toString(), Symbology2.SESYM_TRIOPTIC);
		symbolTypeMap.put(BarcodeType.I25.toString(), Symbology2.SESYM_I25);
		// INTERLEAVED_2OF5 and ITF are aliases for the same engine symbology as I25.
		symbolTypeMap.put(BarcodeType.INTERLEAVED_2OF5.toString(), Symbology2.SESYM_I25);
		symbolTypeMap.put(BarcodeType.ITF.toString(), Symbology2.SESYM_I25);
		symbolTypeMap.put(BarcodeType.S25.toString(), Symbology2.SESYM_S25);
		symbolTypeMap.put(BarcodeType.IATA25.toString(), Symbology2.SESYM_IATA25);
		symbolTypeMap.put(BarcodeType.M25.toString(), Symbology2.SESYM_M25);
		symbolTypeMap.put(BarcodeType.CODE_93.toString(), Symbology2.SESYM_CODE_93);
		symbolTypeMap.put(BarcodeType.CODE_11.toString(), Symbology2.SESYM_CODE_11);
		symbolTypeMap.put(BarcodeType.CODABAR.toString(), Symbology2.SESYM_CODABAR);
		symbolTypeMap.put(BarcodeType.TELEPEN.toString(), Symbology2.SESYM_TELEPEN);
		symbolTypeMap.put(BarcodeType.MSI.toString(), Symbology2.SESYM_MSI);
		symbolTypeMap.put(BarcodeType.RSS_14.toString(), Symbology2.SESYM_RSS_14);
		symbolTypeMap.put(BarcodeType.RSS_LIMITED.toString(), Symbology2.SESYM_RSS_LIMITED);
		symbolTypeMap.put(BarcodeType.RSS_EXPANDED.toString(), Symbology2.SESYM_RSS_EXPANDED);
		symbolTypeMap.put(BarcodeType.CODABLOCK_F.toString(), Symbology2.SESYM_CODABLOCK_F);
		symbolTypeMap.put(BarcodeType.PDF_417.toString(), Symbology2.SESYM_PDF_417);
		symbolTypeMap.put(BarcodeType.MICROPDF.toString(), Symbology2.SESYM_MICROPDF);
		symbolTypeMap.put(BarcodeType.COMPOSITE.toString(), Symbology2.SESYM_COMPOSITE);
		symbolTypeMap.put(BarcodeType.COMPOSITE_WITH_UPC.toString(), Symbology2.SESYM_COMPOSITE_WITH_UPC);
		symbolTypeMap.put(BarcodeType.AZTEC.toString(), Symbology2.SESYM_AZTEC);
		symbolTypeMap.put(BarcodeType.MAXICODE.toString(), Symbology2.SESYM_MAXICODE);
		symbolTypeMap.put(BarcodeType.DATA_MATRIX.toString(), Symbology2.SESYM_DATA_MATRIX);
		symbolTypeMap.put(BarcodeType.DATA_MATRIX_RECTANGLE.toString(), Symbology2.SESYM_DATA_MATRIX_RECTANGLE);
		symbolTypeMap.put(BarcodeType.DOT.toString(), Symbology2.SESYM_DOT);
		symbolTypeMap.put(BarcodeType.GRID_MATRIX.toString(), Symbology2.SESYM_GRID_MATRIX);
		symbolTypeMap.put(BarcodeType.QR_CODE.toString(), Symbology2.SESYM_QR_CODE);
		symbolTypeMap.put(BarcodeType.HANXIN.toString(), Symbology2.SESYM_HANXIN);
		symbolTypeMap.put(BarcodeType.HK25.toString(), Symbology2.SESYM_HK25);
		symbolTypeMap.put(BarcodeType.KOREA_POST.toString(), Symbology2.SESYM_KOREA_POST);
	}
	
	/**
	 * Names not found in the map, including blanks, are skipped without error. "QR_CODE, foo"
	 * therefore yields one symbology. Input order is kept and aliases are not merged, so "I25,
	 * ITF" yields SESYM_I25 twice.
	 */
	private static Symbology2[] toSymbolTypes(String barcodeTypes) {
		String[] symbologyNames = commaPattern.split(barcodeTypes);
		LinkedList<Symbology2> symbologies = new LinkedList<Symbology2>();
		
		for(int i = 0; i < symbologyNames.length; ++i) {
			Symbology2 sym = symbolTypeMap.get(symbologyNames[i].trim());
			if(sym != null)
				symbologies.add(sym);
		}
		
		return symbologies.toArray(new Symbology2[symbologies.size()]);
	}
	
	static void applySymbolTypes(ScanEngine scanEngine, String barcodeTypes) {
		// With no list given, a locked-down engine gets defaultTypes and others get preferredTypes.
		if (barcodeTypes == null)
			barcodeTypes = scanEngine.isLockedDown() ? defaultTypesText : preferredTypesText;
		// If no name matches, an empty array is passed on.
		scanEngine.setSymbologies(toSymbolTypes(barcodeTypes));
	}
}
