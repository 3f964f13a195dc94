package com.soltevo.snapfile.api.restore.mapping;

/**
 * A location named in a restore mapping.
 */
public class LocationType {

    private final String value;

    public LocationType (String value) {
        this.value = value;
    }

    public String getValue () {
        return value;
    }
}
