package cn.jalremex.installer

internal const val TV = "cn.jalremex.tv"
private const val LISTENER = "$TV/.RecoveryListener"

// Looks only at the dump section of the given user, up to the next "User N:" header.
internal fun androidNotificationGrant(packageDump: String, userId: Int): Boolean {
    val lines = packageDump.lineSequence()
        .dropWhile { !it.trimStart().startsWith("User $userId:") }
        .iterator()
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
    val listeners = allowedListeners.trim().split(*charArrayOf())
    val recovery = listeners.any { entry ->
        entry == LISTENER || entry == "$TV/$TV.RecoveryListener"
    }
    return TvStatus(
        installed = true,
        overlay = Regex("""SYSTEM_ALERT_WINDOW:\s*allow\b""").containsMatchIn(appOps),
        recovery = recovery,
        bound = recovery && binding.contains("hasBound=true"),
    )
}

internal fun localAddress(raw: String): String {
    val bytes = raw.trim().split(*charArrayOf())
    require(
        bytes.size == 4 &&
            bytes.all { it.matches(Regex("")) && it.toInt() <= 255 },
    ) { "" }
    val first = bytes[0].toInt()
    val second = bytes[1].toInt()
    val privateNetwork = first == 10 ||
        (first == 192 && second == 168) ||
        (first == 172 && second in 16..31) ||
        (first == 169 && second == 254)
    require(privateNetwork) { "请选择家庭局域网内的电视" }
    return bytes.joinToString(".")
}
