package tri.gcon.vk2lfuk2022.Library

import android.app.Activity
import android.content.Intent
import android.util.Log

/**
 * On an uncaught exception starts the given activity with the stack trace in the extra
 * "uncaughtException" (Home sends it to the server), then ends the process.
 */
class MyExceptionHandler(private val activity: Activity, private val target: Class<*>) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, exception: Throwable) {
        val intent = Intent(activity, target)
        intent.putExtra("uncaughtException", Log.getStackTraceString(exception))
        // NEW_TASK lets the start go out from a crashing thread; CLEAR_TOP drops activities
        // stacked above the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        activity.finish()
        // The intent is already handed to the system, so the process ends without keeping the
        // crashed state.
        System.exit(0)
    }
}
