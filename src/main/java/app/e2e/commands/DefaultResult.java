package app.e2e.commands;

public final class DefaultResult {

    // The no-argument constructor leaves all four parameters at their defaults.
    public static final StepResult defaults = new StepResult();

    /**
     * Every caller gets the same shared instance.
     */
    public static final StepResult getDefaults() {
        return defaults;
    }
}
