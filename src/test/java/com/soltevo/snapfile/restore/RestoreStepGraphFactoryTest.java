/*
 * Checks which root steps the example's Spring-built factory returns for each mix of constructors,
 * scopes, snap points and mappings, by comparing the sorted texts from describe. It also checks
 * alternateLocationUsed by itself. JUnit builds a new instance per test method, so each test has
 * its own example and scope map, and scope edits in one test do not reach another.
 */
package com.soltevo.snapfile.restore;

import static com.soltevo.snapfile.restore.RestoreStepGraphExample.FILE_SYSTEM_CHAINING_STEP_CONSTRUCTOR;
import static com.soltevo.snapfile.restore.RestoreStepGraphExample.FILE_SYSTEM_STEP_CONSTRUCTOR;
import static com.soltevo.snapfile.restore.RestoreStepGraphExample.VOLUME_STEP_CONSTRUCTOR;
import static com.soltevo.snapfile.restore.RestoreStepGraphExample.describe;
import static com.soltevo.snapfile.restore.RestoreStepGraphExample.fromSecondary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.snapfile.api.restore.RestoreSpecificationType;
import com.soltevo.snapfile.api.restore.mapping.LocationType;
import com.soltevo.snapfile.api.restore.mapping.MountpointMappingType;
import com.soltevo.snapfile.api.restore.mapping.RawMappingType;
import com.soltevo.snapfile.restore.RestoreStepGraphExample.ExampleRestoreStep;
import com.soltevo.snapfile.restore.RestoreStepGraphExample.ExampleTerminalStepConstructor;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

public class RestoreStepGraphFactoryTest {

    // Every log text the walk reaches is then formatted, so a missing or broken one fails a test.
    private static final Logger restoreLogger = Logger.getLogger ("com.soltevo.snapfile.restore");

    static {
        restoreLogger.setLevel (Level.FINEST);
    }

    private final RestoreStepGraphExample example = new RestoreStepGraphExample ();

    private final RestoreStepParameters fromPrimary = new RestoreStepParameters (true, null);

    private RestoreStepGraphFactory createExampleFactory () {
        return example.createFactory (VOLUME_STEP_CONSTRUCTOR, FILE_SYSTEM_STEP_CONSTRUCTOR, FILE_SYSTEM_CHAINING_STEP_CONSTRUCTOR);
    }

    private String graphFor (RestoreStepGraphFactory restoreStepGraphFactory) {
        return describe (restoreStepGraphFactory.createRestoreStepGraph (example.firstFileSystem, example.firstSnapPoint, fromPrimary).getRootRestoreSteps ());
    }

