/*
 * Holds the same four states as DvrStatus, in the same order, plus a fifth, NONE.
 */
package com.raltatia.ui.model;

public enum EventDvrStatus {
    PENDING,
    RECORDING,
    READY,
    FAILED,
    NONE
}
