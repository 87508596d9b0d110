/*
 * Builds one row of a conversation list that shows a participant's name, the last message, an
 * optional new-message marker and a photo. The photo comes from a cached file in the app's
 * external "participant" folder if one exists. If not, a placeholder is shown and the image is
 * requested through the shared Volley queue. When the request succeeds, the bitmap replaces the
 * placeholder and a separate thread writes it to the cache as a JPEG, so later rows can load it
 * locally.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.toolbox.ImageRequest
import com.makeramen.roundedimageview.RoundedImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.R

class NetworkingConversationRow: LinearLayout {
    /**
     * Inflated row layout; every child lookup goes through it, and it is added to this layout at
     * the end of the constructor.
     */
    var view: View
    var participant: Participant

    constructor(
        context: Context,
        participant: Participant,
        lastMessage: String,
        newMessage: Boolean
    ) : super(context) {
        view = View.inflate(context, R.layout.networking_conversation_row, null)

        this.participant = participant

        // Trimming drops the space left by an empty part, e.g. firstname "Ana" and surname "" give
        // "Ana".
        view.findViewById<TextView>(R.id.participant_name).text = "${participant.firstname} ${participant.surname}".trim()
        // The marker is only ever made visible here, so when there is no new message its state
        // comes from the layout.
        if (newMessage) view.findViewById<TextView>(R.id.new_message).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.last_message).text = lastMessage

        // Must run after participant is assigned, because it reads photo_file and id.
        getParticipantDrawable()

        addView(view)
    }

    private fun getParticipantDrawable() {
        if (participant.photo_file == null)
            view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
        else {
            // The cache file name is photo_file placed directly under the external "participant"
            // directory.
            val file = File(context.getExternalFilesDir("participant")?.absolutePath + "/" + participant.photo_file)

            if (file.exists()) view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(Drawable.createFromPath(file.path))
            else {
                // For participant id 7 this gives SERVER_URL() + "participant/7/photo".
                val path = gConApp.settings.SERVER_URL() + "participant/" + participant.id + "/photo"

                download(path, context.getExternalFilesDir("participant")!!.absolutePath , "/" + participant.photo_file)
                // The placeholder shows right away; the download finishes later and replaces it
                // with the real bitmap.
                view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
            }
        }
    }

    private fun download(link: String, path: String, fileName: String) {
        val queue = gConApp.mInstance.requestQueue

        Log.e("LINK", link)
        Log.e("FileName", fileName)

        // Passing 0 for both maximum sizes means no size limit, so Volley decodes the image at
        // full size; errors are only printed and logged, so the placeholder stays.
        val imageRequest = ImageRequest(
            link,
            { bitmap ->
                Thread { saveImage(bitmap, path, fileName) }.start()

                view.findViewById<RoundedImageView>(R.id.participant_photo).setImageBitmap(bitmap)
            },
            0,
            0,
            null,
            null,
            { e -> e.printStackTrace(); Log.e("DownloadError",e.toString()) })

        queue.add(imageRequest)
    }

    fun saveImage(bitmap: Bitmap, path: String, fileName: String) {
        val wrapper = ContextWrapper(context)

        val directory = File(path)
        val targetFile = File(directory, fileName)

        try {
            // A name that resolves outside the folder fails this check and nothing is written,
            // e.g. for folder /d, "/a.jpg" becomes /d/a.jpg and passes, but "/../a.jpg" becomes
            // /a.jpg and is rejected.
            if (!targetFile.canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
                Log.e("ImageError", "Invalid file name: $fileName")
                return
            }

            // Opening creates the file or empties an existing one; an IOException from opening or
            // writing is logged below and not rethrown.
            val stream: OutputStream = FileOutputStream(targetFile)

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)

            stream.flush()
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("ImageError", e.toString())
        }
    }
}
