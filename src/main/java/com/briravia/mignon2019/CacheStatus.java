/*
 * The per-item status is parcelled by constant name, so renaming a constant makes files saved with
 * the old name fail to load.
 */
package com.briravia.mignon2019;

public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
