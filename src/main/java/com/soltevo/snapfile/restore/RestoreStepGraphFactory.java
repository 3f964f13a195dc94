/*
 * Turns a set of storage components into a RestoreStepGraph by walking each component down through
 * its diskward components. At every level it picks either a terminal step for the component itself
 * or a chaining step that wraps the steps already built below it. Constructors are searched in
 * sorted order, and the first one that accepts a key wins. The scope map must be injected before
 * any graph is requested. All steps pass through a shared cache on this instance, so equivalent
 * steps from different roots or levels are merged into one object.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.api.restore.mapping.FileMappingType;
import com.soltevo.snapfile.api.restore.mapping.MountpointMappingType;
import com.soltevo.snapfile.api.restore.mapping.RawMappingType;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;
import com.soltevo.snapfile.steps.StepConstructorComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Builds a {@link RestoreStepGraph} from {@link TerminalRestoreStepConstructor}s and
 * {@link ChainingRestoreStepConstructor}s.
 */
@Scope ("operation")
@Component
public class RestoreStepGraphFactory {

    private static final NALogger logger = NALogger.getLogger ();

    /**
     * Available step constructors, sorted by {@link StepConstructorComparator}.
     */
    private List<RestoreStepConstructor> restoreStepConstructors;

    /**
     * Holds all the RestoreSteps that are created during the processing.
     * <p/>
     * Use of {@link RestoreStep#canMergeWith(RestoreStep)} ensures only unique RestoreSteps are
     * created.
     */
    private Set<RestoreStep> cachedRestoreSteps = new HashSet<RestoreStep> ();
    
    // Scope of every component the walk can reach, keyed by component; a missing entry makes
    // getScope() fail with a NullPointerException, so it must be filled for the whole component
    // tree before graph creation.
    private Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations;
    
    /**
     * Top level call to create a RestoreStepGraph for a single {@link StorageComponent}.
     * 
     * @param storageComponent {@link StorageComponent} that is to be restored.
     * @param snapPoint {@link SnapPoint} From which {@link StorageComponent} is to be restored.
     * @param restoreStepParameters {@link RestoreStepParameters}.
     * @return a {@link RestoreStepGraph} if created else throws a {@link IllegalStateException}
     */
    public RestoreStepGraph createRestoreStepGraph (StorageComponent storageComponent, SnapPoint snapPoint, RestoreStepParameters restoreStepParameters) {
        // The snap point is passed straight through; there is no snap point group lookup and no
        // short-circuit to a diskward component on this path.
        RestoreStepGraph restoreStepGraph = doCreateRestoreStepGraph (Collections.singleton(storageComponent), snapPoint, restoreStepParameters);
        // doCreateRestoreStepGraph returns null when no step fits, which Assert.state turns into
        // an IllegalStateException instead of the terminal fallback used by the set-based
        // overload.
        Assert.state (restoreStepGraph != null);
        return restoreStepGraph;
    }
    
