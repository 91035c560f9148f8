package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * @property commands the compiled commands; empty when anything was reported before lint or the
 *   file did not compile.
 */
data class DsAnalysisResult(
    val tokens: List<DsTokenInfo>,
    val comments: List<IntRange>,
    val diagnostics: List<Diagnostic>,
    val commands: List<E2eCommand>,
)
