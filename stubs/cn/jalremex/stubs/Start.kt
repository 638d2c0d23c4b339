// The start: Robolectric hosts the app as the TV's Android. With the fake TV and the release site up,
// it launches UsbActivity as the TV's launcher would, presses the buttons named in -Dclicks one after
// another, prints the screen after each step and saves a picture of it as target/screen.png.
// README's start command runs it; it is not part of the test run.
package cn.jalremex.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import cn.jalremex.usbinstaller.UsbActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-hdpi")
class Start {
    @Test
    fun start() = FakeTv().use {
        ReleaseSite(File("stubs/tv.json").readText()).use {
            val context = RuntimeEnvironment.getApplication()
            val launch = context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)
            val activity = Robolectric.buildActivity(UsbActivity::class.java, launch).setup().get()
            settle()
            show(activity, "启动")
            System.getProperty("clicks").orEmpty().split(',').filter(String::isNotBlank).forEach {
                click(activity, it)
                show(activity, it)
            }
            val screen = activity.window.decorView
            val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(picture)
            screen.draw(canvas)
            showingDialogs().forEach { dialog ->
                val view = dialog.window!!.decorView
                canvas.save()
                canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
                view.draw(canvas)
                canvas.restore()
            }
            File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("画面已保存：target/screen.png")
        }
    }

    private fun show(activity: UsbActivity, step: String) {
        println("== $step")
        println("屏幕：" + texts(activity.window.decorView).joinToString(" | "))
        showingDialogs().forEach { println("对话框：" + texts(it.window!!.decorView).joinToString(" | ")) }
    }
}
