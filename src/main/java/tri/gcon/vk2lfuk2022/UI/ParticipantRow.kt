/*
 * Builds a one-line participant entry by inflating participant_row. It shows the name, reveals a
 * speaker icon for speakers and loads the photo. All of this runs in init, so the row is complete
 * once constructed. The photo comes from a cached file in the external "participant" folder; if
 * there is none, a placeholder is shown while a Volley request fetches it. The fetched bitmap
 * replaces the placeholder and is saved on a background thread, so later rows read the file
 * instead.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageRequest
import com.makeramen.roundedimageview.RoundedImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.R

/**
 * reverseName defaults to false, giving "firstname surname" order.
 */
internal class ParticipantRow(context: Context, participant: Participant, speaking: Boolean, reverseName: Boolean = false) : LinearLayout(context)  {
    var view: View
    var participant: Participant

    init {
        view = View.inflate(getContext(), R.layout.participant_row, null)
        view.findViewById<TextView>(R.id.participant_name).setText(participant.firstname + " " + participant.surname)
        // When reverseName is set, this overwrites the text set just above with "surname
        // firstname".
        if (reverseName) view.findViewById<TextView>(R.id.participant_name).setText(participant.surname + " " + participant.firstname)
        this.participant = participant
        // The speaker icon is only ever made visible here, never hidden, so its layout default
        // holds for non-speakers.
        if (speaking) view.findViewById<ImageView>(R.id.speaker).setVisibility(View.VISIBLE)
        getParticipantDrawable()

        addView(view)
    }

    /**
     * A null photo_file shows the placeholder without touching storage.
     */
    private fun getParticipantDrawable() {
        if (participant.photo_file == null) view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
        else {
            val dirPath: File = context.getExternalFilesDir("participant")!!
            val fullPath = dirPath.absolutePath + "/" + participant.photo_file // For checking photo existence
            val file = File(fullPath)
            // A file already saved by an earlier download is reused, so each photo is fetched at
            // most once while the file stays.
            if (file.exists()) {
                view.findViewById<RoundedImageView>(R.id.participant_photo)
                    .setImageDrawable(Drawable.createFromPath(file.path))
            } else {
                val url =
                    gConApp.settings.SERVER_URL() + "participant/" + participant.id + "/photo"
                val path: File = context.getExternalFilesDir("participant")!!
                download(url, path.absolutePath, "/" + participant.photo_file)
                view.findViewById<RoundedImageView>(R.id.participant_photo)
                    .setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
            }
        }
    }
    /**
     * Volley delivers the response on the main thread, so the bitmap is set directly; only the
     * disk write moves to a new thread. Width and height 0 mean no scaling.
     */
    private fun download(url: String, directoryPath: String, fileName: String) {
        val queue: RequestQueue = gConApp.mInstance.requestQueue

        Log.e("LINK", url)
        Log.e("FileName", fileName)
        val request = ImageRequest(
            url,
            { bitmap ->
                val thread = Thread { saveImage(bitmap, directoryPath, fileName) }
                thread.start()
                view.findViewById<RoundedImageView>(R.id.participant_photo).setImageBitmap(bitmap)
            }, 0, 0, null, null
        )
        { error ->
            error.printStackTrace()
            // On failure the placeholder stays, and the next row for this participant retries the
            // download.
            Log.e("DownloadError", error.toString())
        }
        queue.add(request)
    }

    /**
     * Writes JPEG at quality 100 into directory/fileName; an IOException is logged and not
     * rethrown.
     */
    fun saveImage(bitmap: Bitmap, path: String, fileName: String) {
        val wrapper = ContextWrapper(context)
        val directory = File(path)
        val targetFile = File(directory, fileName)
        try {
            val stream = FileOutputStream(targetFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.flush()
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("ImageError", e.toString())
        }
    }
}
