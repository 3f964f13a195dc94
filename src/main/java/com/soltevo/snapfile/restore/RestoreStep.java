package com.soltevo.snapfile.restore;

/**
 * One step of a restore, built by a {@link RestoreStepConstructor}.
 */
public interface RestoreStep {

    /**
     * @return the terminating priority; a lower value terminates first
     */
    Integer getTerminatingPriority ();

    boolean canMergeWith (RestoreStep restoreStep);

    void mergeWith (RestoreStep restoreStep);
}
