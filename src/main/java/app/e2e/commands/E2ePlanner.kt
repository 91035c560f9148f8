/*
 * Builds an E2eRunPlan from a PlanRequest. It validates the request, loads metadata for each flow
 * input and keeps only the flows carrying the filter tag. It parses the commands with a parser
 * that knows the merged environment, then expands each flow into one E2eFlow per selected
 * platform. Sessions come last, because their platforms are taken from the expanded flows. Each
 * session gets ports from the allocator.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.FlowCommandParser

/**
 * Converts flow inputs into concrete execution plans.
 */
class E2ePlanner(
    private val flowLoader: FlowPlanBuilder = FlowPlanBuilder(),
    private val commandParser: FlowCommandParser = FlowCommandParser(),
    private val allocator: ExecutorFactory = OffsetTransformer(),
) {
    fun createPlan(request: PlanRequest): E2eRunPlan {
        require(request.runId.isNotBlank()) { "runId must not be blank" }
        require(request.flows.isNotEmpty()) { "at least one flow is required" }
        require(request.targetPlatforms.isNotEmpty()) { "at least one target platform is required" }

        // A null filterTag disables filtering, but a blank one is rejected rather than read as "no
        // filter".
        if (request.filterTag != null) {
            require(request.filterTag.isNotBlank()) { "filterTag must not be blank" }
        }

        val flows = request.flows
            .map { input -> input to flowLoader.toFlowPlan(input) }
            .filter { (_, metadata) ->
                request.filterTag == null || metadata.tags.contains(request.filterTag)
            }
            .flatMap { (input, metadata) ->
                val mergedEnv = request.globalEnv + metadata.env
                // The shared parser is reused only when neither source supplies any variables.
                val parser = if (mergedEnv.isNotEmpty()) {
                    FlowCommandParser(mergedEnv)
                } else {
                    commandParser
                }
                val commands = parser.parse(input)
                // The same input is parsed twice: once for the main command list and once to split
                // out the completion and error hooks.
                val (onComplete, onError) = parser.parsePartitioned(input)
                val targets = selectTargets(
                    metadata = metadata,
                    requestedTargets = request.targetPlatforms,
                )

                targets.map { platform ->
                    val id = if (targets.size == 1) {
                        metadata.id
                    } else {
                        "${metadata.id}-${platform.name.lowercase()}"
                    }
                    E2eFlow(
                        id = id,
                        displayName = metadata.name,
                        sourcePath = metadata.sourcePath,
                        platform = platform,
                        appId = metadata.resolveAppId(platform) ?: request.defaultAppId,
                        metadata = metadata,
                        commands = commands,
                        timeoutMs = metadata.timeoutMs,
                        onFlowComplete = onComplete,
                        onFlowError = onError,
                    )
                }
            }

        // The tag filter can remove every flow, so emptiness is checked again after expansion.
        require(flows.isNotEmpty()) {
            "No flows matched filter tag: ${request.filterTag}"
        }

        val sessions = this.buildSessions(
            request = request,
            platforms = flows.map { it.platform }.distinct(),
        )

        return E2eRunPlan(
            runId = request.runId,
            scheduleMode = request.scheduleMode,
            artifactRoot = request.artifactRoot,
            globalEnv = request.globalEnv,
            flows = flows,
            sessions = sessions,
        )
    }

    private fun selectTargets(
        metadata: E2eFlowMetadata,
        requestedTargets: List<TargetPlatform>,
    ): List<TargetPlatform> {
        // A flow that declares no platforms runs on every distinct requested platform.
        if (metadata.targetPlatforms.isEmpty()) {
            return requestedTargets.distinct()
        }

        // If none of the requested platforms are declared by the flow, the flow's own platforms
        // are used anyway. For example, requested [A] with declared [B] yields [B].
        val intersection = requestedTargets
            .filter { it in metadata.targetPlatforms }
            .takeIf { it.isNotEmpty() }
            ?: metadata.targetPlatforms
        return intersection.distinct()
    }

    private fun buildSessions(
        request: PlanRequest,
        platforms: List<TargetPlatform>,
    ): List<E2eRunSession> {
        // Without explicitly requested devices, one virtual device is created per platform
        val devices = if (request.requestedDevices.isNotEmpty()) {
            request.requestedDevices
        } else {
            platforms.map {
                E2eDeviceMetadata(
                    id = "virtual-${it.name.lowercase()}",
                    platform = it,
                    displayName = "Virtual ${it.name.lowercase()} session",
                )
            }
        }

        // The index counts across all devices, so two devices on one platform still get distinct
        // ids, such as run r1's second device becoming r1-<platform>-1.
        return devices.mapIndexed { index, device ->
            val sessionId = "${request.runId}-${device.platform.name.lowercase()}-$index"
            val ports = allocator.create(
                PortAllocationRequest(
                    runId = request.runId,
                    sessionId = sessionId,
                    platform = device.platform,
                    serverUrl = request.serverUrl,
                    sessionIndex = index,
                ),
            )
            E2eRunSession(
                sessionId = sessionId,
                platform = device.platform,
                device = device,
                ports = ports,
                artifactDir = request.artifactRoot?.let { "$it/$sessionId" },
            )
        }
    }
}
