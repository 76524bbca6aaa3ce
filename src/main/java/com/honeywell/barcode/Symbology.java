/*
 * Defines integer identifiers for barcode symbologies, a four-bit mask with three single-bit type
 * flags, thirty numbered postal groups, and an array that lists every symbology identifier
 * declared here exactly once. Only the array refers back to the other constants. Callers compare
 * their own values against these constants or loop over the array.
 */
package com.honeywell.barcode;

public final class Symbology {
  /**
   * Every symbology identifier except DATAMATRIX_RECTANGLE starts with the hex prefix 0x1a. Each
   * identifier is distinct, so a value matches at most one constant.
   */
  public static final int COUPON_CODE = 0x1a006001;
  public static final int UPCA = 0x1a010001;
  public static final int UPCA_2CHAR_ADDENDA = 0x1a010004;
  public static final int UPCA_5CHAR_ADDENDA = 0x1a010005;
  public static final int UPCE0 = 0x1a011001;
  public static final int UPCE1 = 0x1a011002;
  public static final int UPCE_EXPAND = 0x1a011003;
  public static final int UPCE_2CHAR_ADDENDA = 0x1a011006;
  public static final int UPCE_5CHAR_ADDENDA = 0x1a011007;
  public static final int EAN8 = 0x1a012001;
  public static final int EAN8_2CHAR_ADDENDA = 0x1a012003;
  public static final int EAN8_5CHAR_ADDENDA = 0x1a012004;
  public static final int EAN13 = 0x1a013001;
  public static final int EAN13_2CHAR_ADDENDA = 0x1a013003;
  public static final int EAN13_5CHAR_ADDENDA = 0x1a013004;
  public static final int EAN13_ISBN = 0x1a013007;
  public static final int CODE128 = 0x1a014001;
  public static final int GS1_128 = 0x1a015001;
  public static final int C128_ISBT = 0x1a014005;
  public static final int CODE39 = 0x1a016001;
  public static final int TRIOPTIC = 0x1a018001;
  public static final int I25 = 0x1a019001;
  public static final int S25 = 0x1a01a001;
  public static final int IATA25 = 0x1a01b001;
  public static final int M25 = 0x1a01c001;
  public static final int CODE93 = 0x1a01d001;
  public static final int CODE11 = 0x1a01e001;
  public static final int CODABAR = 0x1a01f001;
  public static final int TELEPEN = 0x1a020001;
  public static final int MSI = 0x1a021001;
  public static final int RSS_14 = 0x1a022001;
  public static final int RSS_LIMITED = 0x1a022002;
  public static final int RSS_EXPANDED = 0x1a022003;
  public static final int CODABLOCK_F = 0x1a023001;
  public static final int PDF417 = 0x1a024001;
  public static final int MICROPDF = 0x1a025001;
  public static final int COMPOSITE = 0x1a026001;
  public static final int COMPOSITE_WITH_UPC = 0x1a026004;
  public static final int AZTEC = 0x1a027001;
  public static final int MAXICODE = 0x1a028001;
  public static final int DATAMATRIX = 0x1a029001;
  /**
   * This value does not begin with 0x1a as the other symbology identifiers do. A test on that
   * prefix alone would therefore leave this constant out.
   */
  public static final int DATAMATRIX_RECTANGLE = 0x40010402;
  public static final int QR = 0x1a02a001;
  public static final int KOREA_POST = 0x1a100001;
  public static final int NEC25 = 0x1a02f001;
  public static final int GRID = 0x1a160001;
  public static final int DOT = 0x1a161001;
  public static final int HANXIN = 0x1a02b001;
  public static final int HK25 = 0x1a02c001;
  public static final int OCR = 0x1a02d001;

  /**
   * The mask keeps only the top four bits of an int. For example, 0x80000000 & MENU_TYPE_MASK
   * gives 0x80000000, which equals MENU_TYPE_ARRAY. Each of the three type constants sets one
   * separate bit inside the mask.
   */
  public static final int MENU_TYPE_MASK = 0xf0000000;
  public static final int MENU_TYPE_INT = 0x10000000;
  public static final int MENU_TYPE_CHAR = 0x20000000;
  /**
   * Only the sign bit is set, so this is Integer.MIN_VALUE and is negative as a Java int. A signed
   * comparison such as value > 0 will not detect it, so test it with an equality or bitwise check
   * instead.
   */
  public static final int MENU_TYPE_ARRAY = 0x80000000;

