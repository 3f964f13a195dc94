/*
 * Holds the file, mountpoint and raw mappings of one restore specification. Each getter returns
 * the live list, so callers fill a specification by adding to it, as fromSecondary in the example
 * does.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.snapfile.api.restore.mapping.FileMappingType;
import com.soltevo.snapfile.api.restore.mapping.MountpointMappingType;
import com.soltevo.snapfile.api.restore.mapping.RawMappingType;

import java.util.ArrayList;
import java.util.List;

/**
 * What a restore is asked to do: the file, mountpoint and raw mappings, filled in by the caller.
 */
public class RestoreSpecificationType {

    /**
     * Each list starts empty rather than null, so a specification with no mappings of a kind reads
     * as an empty list.
     */
    private final List<FileMappingType> fileMapping = new ArrayList<FileMappingType> ();

    private final List<MountpointMappingType> mountpointMapping = new ArrayList<MountpointMappingType> ();

    private final List<RawMappingType> rawMapping = new ArrayList<RawMappingType> ();

    public List<FileMappingType> getFileMapping () {
        return fileMapping;
    }

    public List<MountpointMappingType> getMountpointMapping () {
        return mountpointMapping;
    }

    public List<RawMappingType> getRawMapping () {
        return rawMapping;
    }
}
