/*
 * Shows the details of one presentation, looked up in Realm by the "presentation_id" fragment
 * argument. The screen covers its day, colour, name, session, time range, hall, tags, filter
 * overlay, speaker and author rows, optional action buttons and an HTML abstract. The view is
 * built once by createView and kept in mRootView. onStart builds it again in place when the global
 * filter date is newer than the fragment's first start. The rating button opens a dialog that
 * shows a progress bar while getCurrentRating fetches the user's stored rating, then reveals the
 * dialog body; sendRating posts the chosen value to the same endpoint.
 */
package tri.gcon.vk2lfuk2022.Fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm
import io.realm.kotlin.where

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.Activities.Discussion.DiscussionActivity
import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Personal
import tri.gcon.vk2lfuk2022.Objects.Presentation
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.UI.ActionButton
import tri.gcon.vk2lfuk2022.UI.MyFlowLayout
import tri.gcon.vk2lfuk2022.UI.ParticipantRow
import tri.gcon.vk2lfuk2022.UI.PersonalButton
import tri.gcon.vk2lfuk2022.UI.PersonalType
import tri.gcon.vk2lfuk2022.UI.RatingBar
import tri.gcon.vk2lfuk2022.UI.TagView
import tri.gcon.vk2lfuk2022.UI.buttonType

class PresentationInfo: Fragment() {
    /**
     * Cached root view, so a second onCreateView call (for example after returning from the back
     * stack) returns the same view without inflating or filling it again.
     */
    private var mRootView: View? = null

    lateinit var activity: UpdateActivity

    /**
     * Defaults to 0 when the argument is missing; onCreate then needs a stored Presentation with
     * that id.
     */
    var presentation_id: Int = 0
    var presentation: Presentation = Presentation()

    /**
     * Null until the first onStart, which sets it; later starts compare it with the filter date to
     * decide whether to rebuild.
     */
    private var last_update: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presentation_id = requireArguments().getInt("presentation_id", 0)

        val realm = Realm.getDefaultInstance()
        // findFirst()!! throws if no Presentation with this id is stored, so callers must pass an
        // id that exists.
        presentation = realm.where<Presentation>().equalTo("id", presentation_id).findFirst()!!

        // Fragment's own host activity, not the property declared above
        activity = (getActivity() as UpdateActivity)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Guard that keeps createView to a single run here; a rebuild only comes from onStart.
        if (mRootView == null) {
            // Inflate the layout for this fragment
            mRootView = inflater.inflate(R.layout.fragment_presentation_info, container, false)

            createView(mRootView!!)
        }

