package com.soltevo.snapfile.api.restore.mapping;

/**
 * Maps a raw location to its alternate location.
 */
public class RawMappingType extends MappingType {

    public RawMappingType (LocationType originalLocation, LocationType alternateLocation) {
        super (originalLocation, alternateLocation);
    }
}
