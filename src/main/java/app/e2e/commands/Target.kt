package app.e2e.commands

import kotlinx.serialization.Serializable

/** Where a tap lands: an element ([E2eSelectorTapTarget]) or a screen point ([PointTapTarget]). */
@Serializable
sealed class Target
