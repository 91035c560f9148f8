package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wait condition: an element that must be visible and/or one that must not be. */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eWaitCondition")
data class E2eWaitCondition(
    val visible: E2eElementSelector? = null,
    val notVisible: E2eElementSelector? = null,
)
