/*
 * Shows a full-screen remote-control screen for a companion TV app with a fixed package name. A
 * left card compares the installed version with the bundled one and can query the latest online
 * version. A right scrolling panel is rebuilt by render from three things: the package state, the
 * last permission status and a note message. TV actions go through runAdb, which opens a
 * TvSession, holds a non-cancelable progress dialog in waiting, runs the task on a single worker
 * thread with a timer that closes the session on timeout, and returns to the UI thread to set
 * status and note and render again. runAdb refuses to start while waiting or active is set, clicks
 * on buttons made by button are dropped while waiting is set, and onResume skips rendering while
 * either is set.
 */
package cn.jalremex.usbinstaller

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import cn.jalremex.installer.INSTALL_PERMISSION_EXPLANATION
import cn.jalremex.installer.TvPermission
import cn.jalremex.installer.TvSession
import cn.jalremex.installer.TvStatus
import cn.jalremex.installer.TvVersion
import cn.jalremex.installer.latestOfficialTvVersion
import cn.jalremex.installer.tvUpdateMessage

import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Queried through PackageManager and used as the target of the launch and overlay-settings
 * intents.
 */
private const val TV_PACKAGE = "cn.jalremex.tv"
/**
 * Lowercase hex digest that official compares with exact string equality, so the hex it builds
 * must also be lowercase.
 */
private const val TV_SIGNER_SHA256 = "a81355b3e8c0ff646ddbf903ab983fc5800008f37ed738bdf34ca95b6035e29d"
/**
 * render offers the update button when the installed official build's version code is below this
 * value. checkTvUpdate passes it as the bundled TvVersion.
 */
private const val UPDATE_VERSION_CODE = BuildConfig.TV_CODE
private const val UPDATE_VERSION_NAME = BuildConfig.TV_VERSION

class UsbActivity : Activity() {
    /**
     * The online version query and every ADB task run here, one after another and off the UI
     * thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Used only for the runAdb watchdog, so a timeout can fire while the worker thread is blocked.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor()
    /**
     * Written on the UI thread but closed from the timer and onDestroy. Volatile makes each write
     * visible to other threads.
     */
    @Volatile private var active: TvSession? = null
    /**
     * Non-null while a progress dialog is showing. button, runAdb and onResume check it so that
     * operations never overlap.
     */
    private var waiting: AlertDialog? = null
    /**
     * The right-hand column. render clears and refills it, and section appends cards to it in
     * order.
     */
    private lateinit var panel: LinearLayout
    /**
     * render recreates this view each time, so say works only after render has run once. onResume
     * guarantees that before any button can be clicked.
     */
    private lateinit var feedback: TextView
    private lateinit var installedValue: TextView
    private lateinit var checkButton: Button
    /**
     * The result of the last successful runAdb. null means the state is unknown, and then render
     * shows no permission rows.
     */
    private var status: TvStatus? = null
    /**
     * Outlives renders so the latest message reappears after the panel is rebuilt. An empty string
     * hides the feedback view.
     */
    private var note = ""
    /**
     * The package lastUpdateTime recorded along with status. Setting it to null makes the next
     * onResume discard status, as long as a package is installed.
     */
    private var checkedPackageTime: Long? = null

