package com.soltevo.snapfile.restore.scope;

/**
 * How much of a storage component a restore covers.
 */
public enum RestoreScope {
    FULL,
    PARTIAL
}
