/*
 * Checks how E2ePlanner turns flow inputs into a run plan. It plans one flow for each pair of flow
 * and target platform, and adds the platform to the id only when the flow runs on more than one.
 * App ids come from launchApp or from a default, and hooks and metadata are taken out of the
 * commands. Each platform gets one session with ports and an artifact folder. The tests also cover
 * tag filtering and the requests the planner refuses.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eFlowInput
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class E2ePlannerTest {

    private val login = E2eFlowInput(
        "login",
        "Login",
        """
        meta(externalKey = "TC-1", tags = [smoke])
        launchApp(androidAppId = "com.shop.app", iosAppId = "com.shop.ios")
        tap("Sign in")
        onComplete {
            screenshot("end")
        }
        onError {
            screenshot("failure")
        }
        """.trimIndent(),
    )
    private val search = E2eFlowInput("search", "Search", "tap(\"Search\")")

    @Test
    fun `plans each flow per platform it targets with sessions and ports`() {
        val plan = E2ePlanner().createPlan(
            PlanRequest(
                runId = "run",
                flows = listOf(login, search),
                targetPlatforms = listOf(TargetPlatform.ANDROID, TargetPlatform.IOS),
                artifactRoot = "/tmp/art",
                defaultAppId = "com.default",
            ),
        )

        // Flows keep their input order, and inside each flow the platforms keep the requested
        // order.
        assertEquals(
            listOf("login-android", "login-ios", "search-android", "search-ios"),
            plan.flows.map { it.id },
        )
        val loginAndroid = plan.flows[0]
        assertEquals("com.shop.app", loginAndroid.appId)
        assertEquals("com.shop.ios", plan.flows[1].appId)
        // search has no launchApp, so it takes defaultAppId.
        assertEquals("com.default", plan.flows[2].appId)
        // meta, onComplete and onError don't become commands, and tap is planned as tapOn.
        assertEquals(listOf("launchApp", "tapOn"), loginAndroid.commands.map { it.commandType })
        assertEquals(1, loginAndroid.onFlowComplete.size)
        assertEquals(1, loginAndroid.onFlowError.size)
        assertEquals(listOf("smoke"), loginAndroid.metadata.tags)

        // Session ids join the run id, the platform and an index, and driver ports count up from
        // 7100 by the same index.
        assertEquals(listOf("run-android-0", "run-ios-1"), plan.sessions.map { it.sessionId })
        assertEquals(listOf(7100, 7101), plan.sessions.map { it.ports.driverPort })
        // The artifact folder is the artifact root joined with the session id.
        assertEquals("/tmp/art/run-ios-1", plan.sessions[1].artifactDir)
    }

    @Test
    fun `a flow declaring one platform keeps its id and falls back to its own platform`() {
        val androidOnly = E2eFlowInput("a", "A", "launchApp(androidAppId = \"com.shop.app\")")
        val plan = E2ePlanner().createPlan(
            PlanRequest(runId = "r", flows = listOf(androidOnly), targetPlatforms = listOf(TargetPlatform.IOS)),
        )
        assertEquals(listOf("a"), plan.flows.map { it.id })
        // The flow gives only an Android app id, so it runs on Android although iOS was requested,
        // and its session follows it.
        assertEquals(TargetPlatform.ANDROID, plan.flows.single().platform)
        assertEquals(listOf("r-android-0"), plan.sessions.map { it.sessionId })
    }

    @Test
    fun `tag filter keeps matching flows and refuses when none match`() {
        val plan = E2ePlanner().createPlan(PlanRequest("r", listOf(login, search), filterTag = "smoke"))
        // Only android is requested by default, so the dual flow keeps its bare id.
        assertEquals(listOf("login"), plan.flows.map { it.id })
        // No artifactRoot was given, so the session has no artifact folder.
        assertNull(plan.sessions.single().artifactDir)

        assertFailsWith<IllegalArgumentException> {
            E2ePlanner().createPlan(PlanRequest("r", listOf(search), filterTag = "smoke"))
        }
    }

    @Test
    fun `bad requests are refused`() {
        val planner = E2ePlanner()
        // Refused in turn: a blank run id, no flows, no target platforms and an empty tag filter.
        assertFailsWith<IllegalArgumentException> { planner.createPlan(PlanRequest(" ", listOf(search))) }
        assertFailsWith<IllegalArgumentException> { planner.createPlan(PlanRequest("r", emptyList())) }
        assertFailsWith<IllegalArgumentException> {
            planner.createPlan(PlanRequest("r", listOf(search), targetPlatforms = emptyList()))
        }
        assertFailsWith<IllegalArgumentException> { planner.createPlan(PlanRequest("r", listOf(search), filterTag = "")) }
    }
}
