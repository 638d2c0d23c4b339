/*
 * Drives the TV app over ADB. A session connects with a key pair kept in the app's files
 * directory, installs the bundled APK, grants permissions through shell commands and reads them
 * back into a TvStatus. connectThisTv must run before installAndConfigure or grant, and both fail
 * after close. The top-level helpers parse shell output: one user's notification grant from a
 * package dump, and the overlay and listener state. They also check a typed address against
 * private IPv4 ranges.
 */
package cn.jalremex.installer

import android.content.Context
import android.os.Build
import android.os.Process
import dadb.AdbKeyPair
import dadb.Dadb
import java.io.File

internal const val TV = "cn.jalremex.tv"
private const val LISTENER = "$TV/.RecoveryListener"

/**
 * One ADB session with this TV, over its own network ADB on port 5555.
 */
internal class TvSession(private val context: Context) {
    /**
     * Volatile so a close on another thread is seen by the next call. It is null before connecting
     * and after close, and connection() then throws.
     */
    @Volatile private var adb: Dadb? = null

    fun connectThisTv() {
        val privateKey = File(context.filesDir, "adbkey")
        val publicKey = File(context.filesDir, "adbkey.pub")
        // Keys are generated only when either file is missing, then reused on later connections.
        if (!privateKey.exists() || !publicKey.exists()) AdbKeyPair.generate(privateKey, publicKey)
        val connection = Dadb.create("127.0.0.1", 5555, AdbKeyPair.read(privateKey, publicKey))
        adb = connection
        // dadb connects on its first call, so the TV's answer (or its refusal) comes here.
        connection.supportsFeature("shell_v2")
    }

    fun installAndConfigure(update: Boolean = false): TvStatus {
        val apk = File(context.cacheDir, "tv.apk")
        // Copies the bundled APK out of assets into the cache on every call, overwriting any
        // earlier copy, because install takes a File.
        context.assets.open("tv.apk").use { input -> apk.outputStream().use { input.copyTo(it) } }
        // -r replaces the installed app and keeps its data.
        if (update) connection().install(apk, "-r") else connection().install(apk)
        return grant(TvPermission.entries)
    }

    fun grant(permissions: List<TvPermission>): TvStatus {
        // With no package path, returns installed = false and skips all granting.
        if (!shell("pm path $TV").startsWith("package:")) return TvStatus(installed = false)
        // On the device running this code; below Android 13 nothing is granted, and notifications
        // stays null.
        val notifications = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        for (permission in permissions) when (permission) {
            TvPermission.OVERLAY -> shell("appops set $TV SYSTEM_ALERT_WINDOW allow")
            TvPermission.RECOVERY -> shell("cmd notification allow_listener $LISTENER")
            TvPermission.NOTIFICATIONS -> if (notifications) shell("pm grant $TV android.permission.POST_NOTIFICATIONS")
        }
        // State is read back rather than assumed from the commands, so a grant that silently
        // failed shows as missing.
        val status = readPermissions(
            shell("appops get $TV SYSTEM_ALERT_WINDOW"),
            shell("settings get secure enabled_notification_listeners"),
            shell("dumpsys activity services $LISTENER"),
        )
        if (!notifications) return status
        // An app's uid is its user id times 100000 plus its app id.
        return status.copy(notifications = androidNotificationGrant(shell("dumpsys package $TV"), Process.myUid() / 100_000))
    }

    fun close() {
        adb?.close()
        adb = null
    }

    private fun connection(): Dadb = adb ?: error("连接已关闭")

    private fun shell(command: String): String = connection().shell(command).output
}

// Looks only at the dump section of the given user, up to the next "User N:" header.
internal fun androidNotificationGrant(packageDump: String, userId: Int): Boolean {
    // Uid 1010123 gives user 10, so the search starts at the "User 10:" line.
    val lines = packageDump.lineSequence()
        .dropWhile { !it.trimStart().startsWith("User $userId:") }
        .iterator()
    // A missing header throws rather than reporting the permission as denied.
    if (!lines.hasNext()) error("无法读取当前电视用户的通知权限")
    lines.next()
    val userHeader = Regex("User \\d+:.*")
    return lines.asSequence()
        .takeWhile { !it.trimStart().matches(userHeader) }
        .any { it.trimStart().startsWith("android.permission.POST_NOTIFICATIONS: granted=true") }
}

internal fun readPermissions(
    appOps: String,
    allowedListeners: String,
    binding: String,
): TvStatus {
    // The setting is a colon-separated list of components; the short and the full class form of
    // the listener both count.
    val listeners = allowedListeners.trim().split(':')
    val recovery = listeners.any { entry ->
        entry == LISTENER || entry == "$TV/$TV.RecoveryListener"
    }
    // bound also needs recovery, so a binding reported while the listener is not allowed is
    // ignored.
    return TvStatus(
        installed = true,
        overlay = Regex("""SYSTEM_ALERT_WINDOW:\s*allow\b""").containsMatchIn(appOps),
        recovery = recovery,
        bound = recovery && binding.contains("hasBound=true"),
    )
}

internal fun localAddress(raw: String): String {
    val bytes = raw.trim().split('.')
    require(
        bytes.size == 4 &&
            bytes.all { it.matches(Regex("\\d{1,3}")) && it.toInt() <= 255 },
    ) { "电视地址格式不正确" }
    val first = bytes[0].toInt()
    val second = bytes[1].toInt()
    val privateNetwork = first == 10 ||
        (first == 192 && second == 168) ||
        (first == 172 && second in 16..31) ||
        (first == 169 && second == 254)
    require(privateNetwork) { "请选择家庭局域网内的电视" }
    // Rejoining drops the surrounding whitespace, but leading zeros such as 010 stay as typed.
    return bytes.joinToString(".")
}
