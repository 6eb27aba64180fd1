/*
 * Exercises the devices tab and the device repository against TestBackend.stub under Robolectric,
 * and checks what is shown against the list ApiService returns. server() fetches that list again
 * on each call, so assertions compare with the backend's current state and not with a snapshot.
 * Switches and labels are found through near(), by a sibling that carries the device name. Koin is
 * reset after each test, so the next one starts with a new graph.
 */
package top.beltanix.cyrene

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import top.beltanix.cyrene.data.remote.ApiService
import top.beltanix.cyrene.data.remote.DynamicUrlInterceptor
import top.beltanix.cyrene.data.remote.dto.IoTControlRequest
import top.beltanix.cyrene.domain.model.DeviceType.AC
import top.beltanix.cyrene.domain.model.DeviceType.CURTAIN
import top.beltanix.cyrene.domain.model.DeviceType.DOOR_LOCK
import top.beltanix.cyrene.domain.model.DeviceType.LIGHT
import top.beltanix.cyrene.domain.model.DeviceType.SENSOR
import top.beltanix.cyrene.domain.model.DeviceType.UNKNOWN
import top.beltanix.cyrene.domain.repository.IoTRepository

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox (one stand-in) for all UI tests
class DevicesTest {
    /**
     * Reading TestBackend.stub here runs its initializer before the compose rule or any test body
     * uses the backend.
     */
    init { TestBackend.stub }

    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetKoin()

    /**
     * A null body fails at !! and does not yield an empty list to compare against.
     */
    private fun server() = runBlocking { koinGet<ApiService>().getDevices().body()!! }
    /**
     * Throws if no device has this id or if its power state is null.
     */
    private fun power(id: String) = server().first { it.id == id }.state.power!!
    private fun near(name: String) = hasAnySibling(hasText(name))
    /**
     * Returns a Boolean instead of throwing, so it works both in assertTrue and as a polling
     * condition for waitUntil.
     */
    private fun switchIs(name: String, on: Boolean) =
        runCatching { rule.onNode(isToggleable() and near(name)).assert(if (on) isOn() else isOff()) }.isSuccess
    private fun pull() = rule.onRoot().performTouchInput { swipeDown() }
    private fun openDevices(wait: String = "客厅灯") {
        launchMain()
        rule.tab("设备")
        // Waits for a known name, or for another text such as the empty message, before the caller
        // looks up nodes.
        waitUntil { rule.has(wait) }
    }

    @Test fun listsServerDevicesWithStateAndTogglesLight() {
        login()
        openDevices()
        // Every server device must appear; power devices need a switch in the same state, lockable
        // ones the matching "已锁"/"未锁" label, and "vacuum" the text UNKNOWN.
        for (d in server()) {
            rule.onNodeWithText(d.name).assertExists()
            d.state.power?.let { assertTrue(d.name, switchIs(d.name, it)) }
            d.state.locked?.let { rule.onNode(hasText(if (it) "已锁" else "未锁") and near(d.name)).assertExists() }
            if (d.type == "vacuum") rule.onNode(hasText("UNKNOWN") and near(d.name)).assertExists()
        }
        val before = power("light_1")
        rule.onNode(isToggleable() and near("客厅灯")).performClick()
        // The backend must flip first; only then is the switch expected to show the new state.
        waitUntil { power("light_1") == !before }
        waitUntil { switchIs("客厅灯", !before) }
    }

    @Test fun pullReloadsAndUnreachableServerKeepsLastList() {
        login()
        val url = koinGet<DynamicUrlInterceptor>()
        // Nothing listens on port 1, so the first load fails and the empty text "暂无设备数据" shows.
        url.setBaseUrl("http://127.0.0.1:1")
        openDevices("暂无设备数据")
        url.setBaseUrl(BuildConfig.BASE_URL)
        // With the address restored, a pull on the empty screen has to load the list.
        pull() // from the empty text too
        waitUntil { rule.has("客厅灯") }
        url.setBaseUrl("http://127.0.0.1:1")
        pull()
        // No event marks the end of the failed refresh, so about 500 ms of sleeping and idling let
        // it finish before the check.
        repeat(10) {
            Thread.sleep(50)
            rule.waitForIdle()
        }
        assertTrue(rule.has("客厅灯") && !rule.has("暂无设备数据"))
    }

    @Test fun repositoryTypesFailedControlAndRefresh(): Unit = runBlocking {
        login()
        val repo = koinGet<IoTRepository>()
        repo.refreshDevices()
        val list = repo.devices.first()
        // Six devices, mapped in server order; the last one maps to UNKNOWN.
        assertEquals(listOf(LIGHT, AC, CURTAIN, SENSOR, DOOR_LOCK, UNKNOWN), list.map { it.type })
        // Power control on the sensor must return a failed Result and leave the cached list as it
        // was.
        assertTrue(repo.controlDevice("sensor_1", "power", true).isFailure)
        assertEquals(list, repo.devices.first())
        // The light is toggled through ApiService directly, so the repository cache is stale until
        // refreshDevices reads it again.
        koinGet<ApiService>().controlDevice("light_1", IoTControlRequest("power", !list[0].state.power!!))
        repo.refreshDevices()
        assertEquals(server().map { it.id to it.state.power }, repo.devices.first().map { it.id to it.state.power })
    }
}
