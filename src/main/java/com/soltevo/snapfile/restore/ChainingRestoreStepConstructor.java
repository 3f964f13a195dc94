package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.StorageComponent;

import java.util.Set;

/**
 * Builds a restore step for a storage component on top of the steps of its diskward components.
 */
public interface ChainingRestoreStepConstructor extends RestoreStepConstructor {

    boolean canConstructChainingStep (ChainingRestoreStepConstructorKey<? extends StorageComponent> chainingRestoreStepConstructorKey);

    RestoreStep constructChainingStep (ChainingRestoreStepConstructorKey<? extends StorageComponent> chainingRestoreStepConstructorKey, Set<RestoreStep> diskwardRestoreSteps);
}
