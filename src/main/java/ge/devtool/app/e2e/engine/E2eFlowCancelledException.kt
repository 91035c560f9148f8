package ge.devtool.app.e2e.engine

/** Thrown when a run is stopped. */
class E2eFlowCancelledException(message: String = "Run stopped by user") : RuntimeException(message)
