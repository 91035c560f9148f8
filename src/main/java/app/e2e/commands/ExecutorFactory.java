package app.e2e.commands;

/**
 * Gives a session its ports from a port allocation request.
 */
public interface ExecutorFactory {
    PortMetadata create(PortAllocationRequest request);
}