        return mRootView
    }

    private fun createView(v: View) {
        // The session must be set; the same non-null assertion is repeated for the name, hall and
        // click handler below.
        v.findViewById<TextView>(R.id.presentation_day).text = presentation.session!!.day.toString()

        // mutate() gives this view its own drawable state, so recolouring the tag strip does not
        // change other views that share the same background resource.
        val presentationStyle = (v.findViewById<RelativeLayout>(R.id.presentation_item).findViewById<View>(R.id.primary_tag).background.mutate() as GradientDrawable)
        if (presentation.primaryTag == null) {
            presentationStyle.setColor(requireContext().getColor(R.color.item_border))
        } else {
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for a colour string it cannot read.
            presentationStyle.setColor(Color.parseColor(presentation.primaryTag!!.color))
        }

        v.findViewById<TextView>(R.id.presentation_name).text = presentation.name

        v.findViewById<TextView>(R.id.session_name).text = presentation.session!!.name
        v.findViewById<TextView>(R.id.session_name).setOnClickListener {
            (requireActivity() as Programme).startSessionInfo(presentation.session!!)
        }

        // Shows start and end, where the end is the start plus the duration in minutes. Example:
        // start_time "09:30" with time 45 gives "09:30 - 10:15".
        v.findViewById<TextView>(R.id.presentation_time).text = presentation.start_time + " - " + calculateTime(presentation.start_time, presentation.time.toInt())

        v.findViewById<TextView>(R.id.presentation_hall).text = presentation.session!!.hall()!!.name

        // Cleared first because createView can run again from onStart; without this, each rebuild
        // would add the tag views a second time.
        v.findViewById<LinearLayout>(R.id.tags_layout_box).removeAllViews()
        if (presentation.tags.isNotEmpty()) {
            v.findViewById<LinearLayout>(R.id.tags_box).visibility = View.VISIBLE
            v.findViewById<View>(R.id.separator2).visibility = View.VISIBLE
            for (tag in presentation.tags) {
                v.findViewById<LinearLayout>(R.id.tags_layout_box).addView(
                    TagView(requireContext(), tag.slug, tag.color)
                )
            }
        }

        // With a filter active, the overlay covers the item unless the presentation matches. It
        // matches if it has at least one of the filter tags, or if it has no tags and
        // filterWithoutTag is set. Example: filterTag = [A] and tags = [A, B] hides the overlay.
        if (gConApp.settings.activeFilter) {
            v.findViewById<RelativeLayout>(R.id.presentation_box_overlay).visibility = View.VISIBLE

            for (tag in gConApp.settings.filterTag) {
                if (presentation.tags.contains(tag)) {
                    v.findViewById<RelativeLayout>(R.id.presentation_box_overlay).visibility = View.GONE
                    // One matching tag is enough, so the search stops at the first hit.
                    break
                }
            }

            if (presentation.tags.size == 0 && gConApp.settings.filterWithoutTag)
                v.findViewById<RelativeLayout>(R.id.presentation_box_overlay).visibility = View.GONE
        }
        else {
            v.findViewById<RelativeLayout>(R.id.presentation_box_overlay).visibility = View.GONE
        }

        v.findViewById<LinearLayout>(R.id.participant_box).removeAllViews()
        // Speakers are added before authors; the row flag is true for speakers and false for
        // authors. Every row opens the participant screen in the host Programme activity with the
        // flag true.
        if (presentation.speakers.isNotEmpty() || presentation.authors.isNotEmpty()) {
            for (participant in presentation.speakers) {
                val row = ParticipantRow(requireContext(), participant, true)
                row.setOnClickListener {
                    (context as Programme).startParticipantInfo(participant.id!!, true)
                }
                v.findViewById<LinearLayout>(R.id.participant_box).addView(row)
            }
            for (participant in presentation.authors) {
                val row = ParticipantRow(requireContext(), participant, false)
                row.setOnClickListener {
                    (context as Programme).startParticipantInfo(participant.id!!, true)
                }
                v.findViewById<LinearLayout>(R.id.participant_box).addView(row)
            }
            v.findViewById<LinearLayout>(R.id.participant_box).visibility = View.VISIBLE
            v.findViewById<View>(R.id.separator4).visibility = View.VISIBLE
        }
        else {
            v.findViewById<LinearLayout>(R.id.participant_box).visibility = View.GONE
            v.findViewById<View>(R.id.separator4).visibility = View.GONE
        }

        // Cleared for the same reason as the tag box: buttons are added again on every rebuild.
        v.findViewById<MyFlowLayout>(R.id.buttons_box).removeAllViews()
        if (gConApp.settings.personal) {
            val realm = Realm.getDefaultInstance()
            // Only whether a Personal entry for this presentation exists is used, as the button's
            // initial state, so the Realm can be closed right after the query.
            val personal_info = realm.where<Personal>().equalTo("presentation.id", presentation.id).findFirst()
            realm.close()

            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(
                PersonalButton(requireContext(), PersonalType.PRESENTATION, presentation.id!!, personal_info != null)
            )
            v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
        }

        // Each enabled setting adds one button and shows separator3, so the separator appears when
        // at least one button is present.
        if (gConApp.settings.presentation_rating) {
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(
                ActionButton(requireContext(), getString(R.string.button_rating), buttonType.RATING, false) {
                    // The dialog gets the host activity stored in onCreate, so its toasts go
                    // through that activity.
                    openRatingDialog(requireContext(), activity, presentation_id)
                }
            )
            v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
        }

        if (gConApp.settings.presentation_download) {
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(
                ActionButton(requireContext(), getString(R.string.button_download), buttonType.DOWNLOAD, false) {
                    Log.e("Click", "Download")
                }
            )
            v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
        }

        if (gConApp.settings.presentation_note) {
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(
                    ActionButton(requireContext(), getString(R.string.button_write_note), buttonType.NOTE, false) {
                        Log.e("Click", "Write Note")
                    }
            )
            v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
        }

        if (gConApp.settings.presentation_discussions) {
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(
                ActionButton(requireContext(), getString(R.string.button_discussion), buttonType.DISCUSSION, false) {
                    val intent = Intent(context, DiscussionActivity::class.java)
                    intent.putExtra("presentation_id", presentation_id)
                    intent.putExtra("presentation_name", presentation.name)
                    // gConApp.needUpdate is cleared before DiscussionActivity starts; the id and
                    // name travel as intent extras.
                    gConApp.needUpdate = false
                    startActivity(intent)
                }
            )
            v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
        }

        // The abstract is wrapped in an HTML page whose style loads a font from the app assets and
        // applies it to the body, then it is rendered in the WebView.
        if (presentation.abstractum.isNotEmpty()) {
            v.findViewById<View>(R.id.separator5).visibility = View.VISIBLE

            val text = "<html><head>" +
                    "<style type=\"text/css\">" +
                    "@font-face {" +
                    "font-family: Poppins;" +
                    "src: url(\"file:///android_asset/font/tit_regular.ttf\")" +
                    "}" +
                    "body {" +
                    "font-family: Poppins;" +
                    "font-size: medium;" +
                    "}" +
                    "</style>" +
                    "</head>" +
                    "<body>"
            val abstractHtml = text + presentation.abstractum + "</body></html>"

            v.findViewById<WebView>(R.id.info_box).loadDataWithBaseURL("", abstractHtml, "text/html", "UTF-8", "")
            v.findViewById<WebView>(R.id.info_box).visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()

        (context as Programme).resetNavigation("PresentationInfo")
    }

    override fun onStart() {
        super.onStart()

        // The first start only records the time; the view was just built, so nothing needs
        // rebuilding.
        if (last_update == null) {
            last_update = Date()
        }
        else {
            // Example: first start at 10:00 and a filter change at 10:05 makes filterDate newer,
            // so the view is rebuilt. last_update keeps the first start time, so later starts also
            // rebuild while filterDate stays newer than it.
            if (gConApp.settings.filterDate != null && gConApp.settings.filterDate!! > last_update!!) {
                createView(mRootView!!)
            }
        }
    }
}