    /**
     * With vol1 FULL, the volume step terminates at 1. The fs terminal step's 9 is not below 1, so
     * fs1 is mounted over vol1. With the volume constructor alone, nothing accepts fs1, and an
     * IllegalStateException is expected.
     */
    @Test
    public void oneComponentFromOneSnapPointChainsOverTheVolumeStep () {
        assertEquals ("[mount fs1 from sp1 [restore vol1 from sp1]]", graphFor (createExampleFactory ()));
        try {
            graphFor (example.createFactory (VOLUME_STEP_CONSTRUCTOR));
            fail ();
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * fs1 and fs2 lie only on the FULL vol1, so both give way to one "restore vol1 from sp1" root.
     * fs3 also lies on the PARTIAL vol2, so it keeps a terminal root in sp1 and another in sp2. A
     * null snap point group is accepted and reads "from none".
     */
    @Test
    public void rootsFromASnapPointGroupShortCircuitToAFullVolumeOncePerSnapPointThatHoldsThem () throws Exception {
        RestoreStepGraph restoreStepGraph = createExampleFactory ().createRestoreStepGraph (example.fileSystems, example.snapPointGroup, fromPrimary);
        assertEquals ("[restore fs3 from sp1, restore fs3 from sp2, restore vol1 from sp1]", describe (restoreStepGraph.getRootRestoreSteps ()));
        assertEquals ("[restore fs3 from none]", describe (createExampleFactory ()
                .createRestoreStepGraph (Collections.singleton (example.spanningFileSystem), null, fromPrimary).getRootRestoreSteps ()));
    }

    @Test
    public void partialVolumeKeepsTheRoot () throws Exception {
        // With vol1 PARTIAL, the volume constructor refuses it, so fs1 gets its own terminal step.
        // Only sp1 holds fs1, so there is one root.
        example.restoreScopeCalculations.put (example.firstVolume, new RestoreScopeCalculation (RestoreScope.PARTIAL));
        assertEquals ("[restore fs1 from sp1]", describe (createExampleFactory ()
                .createRestoreStepGraph (Collections.singleton (example.firstFileSystem), example.snapPointGroup, fromPrimary).getRootRestoreSteps ()));
    }

    @Test
    public void alternateLocationSkipsTheShortCircuitAndEqualStepsFromTwoRootsAreMerged () throws Exception {
        // A secondary mapping from /data to /restored turns off the vol1 root, so fs1 and fs2 each
        // mount over a vol1 step.
        RestoreStepGraph restoreStepGraph = createExampleFactory ().createRestoreStepGraph (
                example.fileSystems, example.snapPointGroup, fromSecondary ("/data", "/restored"));
        assertEquals ("[mount fs1 from sp1 [restore vol1 from sp1], mount fs2 from sp1 [restore vol1 from sp1], restore fs3 from sp1, restore fs3 from sp2]",
                describe (restoreStepGraph.getRootRestoreSteps ()));
        // describe would also hide two equal texts, so the children are gathered in a HashSet.
        // ExampleRestoreStep keeps object identity, so a size of 1 shows that both mounts share
        // one merged vol1 step.
        Set<RestoreStep> volumeSteps = new HashSet<RestoreStep> ();
        for (RestoreStep rootRestoreStep : restoreStepGraph.getRootRestoreSteps ()) {
            volumeSteps.addAll (((ExampleRestoreStep) rootRestoreStep).childRestoreSteps);
        }
        assertEquals (1, volumeSteps.size ());
    }

    /**
     * With only the fs terminal constructor, fs1 falls back to its terminal step. A disk
     * constructor with a null snap point gives "from none". With only the chaining constructor, no
     * step can be built for fs1, and the exact message text is checked.
     */
    @Test
    public void rootWithoutAGraphFallsBackToItsTerminalStepOrFailsWithTheLocalizedMessage () throws Exception {
        assertEquals ("[restore fs1 from sp1]", describe (example.createFactory (FILE_SYSTEM_STEP_CONSTRUCTOR)
                .createRestoreStepGraph (Collections.singleton (example.firstFileSystem), example.snapPointGroup, fromPrimary).getRootRestoreSteps ()));
        assertEquals ("[restore disk1 from none]", describe (example.createFactory (new ExampleTerminalStepConstructor ("restore", 0, "disk", null, 0))
                .createRestoreStepGraph (Collections.singleton (example.firstDisk), null, fromPrimary).getRootRestoreSteps ()));
        try {
            example.createFactory (FILE_SYSTEM_CHAINING_STEP_CONSTRUCTOR)
                    .createRestoreStepGraph (Collections.singleton (example.firstFileSystem), example.snapPointGroup, fromPrimary);
            fail ();
        } catch (Exception expected) {
            assertEquals ("No restore step can be created for fs1", expected.getMessage ());
        }
    }

    @Test
    public void alternateLocationIsUsedOnlyFromASecondaryWithAMappingThatMoves () {
        RestoreStepGraphFactory restoreStepGraphFactory = createExampleFactory ();
        // True, because one of the two mappings moves /data to /restored. The next case has only
        // /data to /data and is false.
        assertTrue (restoreStepGraphFactory.alternateLocationUsed (fromSecondary ("/data", "/data", "/restored")));
        assertFalse (restoreStepGraphFactory.alternateLocationUsed (fromSecondary ("/data", "/data")));
        // A moving mapping from a primary does not count.
        assertFalse (restoreStepGraphFactory.alternateLocationUsed (new RestoreStepParameters (true, fromSecondary ("/data", "/restored").getRestoreSpecification ())));
        RestoreSpecificationType mountpointSpecification = new RestoreSpecificationType ();
        mountpointSpecification.getMountpointMapping ().add (new MountpointMappingType (new LocationType ("/mnt"), new LocationType ("/alt")));
        // Mountpoint and raw mappings count as well as file mappings. A null original with an
        // alternate of /restored also counts as moved.
        assertTrue (restoreStepGraphFactory.alternateLocationUsed (new RestoreStepParameters (false, mountpointSpecification)));
        RestoreSpecificationType rawSpecification = new RestoreSpecificationType ();
        rawSpecification.getRawMapping ().add (new RawMappingType (new LocationType ("/dev/a"), new LocationType ("/dev/b")));
        assertTrue (restoreStepGraphFactory.alternateLocationUsed (new RestoreStepParameters (false, rawSpecification)));
        assertTrue (restoreStepGraphFactory.alternateLocationUsed (fromSecondary (null, "/restored")));
    }

    @Test
    public void terminalStepWinsOnlyWithAPriorityStrictlyBelowTheHighestOfTheDiskwardGraph () {
        // An fs terminal step at 0 is strictly below the vol1 step's 1, so fs1 is restored by
        // itself. At 1 it ties, and fs1 is mounted instead.
        assertEquals ("[restore fs1 from sp1]", graphFor (example.createFactory (VOLUME_STEP_CONSTRUCTOR,
                new ExampleTerminalStepConstructor ("restore", 2, "fs", null, 0), FILE_SYSTEM_CHAINING_STEP_CONSTRUCTOR)));
        assertEquals ("[mount fs1 from sp1 [restore vol1 from sp1]]", graphFor (example.createFactory (VOLUME_STEP_CONSTRUCTOR,
                new ExampleTerminalStepConstructor ("restore", 2, "fs", null, 1), FILE_SYSTEM_CHAINING_STEP_CONSTRUCTOR)));
        // For fs3, vol1 gets a step at 1 from the volume constructor. vol2, which is PARTIAL, gets
        // one at 5 from the "vol2" constructor, which requires no scope. The highest is 5, and the
        // fs terminal step's 3 is below it, so fs3 is restored by itself.
        RestoreStepGraphFactory restoreStepGraphFactory = example.createFactory (VOLUME_STEP_CONSTRUCTOR, new ExampleTerminalStepConstructor ("restore", 0, "vol2", null, 5),
                new ExampleTerminalStepConstructor ("restore", 2, "fs", null, 3), FILE_SYSTEM_CHAINING_STEP_CONSTRUCTOR);
        assertEquals ("[restore fs3 from sp1]", describe (restoreStepGraphFactory
                .createRestoreStepGraph (example.spanningFileSystem, example.firstSnapPoint, fromPrimary).getRootRestoreSteps ()));
    }

    /**
     * Without a chaining constructor, fs1 gets a terminal step. "early" at priority 3 is used over
     * "late" at 5, even though it is handed in second.
     */
    @Test
    public void withoutAChainingConstructorTheTerminalStepOfTheLowestPriorityConstructorIsUsed () {
        assertEquals ("[early fs1 from sp1]", graphFor (example.createFactory (VOLUME_STEP_CONSTRUCTOR,
                new ExampleTerminalStepConstructor ("late", 5, "fs", null, 9), new ExampleTerminalStepConstructor ("early", 3, "fs", null, 9))));
    }
}
