// Stand-in for the decoder SDK's result type (the SDK is a third party's and no registry serves it):
// one decoded barcode with its data, symbology, decode time, bounds and the decoder's symbology ids.
package com.honeywell.barcode;

public class HSMDecodeResult {
	private final byte[] barcodeDataBytes;
	private final String barcodeData;
	private final int barcodeDataLength;
	private final String symbology;
	private final double decodeTime;
	private BarcodeBounds barcodeBounds;
	// [0] symbology id, [1] extended id, [2] modifier, [4] code id, [5] AIM code letter, [6] AIM modifier
	private final long[] symIds;

	public HSMDecodeResult(byte[] barcodeDataBytes, String barcodeData, int barcodeDataLength, String symbology,
			double decodeTime, BarcodeBounds barcodeBounds, long[] symIds) {
		this.barcodeDataBytes = barcodeDataBytes;
		this.barcodeData = barcodeData;
		this.barcodeDataLength = barcodeDataLength;
		this.symbology = symbology;
		this.decodeTime = decodeTime;
		this.barcodeBounds = barcodeBounds;
		this.symIds = symIds == null ? new long[0] : symIds;
	}

	private long symId(int index) {
		return index < symIds.length ? symIds[index] : 0;
	}

	public String getBarcodeData() { return barcodeData; }
	public byte[] getBarcodeDataBytes() { return barcodeDataBytes; }
	public int getBarcodeDataLength() { return barcodeDataLength; }
	public String getSymbology() { return symbology; }
	public long getDecodeTime() { return (long) decodeTime; }
	public BarcodeBounds getBarcodeBounds() { return barcodeBounds; }
	public void setBarcodeBounds(BarcodeBounds barcodeBounds) { this.barcodeBounds = barcodeBounds; }
	public long getSymbologyId() { return symId(0); }
	public long getSymbologyIdEx() { return symId(1); }
	public Long getModifierId() { return symId(2); }
	public char getCodeId() { return (char) symId(4); }
	public char getAIMCodeLetter() { return (char) symId(5); }
	public char getAIMModifier() { return (char) symId(6); }
}
