/*
 * Declares three fixed constants, DEFAULT, CUSTOM and DIVERSIFIED, with no fields or behavior.
 */
package com.pelranix;

public enum KeySelection {
    DEFAULT,
    CUSTOM,
    DIVERSIFIED
}
