/*
 * Models how long a command may wait: not at all, up to a given number of milliseconds, or as long
 * as the driver's own default. Immediate and DriverDefault are singletons, while Within carries
 * its timeout and compares by value. The companion turns an optional timeout into a policy, and
 * its two factories differ only in what null means.
 */
package app.e2e.commands;

sealed interface WaitPolicy permits WaitPolicy.Immediate, WaitPolicy.Within, WaitPolicy.DriverDefault {

    /**
     * The shared companion instance that holds both factory methods.
     */
    Companion COMPANION = Companion.instance;

    /**
     * Singleton; equals accepts any Immediate, and the fixed hash code is consistent with that.
     */
    final class Immediate implements WaitPolicy {
        public static final Immediate INSTANCE = new Immediate();

        private Immediate() { }

        @Override
        public String toString() {
            return "Immediate";
        }

        @Override
        public int hashCode() {
            return -1949714565;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Immediate)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Two Within values are equal when their timeouts match, and the hash follows the timeout, so
     * equal values hash alike.
     */
    final class Within implements WaitPolicy {
        private final long timeoutMs;

        public Within(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public final long getTimeoutMs() {
            return this.timeoutMs;
        }

        @Override
        public String toString() {
            return "Within(timeoutMs=" + this.timeoutMs + ")";
        }

        @Override
        public int hashCode() {
            return Long.hashCode(this.timeoutMs);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Within)) {
                return false;
            }
            Within other = (Within) obj;
            if (this.timeoutMs != other.timeoutMs) {
                return false;
            }
            return true;
        }
    }

    /**
     * A singleton like Immediate, with its own fixed hash code.
     */
    final class DriverDefault implements WaitPolicy {
        public static final DriverDefault INSTANCE = new DriverDefault();

        private DriverDefault() { }

        @Override
        public String toString() {
            return "DriverDefault";
        }

        @Override
        public int hashCode() {
            return 533717955;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DriverDefault)) {
                return false;
            }
            return true;
        }
    }

    final class Companion {
        static final Companion instance = new Companion();

        private Companion() {
        }

        public final WaitPolicy fromTimeout(Long timeoutMs) {
            // Null, zero or a negative value all mean no waiting; e.g. 0 gives Immediate and 1500
            // gives Within(1500).
            if (timeoutMs == null || timeoutMs <= 0) {
                return Immediate.INSTANCE;
            }
            return new Within(timeoutMs);
        }

        public final WaitPolicy fromNullableTimeout(Long timeoutMs) {
            // Here null defers to the driver instead of meaning no wait; non-null values follow
            // the same rules as fromTimeout.
            if (timeoutMs == null) {
                return DriverDefault.INSTANCE;
            }
            if (timeoutMs <= 0) {
                return Immediate.INSTANCE;
            }
            return new Within(timeoutMs);
        }
    }
}
