package top.beltanix.cyrene

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import top.beltanix.cyrene.data.remote.ApiService
import top.beltanix.cyrene.data.remote.DynamicUrlInterceptor
import top.beltanix.cyrene.data.remote.dto.IoTControlRequest
import top.beltanix.cyrene.domain.model.DeviceType.*
import top.beltanix.cyrene.domain.repository.IoTRepository

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox, so one stand-in, with the other UI tests
class DevicesTest {
    init { TestBackend.stub }

    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetKoin()

    private val closed = "http://127.0.0.1:1"
    private fun server() = runBlocking { koinGet<ApiService>().getDevices().body()!! }
    private fun power(id: String) = server().first { it.id == id }.state.power!!
    private fun switchOf(name: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(name)))
    private fun switchIs(name: String, on: Boolean) = runCatching { switchOf(name).assert(if (on) isOn() else isOff()) }.isSuccess
    private fun pull() = rule.onRoot().performTouchInput { swipeDown() }
    private fun settle() = repeat(10) { Thread.sleep(50); rule.waitForIdle() }
    private fun openDevices(wait: String = "客厅灯") {
        launchMain()
        rule.onNodeWithText("设备").performClick()
        waitUntil { rule.has(wait) }
    }

    @Test fun devicesTabListsServerDevicesWithStateAndUnknownType() {
        login(); openDevices()
        for (d in server()) {
            rule.onNodeWithText(d.name).assertExists()
            d.state.power?.let { assertTrue(d.name, switchIs(d.name, it)) }
            if (d.type == "vacuum") rule.onNode(hasText("UNKNOWN") and hasAnySibling(hasText(d.name))).assertExists()
            d.state.locked?.let { rule.onNode(hasText(if (it) "已锁" else "未锁") and hasAnySibling(hasText(d.name))).assertExists() }
        }
    }

    @Test fun togglingLightPowerChangesServerAndList() {
        login(); openDevices()
        val before = power("light_1")
        switchOf("客厅灯").performClick()
        waitUntil { power("light_1") == !before }
        waitUntil { switchIs("客厅灯", !before) }
    }

    @Test fun pullToRefreshReloadsFromServer() {
        login(); openDevices()
        val before = power("ac_1")
        runBlocking { koinGet<ApiService>().controlDevice("ac_1", IoTControlRequest("power", !before)) }
        settle()
        assertTrue(switchIs("卧室空调", before))
        pull()
        waitUntil { switchIs("卧室空调", !before) }
    }

    @Test fun unreachableServerKeepsLastListAndEmptyTextOnlyBeforeFirstLoad() {
        login()
        val url = koinGet<DynamicUrlInterceptor>()
        url.setBaseUrl(closed)
        openDevices("暂无设备数据")
        url.setBaseUrl(BuildConfig.BASE_URL)
        pull()
        waitUntil { rule.has("客厅灯") }
        url.setBaseUrl(closed)
        pull()
        settle()
        assertTrue(rule.has("客厅灯") && !rule.has("暂无设备数据"))
    }

    @Test fun repositoryMapsTypesKeepsListOnFailedControlAndRefreshReplaces(): Unit = runBlocking {
        login()
        val repo = koinGet<IoTRepository>()
        repo.refreshDevices()
        val list = repo.devices.first()
        assertEquals(mapOf("light_1" to LIGHT, "ac_1" to AC, "curtain_1" to CURTAIN, "sensor_1" to SENSOR,
            "lock_1" to DOOR_LOCK, "vacuum_1" to UNKNOWN), list.associate { it.id to it.type })
        assertTrue(repo.controlDevice("sensor_1", "power", true).isFailure)
        assertTrue(repo.controlDevice("no_such_device", "power", true).isFailure)
        assertEquals(list, repo.devices.first())
        val lamp = list.first { it.id == "light_1" }.state.power!!
        koinGet<ApiService>().controlDevice("light_1", IoTControlRequest("power", !lamp))
        repo.refreshDevices()
        assertEquals(list.map { it.id }, repo.devices.first().map { it.id })
        assertEquals(!lamp, repo.devices.first().first { it.id == "light_1" }.state.power)
    }
}
