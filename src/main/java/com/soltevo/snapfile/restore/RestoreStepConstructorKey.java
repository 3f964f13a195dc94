/*
 * Holds everything a step constructor gets to decide on and build a step: the component, its
 * restore scope, the snap point, the step parameters and the scope map. Fields are set once in the
 * constructor and only read after that. Subclasses add nothing but the kind, so the key type a
 * constructor receives tells a terminal request from a chaining one.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;

import java.util.Map;

/**
 * What a {@link RestoreStepConstructor} is asked to build a step for.
 *
 * @param <T> the type of the storage component
 */
public abstract class RestoreStepConstructorKey<T extends StorageComponent> {

    private final T storageComponent;

    private final RestoreScope restoreScope;

    /**
     * May be null when no snap point is given; the example's steps then read "from none".
     */
    private final SnapPoint snapPoint;

    private final RestoreStepParameters restoreStepParameters;

    /**
     * Scopes for every component, not only this key's component, so a constructor can read the
     * scope of any other component in the tree.
     */
    private final Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations;

    protected RestoreStepConstructorKey (T storageComponent, RestoreScope restoreScope, SnapPoint snapPoint,
            RestoreStepParameters restoreStepParameters, Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations) {
        this.storageComponent = storageComponent;
        this.restoreScope = restoreScope;
        this.snapPoint = snapPoint;
        this.restoreStepParameters = restoreStepParameters;
        this.restoreScopeCalculations = restoreScopeCalculations;
    }

    public T getStorageComponent () {
        return storageComponent;
    }

    public RestoreScope getRestoreScope () {
        return restoreScope;
    }

    public SnapPoint getSnapPoint () {
        return snapPoint;
    }

    public RestoreStepParameters getRestoreStepParameters () {
        return restoreStepParameters;
    }

    public Map<StorageComponent, RestoreScopeCalculation> getRestoreScopeCalculations () {
        return restoreScopeCalculations;
    }
}
