package com.soltevo.snapfile.api.restore.mapping;

/**
 * Maps a file location to its alternate location.
 */
public class FileMappingType extends MappingType {

    public FileMappingType (LocationType originalLocation, LocationType alternateLocation) {
        super (originalLocation, alternateLocation);
    }
}
