// Stand-in for the TV's own ADB daemon (a device, not rebuilt): the "fake TV". It listens on
// 127.0.0.1:5555, speaks the ADB wire protocol as dadb uses it, plays a TV user who allows every
// debugging request, and keeps the TV's state: the installed app, its overlay app-op, the enabled
// notification listeners, the POST_NOTIFICATIONS grant. It answers the shell commands from that
// state; what it installs lands in Robolectric's package manager, so that the screen sees it.
package cn.jalremex.stubs

import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val CNXN = 0x4e584e43
private const val AUTH = 0x48545541
private const val OPEN = 0x4e45504f
private const val OKAY = 0x59414b4f
private const val CLSE = 0x45534c43
private const val WRTE = 0x45545257
private const val OVERLAY_OP = "SYSTEM_ALERT_WINDOW"
private const val NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

class FakeTv : Closeable {
    private class App(val name: String, val code: Long, val version: String)

    @Volatile private var app: App? = null
    @Volatile private var overlay = false
    @Volatile private var notificationsGranted = false
    /** The secure setting enabled_notification_listeners, as flattened component names. */
    val listeners = CopyOnWriteArrayList<String>()
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 5555))
    }

    init {
        thread(isDaemon = true, name = "fake-tv") {
            while (true) {
                val client = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { client.use { try { serve(it) } catch (_: IOException) {} } }
            }
        }
    }

    /** Installs a package on the TV, as its package manager does; a fresh install starts without grants. */
    fun install(name: String, code: Long, version: String) {
        if (app?.name != name) {
            overlay = false
            notificationsGranted = false
        }
        app = App(name, code, version)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = name
            versionName = version
            longVersionCode = code
            lastUpdateTime = System.currentTimeMillis()
            applicationInfo = ApplicationInfo().apply { packageName = name }
        })
    }

    override fun close() = server.close()

    private fun serve(socket: Socket) {
        val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        val output = socket.getOutputStream()
        fun send(command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
            val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
                .putInt(data.sumOf { it.toInt() and 0xFF }).putInt(command.inv())
            output.write(header.array() + data)
            output.flush()
        }
        // Streams that receive an APK: our stream id to the bytes still expected and those received.
        val installs = HashMap<Int, Pair<Int, ByteArrayOutputStream>>()
        var nextId = 1
        while (true) {
            val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            try { input.readFully(header.array()) } catch (_: EOFException) { return }
            val command = header.int
            val arg0 = header.int
            val arg1 = header.int
            val data = ByteArray(header.int).also(input::readFully)
            when (command) {
                CNXN -> send(AUTH, 1, 0, ByteArray(20).also(SecureRandom()::nextBytes))
                // A signature from an unknown key gets a new token; the public key is allowed by the user.
                AUTH -> if (arg0 == 2) send(AUTH, 1, 0, ByteArray(20).also(SecureRandom()::nextBytes))
                    else send(CNXN, 0x01000001, 1048576, "device::ro.product.name=fake_tv;features=shell_v2,cmd".toByteArray())
                OPEN -> {
                    val destination = String(data).trimEnd('\u0000')
                    val id = nextId++
                    when {
                        destination.startsWith("shell,v2,raw:") -> {
                            send(OKAY, id, arg0)
                            val (out, exit) = shell(destination.removePrefix("shell,v2,raw:"))
                            // Output goes out as a single stdout packet (id 1) when the exit code
                            // is 0 and as a single stderr packet (id 2) otherwise, followed by the
                            // exit packet (id 3). A real shell v2 service keeps stdout and stderr
                            // apart whatever the exit code.
                            send(WRTE, id, arg0, packet(if (exit == 0) 1 else 2, out.toByteArray()) + packet(3, byteArrayOf(exit.toByte())))
                            send(CLSE, id, arg0)
                        }
                        destination.startsWith("exec:cmd package install -S ") -> {
                            send(OKAY, id, arg0)
                            val size = destination.split(' ')[4].toInt()
                            installs[id] = size to ByteArrayOutputStream()
                        }
                        else -> send(CLSE, 0, arg0)
                    }
                }
                WRTE -> {
                    send(OKAY, arg1, arg0)
                    val (size, received) = installs[arg1] ?: continue
                    received.write(data)
                    if (received.size() >= size) {
                        installs.remove(arg1)
                        send(WRTE, arg1, arg0, installApk(received.toByteArray()).toByteArray())
                        send(CLSE, arg1, arg0)
                    }
                }
            }
        }
    }

    private fun packet(id: Int, bytes: ByteArray): ByteArray =
        ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(id.toByte()).putInt(bytes.size).array() + bytes

    private fun installApk(bytes: ByteArray): String {
        val file = File.createTempFile("install", ".apk").apply { writeBytes(bytes) }
        try {
            // The archive is only parsed, with no signature or version check. An update signed
            // with another key, or a downgrade, still succeeds here, where the device's package
            // manager refuses both.
            val info = RuntimeEnvironment.getApplication().packageManager.getPackageArchiveInfo(file.path, 0)
                ?: return "Failure [INSTALL_PARSE_FAILED_NOT_APK]\n"
            install(info.packageName, info.longVersionCode, info.versionName.orEmpty())
            return "Success\n"
        } finally {
            file.delete()
        }
    }

    /** Runs one shell command against the TV's state: its output and exit code. */
    private fun shell(command: String): Pair<String, Int> {
        val words = command.trim().split(Regex("\\s+"))
        val app = app
        val known = app != null && words.getOrNull(2) == app.name
        val unknown = "Error: unknown package ${words.getOrNull(2)}\n" to 255
        return when (words.take(2).joinToString(" ")) {
            "pm path" -> if (known) "package:/data/app/${app!!.name}/base.apk\n" to 0 else "" to 1
            "pm grant" -> if (known && words.getOrNull(3) == NOTIFICATIONS) {
                notificationsGranted = true
                "" to 0
            } else unknown
            "appops set" -> if (known && words.getOrNull(3) == OVERLAY_OP) {
                // Every mode except allow reads back as default, unlike appops, which keeps
                // ignore, deny and default apart.
                overlay = words.getOrNull(4) == "allow"
                "" to 0
            } else unknown
            "appops get" -> if (known) "$OVERLAY_OP: ${if (overlay) "allow" else "default"}\n" to 0 else unknown
            "cmd notification" -> {
                val component = ComponentName.unflattenFromString(words.getOrNull(3).orEmpty())
                // Any subcommand except allow_listener is refused, unlike the device's
                // notification command, which also takes disallow_listener among others.
                if (words[2] != "allow_listener" || component == null) "Unknown command\n" to 255 else {
                    if (component.flattenToString() !in listeners) listeners += component.flattenToString()
                    "" to 0
                }
            }
            "settings get" -> (if (words.drop(2) == listOf("secure", "enabled_notification_listeners"))
                listeners.joinToString(":").ifEmpty { "null" } else "null") + "\n" to 0
            "dumpsys activity" -> {
                val component = ComponentName.unflattenFromString(words.getOrNull(3).orEmpty())
                // The system binds an enabled listener of an installed app.
                if (app != null && component?.packageName == app.name && component.flattenToString() in listeners) {
                    "ACTIVITY MANAGER SERVICES (dumpsys activity services)\n  User 0 active services:\n" +
                        "  * ServiceRecord{1 u0 ${component.flattenToShortString()}}\n    app=ProcessRecord{2 ${app.name}}\n" +
                        "    createTime=-1m hasBound=true\n" to 0
                } else "ACTIVITY MANAGER SERVICES (dumpsys activity services)\n  (nothing)\n" to 0
            }
            "dumpsys package" -> if (known) {
                "Packages:\n  Package [${app!!.name}] (1):\n    versionCode=${app.code} minSdk=21 targetSdk=34\n" +
                    "    versionName=${app.version}\n    User 0: installed=true hidden=false stopped=false\n" +
                    "      runtime permissions:\n        $NOTIFICATIONS: granted=$notificationsGranted, flags=[ USER_SET ]\n" to 0
            } else "Unable to find package: ${words.getOrNull(2)}\n" to 0
            else -> "/system/bin/sh: ${words[0]}: inaccessible or not found\n" to 127
        }
    }
}