    // 暖橙色板
    private val ink = 0xFF2F2822.toInt()
    /**
     * Hex literals this large are Long in Kotlin. toInt keeps the low 32 bits, which gives the
     * signed ARGB Int that Android color APIs take.
     */
    private val muted = 0xFF69594B.toInt()
    private val faint = 0xFF968473.toInt()
    private val orange = 0xFFA64517.toInt()
    private val orangeDeep = 0xFFD56023.toInt()
    private val peach = 0xFFFFEBD5.toInt()
    private val tint = 0xFFFDF2E3.toInt()
    private val border = 0xFFF0E5D6.toInt()
    private val cardEdge = 0xFFF0E4D4.toInt()

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 1.75 gives 17.5 + 0.5 = 18.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * stroke is a border color, and its width is always 1 dp. If it is null, the shape has no
     * border.
     */
    private fun shape(color: Int, radius: Int, stroke: Int? = null): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        stroke?.let { setStroke(dp(1), it) }
    }

    /**
     * Fill for primary buttons. The pressed variant is darker, and the 12 dp corners match the
     * outlined shape(…, 12) buttons.
     */
    private fun gradient(pressed: Boolean = false) = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        if (pressed) intArrayOf(0xFFDC6522.toInt(), 0xFFC9530F.toInt())
        else intArrayOf(0xFFF08A44.toInt(), 0xFFE06A26.toInt()),
    ).apply { cornerRadius = dp(12).toFloat() }

    /**
     * Layer 0 is a solid 16 dp rounded ring. The inner drawable is inset by width dp on every
     * side, so the ring shows as a border of that width around it.
     */
    private fun halo(inner: Drawable, ring: Int, width: Int): Drawable = LayerDrawable(
        arrayOf(GradientDrawable().apply {
            setColor(ring)
            cornerRadius = dp(16).toFloat()
        }, inner),
    ).apply { setLayerInset(1, dp(width), dp(width), dp(width), dp(width)) }

    /**
     * Adds the view to parent right away. Callers that need other padding override it on the
     * returned view.
     */
    private fun label(parent: LinearLayout, value: String, size: Float, color: Int = ink, bold: Boolean = false): TextView =
        TextView(this).apply {
            text = value
            includeFontPadding = false
            textSize = size
            setTextColor(color)
            setLineSpacing(dp(3).toFloat(), 1f)
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setPadding(0, dp(4), 0, dp(5))
            parent.addView(this)
        }

    /**
     * Builds an unattached button whose look depends only on its state, so the focused appearance
     * works with a D-pad. Callers add it to a layout and set its click handler.
     */
    private fun styledButton(title: String, primary: Boolean, alignStart: Boolean = false, sunken: Boolean = false): Button =
        Button(this).apply {
            text = title
            isAllCaps = false
            textSize = 15f
            letterSpacing = 0f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = (if (alignStart) Gravity.START else Gravity.CENTER_HORIZONTAL) or Gravity.CENTER_VERTICAL
            minHeight = dp(44)
            minimumHeight = dp(44)
            isFocusable = true
            setPadding(dp(18), dp(8), dp(18), dp(8))
            // Clears the theme tint and press animation so that only the selector and the
            // elevation below shape the look.
            backgroundTintList = null
            stateListAnimator = null
            // Guarded because this property exists only from API 26. It stops the system focus
            // overlay from drawing over the custom focused state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) defaultFocusHighlightEnabled = false
            val fill = if (sunken) 0xFFF7EFE3.toInt() else Color.WHITE
            val edge = if (sunken) 0xFFEBDCC6.toInt() else border
            val normal = if (primary) gradient(false) else shape(fill, 12, edge)
            val focused = if (primary) gradient(true) else shape(0xFFFFF3E5.toInt(), 12).apply { setStroke(dp(2), orangeDeep) }
            // StateListDrawable uses the first state that matches. Focused is added first, so a
            // focused button that is also pressed keeps the focus look.
            val selector = StateListDrawable()
            selector.addState(intArrayOf(android.R.attr.state_focused), if (primary) halo(focused, 0xFFF7B77F.toInt(), 2) else focused)
            selector.addState(intArrayOf(android.R.attr.state_pressed), if (primary) gradient(true) else shape(peach, 12, orange))
            selector.addState(intArrayOf(), normal)
            background = selector
            // The focused state is checked first. A focused outline button turns orangeDeep, while
            // primary text stays white in every state.
            setTextColor(ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
                intArrayOf(if (primary) Color.WHITE else orangeDeep, if (primary) Color.WHITE else ink),
            ))
            elevation = if (primary) dp(2).toFloat() else 0f
        }

    /**
     * Appends a full-width button with a 9 dp gap above it. Clicks are dropped while a progress
     * dialog is showing.
     */
    private fun button(parent: LinearLayout, title: String, primary: Boolean = false, action: () -> Unit): Button {
        val value = styledButton(title, primary)
        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        params.topMargin = dp(9)
        parent.addView(value, params)
        value.setOnClickListener { if (waiting == null) action() }
        return value
    }

    /**
     * When onClick is null, the button only dismisses the dialog.
     */
    private class Action(
        val text: String,
        val primary: Boolean,
        val onClick: (() -> Unit)? = null,
    )

    /**
     * Builds a white card with a title, lets content add to it, and adds the actions as
     * equal-width buttons in a row. It then shows the dialog and returns it so the caller can keep
     * or dismiss it.
     */
    private fun showDialog(
        title: String,
        cancelable: Boolean = true,
        actions: List<Action> = emptyList(),
        content: (LinearLayout, AlertDialog) -> Unit = { _, _ -> },
    ): AlertDialog {
        lateinit var dialog: AlertDialog
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = shape(Color.WHITE, 18)
            setPadding(dp(28), dp(26), dp(28), dp(24))
        }
        label(card, title, 21f, ink, bold = true).setPadding(0, 0, 0, 0)
        // The dialog is created before content runs, so content can capture it and dismiss it, as
        // the brand buttons in showAdbGuide do.
        dialog = AlertDialog.Builder(this).setView(card).setCancelable(cancelable).create()
        content(card, dialog)
        val buttons = actions.map { action ->
            styledButton(action.text, action.primary, sunken = !action.primary).apply {
                setOnClickListener {
                    // Dismisses first, so a dialog that onClick opens (such as returning to the
                    // brand list) replaces this one and does not stack on top of it.
                    dialog.dismiss()
                    action.onClick?.invoke()
                }
            }
        }
        if (buttons.isNotEmpty()) {
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            params.topMargin = dp(22)
            card.addView(row, params)
            buttons.forEachIndexed { index, value ->
                val itemParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                if (index > 0) itemParams.leftMargin = dp(12)
                row.addView(value, itemParams)
            }
        }
        // Window settings are applied once the dialog is shown. The transparent background lets
        // the card's rounded corners show, and the width is fixed at 620 dp. Dialogs without
        // actions, such as progress dialogs, get no initial focus.
        dialog.setOnShowListener {
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(dp(620), WRAP_CONTENT)
            }
            buttons.firstOrNull()?.requestFocus()
        }
        dialog.show()
        return dialog
    }

    private fun body(card: LinearLayout, value: String, size: Float = 15f, color: Int = muted): TextView =
        label(card, value, size, color).apply { setPadding(0, dp(9), 0, 0) }

    /**
     * A 22 dp spinner with the message to its right. It is used for the non-cancelable waiting
     * dialogs.
     */
    private fun progressBody(card: LinearLayout, value: String) {
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        params.topMargin = dp(18)
        card.addView(row, params)
        row.addView(ProgressBar(this), LinearLayout.LayoutParams(dp(22), dp(22)))
        label(row, value, 15f, muted).setPadding(dp(14), 0, 0, 0)
    }

    /**
     * Builds the fixed left card and an empty right panel. The panel stays empty until onResume
     * calls render.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(32), dp(20), dp(32), dp(20))
            setBackground(GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFFFFFAF2.toInt(), 0xFFFAEAD7.toInt())))
        }
        LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            root.addView(this)
            addView(ImageView(this@UsbActivity).apply { setImageResource(R.drawable.brand_icon) }, LinearLayout.LayoutParams(dp(36), dp(36)).apply { rightMargin = dp(10) })
            label(this, "U 盘装机助手", 23f, ink, bold = true).setPadding(0, 0, 0, 0)
        }
        val stage = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Height 0 with weight 1 makes the stage take all the height left under the header.
        root.addView(stage, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(16) })
        val left = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = shape(Color.WHITE, 16, cardEdge)
            setPadding(dp(20), dp(18), dp(20), dp(18))
            elevation = dp(1).toFloat()
        }
        // The weights 0.85 and 1.4 give the left card about 38% of the width (0.85 / 2.25), less
        // its 16 dp margin.
        stage.addView(left, LinearLayout.LayoutParams(0, MATCH_PARENT, 0.85f).apply { rightMargin = dp(16) })
        label(left, "电视版更新", 21f, ink, bold = true).setPadding(0, 0, 0, 0)
        val image = FrameLayout(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFFFFF9EE.toInt(), 0xFFFFE9D0.toInt())).apply { cornerRadius = dp(14).toFloat() }
            addView(ImageView(this@UsbActivity).apply {
                setImageResource(R.drawable.setup_tv)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(dp(10), dp(8), dp(10), dp(8))
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        // The illustration takes whatever height the title, the version row and the button leave.
        left.addView(image, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply {
            topMargin = dp(12)
            bottomMargin = dp(14)
        })
        val versions = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        left.addView(versions)
        // Shows "—" until the first render replaces it with the version name or the not-installed
        // text.
        installedValue = versionField(versions, "电视已装", "—")
        versions.addView(View(this).apply { setBackgroundColor(cardEdge) }, LinearLayout.LayoutParams(dp(1), dp(32)).apply {
            leftMargin = dp(14)
            rightMargin = dp(14)
        })
        versionField(versions, "U 盘内置", UPDATE_VERSION_NAME)
        // Also the default focus target that render falls back to.
        checkButton = button(left, "检查电视版更新", primary = true) { checkTvUpdate() }
        val right = ScrollView(this).apply { isVerticalScrollBarEnabled = false; clipToPadding = false }
        stage.addView(right, LinearLayout.LayoutParams(0, MATCH_PARENT, 1.4f))
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, dp(4), dp(8))
        }
        right.addView(panel)
        setContentView(root)
    }

    /**
     * Returns the large value label so the caller can update it later.
     */
    private fun versionField(parent: LinearLayout, labelText: String, value: String): TextView {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        parent.addView(box, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        label(box, labelText, 12f, faint).setPadding(0, 0, 0, dp(3))
        return label(box, value, 22f, ink, bold = true).apply { setPadding(0, 0, 0, 0) }
    }

    /**
     * Skipped while an operation runs, because its completion sets status and renders anyway.
     */
    override fun onResume() {
        super.onResume()
        if (waiting == null && active == null) {
            val package_ = installed()
            // Example: after returning from overlay settings, checkedPackageTime is null and the
            // installed package has a time, so the two differ and status is reset. With no package
            // installed, both are null and status is kept.
            if (package_?.lastUpdateTime != checkedPackageTime) {
                // 包更新时间变化后，需重新确认权限状态。
                checkedPackageTime = package_?.lastUpdateTime
                status = null
            }
            render()
        }
    }

    /**
     * Returns null when the package is not installed. Signatures are requested because official
     * needs them.
     */
    private fun installed(): PackageInfo? = try {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(TV_PACKAGE, PackageManager.GET_SIGNATURES)
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Returns false when the package reports no signatures or more than one. Otherwise it hashes
     * the single certificate.
     */
    private fun official(package_: PackageInfo): Boolean {
        @Suppress("DEPRECATION")
        val signature = package_.signatures?.singleOrNull() ?: return false
        val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
        // Formatting a Byte with %02x prints its unsigned value, so -1 becomes "ff". Each byte
        // gives two lowercase digits.
        return digest.joinToString("") { "%02x".format(it) } == TV_SIGNER_SHA256
    }

    /**
     * Appends a card to panel, with a 12 dp gap only when cards already exist. emphasis adds a
     * warmer fill and a round "!" badge before the title.
     */
    private fun section(title: String, emphasis: Boolean = false): LinearLayout {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = if (emphasis) shape(0xFFFDF1DF.toInt(), 16, 0xFFF2DBBC.toInt()) else shape(Color.WHITE, 16, cardEdge)
            setPadding(dp(20), dp(15), dp(20), dp(16))
            elevation = dp(1).toFloat()
        }
        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        if (panel.childCount > 0) params.topMargin = dp(12)
        panel.addView(card, params)
        LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            card.addView(this)
            if (emphasis) addView(TextView(this@UsbActivity).apply {
                text = "!"; textSize = 12f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD
                // The 99 dp radius exceeds half of the 18 dp badge, so the badge is drawn as a
                // circle.
                background = shape(orange, 99)
            }, LinearLayout.LayoutParams(dp(18), dp(18)).apply { rightMargin = dp(10) })
            label(this, title, 18f, ink, bold = true).setPadding(0, 0, 0, 0)
        }
        return card
    }

    /**
     * The brands are laid out in rows by index (0, then 1–2, then 3–4). A tap closes this dialog
     * and opens that brand's steps.
     */
    private fun showAdbGuide() {
        val brands = listOf(
            "通用方法" to "打开「设置 → 关于本机」，连续点按「版本号」约 7 次，直到提示已开启开发者模式。回到设置，打开「开发者选项 → ADB 调试」。部分机型称为「USB 调试」。",
            "小米电视" to "打开「设置 → 关于」，连续点按「产品型号」约 7 次。回到「设置 → 账号与安全」，将「ADB 调试」设为「允许」。",
            "海信电视" to "打开「设置 → 系统」或「更多设置」，进入「关于本机」，连续点按「版本号」。回到设置，在「开发者选项」打开「USB 调试」。",
            "TCL／雷鸟电视" to "打开「设置 → 系统 → 关于」，连续点按「版本号」。回到设置，在「开发者选项」打开「USB 调试」或「ADB 调试」。",
            "创维电视" to "打开「设置 → 系统」或「通用」，进入「关于」，连续点按「版本号」。回到设置，在「开发者选项」打开「USB 调试」或「ADB 调试」。",
        )
        // The brand buttons are not actions, so showDialog gives initial focus to the close
        // button.
        showDialog("开启电视的 ADB 调试", actions = listOf(Action("关闭", false))) { card, dialog ->
            body(card, "先在电视上打开 ADB 调试（部分机型叫「USB 调试」），助手才能连上电视。")
            val grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            card.addView(grid, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) })
            // The params are built before the line is added, so childCount counts the lines above
            // it; the first line therefore gets no top margin.
            fun row(vararg indices: Int) {
                val line = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                grid.addView(line, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    if (grid.childCount > 0) topMargin = dp(14)
                })
                indices.forEachIndexed { position, index ->
                    val (brand, steps) = brands[index]
                    val value = styledButton(brand, false, alignStart = true, sunken = true)
                    value.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                        if (position > 0) leftMargin = dp(10)
                    }
                    value.setOnClickListener {
                        dialog.dismiss()
                        showAdbBrand(brand, steps)
                    }
                    line.addView(value)
                }
            }
            row(0)
            row(1, 2)
            row(3, 4)
        }
    }

    /**
     * The back action reopens the brand list through a function reference. Close only dismisses.
     */
    private fun showAdbBrand(brand: String, steps: String) {
        showDialog(
            brand,
            actions = listOf(
                Action("返回品牌列表", false, ::showAdbGuide),
                Action("关闭", primary = true),
            ),
        ) { card, _ ->
            body(card, steps)
            body(card, "如果电视有单独的「网络 ADB 调试」开关，也请开启。菜单名称以实际机型为准。", 14f, faint)
        }
    }

    /**
     * Rebuilds the whole panel from the package state, status and note, then restores focus.
     */
    private fun render() {
        // Read before removeAllViews, because removing the views takes focus away.
        val focused = currentFocus as? Button
        val previous = focused?.text
        panel.removeAllViews()
        val package_ = installed()
        // Is true only when the package is installed and its signer matches. == true turns the
        // null case into false.
        val official = package_?.let { official(it) } == true
        val development = package_?.let { developmentPackage() } == true
        installedValue.text = package_?.versionName ?: "尚未安装"
        val adb = section("务必先开启电视的 ADB 调试", emphasis = true)
        body(adb, "在电视设置中开启网络 ADB 调试（端口 5555）。部分机型叫「USB 调试」。电视弹出调试请求时，请用遥控器允许。", 14f)
        button(adb, "查看各品牌开启方法") { showAdbGuide() }
        val overview = section("电视应用")
        feedback = label(overview, note, 14f, orange).apply {
            background = shape(tint, 10)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
            visibility = if (note.isEmpty()) View.GONE else View.VISIBLE
        }
        when {
            package_ == null -> {
                body(overview, INSTALL_PERMISSION_EXPLANATION)
                button(overview, "安装并配置权限", primary = true) { runAdb(installing = true) { it.installAndConfigure() } }
            }
            // For a package with another signature, only the explanation is shown, with no
            // actions.
            !official && !development -> body(overview, "这台电视上的应用签名与正式版不同。请保留当前安装与绑定记录，联系安装支持安排迁移。", 16f)
            else -> {
                if (development && !official) body(overview, "检测到配套测试版，可检查和配置权限。切换正式签名需另行迁移。")
                // Starts an explicit component. If it is missing or refused, open shows the
                // message instead.
                button(overview, "打开电视出题助手", primary = true) { open(Intent().setClassName(TV_PACKAGE, "cn.jalremex.tv.MainActivity"), "电视应用启动失败。") }
                val permissions = section("电视权限")
                status?.let {
                    permissionRow(permissions, "悬浮窗", enabled(it.overlay), it.overlay)
                    permissionRow(permissions, "开机恢复", if (it.bound) "已连接系统" else "等待系统绑定", it.recovery)
                    // Appears only when status reports a value for notifications. null omits the
                    // row.
                    it.notifications?.let { value -> permissionRow(permissions, "发送通知", enabled(value), value) }
                }
                body(permissions, "配置时会补齐悬浮窗（在视频上弹题）、开机恢复（通知使用权可访问其他应用的通知）和发送通知（支持时）。", 14f)
                // Example: an installed official code of 12 against a bundled 15 shows the button,
                // while equal or higher codes hide it.
                if (official && versionCode(package_) < UPDATE_VERSION_CODE) {
                    button(permissions, "更新并配置权限 · $UPDATE_VERSION_NAME", primary = true) { runAdb(installing = true) { it.installAndConfigure(true) } }
                }
                button(permissions, "检查并配置权限") { configurePermissions() }
                button(permissions, "悬浮窗系统设置") {
                    // Forces status to be rechecked when the user returns from settings (see
                    // checkedPackageTime).
                    checkedPackageTime = null
                    open(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$TV_PACKAGE")), "这台电视未提供悬浮窗设置入口，开启网络调试后可点「检查并配置权限」。")
                }
                button(permissions, "开机恢复通知使用权设置") {
                    checkedPackageTime = null
                    open(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), "这台电视未提供通知使用权设置入口，开启网络调试后可点「检查并配置权限」。")
                }
            }
        }
        val buttons = ArrayList<View>()
        panel.addFocusables(buttons, View.FOCUS_FORWARD)
        // 优先恢复之前聚焦的按钮，否则回到检查更新按钮
        val target = buttons.filterIsInstance<Button>().firstOrNull { it.text == previous }
            ?: if (previous != checkButton.text && package_ == null) buttons.firstOrNull() ?: checkButton else checkButton
        target.requestFocus()
    }

    /**
     * The name fills the remaining width. The value pill is green when ready and orange otherwise.
     */
    private fun permissionRow(parent: LinearLayout, name: String, value: String, ready: Boolean) {
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        parent.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        label(row, name, 15f, ink).apply { setPadding(0, 0, 0, 0); layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) }
        label(row, value, 13f, if (ready) 0xFF37714E.toInt() else orange, bold = true).apply {
            setPadding(dp(12), dp(5), dp(12), dp(5))
            background = shape(if (ready) 0xFFEDF4EC.toInt() else 0xFFFDF1DF.toInt(), 99)
        }
    }

    /**
     * Reads the installed version on the UI thread, then queries the online version on the worker.
     * If the package is not installed, a null version is passed on.
     */
    private fun checkTvUpdate() {
        val package_ = installed()
        val tv = package_?.let {
            val code = versionCode(it)
            if (code <= 0) {
                say("未能读取电视应用的版本号，请检查安装状态。")
                // Leaves checkTvUpdate itself, not only the let block, because let is inline. No
                // dialog is opened in this case.
                return
            }
            TvVersion(code, it.versionName?.takeIf(String::isNotBlank) ?: "未知版本")
        }
        val bundled = TvVersion(UPDATE_VERSION_CODE, UPDATE_VERSION_NAME)
        // Non-cancelable, and because it sets waiting, panel buttons are blocked until the query
        // finishes.
        waiting = showDialog("检查电视版更新", cancelable = false) { card, _ -> progressBody(card, "正在查询官网最新版本…") }
        worker.execute {
            val official = try {
                latestOfficialTvVersion()
            } catch (_: Exception) {
                null
            }
            runOnUiThread {
                // The activity may have finished while the query ran. In that case the result is
                // dropped.
                if (isFinishing || isDestroyed) return@runOnUiThread
                waiting?.dismiss()
                waiting = null
                // When the result dialog closes, focus goes back to the check button.
                showDialog("电视版更新", actions = listOf(Action("关闭", primary = true))) { card, _ ->
                    body(card, tvUpdateMessage(tv, bundled, official))
                }.setOnDismissListener { checkButton.requestFocus() }
            }
        }
    }

    /**
     * From API 28, the long code includes the major version. On older releases, the int code is
     * widened.
     */
    private fun versionCode(package_: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) package_.longVersionCode else @Suppress("DEPRECATION") package_.versionCode.toLong()

    private fun enabled(value: Boolean): String = if (value) "已开启" else "未开启"

    /**
     * Stores the message in note so it survives the next render, and scrolls the panel to the top
     * after layout so the message is visible.
     */
    private fun say(message: String) {
        note = message
        feedback.text = message
        feedback.visibility = View.VISIBLE
        (panel.parent as? ScrollView)?.post { (panel.parent as? ScrollView)?.smoothScrollTo(0, 0) }
    }

    private fun open(intent: Intent, missing: String) {
        // A missing settings screen and a refused launch both show the same fallback message.
        try { startActivity(intent) } catch (_: ActivityNotFoundException) { say(missing) } catch (_: SecurityException) { say(missing) }
    }

    /**
     * Requests every TvPermission entry. It is not an install, so the 90 s timeout applies.
     */
    private fun configurePermissions() = runAdb { it.grant(TvPermission.entries) }

    /**
     * Called only on the UI thread after a task ends. The timer thread and onDestroy close the
     * session directly.
     */
    private fun closeConnection() {
        active?.close()
        active = null
    }

    /**
     * Returns at once if a dialog or session is already active. The session is registered in
     * active before the work is queued, so a second call cannot start.
     */
    private fun runAdb(installing: Boolean = false, task: (TvSession) -> TvStatus) {
        if (waiting != null || active != null) return
        val session = TvSession(applicationContext)
        active = session
        waiting = showDialog(if (installing) "正在安装并配置权限" else "正在检查并配置权限", cancelable = false) { card, _ ->
            progressBody(card, "如系统弹出安装或调试确认，请用遥控器操作。")
        }
        // 超时后关闭会话，使后台连接中断
        val watchdog = timer.schedule(Runnable { session.close() }, if (installing) 180L else 90L, TimeUnit.SECONDS)
        worker.execute {
            // A failure to connect or inside the task becomes a failed Result, so the UI code
            // below handles both the same way.
            val outcome = try {
                session.connectThisTv()
                Result.success(task(session))
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Stops the pending timeout without interrupting it if it has already started.
            watchdog.cancel(false)
            runOnUiThread {
                // After destruction, onDestroy has already closed the session and dismissed the
                // dialog.
                if (isDestroyed || isFinishing) return@runOnUiThread
                waiting?.dismiss()
                waiting = null
                closeConnection()
                outcome.exceptionOrNull()?.let {
                    status = null
                    // The hint depends on whether the package is installed now, which may have
                    // changed during the task.
                    val hint = if (installed() == null) "请开启电视网络 ADB 调试（端口 5555）后重试安装。" else "请开启电视网络 ADB 调试（端口 5555）后点「检查并配置权限」，也可使用下方系统设置。"
                    // The error text is limited to 140 characters, and a null message shows a
                    // fallback. Clearing status above hides the stale permission rows.
                    note = "操作未完成。$hint\n${it.message?.take(140) ?: "连接中断"}"
                    render()
                }
                outcome.onSuccess {
                    val package_ = installed()
                    // Records the current update time so the next onResume keeps this status
                    // instead of discarding it.
                    checkedPackageTime = package_?.lastUpdateTime
                    status = it
                    // Example: a status that is installed with nothing missing reports all
                    // permissions enabled.
                    note = when {
                        !it.installed -> "尚未安装电视出题助手。"
                        it.missingPermissions().isEmpty() -> "所需权限已全部开启。"
                        else -> "部分权限仍未开启，可查看下方状态并重试。"
                    }
                    render()
                }
            }
        }
    }

    /**
     * Closes any session so its connection ends, and dismisses the dialog so its window is not
     * left attached. shutdownNow attempts to interrupt running tasks and drops queued ones.
     */
    override fun onDestroy() {
        active?.close()
        waiting?.dismiss()
        worker.shutdownNow()
        timer.shutdownNow()
        super.onDestroy()
    }

    private fun developmentPackage(): Boolean = false
}