    /**
     * Top level call to create RestoreStepGraph for set of root components. Each root component is
     * processed one by one and its diskward components are resolved recursively.
     * <p/>
     * If a root component has a single diskward component with {@link RestoreScope#FULL} scope and no
     * alternate location is used, the restore is short-circuited to that diskward component. A component
     * for which restore steps were already computed is skipped, so the decision depends on the order in
     * which root components are passed.
     * <p/>
     * If no graph can be built for a component, a terminal {@link RestoreStep} is created for the root
     * component instead.
     * 
     * @param rootStorageComponents
     * @param snapPointGroup
     * @param restoreStepParameters
     * @return the {@link RestoreStepGraph} holding all root restore steps
     * @throws Exception if no restore step can be created for a root component
     */
    public RestoreStepGraph createRestoreStepGraph (Set<StorageComponent> rootStorageComponents, SnapPointGroup snapPointGroup, RestoreStepParameters restoreStepParameters) throws Exception {
        // Collects the root steps of every root component; as a HashSet, equal steps coming from
        // different roots are kept once.
        Set<RestoreStep> rootRestoreSteps = new HashSet <RestoreStep> ();
        // Only components whose full graph was built are recorded here; a root that fell back to a
        // terminal step is not, so it is not skipped later.
        Set<StorageComponent> restoreStepcomputedComponents = new HashSet<StorageComponent>();
        for (StorageComponent rootStorageComponent: rootStorageComponents) {
            logger.internal ("Storage component: %s", rootStorageComponent.getAbsoluteIdentifier());
            StorageComponent restoreStorageComponent = rootStorageComponent;
            Set<? extends StorageComponent> diskwardComponents = rootStorageComponent.getDiskwardComponents();
            // A root without diskward components, such as a leaf device, has no first one; it is
            // kept and reaches the terminal fallback.
            StorageComponent firstDiskwardComponent= diskwardComponents.isEmpty() ? null : diskwardComponents.iterator().next();
            
            if (firstDiskwardComponent != null) {
                logger.trace (MsgKey.DISKWARD_COMPONENTS_AND_SCOPE, firstDiskwardComponent.getAbsoluteIdentifier(), diskwardComponents.size(),
                		restoreScopeCalculations.get(firstDiskwardComponent).getScope().toString());
            }
            // With exactly one diskward component whose scope is FULL, the restore starts from
            // that component instead of the root. For example, a root on a single fully covered
            // volume is restored as that volume; with two diskward components, or a PARTIAL scope,
            // the root is kept.
            if(diskwardComponents.size() == 1 &&  
            		RestoreScope.FULL == restoreScopeCalculations.get(firstDiskwardComponent).getScope()) {
            	// The short-circuit is skipped when restoring from a secondary to an alternate
            	// location, so the graph is then built from the root itself.
            	if(!alternateLocationUsed(restoreStepParameters)) {
                	restoreStorageComponent = firstDiskwardComponent;
                	logger.trace (MsgKey.RESTORE_OPTIMIZATION_DONE);
            	} else {
            		logger.internal("Restore from secondary to an alternate location needs to skip optimization in restore step");
            	}
            }
            
            // Two roots that short-circuit to the same diskward component produce its steps only
            // once; the second root adds nothing.
            if(restoreStepcomputedComponents.contains(restoreStorageComponent)) {
                logger.trace(MsgKey.RESTORE_STORAGE_COMPONENT, restoreStorageComponent.getAbsoluteIdentifier());
            } else if(snapPointGroup != null) {
                // The root is looked up, not the short-circuited component, so steps are built
                // once per snap point that holds the root.
                Map<SnapPoint, Set<StorageComponent>> rootStorageComponentsBySnapPoint  = 
                    snapPointGroup.findSnapPointsFor(Collections.singleton(rootStorageComponent));
                for (Map.Entry<SnapPoint, Set<StorageComponent>> entry : rootStorageComponentsBySnapPoint.entrySet()) {
                    SnapPoint snapPoint = entry.getKey();
                    createRestoreStepforStorageComponent(restoreStorageComponent, rootStorageComponent, snapPoint, restoreStepParameters, rootRestoreSteps, restoreStepcomputedComponents);
                }
            } else {
                // Without a snap point group, constructors get a null snap point in their keys.
                createRestoreStepforStorageComponent(restoreStorageComponent, rootStorageComponent, null, restoreStepParameters, rootRestoreSteps, restoreStepcomputedComponents);
            }
        }
        // Built even when no root added steps, in which case the graph holds an empty root set.
        return new RestoreStepGraph (rootRestoreSteps);
    }

    // Builds the graph for the chosen component and, if that yields nothing, falls back to a
    // single terminal step for the original root; the root step goes into rootRestoreSteps either
    // way.
    private void createRestoreStepforStorageComponent(StorageComponent storageComponent,
            StorageComponent rootStorageComponent, SnapPoint snapPoint, RestoreStepParameters restoreStepParameters,
            Set<RestoreStep> rootRestoreSteps, Set<StorageComponent> restoreStepcomputedComponents)
            throws Exception {
        RestoreStepGraph restoreStepGraph = doCreateRestoreStepGraph (Collections.singleton(storageComponent), snapPoint, restoreStepParameters);
            // The fallback uses rootStorageComponent, not storageComponent, so after a
            // short-circuit the step targets the root again.
            if (null==restoreStepGraph) {  
                // If no graph can be built, at least a terminal RestoreStep for the root component should be constructed
                RestoreStep restoreStep = createTerminalRestoreStep(rootStorageComponent, snapPoint, restoreStepParameters);
                if (null == restoreStep) {
                    // Fails the whole operation when not even a terminal step for the root exists.
                    throw new Exception(MessageBundle.localizeMessage(MsgKey.RESTORE_NORESTORESTEP, rootStorageComponent.getAbsoluteIdentifier()));
                }
                logger.trace (MsgKey.RESTORE_MERGING_STEP);
                // Goes through the cache, so an equivalent step already built for another root is
                // reused instead of added twice.
                mergeRestoreSteps(restoreStep, rootRestoreSteps);
            } else {
                rootRestoreSteps.addAll(restoreStepGraph.getRootRestoreSteps()); // Keep a set to reduce redundant branches
                // Marking the component here is what lets a later root that resolves to the same
                // component be skipped.
                restoreStepcomputedComponents.add(storageComponent);
                logger.trace (MsgKey.RESTORE_ADDED_COMPONENT, storageComponent.getAbsoluteIdentifier());  
            }
    }

