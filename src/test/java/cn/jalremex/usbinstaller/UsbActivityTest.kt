/*
 * Drives UsbActivity end to end under Robolectric: each test launches it, reads the visible texts
 * of the screen or newest dialog, and presses buttons by label through the stub helpers, which
 * wait for background work. The fake TV and release site exist only inside their use blocks, so a
 * test can show one button working with them and failing without them.
 */
package cn.jalremex.usbinstaller

import android.widget.ImageView
import cn.jalremex.stubs.FakeTv
import cn.jalremex.stubs.ReleaseSite
import cn.jalremex.stubs.click
import cn.jalremex.stubs.settle
import cn.jalremex.stubs.showingDialogs
import cn.jalremex.stubs.texts
import cn.jalremex.stubs.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class UsbActivityTest {
    /**
     * setup runs create, start and resume, so the home screen is filled before it is read.
     */
    private fun launch(): ActivityController<UsbActivity> = Robolectric.buildActivity(UsbActivity::class.java).setup()

    private fun UsbActivity.screen() = texts(window.decorView)

    private fun dialog() = texts(showingDialogs().last().window!!.decorView)

    @Test
    fun homeScreenOffersTheBundledApp() {
        val activity = launch().get()
        val screen = activity.screen()
        // With no TV, the screen shows the not-installed label, the bundled 0.14.0, and both the
        // update-check and install actions.
        assertTrue(screen.containsAll(listOf("电视版更新", "尚未安装", "0.14.0", "检查电视版更新", "务必先开启电视的 ADB 调试", "电视应用", "安装并配置权限")))
        // Every visible image must have a drawable.
        assertTrue(views(activity.window.decorView).filterIsInstance<ImageView>().all { it.drawable != null })
    }

    @Test
    fun adbGuideListsBrandsAndTheirSteps() {
        val activity = launch().get()
        click(activity, "查看各品牌开启方法")
        assertTrue(dialog().containsAll(listOf("通用方法", "小米电视", "海信电视", "TCL／雷鸟电视", "创维电视")))
        click(activity, "小米电视")
        assertTrue(dialog().any { it.contains("产品型号") })
        // The back button stays in the same dialog and restores the brand list.
        click(activity, "返回品牌列表")
        assertTrue(dialog().contains("创维电视"))
        click(activity, "关闭")
        assertTrue(showingDialogs().isEmpty())
    }

    @Test
    fun checkTvUpdateShowsTheOfficialVersionOrWhyNot() {
        val activity = launch().get()
        val releases = """{"packageName": "cn.jalremex.tv", "releases": [
            {"versionCode": 22, "versionName": "0.15.0"}, {"versionCode": 21, "versionName": "0.14.0"}]}"""
        // Version 22 must be reported as the official latest and 21 as the bundled version.
        ReleaseSite(releases).use { click(activity, "检查电视版更新") }
        val found = dialog().joinToString("\n")
        assertTrue(found, found.contains("官网最新：0.15.0（22）"))
        assertTrue(found, found.contains("U 盘内置：0.14.0（21）"))
        assertTrue(found, found.contains("可以返回首页安装内置电视版。"))
        click(activity, "关闭")
        // A manifest for another package counts as unavailable, the same as having no site at all
        // below.
        ReleaseSite(releases.replace("cn.jalremex.tv", "cn.jalremex.other")).use { click(activity, "检查电视版更新") }
        assertTrue(dialog().joinToString().contains("暂时无法取得官网发布记录，请联网后重试。"))
        click(activity, "关闭")
        click(activity, "检查电视版更新")
        assertTrue(dialog().joinToString().contains("暂时无法取得官网发布记录，请联网后重试。"))
    }

    @Test
    fun installAndConfigureLandsTheAppWithItsPermissions() {
        val activity = launch().get()
        FakeTv().use { click(activity, "安装并配置权限") }
        val screen = activity.screen()
        // A value is the text right after its label.
        assertEquals("0.14.0", screen[screen.indexOf("电视已装") + 1])
        assertTrue(screen.contains("所需权限已全部开启。"))
        // The stand-in APK is not signed with the official key: the notice, and no actions.
        assertTrue(screen.any { it.startsWith("这台电视上的应用签名与正式版不同") })
        assertFalse(screen.contains("安装并配置权限"))
        assertFalse(screen.contains("检查并配置权限"))
    }

    @Test
    fun installWithAdbOffShowsTheError() {
        val activity = launch().get()
        // No FakeTv listens, so the connection is refused; the error shows and the install button
        // stays for another try.
        click(activity, "安装并配置权限")
        val note = activity.screen().first { it.startsWith("操作未完成。") }
        assertTrue(note, note.contains("Connection refused"))
        assertTrue(activity.screen().contains("安装并配置权限"))
    }

    @Test
    fun resumeShowsAnInstallMadeMeanwhile() {
        val controller = launch()
        controller.pause()
        // The install happens while the activity is paused, so only the resume can bring 0.13.0
        // onto the screen; settle waits out its progress dialog.
        FakeTv().use { it.install("cn.jalremex.tv", 20, "0.13.0") }
        controller.resume()
        settle()
        val screen = controller.get().screen()
        assertEquals("0.13.0", screen[screen.indexOf("电视已装") + 1])
        // The fake install carries no official signature, so the notice appears.
        assertNotNull(screen.firstOrNull { it.startsWith("这台电视上的应用签名与正式版不同") })
    }
}
