package com.soltevo.snapfile.restore;

import java.util.Set;

/**
 * A graph of restore steps, given by its root steps.
 */
public class RestoreStepGraph {

    private final Set<RestoreStep> rootRestoreSteps;

    public RestoreStepGraph (Set<RestoreStep> rootRestoreSteps) {
        this.rootRestoreSteps = rootRestoreSteps;
    }

    public Set<RestoreStep> getRootRestoreSteps () {
        return rootRestoreSteps;
    }

    /**
     * @return the highest terminating priority of the root steps, or null without root steps
     */
    public Integer getTerminatingPriority () {
        Integer terminatingPriority = null;
        for (RestoreStep rootRestoreStep : rootRestoreSteps) {
            Integer stepPriority = rootRestoreStep.getTerminatingPriority ();
            if (terminatingPriority == null || stepPriority.compareTo (terminatingPriority) > 0) {
                terminatingPriority = stepPriority;
            }
        }
        return terminatingPriority;
    }
}