    private RestoreStep createTerminalRestoreStep(StorageComponent storageComponent,
            SnapPoint snapPoint, RestoreStepParameters restoreStepParameters) {
        // Requires a scope entry for the component, as in the graph walk.
        RestoreScopeCalculation restoreScopeCalculation = restoreScopeCalculations.get(storageComponent);
        RestoreScope restoreScope = restoreScopeCalculation.getScope();
        TerminalRestoreStepConstructorKey<? extends StorageComponent> terminalRestoreStepConstructorKey = 
            new TerminalRestoreStepConstructorKey<StorageComponent> (storageComponent, restoreScope, snapPoint,
                    restoreStepParameters, restoreScopeCalculations);
        TerminalRestoreStepConstructor terminalRestoreStepConstructor = lookupTerminalStepConstructor(terminalRestoreStepConstructorKey);
        // Null tells the caller that no registered constructor accepts this component, scope and
        // snap point.
        if (terminalRestoreStepConstructor == null) {
            return null;
        }
        return terminalRestoreStepConstructor.constructTerminalStep(terminalRestoreStepConstructorKey);
    }
    
    // Replaces restoreStep with an equivalent cached step when one exists, and adds the result
    // both to the cache and to the given set. The cache is shared by every call on this instance,
    // so merging works across roots and recursion levels. Only the first step that canMergeWith
    // accepts is used.
    private void mergeRestoreSteps(RestoreStep restoreStep, Set<RestoreStep> restoreSteps) {
        // Search if a restore step is already created
        for (Iterator<RestoreStep> iterator= cachedRestoreSteps.iterator(); iterator.hasNext();) {
            RestoreStep existingStep = iterator.next();
            if (existingStep.canMergeWith(restoreStep)) {
                // The existing step is taken out of the HashSet before mergeWith changes it and
                // added back afterwards, so the set never holds an element whose hash may have
                // changed in the merge.
                iterator.remove();
                existingStep.mergeWith(restoreStep);
                restoreStep = existingStep;
                break;
            }
        }
        cachedRestoreSteps.add(restoreStep);
        restoreSteps.add(restoreStep);
    }
    
