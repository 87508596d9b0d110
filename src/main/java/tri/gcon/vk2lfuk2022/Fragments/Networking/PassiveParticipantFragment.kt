/*
 * Downloads one participant's profile by the id in the fragment arguments and shows it as a single
 * card. On first creation the view is inflated and a POST with the stored user's credentials and
 * participant_id is sent; the reply fills a Participant, which is shown through a
 * ParticipantItemView added to layoutBox. The host activity's wait dialog is shown before the
 * request and hidden on success and on failure, and a failure also shows a connection toast.
 */
package tri.gcon.vk2lfuk2022.Fragments.Networking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.makeramen.roundedimageview.RoundedImageView
import org.json.JSONObject
import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.ParticipantItemView

class PassiveParticipantFragment : Fragment() {

    var mRootView: View? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The download runs only when the view is first inflated, so the card is added once per
        // fragment instance and is not added again when the view is reused.
        if(mRootView==null){
            mRootView = inflater.inflate(R.layout.fragment_passive_participant, container, false)
            // requireArguments throws if the fragment was created without arguments, so callers
            // must supply participant_id.
            downloadData(requireArguments().getInt("participant_id"))
        }
        return mRootView
    }

    private fun downloadData(participant_id:Int){
        val url =
            gConApp.settings.SERVER_URL() + "participant"
        val params =
            JSONObject()
        params.put(
            "user_id",
            gConApp.settings.getSavedUser()!!.id
        )
        params.put(
            "user_password",
            gConApp.settings.getSavedUser()!!.password
        )
        params.put(
            "participant_id",
            participant_id
        )
        val jsonRequest = JsonObjectRequest(
            Request.Method.POST, url, params,
            { response ->
                (context as Networking).hidePleaseWaitDialog()
                // The id comes from the argument rather than the reply; every other field is read
                // with getString, which throws if the key is missing.
                val participant = Participant()
                participant.id = participant_id
                participant.country = response.getString("country")
                participant.company = response.getString("company")
                participant.description = response.getString("description")
                participant.function = response.getString("function")
                participant.firstname = response.getString("firstname")
                participant.surname = response.getString("surname")
                participant.instagram = response.getString("instagram")
                participant.linkedin = response.getString("linkedin")
                participant.titles_before = response.getString("titles_before")
                participant.title_after = response.getString("titles_after")
                val participantView =  ParticipantItemView(requireContext(),participant)
                // Titles wrap the name only when present: titles_before "T", firstname "F",
                // surname "S" and titles_after "A" give "T F S, A", and with no titles just "F S".
                var name = participant.firstname+" "+participant.surname
                if(participant.titles_before.isNotEmpty()){
                    name =  participant.titles_before + " "+name
                }
                if(participant.title_after.isNotEmpty()){
                    name = name + ", "+participant.title_after
                }
                participantView.view.findViewById<TextView>(R.id.participant_name).text = name
                // Company is set and shown only when non-empty; otherwise the view keeps the
                // visibility its layout gives it.
                if(participant.company.isNotEmpty()){
                participantView.view.findViewById<TextView>(R.id.participant_company).text = participant.company
                    participantView.view.findViewById<TextView>(R.id.participant_company).visibility = View.VISIBLE
                }
                // Empty country and function are hidden with GONE, so they take no space on the
                // card.
                if(participant.country.isEmpty()){
                    participantView.view.findViewById<TextView>(R.id.participant_country).visibility = View.GONE
                }else{
                    participantView.view.findViewById<TextView>(R.id.participant_country).visibility = View.VISIBLE
                }
                if(participant.function.isEmpty()){
                    participantView.view.findViewById<TextView>(R.id.participant_function).visibility = View.GONE
                }else{
                    participantView.view.findViewById<TextView>(R.id.participant_function).visibility = View.VISIBLE
                }
                participantView.view.findViewById<TextView>(R.id.participant_function).text = participant.function
                participantView.view.findViewById<TextView>(R.id.participant_country).text = participant.country
                participantView.view.findViewById<RoundedImageView>(R.id.participant_photo).visibility = View.VISIBLE
                participantView.disableInfoAndRollup()
                // Appended to layoutBox rather than replacing its content, relying on the single
                // download per instance.
                mRootView!!.findViewById<LinearLayout>(R.id.layoutBox).addView(participantView)
            }
        ) {
            (context as Networking).hidePleaseWaitDialog()
            (context as Networking).createToast(getString(R.string.check_internet_connection))
        }
        (context as Networking).showPleaseWaitDialog()
        // Queued after the wait dialog is shown, so the dialog is already up when either callback
        // hides it.
        gConApp.mInstance.requestQueue.add(jsonRequest)
    }

}
