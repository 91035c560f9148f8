/*
 * Serializable set of six schedule modes; each run.started event carries one as its scheduleMode.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eScheduleMode")
enum class E2eScheduleMode {
    SINGLE,
    SEQUENCE,
    SHARD_SPLIT,
    SHARD_ALL,
    MATRIX,
    PIPELINE_CHAIN,
}
