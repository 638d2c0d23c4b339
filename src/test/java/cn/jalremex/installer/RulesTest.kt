/*
 * Checks the installer's pure rules with no device: each test feeds literal shell output or an
 * address to one parser or formatter and checks its value or exception. The shared dump has two
 * users, so version parsing and per-user grant parsing read the same text.
 */
package cn.jalremex.installer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * User 0 is denied POST_NOTIFICATIONS and user 10 is granted it, so reading only the first
     * grant line fails one check.
     */
    private val dump = """
        Packages:
          Package [cn.jalremex.tv] (1):
            versionCode=20 minSdk=21 targetSdk=34
            versionName=0.13.0
            User 0: installed=true
              runtime permissions:
                android.permission.POST_NOTIFICATIONS: granted=false, flags=[ USER_SET ]
            User 10: installed=true
              runtime permissions:
                android.permission.POST_NOTIFICATIONS: granted=true, flags=[ USER_SET ]
    """.trimIndent()

    @Test
    fun installedVersionReadsTheDumpOrRefusesIt() {
        assertEquals(TvVersion(20, "0.13.0"), installedVersion(dump))
        assertThrows(IllegalArgumentException::class.java) { installedVersion("Unable to find package: cn.jalremex.tv") }
    }

    @Test
    fun tvUpdateMessageLabelsTheVersionsAndGivesTheVerdict() {
        val bundled = TvVersion(21, "0.14.0")
        val absent = tvUpdateMessage(null, bundled, TvVersion(22, "0.15.0"))
        // A null installed version shows the not-installed label. The lines go installed, bundled,
        // then official latest, each as name followed by code.
        assertTrue(absent, absent.startsWith("电视已装：尚未安装\nU 盘内置：0.14.0（21）\n官网最新：0.15.0（22）\n"))
        assertTrue(absent, absent.endsWith("可以返回首页安装内置电视版。"))
        assertTrue(tvUpdateMessage(bundled, bundled, TvVersion(22, "0.15.0")).endsWith("官网最新版 有可用更新：0.15.0"))
        // Code 23 above the latest 22 gives the verdict that the TV is ahead, not an update offer.
        assertTrue(tvUpdateMessage(TvVersion(23, "0.16.0"), bundled, TvVersion(22, "0.15.0")).endsWith("电视上的版本高于官网最新版"))
        val offline = tvUpdateMessage(bundled, bundled, null)
        // A null latest version still gives a message: the latest line says not obtained, a retry
        // notice follows, then the verdict against the bundled version.
        assertTrue(offline, offline.contains("官网最新：未取得\n\n暂时无法取得官网发布记录，请联网后重试。\n电视上的版本与U 盘内置版一致"))
    }

    @Test
    fun readPermissionsReadsOverlayRecoveryAndBinding() {
        // The arguments are the appops output, the colon-joined enabled listeners with another
        // app's listener first, and the services dump.
        val on = readPermissions(
            "SYSTEM_ALERT_WINDOW: allow; time=+1s ago",
            "com.example.other/com.example.other.Listener:cn.jalremex.tv/cn.jalremex.tv.RecoveryListener\n",
            "  * ServiceRecord{1 u0 cn.jalremex.tv/.RecoveryListener}\n    hasBound=true",
        )
        assertEquals(TvStatus(installed = true, overlay = true, recovery = true, bound = true), on)
        // A RecoveryListener in another package does not count, and hasBound=true without a
        // matching ServiceRecord gives bound=false.
        val off = readPermissions("SYSTEM_ALERT_WINDOW: default", "com.example.other/com.example.other.RecoveryListener", "hasBound=true")
        assertEquals(TvStatus(installed = true), off)
    }

    @Test
    fun androidNotificationGrantReadsOnlyTheGivenUser() {
        assertFalse(androidNotificationGrant(dump, 0))
        assertTrue(androidNotificationGrant(dump, 10))
        // A user absent from the dump is an error, not a denial.
        assertThrows(IllegalStateException::class.java) { androidNotificationGrant(dump, 11) }
    }

    @Test
    fun localAddressTakesOnlyAHomeNetworkAddress() {
        assertEquals("192.168.1.20", localAddress(" 192.168.1.20\n"))
        assertEquals("电视地址格式不正确", assertThrows(IllegalArgumentException::class.java) { localAddress("192.168.1.300") }.message)
        assertEquals("请选择家庭局域网内的电视", assertThrows(IllegalArgumentException::class.java) { localAddress("8.8.8.8") }.message)
    }

    @Test
    fun missingPermissionsNamesWhatIsOff() {
        assertEquals(emptyList<TvPermission>(), TvStatus(installed = false).missingPermissions())
        // An unset notifications value is not reported as missing, unlike the explicit false
        // below; an app that is not installed lists nothing.
        assertEquals(listOf(TvPermission.OVERLAY, TvPermission.RECOVERY), TvStatus(installed = true).missingPermissions())
        assertEquals(listOf(TvPermission.NOTIFICATIONS), TvStatus(true, overlay = true, recovery = true, notifications = false).missingPermissions())
    }
}
