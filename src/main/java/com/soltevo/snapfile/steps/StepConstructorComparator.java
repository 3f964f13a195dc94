package com.soltevo.snapfile.steps;

import com.soltevo.snapfile.restore.RestoreStepConstructor;

import java.util.Comparator;

/**
 * Orders step constructors by ascending priority, ties by class name, so the search order never
 * depends on the order in which the constructors were handed in.
 */
public class StepConstructorComparator implements Comparator<RestoreStepConstructor> {

    public int compare (RestoreStepConstructor first, RestoreStepConstructor second) {
        int priorityComparison = Integer.compare (first.getPriority (), second.getPriority ());
        if (priorityComparison != 0) {
            return priorityComparison;
        }
        return first.getClass ().getName ().compareTo (second.getClass ().getName ());
    }
}
