package ge.devtool.app.e2e.engine

/**
 * value may be null, but description is always required, so every reading still carries a description.
 */
data class E2eParamReading(val value: String?, val description: String)
