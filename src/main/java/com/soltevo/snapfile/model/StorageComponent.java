package com.soltevo.snapfile.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A storage component, such as a file system, volume or disk, with the components it lies on.
 */
public class StorageComponent {

    private final String absoluteIdentifier;

    private final Set<StorageComponent> diskwardComponents;

    public StorageComponent (String absoluteIdentifier, StorageComponent... diskwardComponents) {
        this.absoluteIdentifier = absoluteIdentifier;
        this.diskwardComponents = Collections.unmodifiableSet (new LinkedHashSet<StorageComponent> (Arrays.asList (diskwardComponents)));
    }

    public String getAbsoluteIdentifier () {
        return absoluteIdentifier;
    }

    public Set<? extends StorageComponent> getDiskwardComponents () {
        return diskwardComponents;
    }
}
