/*
 * Carries whether the restore reads from the primary, and the mapping specification. In the
 * example, primary parameters come with a null specification, and the tests expect mappings to
 * count as an alternate location only when fromPrimary is false.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.api.restore.RestoreSpecificationType;

/**
 * Where a restore comes from and what its restore specification asks for.
 */
public class RestoreStepParameters {

    private final boolean fromPrimary;

    private final RestoreSpecificationType restoreSpecification;

    public RestoreStepParameters (boolean fromPrimary, RestoreSpecificationType restoreSpecification) {
        this.fromPrimary = fromPrimary;
        this.restoreSpecification = restoreSpecification;
    }

    public boolean isFromPrimary () {
        return fromPrimary;
    }

    public RestoreSpecificationType getRestoreSpecification () {
        return restoreSpecification;
    }
}
