/*
 * Builds a RestoreStepGraphFactory in a fresh Spring context, gives it a fixed tree of components
 * with a scope for each, and prints the root steps it returns. The step constructors here match
 * components by identifier prefix, and optionally by scope. Each step renders as text, so graphs
 * are compared as strings. Edits to the scope map made before createFactory change which
 * constructors accept a component.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.api.restore.RestoreSpecificationType;
import com.soltevo.snapfile.api.restore.mapping.FileMappingType;
import com.soltevo.snapfile.api.restore.mapping.LocationType;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.SimpleThreadScope;

/**
 * Plays the caller of {@link RestoreStepGraphFactory}: a Spring context with the operation scope and
 * step constructors as beans, a small tree of disks, volumes and file systems, and two snap points.
 */
public class RestoreStepGraphExample {

    /**
     * Priority 1. It matches identifiers starting with "vol" only when the scope is FULL, and its
     * steps terminate at 1. So vol2, which is PARTIAL, never gets a step from it.
     */
    static final RestoreStepConstructor VOLUME_STEP_CONSTRUCTOR = new ExampleTerminalStepConstructor ("restore", 1, "vol", RestoreScope.FULL, 1);
    /**
     * Priority 2, any scope, terminating at 9. That is above the volume step's 1, so with the
     * chaining constructor present, fs1 is mounted over vol1 rather than restored by itself.
     */
    static final RestoreStepConstructor FILE_SYSTEM_STEP_CONSTRUCTOR = new ExampleTerminalStepConstructor ("restore", 2, "fs", null, 9);
    /**
     * Its priority of 3 places it after both terminal constructors in the search.
     */
    static final RestoreStepConstructor FILE_SYSTEM_CHAINING_STEP_CONSTRUCTOR = new FileSystemChainingStepConstructor ();

    final StorageComponent firstDisk = new StorageComponent ("disk1");
    final StorageComponent secondDisk = new StorageComponent ("disk2");
    final StorageComponent firstVolume = new StorageComponent ("vol1", firstDisk);
    final StorageComponent secondVolume = new StorageComponent ("vol2", secondDisk);
    final StorageComponent firstFileSystem = new StorageComponent ("fs1", firstVolume);
    final StorageComponent secondFileSystem = new StorageComponent ("fs2", firstVolume);
    /**
     * fs3 lies on both volumes, and only vol1 of the two can get a step from
     * VOLUME_STEP_CONSTRUCTOR.
     */
    final StorageComponent spanningFileSystem = new StorageComponent ("fs3", firstVolume, secondVolume);
    final Set<StorageComponent> fileSystems = new LinkedHashSet<StorageComponent> (Arrays.asList (firstFileSystem, secondFileSystem, spanningFileSystem));
    final SnapPoint firstSnapPoint = new SnapPoint ("sp1", firstFileSystem, secondFileSystem, spanningFileSystem);
    /**
     * sp2 holds only fs3, so a group restore of all three file systems gives fs3 one root per snap
     * point.
     */
    final SnapPointGroup snapPointGroup = new SnapPointGroup (firstSnapPoint, new SnapPoint ("sp2", spanningFileSystem));
    final Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations = new HashMap<StorageComponent, RestoreScopeCalculation> ();

    /**
     * Every component is FULL except vol2, which is PARTIAL. Tests overwrite entries before
     * building a factory to change a scope.
     */
    RestoreStepGraphExample () {
        for (StorageComponent storageComponent : Arrays.asList (firstDisk, secondDisk, firstVolume, firstFileSystem, secondFileSystem, spanningFileSystem)) {
            restoreScopeCalculations.put (storageComponent, new RestoreScopeCalculation (RestoreScope.FULL));
        }
        restoreScopeCalculations.put (secondVolume, new RestoreScopeCalculation (RestoreScope.PARTIAL));
    }

