package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;

import java.util.Map;

/**
 * What a {@link TerminalRestoreStepConstructor} is asked to build a terminal step for.
 *
 * @param <T> the type of the storage component
 */
public class TerminalRestoreStepConstructorKey<T extends StorageComponent> extends RestoreStepConstructorKey<T> {

    public TerminalRestoreStepConstructorKey (T storageComponent, RestoreScope restoreScope, SnapPoint snapPoint,
            RestoreStepParameters restoreStepParameters, Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations) {
        super (storageComponent, restoreScope, snapPoint, restoreStepParameters, restoreScopeCalculations);
    }
}