	/**
	 * Each postal group value equals the number in its name, giving the consecutive range 1 to 30.
	 * A simple bounds check of 1 through 30 therefore accepts exactly these constants.
	 */
	public static final int POSTAL_GROUP_1 = 0x01;
	public static final int POSTAL_GROUP_2 = 0x02;
	public static final int POSTAL_GROUP_3 = 0x03;
	public static final int POSTAL_GROUP_4 = 0x04;
	public static final int POSTAL_GROUP_5 = 0x05;
	public static final int POSTAL_GROUP_6 = 0x06;
	public static final int POSTAL_GROUP_7 = 0x07;
	public static final int POSTAL_GROUP_8 = 0x08;
	public static final int POSTAL_GROUP_9 = 0x09;
	public static final int POSTAL_GROUP_10 = 0x0A;
	public static final int POSTAL_GROUP_11 = 0x0B;
	public static final int POSTAL_GROUP_12 = 0x0C;
	public static final int POSTAL_GROUP_13 = 0x0D;
	public static final int POSTAL_GROUP_14 = 0x0E;
	public static final int POSTAL_GROUP_15 = 0x0F;
	public static final int POSTAL_GROUP_16 = 0x10;
	public static final int POSTAL_GROUP_17 = 0x11;
	public static final int POSTAL_GROUP_18 = 0x12;
	public static final int POSTAL_GROUP_19 = 0x13;
	public static final int POSTAL_GROUP_20 = 0x14;
	public static final int POSTAL_GROUP_21 = 0x15;
	public static final int POSTAL_GROUP_22 = 0x16;
	public static final int POSTAL_GROUP_23 = 0x17;
	public static final int POSTAL_GROUP_24 = 0x18;
	public static final int POSTAL_GROUP_25 = 0x19;
	public static final int POSTAL_GROUP_26 = 0x1A;
	public static final int POSTAL_GROUP_27 = 0x1B;
	public static final int POSTAL_GROUP_28 = 0x1C;
	public static final int POSTAL_GROUP_29 = 0x1D;
	public static final int POSTAL_GROUP_30 = 0x1E;

  /**
   * Holds all fifty symbology constants, but not in declaration order. COUPON_CODE sits at index
   * 19 after CODE39, and KOREA_POST sits at index 48 near the end. The values are not sorted, so a
   * binary search cannot find them and lookups must scan the whole array. Code that depends on
   * index positions must follow this order.
   */
  public static final int[] SYMS = {
    UPCA,
    UPCA_2CHAR_ADDENDA,
    UPCA_5CHAR_ADDENDA,
    UPCE0,
    UPCE1,
    UPCE_EXPAND,
    UPCE_2CHAR_ADDENDA,
    UPCE_5CHAR_ADDENDA,
    EAN8,
    EAN8_2CHAR_ADDENDA,
    EAN8_5CHAR_ADDENDA,
    EAN13,
    EAN13_2CHAR_ADDENDA,
    EAN13_5CHAR_ADDENDA,
    EAN13_ISBN,
    CODE128,
    GS1_128,
    C128_ISBT,
    CODE39,
    COUPON_CODE,
    TRIOPTIC,
    I25,
    S25,
    IATA25,
    M25,
    CODE93,
    CODE11,
    CODABAR,
    TELEPEN,
    MSI,
    RSS_14,
    RSS_LIMITED,
    RSS_EXPANDED,
    CODABLOCK_F,
    PDF417,
    MICROPDF,
    COMPOSITE,
    COMPOSITE_WITH_UPC,
    AZTEC,
    MAXICODE,
    DATAMATRIX,
    DATAMATRIX_RECTANGLE,
    QR,
    NEC25,
    GRID,
    DOT,
    HANXIN,
    HK25,
    KOREA_POST,
    OCR
  };
}