    /**
     * Each constructor is registered as a singleton under its own indexed name before refresh, so
     * the context holds all of them when the factory bean is created. The scope map is handed over
     * after getBean.
     */
    RestoreStepGraphFactory createFactory (RestoreStepConstructor... restoreStepConstructors) {
        AnnotationConfigApplicationContext applicationContext = new AnnotationConfigApplicationContext ();
        // Registered before refresh, so any bean declared in the operation scope can be resolved.
        // SimpleThreadScope keeps one instance per thread.
        applicationContext.getBeanFactory ().registerScope ("operation", new SimpleThreadScope ());
        applicationContext.register (RestoreStepGraphFactory.class);
        for (int index = 0; index < restoreStepConstructors.length; index++) {
            applicationContext.getBeanFactory ().registerSingleton ("restoreStepConstructor" + index, restoreStepConstructors[index]);
        }
        applicationContext.refresh ();
        RestoreStepGraphFactory restoreStepGraphFactory = applicationContext.getBean (RestoreStepGraphFactory.class);
        restoreStepGraphFactory.setRestoreScopeCalculations (restoreScopeCalculations);
        return restoreStepGraphFactory;
    }

    /**
     * Adds one file mapping per alternate location, all from the same original. For example,
     * ("/data", "/data", "/restored") yields /data to /data and /data to /restored. The false
     * marks a secondary.
     */
    static RestoreStepParameters fromSecondary (String originalLocation, String... alternateLocations) {
        RestoreSpecificationType restoreSpecification = new RestoreSpecificationType ();
        for (String alternateLocation : alternateLocations) {
            restoreSpecification.getFileMapping ().add (new FileMappingType (new LocationType (originalLocation), new LocationType (alternateLocation)));
        }
        return new RestoreStepParameters (false, restoreSpecification);
    }

    /**
     * A TreeSet sorts the texts, so the output does not depend on HashSet order. It also collapses
     * distinct steps with equal text into one entry.
     */
    static String describe (Set<RestoreStep> restoreSteps) {
        Set<String> descriptions = new TreeSet<String> ();
        for (RestoreStep restoreStep : restoreSteps) {
            descriptions.add (restoreStep.toString ());
        }
        return descriptions.toString ();
    }

    /**
     * Prints the cases the tests assert. The group restore of fs1, fs2 and fs3 gives three roots.
     * fs1 from sp1 alone gives a mount over vol1. The last line prints true, because one of the
     * two mappings moves /data.
     */
    public static void main (String[] args) throws Exception {
        RestoreStepGraphExample example = new RestoreStepGraphExample ();
        RestoreStepGraphFactory restoreStepGraphFactory = example.createFactory (VOLUME_STEP_CONSTRUCTOR, FILE_SYSTEM_STEP_CONSTRUCTOR, FILE_SYSTEM_CHAINING_STEP_CONSTRUCTOR);
        RestoreStepParameters fromPrimary = new RestoreStepParameters (true, null);
        System.out.println ("fs1, fs2, fs3 from sp1 and sp2: "
                + describe (restoreStepGraphFactory.createRestoreStepGraph (example.fileSystems, example.snapPointGroup, fromPrimary).getRootRestoreSteps ()));
        System.out.println ("fs1 from sp1: "
                + describe (restoreStepGraphFactory.createRestoreStepGraph (example.firstFileSystem, example.firstSnapPoint, fromPrimary).getRootRestoreSteps ()));
        System.out.println ("alternate location used: " + restoreStepGraphFactory.alternateLocationUsed (fromSecondary ("/data", "/data", "/restored")));
    }

    static class ExampleRestoreStep implements RestoreStep {

        final String description;
        final Integer terminatingPriority;
        final Set<RestoreStep> childRestoreSteps;

