/*
 * Permissions the installer can grant to the TV app, each with its dialog text.
 */
package cn.jalremex.installer

internal enum class TvPermission(val explanation: String) {
    OVERLAY("悬浮窗 · 在视频上方显示题目"),
    RECOVERY("开机恢复 · 通知使用权可访问其他应用的通知，电视出题助手用它在开机后恢复任务"),
    NOTIFICATIONS("发送通知 · 允许电视出题助手显示自己的通知"),
}