    /**
     * Builds a graph by navigating recursively from higher level storage components to their
     * diskward components. For each component either a terminal step or a chaining step over the
     * diskward steps is chosen, depending on the terminating priority.
     *    
     * @param storageComponents
     * @param snapPoint
     * @param restoreStepParameters
     * @return the {@link RestoreStepGraph}, or null if no restore step can be constructed
     */
    private RestoreStepGraph doCreateRestoreStepGraph (Set<? extends StorageComponent> storageComponents, SnapPoint snapPoint, RestoreStepParameters restoreStepParameters) {
        // Any component in the set that yields no step makes the whole call return null, even if
        // its siblings already produced steps.
        Set <RestoreStep> restoreSteps = new HashSet <RestoreStep> ();
        for (StorageComponent storageComponent : storageComponents) {
        	RestoreScopeCalculation restoreScopeCalculation = restoreScopeCalculations.get(storageComponent);
            RestoreScope restoreScope = restoreScopeCalculation.getScope();
            logger.trace (MsgKey.RESTORE_SCOPE_COMPONENT, storageComponent.getAbsoluteIdentifier(), restoreScope);
            
            // Recursion bottoms out here: a component with no diskward components gets null. For
            // example, with A above B and B having none, the call for {B} returns null, and A must
            // then be covered by a terminal step.
            if (storageComponent.getDiskwardComponents().isEmpty()) {
                logger.trace (MsgKey.RESTORE_DISKWARD_COMPONENT);
                return null;
            }
            
            // Diskward steps are built, and merged into the cache, before this component's own
            // constructors are consulted, even when a terminal step ends up chosen.
            RestoreStepGraph diskwardRestoreStepGraph = doCreateRestoreStepGraph(storageComponent.getDiskwardComponents(), snapPoint, restoreStepParameters);

            TerminalRestoreStepConstructorKey<? extends StorageComponent> terminalRestoreStepConstructorKey = 
                new TerminalRestoreStepConstructorKey<StorageComponent> (storageComponent, restoreScope, snapPoint,
                       restoreStepParameters, restoreScopeCalculations); 
            TerminalRestoreStepConstructor terminalRestoreStepConstructor = lookupTerminalStepConstructor(terminalRestoreStepConstructorKey);
            
            RestoreStep restoreStep = null;
            
            // Nothing below could be restored, so only a terminal step for this component can
            // cover it.
            if (diskwardRestoreStepGraph == null) {
                if (terminalRestoreStepConstructor == null) {
                    logger.trace (MsgKey.RESTORE_DISKWARD_RESTORE);
                    return null;
                } 
                
                restoreStep = terminalRestoreStepConstructor.constructTerminalStep(terminalRestoreStepConstructorKey);
                logger.trace (MsgKey.RESTORE_TERMINAL_STEP);
            } else {
                RestoreStep terminalRestoreStep = null;
                if (terminalRestoreStepConstructor != null) {
                    terminalRestoreStep = terminalRestoreStepConstructor.constructTerminalStep(terminalRestoreStepConstructorKey);
                }
                
                // The terminal step wins only with a strictly lower terminating priority than the
                // diskward graph. On a tie, or a higher value, the chaining path is tried first.
                if (terminalRestoreStep != null &&
                    terminalRestoreStep.getTerminatingPriority().compareTo(diskwardRestoreStepGraph.getTerminatingPriority()) < 0) {
                    restoreStep = terminalRestoreStep;
                } else {
                    ChainingRestoreStepConstructorKey<? extends StorageComponent> chainingRestoreStepConstructorKey = 
                        new ChainingRestoreStepConstructorKey<StorageComponent> (storageComponent, restoreScope, snapPoint,
                                restoreStepParameters, restoreScopeCalculations); 
                    ChainingRestoreStepConstructor chainingRestoreStepConstructor = lookupChainingStepConstructor(chainingRestoreStepConstructorKey);
                    
                    // Without a chaining constructor, a terminal step that lost the priority
                    // comparison is still used instead of failing.
                    if (chainingRestoreStepConstructor == null) {
                        if (terminalRestoreStep == null) {
                            logger.trace (MsgKey.RESTORE_TERMINAL_AVAILABLE);
                            return null;
                        } else {
                            restoreStep = terminalRestoreStep;
                        }
                    } else {
                        // The chaining step wraps the root steps of the graph built below, so
                        // these become its children.
                        Set<RestoreStep> diskwardSteps = diskwardRestoreStepGraph.getRootRestoreSteps();
                        restoreStep = chainingRestoreStepConstructor.constructChainingStep(chainingRestoreStepConstructorKey, diskwardSteps);
                    }
                }
            }
            
            logger.trace (MsgKey.RESTORE_STEP_AVAILABLE);
            // The merge may swap restoreStep for an equivalent cached instance, which is then what
            // the returned graph holds.
            mergeRestoreSteps(restoreStep, restoreSteps);
        }
        // Its root steps are the step chosen for each component of the input set, after merging.
        return new RestoreStepGraph (restoreSteps);
    }
    
    // Returns the first terminal constructor in comparator order that accepts the key, or null;
    // order alone decides precedence when several match.
    private TerminalRestoreStepConstructor lookupTerminalStepConstructor (TerminalRestoreStepConstructorKey <? extends StorageComponent> terminalRestoreStepConstructorKey) {
        for (RestoreStepConstructor restoreStepConstructor : restoreStepConstructors) {
            if (restoreStepConstructor instanceof TerminalRestoreStepConstructor) {
                TerminalRestoreStepConstructor terminalRestoreStepConstructor = (TerminalRestoreStepConstructor) restoreStepConstructor;
                if (terminalRestoreStepConstructor.canConstructTerminalStep(terminalRestoreStepConstructorKey)) {
                    return terminalRestoreStepConstructor;
                }
            }
        }
        return null;
    }
    