        ExampleRestoreStep (String action, RestoreStepConstructorKey<? extends StorageComponent> restoreStepConstructorKey, Integer terminatingPriority, Set<RestoreStep> childRestoreSteps) {
            SnapPoint snapPoint = restoreStepConstructorKey.getSnapPoint ();
            this.description = action + " " + restoreStepConstructorKey.getStorageComponent ().getAbsoluteIdentifier () + " from " + (snapPoint == null ? "none" : snapPoint.getName ());
            this.terminatingPriority = terminatingPriority;
            // Copied, so mergeWith adds to this step's own set and not to the set it was handed.
            this.childRestoreSteps = new HashSet<RestoreStep> (childRestoreSteps);
        }

        public Integer getTerminatingPriority () {
            return terminatingPriority;
        }

        /**
         * Two steps merge when their texts match, e.g. the two "restore vol1 from sp1" steps built
         * under fs1 and fs2.
         */
        public boolean canMergeWith (RestoreStep restoreStep) {
            return description.equals (((ExampleRestoreStep) restoreStep).description);
        }

        public void mergeWith (RestoreStep restoreStep) {
            childRestoreSteps.addAll (((ExampleRestoreStep) restoreStep).childRestoreSteps);
        }

        /**
         * Children nest in brackets, sorted through describe, e.g. "mount fs1 from sp1 [restore
         * vol1 from sp1]".
         */
        public String toString () {
            return childRestoreSteps.isEmpty () ? description : description + " " + describe (childRestoreSteps);
        }
    }

    static class ExampleTerminalStepConstructor implements TerminalRestoreStepConstructor {

        final String action;
        final int priority;
        final String identifierPrefix;
        final RestoreScope requiredScope;
        final int terminatingPriority;

        ExampleTerminalStepConstructor (String action, int priority, String identifierPrefix, RestoreScope requiredScope, int terminatingPriority) {
            this.action = action;
            this.priority = priority;
            this.identifierPrefix = identifierPrefix;
            this.requiredScope = requiredScope;
            this.terminatingPriority = terminatingPriority;
        }

        public int getPriority () {
            return priority;
        }

        /**
         * A null required scope accepts any scope. The prefix test is textual, so "vol" matches
         * vol1 and vol2, while "vol2" matches only vol2.
         */
        public boolean canConstructTerminalStep (TerminalRestoreStepConstructorKey<? extends StorageComponent> terminalRestoreStepConstructorKey) {
            return terminalRestoreStepConstructorKey.getStorageComponent ().getAbsoluteIdentifier ().startsWith (identifierPrefix)
                    && (requiredScope == null || requiredScope == terminalRestoreStepConstructorKey.getRestoreScope ());
        }

        public RestoreStep constructTerminalStep (TerminalRestoreStepConstructorKey<? extends StorageComponent> terminalRestoreStepConstructorKey) {
            return new ExampleRestoreStep (action, terminalRestoreStepConstructorKey, terminatingPriority, new HashSet<RestoreStep> ());
        }
    }

    /**
     * Chains over components whose identifier starts with "fs". Together with the volume
     * constructor, this lets a file system be mounted over its volume steps.
     */
    static class FileSystemChainingStepConstructor implements ChainingRestoreStepConstructor {

        public int getPriority () {
            return 3;
        }

        public boolean canConstructChainingStep (ChainingRestoreStepConstructorKey<? extends StorageComponent> chainingRestoreStepConstructorKey) {
            return chainingRestoreStepConstructorKey.getStorageComponent ().getAbsoluteIdentifier ().startsWith ("fs");
        }

        public RestoreStep constructChainingStep (ChainingRestoreStepConstructorKey<? extends StorageComponent> chainingRestoreStepConstructorKey, Set<RestoreStep> diskwardRestoreSteps) {
            // The mount step terminates at the highest priority among its diskward steps. For
            // example, that is 1 over a single vol1 step, or 5 over steps at 1 and 5. With no
            // diskward steps it is null.
            return new ExampleRestoreStep ("mount", chainingRestoreStepConstructorKey, new RestoreStepGraph (diskwardRestoreSteps).getTerminatingPriority (), diskwardRestoreSteps);
        }
    }
}
