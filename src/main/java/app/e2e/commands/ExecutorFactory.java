package app.e2e.commands;

/**
 * Builds an executor handle from a port allocation request.
 */
public interface ExecutorFactory {
    PortMetadata create(PortAllocationRequest request);
}