/**
 * Opens a rating dialog that the user cannot cancel with back or an outside touch. It closes
 * through the close button, a successful send, or a failed fetch of the current rating.
 */
fun openRatingDialog(context: Context, activity: UpdateActivity, presentation_id: Int) {
    val dialog = Dialog(context, R.style.ActivationDialog)
    dialog.setCancelable(false)
    val view = LayoutInflater.from(context).inflate(R.layout.rating_dialog, null)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.setContentView(view)

    // The body stays hidden behind the progress bar until getCurrentRating answers, so the user
    // never edits a rating before the stored one is loaded.
    dialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility = View.GONE
    dialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility = View.VISIBLE

    dialog.show()

    dialog.findViewById<LinearLayout>(rs2022.R.id.send_button).setOnClickListener {
        sendRating(dialog, activity, presentation_id)
    }

    dialog.findViewById<LinearLayout>(rs2022.R.id.close_button).setOnClickListener {
        dialog.dismiss()
    }

    // Runs after the dialog is shown and the listeners are attached; the response callbacks then
    // change views inside the shown dialog.
    getCurrentRating(dialog, activity, presentation_id)
}

/**
 * Sends a rating only when one was picked (currentRating > 0); otherwise it shows a toast and
 * sends nothing. The request body holds the stored user's id and password, the presentation id and
 * the rating as a string. Success closes the dialog with a confirmation toast; an error shows the
 * body again with a connection toast.
 */
