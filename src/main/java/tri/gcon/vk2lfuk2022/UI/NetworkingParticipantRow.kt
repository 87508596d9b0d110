/*
 * Builds one row of a participant list showing the name, company and country, and a photo, and it
 * can expand into an action box. With rollout on, each tap runs the onClick callback and then
 * shows or hides bottom_box. Opening the box wires the message and info buttons, which call the
 * host Networking activity or start Programme for active participants. With rollout off, the info
 * icon is shown and no tap handler is set. Photos load from a local cache file or are downloaded
 * with Volley and saved as a JPEG on a background thread.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.toolbox.ImageRequest
import com.makeramen.roundedimageview.RoundedImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.R

class NetworkingParticipantRow: LinearLayout {
    var view: View

    /**
     * Defaults to doing nothing; setClick replaces it, and it runs on every tap before the box is
     * toggled.
     */
    var onClick: () -> Unit = {}
    var participant: Participant

    /**
     * By default reverseName is false and rollout is true.
     */
    constructor(context: Context, participant: Participant, reverseName: Boolean = false, rollout: Boolean = true) : super(context) {
        view = View.inflate(context, R.layout.networking_participant_row, null)
        this.participant = participant

        view.findViewById<TextView>(R.id.participant_name).text = "${participant.firstname} ${participant.surname}"
        // Replaces the text set just above with the surname-first order.
        if (reverseName) view.findViewById<TextView>(R.id.participant_name).text = "${participant.surname} ${participant.firstname}"
        // The " | " separator is used only when both parts are non-empty, e.g. company X and
        // country Y give "X | Y"; an empty country gives "X"; both empty give "".
        if (participant.company.length > 0 && participant.country.length > 0) view.findViewById<TextView>(R.id.participant_company).text = "${participant.company} | ${participant.country}".trim()
        else view.findViewById<TextView>(R.id.participant_company).text = "${participant.company} ${participant.country}".trim()

        // Runs after participant is set, because it reads photo_file and id.
        getParticipantDrawable()

        if (rollout) {
            view.setOnClickListener {
                // The callback runs before the visibility check, so any change it makes to
                // bottom_box is seen by the toggle that follows.
                onClick()

                // VISIBLE becomes GONE; any other state (GONE or INVISIBLE) becomes VISIBLE.
                if (view.findViewById<LinearLayout>(R.id.bottom_box).visibility == View.VISIBLE)
                    view.findViewById<LinearLayout>(R.id.bottom_box).visibility = View.GONE
                else {
                    view.findViewById<LinearLayout>(R.id.bottom_box).visibility = View.VISIBLE
                    // Each opening sets these listeners again, replacing the earlier ones. They
                    // need the context to be a Networking activity and participant.id to be
                    // non-null, or they throw.
                    view.findViewById<LinearLayout>(R.id.message_button).setOnClickListener {
                        (context as Networking).startMessages(participant.id!!)
                    }

                    view.findViewById<LinearLayout>(R.id.info_button).setOnClickListener {
                        // Participants whose participation is "active" open Programme with extras
                        // start="participant" and participant_id. All others are passed to
                        // Networking.startParticipantInfo.
                        if (participant.participation == "active") {
                            // The intent is built from and started by gConApp.currentActivity, not
                            // by this row's context.
                            val intent = Intent(gConApp.currentActivity, Programme::class.java)
                            intent.putExtra("start", "participant")
                            intent.putExtra("participant_id", participant.id)
                            gConApp.currentActivity.startActivity(intent)


                        } else (context as Networking).startParticipantInfo(participant.id!!)
                    }
                }
            }
        } else view.findViewById<ImageView>(R.id.info).visibility = View.VISIBLE

        addView(view)
    }

    /**
     * Only hides the box; onClick is not called, and the next tap opens the box again and resets
     * the button listeners.
     */
    fun rollback() {
        view.findViewById<LinearLayout>(R.id.bottom_box).visibility = View.GONE
    }

    /**
     * Replaces the tap callback; it can be called at any time, since the tap handler reads onClick
     * when the tap happens.
     */
    fun setClick(click: () -> Unit) {
        onClick = click
    }

    private fun getParticipantDrawable() {
        if (participant.photo_file == null)
            view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
        else {
            // The !! makes this throw if the external files directory is unavailable.
            val file = File(context.getExternalFilesDir("participant")!!.absolutePath + "/" + participant.photo_file)

            if (file.exists()) view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(Drawable.createFromPath(file.path))
            else {
                // For participant id 7 this gives SERVER_URL() + "participant/7/photo".
                val path = gConApp.settings.SERVER_URL() + "participant/" + participant.id + "/photo"

                download(path, context.getExternalFilesDir("participant")!!.absolutePath , "/" + participant.photo_file)
                // The placeholder stays until the download callback sets the fetched bitmap.
                view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
            }
        }
    }

    /**
     * Adds a full-size image request to the app-wide Volley queue; the success handler below saves
     * the image and then displays it.
     */
    private fun download(link: String, path: String, fileName: String) {
        val queue = gConApp.mInstance.requestQueue

        Log.e("LINK", link)
        Log.e("FileName", fileName)

        // Saving runs on a new thread so the file write does not hold up displaying the delivered
        // bitmap.
        val imageRequest = ImageRequest(
            link,
            { bitmap ->
                Thread { saveImage(bitmap, path, fileName) }.start()

                // The bitmap is shown at once, without waiting for the save to finish.
                view.findViewById<RoundedImageView>(R.id.participant_photo).setImageBitmap(bitmap)
            },
            0,
            0,
            null,
            null,
            { e -> e.printStackTrace(); Log.e("DownloadError",e.toString()) })

        queue.add(imageRequest)
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to fileName inside path; it is called from a
     * background thread started in download.
     */
    fun saveImage(bitmap: Bitmap, path: String, fileName: String) {
        val wrapper = ContextWrapper(context)

        val directory = File(path)
        val targetFile = File(directory, fileName)

        try {
            // File(directory, "/name") still places the file inside the directory; names that
            // resolve elsewhere, such as "/../a.jpg", are logged and skipped.
            if (!targetFile.canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
                Log.e("ImageError", "Invalid file name: $fileName")
                return
            }

            // Creates the file or empties an existing one; failures to open or write are logged as
            // IOException and not rethrown.
            val stream: OutputStream = FileOutputStream(targetFile)

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)

            // Flushes, then closes, so buffered JPEG bytes are written before the file handle is
            // released.
            stream.flush()
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("ImageError", e.toString())
        }
    }
}
