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
        // Runs once at class load, and the HashSet drops duplicate names and keeps no order.
        Iterable steps = (Iterable) StepRegistry.INSTANCE.getInitialSteps();
        Collection destination = (Collection) (new HashSet());
        for (Object item : steps) {
            ParamDescriptor descriptor = (ParamDescriptor) item;
            String name = descriptor.getName();
            destination.add(name);
        }
        names = (Set) destination;
    }

}