private fun sendRating(ratingDialog: Dialog, activity: UpdateActivity, presentation_id: Int) {
    if (ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).currentRating > 0) {
        val URL = gConApp.settings.SERVER_URL()+"presentation/rating"
        val jsonBody = JSONObject()

        val realm = Realm.getDefaultInstance()
        // The first stored User is taken as the current user; findFirst()!! throws if none is
        // stored.
        val user = realm.where<User>().findFirst()!!

        jsonBody.put("user_id", user.id)
        jsonBody.put("user_password", user.password)
        jsonBody.put("presentation_id", presentation_id)
        Log.e("rating", ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).currentRating.toString())
        jsonBody.put("rating", ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).currentRating.toString())

        val request = JsonObjectRequest(
            Request.Method.POST, URL, jsonBody,
            { response ->
                Log.e("Response", response.toString())
                ratingDialog.dismiss()
                activity.createToast(activity.getString(R.string.toast_rating_sent))
            },
            { error ->
                ratingDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility = View.VISIBLE
                ratingDialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility = View.GONE
                activity.createToast(activity.getString(R.string.check_internet_connection))
            })
        // The request is queued on the app-wide Volley queue; its callbacks run later on the main
        // thread.
        gConApp.mInstance.requestQueue.add(request)
    }
    else {
        activity.createToast(activity.getString(R.string.toast_rating_empty))
    }
}

/**
 * POSTs the same user and presentation fields as sendRating but with no "rating" key. Either
 * outcome hides the progress bar and shows the body. On an error the dialog is then closed with a
 * connection toast.
 */
private fun getCurrentRating(ratingDialog: Dialog, activity: UpdateActivity, presentation_id: Int) {
    val URL = gConApp.settings.SERVER_URL()+"presentation/rating"
    val jsonBody = JSONObject()

    val realm = Realm.getDefaultInstance()
    val user = realm.where<User>().findFirst()!!

    jsonBody.put("user_id", user.id)
    jsonBody.put("user_password", user.password)
    jsonBody.put("presentation_id", presentation_id)

    val request = JsonObjectRequest(
        Request.Method.POST, URL, jsonBody,
        { response ->
            Log.e("Response", response.toString())
            ratingDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility = View.VISIBLE
            ratingDialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility = View.GONE
            // When "access" is false, the rating bar keeps the state it was inflated with.
            if (response.getBoolean("access")) {
                val currentRating = if (response.isNull("rating")) 0 else response.getInt("rating")
                // One less than the stored rating is passed on, so a stored 4 calls changeRate(3)
                // and a null rating calls changeRate(-1).
                ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).changeRate(currentRating - 1)
            }
        },
        { error ->
            ratingDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility = View.VISIBLE
            ratingDialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility = View.GONE
            ratingDialog.dismiss()
            activity.createToast(activity.getString(R.string.check_internet_connection))
        })
    gConApp.mInstance.requestQueue.add(request)
}

/**
 * Adds duration minutes to an "HH:mm" time and formats it as "HH:mm" again. The date part is
 * dropped, so times wrap past midnight: "23:30" with 45 gives "00:15". parse throws ParseException
 * if the start time does not match the pattern.
 */
fun calculateTime(time: String, duration: Int): String {
    val simpleDateFormat = SimpleDateFormat("HH:mm")
    val date: Date = simpleDateFormat.parse(time)
    return simpleDateFormat.format(Date(date.time + duration * 60000))
}
