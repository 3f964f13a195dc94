package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.StorageComponent;

/**
 * Builds a restore step that restores a storage component by itself.
 */
public interface TerminalRestoreStepConstructor extends RestoreStepConstructor {

    boolean canConstructTerminalStep (TerminalRestoreStepConstructorKey<? extends StorageComponent> terminalRestoreStepConstructorKey);

    RestoreStep constructTerminalStep (TerminalRestoreStepConstructorKey<? extends StorageComponent> terminalRestoreStepConstructorKey);
}
