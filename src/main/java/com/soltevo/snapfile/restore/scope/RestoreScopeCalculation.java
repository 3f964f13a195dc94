package com.soltevo.snapfile.restore.scope;

/**
 * The restore scope worked out for one storage component.
 */
public class RestoreScopeCalculation {

    private final RestoreScope scope;

    public RestoreScopeCalculation (RestoreScope scope) {
        this.scope = scope;
    }

    public RestoreScope getScope () {
        return scope;
    }
}
