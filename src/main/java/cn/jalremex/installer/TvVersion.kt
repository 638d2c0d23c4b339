/*
 * Reads, checks and compares TV app versions and builds the version report. installedVersion takes
 * versionCode and versionName from a package dump, rejecting a missing code or a name that is
 * blank or "null". Comparison uses only the numeric code, and the report compares against the
 * official release when known, otherwise against the bundled one.
 */
package cn.jalremex.installer

internal data class TvVersion(val code: Long, val name: String) {
    init {
        require(code > 0 && name.isNotBlank()) { "电视版版本信息不完整" }
    }

    val display: String get() = "$name（$code）"
}

internal fun installedVersion(packageDump: String): TvVersion {
    // (?m) makes ^ match at each line start, so only a line beginning with versionCode= counts.
    val code = Regex("""(?m)^\s*versionCode=(\d+)\b""")
        .find(packageDump)?.groupValues?.get(1)?.toLongOrNull()
    val name = Regex("""(?m)^[ \t]*versionName=([^\r\n]+)""")
        .find(packageDump)?.groupValues?.get(1)?.trim()
    if (code == null || name.isNullOrBlank() || name == "null")
        throw IllegalArgumentException("未能读取电视应用版本，请确认应用仍已安装。")
    return TvVersion(code, name)
}

internal fun compareTvVersion(
    current: TvVersion,
    available: TvVersion,
    source: String,
): String = when {
    // Names differ freely; only the codes decide, so codes 12 against 10 report an update.
    available.code > current.code -> "$source 有可用更新：${available.name}"
    available.code < current.code -> "电视上的版本高于$source"
    else -> "电视上的版本与${source}一致"
}

internal fun tvUpdateMessage(
    installed: TvVersion?,
    bundled: TvVersion,
    official: TvVersion?,
): String = buildString {
    appendLine("电视已装：${installed?.display ?: "尚未安装"}")
    appendLine("U 盘内置：${bundled.display}")
    appendLine("官网最新：${official?.display ?: "未取得"}")
    appendLine()
    if (official == null) appendLine("暂时无法取得官网发布记录，请联网后重试。")
    when {
        installed == null -> append("可以返回首页安装内置电视版。")
        official != null -> append(compareTvVersion(installed, official, "官网最新版"))
        else -> append(compareTvVersion(installed, bundled, "U 盘内置版"))
    }
}
