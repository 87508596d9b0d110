// Stands in for the Android device: starts the backend stand-in, launches the app's launcher
// activity in Robolectric through its launch intent, lets the start-up update run, prints the
// texts on screen and writes a PNG of the window to target/start.png. It is the host, not a test.

import android.app.Activity
import backend.BackendStub
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun run() {
        val server = BackendStub.start()
        try {
            val context = RuntimeEnvironment.getApplication()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()

            // The update runs on background threads; the main looper delivers its results.
            val end = System.currentTimeMillis() + 60_000
            do {
                // Unlike a device, where the main looper runs by itself, Robolectric's paused main
                // looper runs posted messages only when idle() is called, so this loop must keep
                // idling for the update's results and the dialog's dismissal to arrive.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            } while (updateRunning(activity) && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()

            println("Screen: " + activity.javaClass.simpleName)
            printTexts(activity.window.decorView)
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog.isShowing) {
                println("Dialog:")
                printTexts(dialog.window!!.decorView)
            }

            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Window saved to target/start.png")
        } finally {
            server.stop()
        }
    }

    private fun updateRunning(activity: Activity): Boolean {
        return (activity as tri.gcon.vk2lfuk2022.Library.UpdateActivity).updateDialog.isShowing
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
