package app.zaldetec.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/**
 * The start, not a test (surefire's default run leaves it out): Robolectric, the app's host here,
 * launches MainActivity as the launcher would, or HealthActivity with the `zaldetec://setup?url=…`
 * link given as -Dlink, with the stand-ins of stubs/ in place, and writes what the screen shows
 * to target/screen.png. Run: mvn -q test -Dtest=Start [-Dlink=…]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {

    @Test fun start() = UserServer().use { server ->
        println("The user's server (stand-in): " + server.url("/"))
        val link = System.getProperty("link").orEmpty()
        val activity = if (link.isEmpty()) Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        else Robolectric.buildActivity(HealthActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // A setup link's question to the user stands in a window of its own, over the screen.
        ShadowAlertDialog.getLatestAlertDialog()?.window?.decorView?.let {
            canvas.translate((view.width - it.width) / 2f, (view.height - it.height) / 2f)
            it.draw(canvas)
        }
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("What the screen shows: $file")
    }
}