    // Same first-match search as for terminal constructors, limited to chaining constructors.
    private ChainingRestoreStepConstructor lookupChainingStepConstructor (ChainingRestoreStepConstructorKey<? extends StorageComponent> chainingRestoreStepConstructorKey) {
        for (RestoreStepConstructor restoreStepConstructor : restoreStepConstructors) {
            if (restoreStepConstructor  instanceof ChainingRestoreStepConstructor) {
                ChainingRestoreStepConstructor chainingRestoreStepConstructor = (ChainingRestoreStepConstructor) restoreStepConstructor;
                if (chainingRestoreStepConstructor.canConstructChainingStep(chainingRestoreStepConstructorKey)) {
                    return chainingRestoreStepConstructor;
                }
            }
        }
        return null;
    }
    
    // Package-private, so the injection comes from within this package; it has to happen before
    // any createRestoreStepGraph call.
    void setRestoreScopeCalculations(Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations) {
        this.restoreScopeCalculations = restoreScopeCalculations;
    }
    
    // Copies the injected set into a list and sorts it once, so every lookup scans constructors in
    // comparator order; a null set leaves the list null, and any later lookup then throws
    // NullPointerException.
    @Autowired
    public void setRestoreStepConstructors (Set<RestoreStepConstructor> restoreStepConstructors) {
        if (restoreStepConstructors == null) {
            this.restoreStepConstructors = null;
        } else {
            this.restoreStepConstructors = new ArrayList<RestoreStepConstructor> (restoreStepConstructors);
            Collections.sort(this.restoreStepConstructors,  new StepConstructorComparator());
        }
    }

	// Returns true only when restoring from a secondary with a restore specification whose
	// mappings move something. Only the first non-empty list is checked, in the order file,
	// mountpoint, raw. Any exception counts as true, which turns off the short-circuit.
	public boolean alternateLocationUsed(RestoreStepParameters restoreStepParameters) {
		boolean altLocation = false;
		logger.internal ("To find if restore to an alternal location is specified in restore spec");
		try {
			// A restore from primary, or one without a specification, is never treated as using an
			// alternate location.
			if(!restoreStepParameters.isFromPrimary() && null != restoreStepParameters.getRestoreSpecification()) {
				if (null != restoreStepParameters.getRestoreSpecification().getFileMapping() &&
						restoreStepParameters.getRestoreSpecification().getFileMapping().size() != 0) {
			    	for(FileMappingType fileMappingType : restoreStepParameters.getRestoreSpecification().getFileMapping()) {
			    		// A mapping whose alternate value equals its original is not a move;
			    		// scanning goes on until the first mapping that differs.
			    		if(fileMappingType.getOriginalLocation().getValue().
			    				equals(fileMappingType.getAlternateLocation().getValue())) {
			    			altLocation = false;
			    		} else {
			    			altLocation = true;
			    			break;
			    		}
			    	}
			    } else if (null != restoreStepParameters.getRestoreSpecification().getMountpointMapping() &&
			    		restoreStepParameters.getRestoreSpecification().getMountpointMapping().size() != 0) {
			    	for(MountpointMappingType mountpointMappingType : restoreStepParameters.getRestoreSpecification().getMountpointMapping()) {
			    		if(mountpointMappingType.getOriginalLocation().getValue().
			    				equals(mountpointMappingType.getAlternateLocation().getValue())) {
			    			altLocation = false;
			    		} else {
			    			altLocation = true;
			    			break;
			    		}
			    	}
			    } else if (null != restoreStepParameters.getRestoreSpecification().getRawMapping() &&
			    		restoreStepParameters.getRestoreSpecification().getRawMapping().size() != 0) {
			    	for(RawMappingType rawMappingType : restoreStepParameters.getRestoreSpecification().getRawMapping()) {
			    		if(rawMappingType.getOriginalLocation().getValue().
			    				equals(rawMappingType.getAlternateLocation().getValue())) {
			    			altLocation = false;
			    		} else {
			    			altLocation = true;
			    			break;
			    		}
			    	}
			    } else {
			    	altLocation = false;
			    }
			} else {
				altLocation = false;
			}
		} catch (Exception e) {
			logger.internal(e.getLocalizedMessage());
			// A null location or value along the way lands here and counts as an alternate
			// location, so the graph is built from the root.
			altLocation = true;
		}
		return altLocation;
	}
}
