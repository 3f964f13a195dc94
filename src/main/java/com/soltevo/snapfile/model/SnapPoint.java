package com.soltevo.snapfile.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A point in time from which the storage components it holds can be restored.
 */
public class SnapPoint {

    private final String name;

    private final Set<StorageComponent> storageComponents;

    public SnapPoint (String name, StorageComponent... storageComponents) {
        this.name = name;
        this.storageComponents = new HashSet<StorageComponent> (Arrays.asList (storageComponents));
    }

    public String getName () {
        return name;
    }

    public boolean contains (StorageComponent storageComponent) {
        return storageComponents.contains (storageComponent);
    }
}
