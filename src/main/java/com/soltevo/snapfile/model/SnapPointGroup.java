package com.soltevo.snapfile.model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Snap points taken together, in the order given.
 */
public class SnapPointGroup {

    private final List<SnapPoint> snapPoints;

    public SnapPointGroup (SnapPoint... snapPoints) {
        this.snapPoints = Arrays.asList (snapPoints);
    }

    /**
     * @return for each snap point, in group order, the given components that it holds; a snap point
     *         holding none of them is left out
     */
    public Map<SnapPoint, Set<StorageComponent>> findSnapPointsFor (Set<StorageComponent> storageComponents) {
        Map<SnapPoint, Set<StorageComponent>> storageComponentsBySnapPoint = new LinkedHashMap<SnapPoint, Set<StorageComponent>> ();
        for (SnapPoint snapPoint : snapPoints) {
            Set<StorageComponent> heldStorageComponents = new LinkedHashSet<StorageComponent> ();
            for (StorageComponent storageComponent : storageComponents) {
                if (snapPoint.contains (storageComponent)) {
                    heldStorageComponents.add (storageComponent);
                }
            }
            if (!heldStorageComponents.isEmpty ()) {
                storageComponentsBySnapPoint.put (snapPoint, heldStorageComponents);
            }
        }
        return storageComponentsBySnapPoint;
    }
}
