/*
 * Drives TvSession over real ADB on loopback against the fake TV, and tests the permission dialog
 * in a Robolectric activity. Each session test opens a FakeTv, connects with connectThisTv, runs
 * one call, and closes the session in finally even when the call throws.
 */
package cn.jalremex.installer

import android.app.Activity
import cn.jalremex.stubs.FakeTv
import cn.jalremex.stubs.click
import cn.jalremex.stubs.showingDialogs
import cn.jalremex.stubs.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TvSessionTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun <T> session(work: (TvSession) -> T): T {
        val session = TvSession(context)
        try {
            session.connectThisTv()
            return work(session)
        } finally {
            session.close()
        }
    }

    // Configuring and updating sit behind the official-signature check on the screen, so these tests begin at the session.
    @Test
    fun grantReadsRecoveryBesideAnotherAppsListener() = FakeTv().use { tv ->
        tv.install(TV, 21, "0.14.0")
        // Another app's listener is already enabled, so recovery must be added beside it and read
        // from the second entry.
        tv.listeners += "com.example.other/com.example.other.Listener"
        val status = session { it.grant(TvPermission.entries) }
        assertEquals(TvStatus(installed = true, overlay = true, recovery = true, bound = true, notifications = true), status)
    }

    @Test
    fun updateReplacesAnOlderApp() = FakeTv().use { tv ->
        tv.install(TV, 20, "0.13.0")
        // The fake TV parses the pushed bundled APK and installs it as 21 / 0.14.0 over version
        // 20, which getPackageInfo then sees.
        val status = session { it.installAndConfigure(true) }
        val installed = context.packageManager.getPackageInfo(TV, 0)
        assertEquals(21L, installed.longVersionCode)
        assertEquals("0.14.0", installed.versionName)
        assertEquals(emptyList<TvPermission>(), status.missingPermissions())
    }

    @Test
    fun grantWithoutTheAppSaysNotInstalled() = FakeTv().use {
        // With no app on the TV, the result is the default status with installed set to false.
        assertEquals(TvStatus(installed = false), session { it.grant(TvPermission.entries) })
    }

    @Test
    fun confirmDialogListsMissingPermissionsWithBothButtons() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var answer = ""
        // The first lambda records cancel and the trailing one records confirm; ask can show the
        // dialog again.
        val ask = { activity.confirmMissingPermissions(listOf(TvPermission.OVERLAY, TvPermission.RECOVERY), { answer = "cancel" }) { answer = "confirm" } }
        ask()
        val shown = texts(showingDialogs().last().window!!.decorView)
        // The explanations of the missing permissions form one text, in list order, separated by a
        // blank line.
        assertTrue(shown.joinToString("\n"), shown.containsAll(listOf(TvPermission.OVERLAY.explanation + "\n\n" + TvPermission.RECOVERY.explanation, "取消", "开启")))
        click(activity, "开启")
        assertEquals("confirm", answer)
        ask()
        click(activity, "取消")
        assertEquals("cancel", answer)
    }
}
