package app.e2e.commands;

public final class DefaultOptions {

    // Kotlin default-argument constructor: mask 15 leaves all four parameters at their defaults.
    private static final StepResult defaults = new StepResult(null, null, 0, null, 15, null);

    /**
     * Every caller gets the same shared instance.
     */
    public static final StepResult getDefaults() {
        return defaults;
    }
}
