package tri.gcon.vk2lfuk2022.Fragments

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import io.realm.Realm
import io.realm.kotlin.where
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.RatingBar

fun openRatingDialog(context: Context, activity: UpdateActivity, presentation_id: Int) {
    val dialog = Dialog(context, R.style.ActivationDialog)
    dialog.setCancelable(false)
    val view = LayoutInflater.from(context).inflate(R.layout.rating_dialog, null)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.setContentView(view)

    dialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility = View.GONE
    dialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility = View.VISIBLE

    dialog.show()

    dialog.findViewById<LinearLayout>(rs2022.R.id.send_button).setOnClickListener {
        sendRating(dialog, activity, presentation_id)
    }

    dialog.findViewById<LinearLayout>(rs2022.R.id.close_button).setOnClickListener {
        dialog.dismiss()
    }

    getCurrentRating(dialog, activity, presentation_id)
}

private fun sendRating(ratingDialog: Dialog, activity: UpdateActivity, presentation_id: Int) {
    if (ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).currentRating > 0) {
        val URL = gConApp.settings.SERVER_URL()+"presentation/rating"
        val jsonBody = JSONObject()

        val realm = Realm.getDefaultInstance()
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
        gConApp.mInstance.requestQueue.add(request)
    }
    else {
        activity.createToast(activity.getString(R.string.toast_rating_empty))
    }
}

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
            if (response.getBoolean("access")) {
                val currentRating = if (response.isNull("rating")) 0 else response.getInt("rating")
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

fun calculateTime(time: String, duration: Int): String {
    val simpleDateFormat = SimpleDateFormat("HH:mm")
    val date: Date = simpleDateFormat.parse(time)
    return simpleDateFormat.format(Date(date.time + duration * 60000))
}
