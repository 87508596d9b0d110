/*
 * Builds a participant card by inflating participant_info_view into this RelativeLayout. It adds
 * an info button when the participant has a description or any social link, and that button
 * toggles the description box. It adds a message button when networking is on in the settings, and
 * it renders the description as HTML in a WebView. setImg must be called after construction with
 * an Activity context: it sizes the photo from the screen width, then shows a cached file or
 * fetches the photo through the shared Volley queue. disableInfoAndRollup instead shows the
 * description for good and removes the info button.
 */
package tri.gcon.vk2lfuk2022.UI

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Display
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageRequest
import com.makeramen.roundedimageview.RoundedImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.R

internal class ParticipantItemView : RelativeLayout {
    /**
     * The inflated layout; photo, description, separators and the social row are all looked up
     * through it.
     */
    var view: View
    var participant: Participant
    /**
     * Assigned only when checkButtons finds text to show; disableInfoAndRollup reads it inside a
     * try, so the unassigned case ends in the empty catch.
     */
    lateinit var infoButton: ActionButton
    /**
     * Assigned only when settings.networking is true.
     */
    lateinit var networkingButton: ActionButton


    constructor(context: Context, participant: Participant) : super(context) {
        view = View.inflate(getContext(), R.layout.participant_info_view, null)
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        // A 10dp top margin separates consecutive cards in a list.
        layoutParams.setMargins(0, getPxfromDP(10f), 0, 0)
        setLayoutParams(layoutParams)

        this.participant = participant

        // This must come before checkButtons, which finds buttons_box through this layout's own
        // findViewById, and that only searches view once view is a child.
        this.addView(view)

        checkButtons()
    }

    private fun checkButtons() {
        // Any one non-empty field among description and the five link fields is enough to add the
        // info button.
        if (participant.description.length > 0 || participant.facebook.length > 0 || participant.twitter.length > 0 || participant.linkedin.length > 0 || participant.www.length > 0 || participant.instagram.length > 0) {
            // Each tap flips description_box between GONE and VISIBLE.
            val rollup: () -> Unit = { //Roll-up/out
                if (view.findViewById<LinearLayout>(R.id.description_box).visibility == View.GONE) view.findViewById<LinearLayout>(
                    R.id.description_box
                ).visibility = View.VISIBLE else view.findViewById<LinearLayout>(R.id.description_box).visibility =
                    View.GONE
            }
            infoButton = ActionButton(context, getContext().getString(R.string.button_info), buttonType.INFO, true, rollup)
            view.findViewById<View>(R.id.separator1).setVisibility(View.VISIBLE)

            // Icons are square at 25dp, e.g. 50px at density 2.0.
            val sz = getPxfromDP(25f)
            val layoutParams = LinearLayout.LayoutParams(sz, sz)

            // Only the facebook icon is built; tapping it opens the link through an ACTION_VIEW
            // intent.
            if (participant.facebook != null) {
                val image = ImageView(context)
                val padding = getPxfromDP(2f)

                image.setPadding(padding, padding, padding, padding)
                image.layoutParams = layoutParams
                image.setImageDrawable(getContext().getDrawable(R.drawable.iconfacebook))
                image.setOnClickListener {
                    val viewIntent = Intent("android.intent.action.VIEW", Uri.parse(participant.facebook))
                    context.startActivity(viewIntent)
                }
                view.findViewById<LinearLayout>(R.id.social).addView(image)
                view.findViewById<LinearLayout>(R.id.social).visibility = View.GONE
            }
            findViewById<MyFlowLayout>(R.id.buttons_box).addView(infoButton)
        }
        if (gConApp.settings.networking) {
            // There are three cases. Inside Networking, context is cast and messages open
            // directly. If the participant has networking, Networking is launched with
            // start=message and the id, but only when checkActivation passes. Otherwise a toast is
            // shown.
            val message: () -> Unit = {
                if (gConApp.currentActivity is Networking) {
                    (context as Networking).startMessages(participant.id!!)
                } else if (participant.networking) {
                    val intent = Intent(context, Networking::class.java)
                    intent.putExtra("start", "message")
                    intent.putExtra("participant_id", participant.id)
                    if (gConApp.currentActivity.checkActivation())
                        gConApp.currentActivity.startActivity(intent)
                } else {
                    gConApp.currentActivity.createToast(context.getString(R.string.dont_have_networking))
                }
            }
            networkingButton = ActionButton(
                context,
                getContext().getString(R.string.messsage),
                buttonType.MESSAGE,
                false,
                message
            )

            findViewById<MyFlowLayout>(R.id.buttons_box).addView(networkingButton)
        }
        // The description is placed raw into the HTML body, with a Poppins @font-face loaded from
        // the app assets.
        if (participant.description.length > 0) {
            view.findViewById<View>(R.id.separator3).setVisibility(View.VISIBLE)
            view.findViewById<WebView>(R.id.description).getSettings().setJavaScriptEnabled(true)
            val htmlcontent = "<html><head><style type=\"text/css\">@font-face {" +
                    "font-family: Poppins;" +
                    "src: url(\"file:///android_asset/font/tit_regular.ttf\")" +
                    "}" +
                    "body {" +
                    "font-family: Poppins;font-size: medium;}</style></head><body>" + participant.description + "</body></html>"
            view.findViewById<WebView>(R.id.description).loadDataWithBaseURL(
                "",
                htmlcontent,
                "text/html",
                "UTF-8",
                ""
            )
        } else view.findViewById<View>(R.id.separator3).setVisibility(View.GONE)
    }

