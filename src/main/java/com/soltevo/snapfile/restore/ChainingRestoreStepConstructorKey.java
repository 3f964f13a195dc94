package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;

import java.util.Map;

/**
 * What a {@link ChainingRestoreStepConstructor} is asked to build a chaining step for.
 *
 * @param <T> the type of the storage component
 */
public class ChainingRestoreStepConstructorKey<T extends StorageComponent> extends RestoreStepConstructorKey<T> {

    public ChainingRestoreStepConstructorKey (T storageComponent, RestoreScope restoreScope, SnapPoint snapPoint,
            RestoreStepParameters restoreStepParameters, Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations) {
        super (storageComponent, restoreScope, snapPoint, restoreStepParameters, restoreScopeCalculations);
    }
}
