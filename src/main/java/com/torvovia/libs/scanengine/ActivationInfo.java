/*
 * Holds an ActivationResult passed to its package-private constructor, with no accessor for it.
 */
package com.torvovia.libs.scanengine;

import com.honeywell.license.ActivationResult;

public class ActivationInfo {
    private ActivationResult activationResult;

    ActivationInfo(ActivationResult activationResult) {
        this.activationResult = activationResult;
    }
}
