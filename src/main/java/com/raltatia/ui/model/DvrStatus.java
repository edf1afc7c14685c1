/*
 * Lists the states of a recording, which Dvr holds and changes through setStatus.
 */
package com.raltatia.ui.model;

public enum DvrStatus {
    PENDING,
    RECORDING,
    READY,
    FAILED
}
