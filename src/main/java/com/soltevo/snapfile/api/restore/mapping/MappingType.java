package com.soltevo.snapfile.api.restore.mapping;

/**
 * Maps an original location to the alternate location it is restored to.
 */
public abstract class MappingType {

    private final LocationType originalLocation;

    private final LocationType alternateLocation;

    protected MappingType (LocationType originalLocation, LocationType alternateLocation) {
        this.originalLocation = originalLocation;
        this.alternateLocation = alternateLocation;
    }

    public LocationType getOriginalLocation () {
        return originalLocation;
    }

    public LocationType getAlternateLocation () {
        return alternateLocation;
    }
}
