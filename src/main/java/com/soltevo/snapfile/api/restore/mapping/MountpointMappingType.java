package com.soltevo.snapfile.api.restore.mapping;

/**
 * Maps a mountpoint location to its alternate location.
 */
public class MountpointMappingType extends MappingType {

    public MountpointMappingType (LocationType originalLocation, LocationType alternateLocation) {
        super (originalLocation, alternateLocation);
    }
}
