/*
 * Holds the read-back state of the TV app. missingPermissions returns nothing when the app is not
 * installed, and it lists notifications only when known to be false, so null never asks.
 */
package cn.jalremex.installer

internal data class TvStatus(
    val installed: Boolean,
    val overlay: Boolean = false,
    val recovery: Boolean = false,
    val bound: Boolean = false,
    val notifications: Boolean? = null,
) {
    fun missingPermissions(): List<TvPermission> = buildList {
        if (installed) {
            if (!overlay) add(TvPermission.OVERLAY)
            if (!recovery) add(TvPermission.RECOVERY)
            if (notifications == false) add(TvPermission.NOTIFICATIONS)
        }
    }
}
