/*
 * Renders one support-chat message as a full-width row. The right-side layout is used when the
 * message has a sender id, and the left-side layout otherwise. A left row with a timestamp looks
 * for the participant photo in the app's external participant folder. If the photo isn't there, it
 * is fetched through the app's shared Volley queue and shown as soon as it arrives. It is then
 * written to that folder on a background thread, so later rows with the same name read it from
 * disk.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.toolbox.ImageRequest
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.SupportMessage
import tri.gcon.vk2lfuk2022.R

class ChatRow(context: Context, supportMessage: SupportMessage): LinearLayout(context) {
    /**
     * Only one of leftView and rightView is set, depending on which side the message is drawn on.
     */
    var leftView : View? = null
    var rightView : View? = null
    init {
        // The same params object is applied to this row and to its child, so both fill the
        // parent's width and wrap their height.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.layoutParams = params

        if (supportMessage.sender_id != null) {
            rightView = inflate(context, R.layout.chat_row_right, null)
            rightView!!.findViewById<TextView>(R.id.time).text = supportMessage.time
            rightView!!.findViewById<TextView>(R.id.text).text = supportMessage.text
            rightView!!.layoutParams = params
            this.addView(rightView)
        } else {
            leftView = inflate(context, R.layout.chat_row_left, null)
            leftView!!.findViewById<TextView>(R.id.left_time).text = supportMessage.time
            leftView!!.findViewById<TextView>(R.id.left_text).text = supportMessage.text
            leftView!!.layoutParams = params
            this.addView(leftView)
            if (supportMessage.timeStamp != null) {
                getParticipantDrawable(
                    supportMessage.sender_id!!,
                    supportMessage.timeStamp!!
                )
            }

        }
    }

    private fun getParticipantDrawable(sender_id: String, timestamp: String) {
        // The cache key combines sender and timestamp: sender 42 with timestamp 1700 gives
        // 42_1700.jpeg. A new timestamp for the same sender therefore misses the cache and
        // downloads again.
        val fileName = "${sender_id}_${timestamp}.jpeg"
        val path = context.getExternalFilesDir("participant")!!.absolutePath+"/$fileName"
        val file = File(path)
        if (file.exists()) {
            leftView!!.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(Drawable.createFromPath(file.path))
        } else {
            // The remote address is the configured server base followed by
            // participant/<sender_id>/photo.
            val serverPath = gConApp.settings.SERVER_URL() +"participant/${sender_id}/photo"
            // fileName carries a leading slash; saveImage passes it to File(directory, fileName),
            // which resolves it as a child of the participant folder.
            download(
                serverPath,
                context.getExternalFilesDir("participant")!!.absolutePath,
                "/$fileName"
            )
        }

    }
    private fun download(link: String, path: String, fileName: String) {
        // Every row downloads through the app's one Volley queue.
        val queue = gConApp.mInstance.requestQueue
        Log.e("LINK", link)
        Log.e("FileName", fileName)
        // A max width and height of 0 keep the bitmap at its decoded size instead of scaling it
        // down.
        val request: ImageRequest = ImageRequest(link,{ imgData ->
            run {
                // JPEG encoding and the disk write run on a plain thread. The bitmap is set on the
                // photo view straight away in the response callback, without waiting for the save.
                Thread {
                    saveImage(imgData, path, fileName)
                }.start()
                leftView!!.findViewById<RoundedImageView>(R.id.participant_photo).setImageBitmap(imgData)
            }
        },0,0,null, null,{ error -> error.printStackTrace()
            Log.e("DownloadError",error.toString())
        }
        )

        queue.add(request)
    }

    /**
     * Writes the bitmap as a JPEG named fileName inside path, overwriting any existing file. IO
     * errors are logged and not rethrown.
     */
    fun saveImage(bitmap: Bitmap, path:String, fileName: String) {
        val cw = ContextWrapper(context)
        val directory: File = File(path)
        val mypath = File(directory, fileName)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(mypath)
            // Quality 100 is the highest JPEG setting, so the cached photo is as close to the
            // download as JPEG allows.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()

        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("ImageError",e.toString())
        }
    }

}
