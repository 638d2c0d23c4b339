/*
 * Shows a confirmation dialog with the explanation of each missing permission, separated by blank
 * lines. Cancel and dismissal both go to onCancel, and the positive button goes to onConfirm. An
 * empty list is rejected before any dialog is built.
 */
package cn.jalremex.installer

import android.app.Activity
import android.app.AlertDialog

internal const val INSTALL_PERMISSION_EXPLANATION =
    "安装后会开启悬浮窗（在视频上弹题）、开机恢复（通知使用权可访问其他应用的通知）和发送通知（支持时）。"

internal fun Activity.confirmMissingPermissions(
    missing: List<TvPermission>,
    onCancel: () -> Unit = {},
    onConfirm: () -> Unit,
) {
    require(missing.isNotEmpty())
    AlertDialog.Builder(this)
        .setTitle("开启电视出题助手所需权限")
        .setMessage(missing.joinToString("\n\n") { it.explanation })
        .setNegativeButton("取消") { _, _ -> onCancel() }
        .setOnCancelListener { onCancel() }
        .setPositiveButton("开启") { _, _ -> onConfirm() }
        .show()
}
