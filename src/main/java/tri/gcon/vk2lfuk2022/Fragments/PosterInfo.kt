/*
 * Shows the details of one poster, loaded from Realm by the "poster_id" argument in onCreate,
 * which must run before onCreateView builds the view from it. createView fills the layout once:
 * header, tags, authors, the filter overlay, action buttons and an HTML abstract, reading feature
 * switches from gConApp.settings. The rating button opens a dialog whose openRatingDialog,
 * getCurrentRating and send_rating share the Dialog instance. That dialog first fetches the stored
 * rating and then posts a new one, both to the same "poster/rating" endpoint with the user's
 * credentials from Realm.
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
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import org.json.JSONObject

import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Activities.WebViewActivity
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Personal
import tri.gcon.vk2lfuk2022.Objects.Poster
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.UI.ActionButton
import tri.gcon.vk2lfuk2022.UI.MyFlowLayout
import tri.gcon.vk2lfuk2022.UI.ParticipantRow
import tri.gcon.vk2lfuk2022.UI.PersonalButton
import tri.gcon.vk2lfuk2022.UI.PersonalType
import tri.gcon.vk2lfuk2022.UI.RatingBar
import tri.gcon.vk2lfuk2022.UI.TagView
import tri.gcon.vk2lfuk2022.UI.buttonType

class PosterInfo: Fragment(){
    /**
     * Cached root view; once it is set, onCreateView returns it as is, so rows and buttons added
     * by createView are not appended a second time.
     */
    private var mRootView: View? = null
    /**
     * Empty placeholder that onCreate replaces; createView reads the replaced object.
     */
    private var poster = Poster()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument falls back to id 0, and findFirst()!! throws if no Poster has the
        // requested id.
        val id = requireArguments().getInt("poster_id", 0)
        val realm = Realm.getDefaultInstance()
        poster = realm.where(Poster::class.java).equalTo("id", id).findFirst()!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only the first call inflates and populates; every later call hands back the same
        // hierarchy.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_poster_info, container, false)
            createView(mRootView!!)
        }
        return mRootView
    }

    override fun onResume() {
        // The cast to Programme fails with an exception if this fragment is hosted by any other
        // activity.
        super.onResume()
        (context as Programme).resetNavigation("PosterInfo")
    }

    /**
     * Builds the whole screen from poster and gConApp.settings; topic is asserted non-null on
     * first use, so a poster without a topic throws here.
     */
    private fun createView(v: View) {
        if(poster.topic!!.day != null){
            val day = v.findViewById<TextView>(rs2022.R.id.poster_day)
            day.text = poster.topic!!.day.toString()
        }
        // mutate() gives this view its own drawable state, so recoloring the tag does not change
        // other views that share the same background resource; Color.parseColor throws if the
        // tag's color string cannot be parsed.
        val drawable = v.findViewById<View>(rs2022.R.id.poster_item).findViewById<View>(rs2022.R.id.primary_tag).background.mutate() as GradientDrawable;
        if(poster.primaryTag == null)
            drawable.setColor(requireContext().getColor(R.color.item_border))
        else
            drawable.setColor(Color.parseColor(poster.primaryTag!!.color))
        v.findViewById<View>(rs2022.R.id.poster_item).findViewById<TextView>(rs2022.R.id.poster_name).text = poster.name
        v.findViewById<View>(rs2022.R.id.poster_item).findViewById<TextView>(rs2022.R.id.topic_name).text = poster.topic!!.name

        // The tag box and its separator are shown only when tags exist, with one TagView added per
        // tag built from its slug and color.
        if(poster.tags.isNotEmpty()) {
            v.findViewById<View>(rs2022.R.id.poster_item).findViewById<LinearLayout>(rs2022.R.id.tags_box).visibility = View.VISIBLE
            v.findViewById<View>(rs2022.R.id.poster_item).findViewById<View>(rs2022.R.id.separator2).visibility = View.VISIBLE
            for(tag in poster.tags){
                v.findViewById<View>(rs2022.R.id.poster_item).findViewById<LinearLayout>(rs2022.R.id.tags_layout_box).addView(TagView(requireContext(),tag.slug,tag.color))
            }
        }

        // Without authors the participant box and its separator are hidden; otherwise each author
        // gets a row whose tap asks Programme to open that participant by id.
        if(poster.authors.isEmpty()){
            v.findViewById<View>(rs2022.R.id.poster_item).findViewById<LinearLayout>(rs2022.R.id.participant_box).visibility = View.GONE
            v.findViewById<View>(rs2022.R.id.poster_item).findViewById<View>(rs2022.R.id.separator4).visibility = View.GONE
        }else{
            for (participant in poster.authors){
                val participantRow = ParticipantRow(context = requireContext(),participant = participant, speaking =false)
                participantRow.setOnClickListener {
                    (context as Programme?)!!.startParticipantInfo(participant.id!!, true)
                }
                v.findViewById<View>(rs2022.R.id.poster_item).findViewById<LinearLayout>(rs2022.R.id.participant_box).addView(participantRow)
            }
            v.findViewById<View>(rs2022.R.id.poster_item).findViewById<LinearLayout>(rs2022.R.id.participant_box).visibility = View.VISIBLE
            v.findViewById<View>(rs2022.R.id.poster_item).findViewById<View>(rs2022.R.id.separator4).visibility = View.VISIBLE
        }

        // With a filter active the overlay starts visible and is hidden on the first poster tag
        // found in filterTag, or when the poster has no tags and filterWithoutTag is set. For
        // example, filterTag [A, B] and poster tags [B] hides it, while no tags with
        // filterWithoutTag false leaves it shown.
        if(gConApp.settings.activeFilter){
            v.findViewById<RelativeLayout>(rs2022.R.id.poster_box_overlay).visibility = View.VISIBLE
            for(tag in gConApp.settings.filterTag) {
                if (poster.tags.contains(tag)) {
                    v.findViewById<RelativeLayout>(rs2022.R.id.poster_box_overlay).visibility = View.GONE
                    break
                }
            }
            if(poster.tags.size == 0 && gConApp.settings.filterWithoutTag){
                v.findViewById<RelativeLayout>(rs2022.R.id.poster_box_overlay).visibility = View.GONE
            }
        } else {
            v.findViewById<RelativeLayout>(rs2022.R.id.poster_box_overlay).visibility = View.GONE
        }

        // Hidden first so each added button can switch it back on; the view button below is added
        // unconditionally, so it always ends up visible.
        v.findViewById<View>(rs2022.R.id.separator3).visibility = View.GONE

        if((gConApp.settings.poster_rating)){
            // The rating dialog receives the hosting activity cast to UpdateActivity, which it
            // uses for toasts; the cast throws if the activity is not one.
            val button = ActionButton(context = requireContext(),name = getString(R.string.button_rating),type = buttonType.RATING, dropDown = false, onClick = {openRatingDialog(requireContext(), getActivity() as UpdateActivity,poster.id!!)})
            v.findViewById<MyFlowLayout>(rs2022.R.id.buttons_box).addView(button)
            v.findViewById<View>(rs2022.R.id.separator3).visibility = View.VISIBLE
        }

        if((gConApp.settings.poster_download)){
            val button = ActionButton(context = requireContext(),name = getString(R.string.button_download),type = buttonType.DOWNLOAD, dropDown = false, onClick = {Log.e("Click","Download")})
            v.findViewById<MyFlowLayout>(rs2022.R.id.buttons_box).addView(button)
            v.findViewById<View>(rs2022.R.id.separator3).visibility = View.VISIBLE
        }

        // Runs only if checkActivation passes. The poster id is appended directly after
        // POSTER_URL(), with the user's id and password as query parameters, and the result opens
        // in WebViewActivity with zoom enabled. gConApp.needUpdate is cleared before the activity
        // starts.
        val button = ActionButton(context = requireContext(),name = getString(R.string.button_view),type = buttonType.DOWNLOAD, dropDown = false, onClick = {
            if(checkActivation()){
                val intent = Intent(getActivity(), WebViewActivity::class.java)
                var url = gConApp.settings.POSTER_URL() + poster.id + "?" + "user_id=" + gConApp.settings.user!!.id.toString() + "&user_password=" + gConApp.settings.user!!.password
                val title = getString(R.string.title_poster_info)
                intent.putExtra("url", url)
                intent.putExtra("title", title)
                intent.putExtra("zoom", true)
                gConApp.needUpdate = false
                startActivity(intent)
            }
        })
        v.findViewById<MyFlowLayout>(rs2022.R.id.buttons_box).addView(button)
        v.findViewById<View>(rs2022.R.id.separator3).visibility = View.VISIBLE

        // Needs both the personal setting and a topic day; the button's active state is whether
        // any Personal record points at this poster's id.
        if (gConApp.settings.personal && poster.topic!!.day != null) {
            v.findViewById<View>(rs2022.R.id.separator3).visibility = View.VISIBLE
            v.findViewById<MyFlowLayout>(rs2022.R.id.buttons_box).visibility = View.VISIBLE
            val realm = Realm.getDefaultInstance()
            val personal = realm.where(Personal::class.java).equalTo("poster.id", poster.id).findFirst() != null
            realm.close()

            v.findViewById<MyFlowLayout>(rs2022.R.id.buttons_box).addView(
                PersonalButton(context = requireContext(),type = PersonalType.POSTER, id = poster.id!!, active = personal)
            )

        }

        // abstractum is asserted non-null; a non-empty value is wrapped in a minimal HTML page
        // whose CSS sets the body font from a bundled asset font file before it is loaded into the
        // WebView.
        if(poster.abstractum!!.isNotEmpty()){
            v.findViewById<View>(rs2022.R.id.separator5).visibility = View.VISIBLE
            val head = "<html><head>" + "<style type=\"text/css\">@font-face {font-family: Poppins;src: url(\"file:///android_asset/font/tit_regular.ttf\")}body {font-family: Poppins;font-size: medium;}" + "</style></head><body>"
            val abstractHtml = head + poster.abstractum + "</body></html>"
            v.findViewById<WebView>(rs2022.R.id.info_box).loadDataWithBaseURL("",abstractHtml,"text/html","UTF-8", "")
            v.findViewById<WebView>(rs2022.R.id.info_box).visibility = View.VISIBLE

        }
    }

    /**
     * Returns false and starts the activation flow on the current activity when the saved user is
     * anonymous. It throws if there is no saved user or the flag is null.
     */
    fun checkActivation(): Boolean{
        if (gConApp.settings.getSavedUser()!!.anonymouse!!) {
            gConApp.currentActivity.startActivation()
            return false
        }else return true
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so only the close button or a
     * successful send closes it. Both buttons are wired before getCurrentRating starts, and the
     * body stays hidden behind the progress bar until that request answers.
     */
    fun openRatingDialog(context: Context, activity: UpdateActivity, poster_id: Int) {
        val ratingDialog = Dialog(context, R.style.ActivationDialog)
        ratingDialog.setCancelable(false)
        val inflater = LayoutInflater.from(context)
        val ratingDialogLayout = inflater.inflate(R.layout.rating_dialog, null)
        ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        ratingDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        ratingDialog.setContentView(ratingDialogLayout)
        // The rating controls stay hidden until the current value arrives, so it cannot overwrite
        // a rating the user already entered.
        ratingDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility = View.GONE
        ratingDialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility = View.VISIBLE
        ratingDialog.show()

        ratingDialog.findViewById<LinearLayout>(rs2022.R.id.send_button).setOnClickListener {
            send_rating(ratingDialog, activity,poster_id)
        }

        ratingDialog.findViewById<LinearLayout>(rs2022.R.id.close_button).setOnClickListener {
            ratingDialog.dismiss()
        }
        getCurrentRating(ratingDialog, activity,poster_id)
    }

    /**
     * Sends only a rating above zero; otherwise it just shows an "empty" toast. The rating goes as
     * a string next to the user id, password and poster id. Success dismisses the dialog; failure
     * shows the body, hides the progress bar and shows a connection toast.
     */
    private fun send_rating(ratingDialog: Dialog, activity: UpdateActivity, posterID: Int) {
        if(ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).currentRating>0) {
            val url = gConApp.settings.SERVER_URL() + "poster/rating"
            val jsonBody = JSONObject()
            val realm = Realm.getDefaultInstance()
            // The first User row supplies the credentials, which are copied into the JSON before
            // realm.close(), because a managed Realm object can't be read once its instance is
            // closed.
            val user = realm.where(User::class.java).findFirst()!!
            jsonBody.put("user_id", user.id)
            jsonBody.put("user_password", user.password)
            realm.close()
            jsonBody.put("poster_id", posterID)
            Log.e("rating",ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).currentRating.toString())
            jsonBody.put("rating", ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).currentRating.toString())

            val jsonObjectRequest = JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                { response: JSONObject ->
                    Log.e("Response", response.toString())
                    ratingDialog.dismiss()
                    activity.createToast(activity.getString(R.string.toast_rating_sent))
                },
                { error: VolleyError? ->
                    ratingDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility = View.VISIBLE
                    ratingDialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility = View.GONE
                    activity.createToast(activity.getString(R.string.check_internet_connection))
                })
            // Queued on the app's shared Volley queue, which by default delivers both callbacks on
            // the main thread, so they may touch the dialog's views.
            gConApp.mInstance.requestQueue.add(jsonObjectRequest)
        } else {
            activity.createToast(activity.getString(R.string.toast_rating_empty))
        }
    }

    /**
     * Posts the same body as send_rating minus the rating field. Either outcome reveals the dialog
     * body and hides the progress bar, and a network error then dismisses the dialog with a toast.
     */
    private fun getCurrentRating(ratingDialog: Dialog, activity: UpdateActivity, posterID: Int) {
        val url = gConApp.settings.SERVER_URL() + "poster/rating"
        val jsonBody = JSONObject()
        val realm = Realm.getDefaultInstance()
        val user = realm.where(User::class.java).findFirst()!!
        jsonBody.put("user_id", user.id)
        jsonBody.put("user_password", user.password)
        realm.close()
        Log.e("Rating",posterID.toString())
        jsonBody.put("poster_id", posterID)


        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, url, jsonBody,
            { response: JSONObject ->
                Log.e("Response", response.toString())
                ratingDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility = View.VISIBLE
                ratingDialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility = View.GONE
                // The stored rating is applied only when "access" is true; a missing "access" key
                // makes getBoolean throw inside this callback.
                if(response.getBoolean("access")){
                    // A null rating becomes 0, and changeRate receives the value minus one: a
                    // stored 4 passes 3, and null passes -1.
                    val rating = if(response.isNull("rating")) 0 else response.getInt("rating")
                    ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).changeRate(rating-1)
                }
            },
            { error: VolleyError? ->
                ratingDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility = View.VISIBLE
                ratingDialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility = View.GONE
                ratingDialog.dismiss()
                activity.createToast(activity.getString(R.string.check_internet_connection))
            })
        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
    }


}
