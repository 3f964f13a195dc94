package com.soltevo.snapfile.restore;

/**
 * Builds restore steps; constructors are searched in ascending priority.
 */
public interface RestoreStepConstructor {

    /**
     * @return the search priority; a lower value is searched first
     */
    int getPriority ();
}
