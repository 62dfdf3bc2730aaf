/*
 * Enum of meter manufacturer constants: AGA and ISENS.
 */
package com.solvobex.ambtsdk.lib;

public enum MeterManufacturer {
    AGA,
    ISENS
}