    /**
     * Screen width sets the sizes; e.g. at 1080px the photo is 360px high. background_box then
     * gets a 180px top margin and 180px plus 15dp of top padding.
     */
    fun setImg() {
        val display: Display = (context as Activity).getWindowManager().getDefaultDisplay()
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val imageWidth = outMetrics.widthPixels / 3
        val imageHeight = (outMetrics.widthPixels / 3) / 2

        view.findViewById<RoundedImageView>(R.id.participant_photo).getLayoutParams().height =
            imageWidth
        view.findViewById<LinearLayout>(R.id.background_box)
            .setPadding(0, imageHeight + getPxfromDP(15f), 0, 0)
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(0, imageHeight, 0, 0)
        view.findViewById<LinearLayout>(R.id.background_box).setLayoutParams(layoutParams)
        getParticipantDrawable(participant)

    }

    /**
     * There are three cases. With no photo_file, the placeholder is shown. With a cached file, it
     * is decoded from its path. Otherwise the placeholder is shown now and the download callback
     * replaces it later.
     */
    private fun getParticipantDrawable(participant: Participant) {
        val dirPath: File = context.getExternalFilesDir("participant")!!
        val fullPath = dirPath.absolutePath + "/" + participant.photo_file // For checking photo existence
        val file = File(fullPath)
        if (participant.photo_file == null) view.findViewById<RoundedImageView>(R.id.participant_photo)
            .setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
        else if (file.exists()) { //Download if not exist
            view.findViewById<RoundedImageView>(R.id.participant_photo)
                .setImageDrawable(Drawable.createFromPath(file.path))
        } else {
            // The server URL is built from the participant id, not from photo_file; photo_file
            // only names the local copy.
            val url = gConApp.settings.SERVER_URL() + "participant/" + participant.id + "/photo"
            val path: File = context.getExternalFilesDir("participant")!!
            download(url, path.absolutePath, "/" + participant.photo_file)
            view.findViewById<RoundedImageView>(R.id.participant_photo)
                .setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
        }
    }


    /**
     * Leaves the description box visible for good, so the rollup toggle is no longer needed.
     */
    fun disableInfoAndRollup() {
        view.findViewById<LinearLayout>(R.id.description_box).visibility = View.VISIBLE

        try {
            infoButton.visibility = View.GONE
            // The child count is checked so removal runs only when the box holds buttons.
            if (findViewById<MyFlowLayout>(R.id.buttons_box).childCount > 0) {
                findViewById<MyFlowLayout>(R.id.buttons_box).removeView(infoButton)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Passing 0 for max width and height asks Volley not to scale the image. On success, the file
     * is written on a new thread while the bitmap is shown at once. On error, the placeholder
     * stays and the next load tries the download again.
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
            Log.e("DownloadError", error.toString())
        }
        queue.add(request)
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to path/fileName. An IOException is only logged, so
     * no cached file is left and the photo is downloaded again next time.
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

    /**
     * Multiplies dp by the screen density and truncates; e.g. 10dp at density 2.75 gives 27.5,
     * which becomes 27.
     */
    private fun getPxfromDP(dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            getResources().getDisplayMetrics()
        ).toInt()
    }


}
