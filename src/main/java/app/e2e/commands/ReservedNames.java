/*
 * Collects the name of each optional parameter from StepRegistry into a set once, when the class
 * loads.
 */
package app.e2e.commands;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class ReservedNames {

    public static final Set<String> names;

    public static final Set<String> getNames() {
        return names;
    }

    static {
        Iterable optionalParams = StepRegistry.INSTANCE.getOptionalParams();
        // A HashSet drops repeated names and keeps no order.
        Collection destination = new HashSet();
        for (Object item : optionalParams) {
            ParamDescriptor descriptor = (ParamDescriptor) item;
            destination.add(descriptor.getName());
        }
        names = (Set) destination;
    }

}
