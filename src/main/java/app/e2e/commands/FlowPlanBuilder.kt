/*
 * Parses the flow source once with Scenario.parse and copies its metadata fields, command types
 * and launch options into an E2eFlowMetadata together with the input's id, name and path. The
 * target platforms come only from which per-platform app ids are set.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eFlowInput

/**
 * Derives the flow metadata from the flow source. `targetPlatforms` is derived from the separate
 * platform assignments `androidAppId`/`iOSAppId`: a flow can be Android-only, iOS-only or dual.
 */
class FlowPlanBuilder {
    fun toFlowPlan(input: E2eFlowInput): E2eFlowMetadata {
        val parsed = Scenario.parse(input.source)
        val metadata = parsed.metadata
        val commandTypes = parsed.commandTypes
        val launchOptions = parsed.launchOptions
        val appId = launchOptions["appId"]
        val androidAppId = launchOptions["androidAppId"]
        val iosAppId = launchOptions["iOSAppId"]
        // The generic appId never adds a platform; only a non-blank androidAppId or iOSAppId does.
        // For example, androidAppId "x" with iOSAppId blank gives [ANDROID], and neither set gives
        // an empty list.
        val targetPlatforms = buildList {
            if (!androidAppId.isNullOrBlank()) add(TargetPlatform.ANDROID)
            if (!iosAppId.isNullOrBlank()) add(TargetPlatform.IOS)
        }
        return E2eFlowMetadata(
            id = input.id,
            name = input.name,
            sourcePath = input.sourcePath,
            appId = appId,
            androidAppId = androidAppId,
            iosAppId = iosAppId,
            tags = metadata.tags,
            externalKey = metadata.externalKey,
            owner = metadata.owner,
            severity = metadata.severity,
            requirement = metadata.requirement,
            targetPlatforms = targetPlatforms,
            commandTypes = commandTypes,
            null,
            emptyMap(),
        )
    }

    private companion object
}
