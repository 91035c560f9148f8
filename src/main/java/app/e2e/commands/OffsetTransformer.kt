package app.e2e.commands

/**
 * Yields PortMetadata numbered offset plus session index, so the default 7100 with index 2 gives
 * 7102.
 */
class OffsetTransformer(private val offset: Int = 7100) : ExecutorFactory {
    override fun create(request: PortAllocationRequest): PortMetadata =
        PortMetadata(offset + request.sessionIndex, request.serverUrl)
}
