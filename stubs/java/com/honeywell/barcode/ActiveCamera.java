// Stand-in for the decoder SDK's camera choice (the SDK is a third party's and no registry serves it).
package com.honeywell.barcode;

public enum ActiveCamera {
	FRONT_FACING, REAR_FACING
}
