/*
 * Shows a searchable list of networking participants fetched from the server each time the screen
 * resumes. The view is inflated and wired once, while every resume reads the stored user's
 * credentials, posts them and rebuilds allParticipants from the JSON answer. allParticipants is
 * the shared master list: the response handler fills it, and the search box either filters it or
 * shows it whole. Every change to what is shown goes through refreshRecycler, which needs the
 * fragment to still be attached to a Networking activity.
 */
package tri.gcon.vk2lfuk2022.Fragments.Networking

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject
import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.R

class ParticipantsNetworking : Fragment() {

    /**
     * Cached root view, so returning to this fragment reuses the same views and does not run
     * setupView again.
     */
    var mRootView: View? = null
    lateinit var recycler: RecyclerView
    var searchText:EditText? =null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        if (mRootView == null) {
            mRootView = inflater.inflate(
                R.layout.fragment_participants,
                container, false
            )
            setupView(mRootView!!)
        }
        return mRootView

    }

    /**
     * Master list behind both the full display and the search filter; it holds participant rows or
     * a single message row.
     */
    var allParticipants = mutableListOf<NetworkingParticipantObj>()

    /**
     * Refetches on every resume, not only on first creation, so the list follows server-side
     * changes.
     */
    override fun onResume() {
        super.onResume()
        getDataFromServer()
    }

    /**
     * Reads the stored user, then posts user_id, user_password and only_networking to
     * networking/participants, and turns the JSON reply into rows for the recycler.
     */
    private fun getDataFromServer() {
        val url =
            gConApp.settings.SERVER_URL() + "networking/participants"
        val params = JSONObject()
        val savedUser =
            (context as Networking).db.where(User::class.java).findAllAsync()
        savedUser.addChangeListener {
            // The listener removes itself on its first call, so one query sends at most one
            // request.
            savedUser.removeAllChangeListeners()
            // With no stored user there are no credentials to send, so only a toast is shown and
            // no request is made.
            if (savedUser.size <= 0) {
                (context as Networking).createToast(getString(R.string.check_internet_connection))
            } else {
                params.put("user_id", savedUser[0]!!.id)
                params.put("user_password", savedUser[0]!!.password)
                params.put("only_networking", true)

                val jsonRequest = JsonObjectRequest(Request.Method.POST, url, params,
                    { response ->
                        // An answer that comes after the screen is gone has nothing to show
                        if (context == null) return@JsonObjectRequest
                        // Cleared only on success; if the request fails, the previous list stays
                        // and is shown again.
                        allParticipants.clear()
                        // When access is false nothing is added, so the empty-list message below
                        // is shown.
                        if (response.getBoolean("access")) {
                            if (response.getBoolean("networking_on")) {
                                val jsonArray = response.getJSONArray("participants")
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject = jsonArray.getJSONObject(i)
                                    val participant =
                                        NetworkingParticipantObj(NetworkingParticipantObj.PARTICIPANT)
                                    participant.firstname = jsonObject.getString("firstname")
                                    participant.surname = jsonObject.getString("surname")
                                    participant.searchName = jsonObject.getString("name_search")
                                    participant.id = jsonObject.getInt("id")
                                    participant.company = jsonObject.getString("company")
                                    participant.country = jsonObject.getString("country")
                                    participant.participation = jsonObject.getString("participation")
                                    // Skip the signed-in user
                                    if (participant.id != gConApp.settings.getSavedUser()!!.id) {
                                        Log.e(
                                            "Participant_id",
                                            participant.id.toString()
                                        )
                                        Log.e("MyId", gConApp.settings.getSavedUser()!!.id.toString())
                                        allParticipants.add(participant)
                                    }
                                }
                            } else {
                                // With networking switched off, the server's own message is shown
                                // as the single row.
                                val message = response.getString("message")
                                val messageObj =
                                    NetworkingParticipantObj(NetworkingParticipantObj.MESSAGE)
                                messageObj.message = message
                                allParticipants.add(messageObj)
                            }
                        }
                        // Covers a denied access, a switched-off server with no rows, and a
                        // participants array that holds only the signed-in user.
                        if(allParticipants.isEmpty()){
                            val messageObj =
                                NetworkingParticipantObj(NetworkingParticipantObj.MESSAGE)
                            messageObj.message = getString(R.string.empty_networking_participants)
                            allParticipants.add(messageObj)
                        }
                        refreshRecycler(allParticipants)
                        (context as Networking).hidePleaseWaitDialog()
                    }
                ) {
                    // Without an attached context neither the recycler nor the activity can be
                    // touched, so the failure is dropped.
                    if (context == null) return@JsonObjectRequest
                    refreshRecycler(allParticipants)
                    (context as Networking).hidePleaseWaitDialog()
                }
                gConApp.mInstance.requestQueue.add(jsonRequest)
                (context as Networking).showPleaseWaitDialog()
            }
        }
    }

    /**
     * Matches runs of Unicode combining marks, which NFD normalization splits off from base
     * letters.
     */
    private val REGEX_UNACCENT = "\\p{InCombiningDiacriticalMarks}+".toRegex()
    fun CharSequence.unaccent(): String {
        // NFD turns a letter such as "č" into "c" plus a combining caron; the regex removes the
        // caron and lowercasing follows, so "Čech" becomes "cech".
        val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
        return REGEX_UNACCENT.replace(temp, "").lowercase(Locale.getDefault())
    }


    /**
     * Keeps the rows whose lowercased searchName or company contains the unaccented query, so
     * "nov" matches a company "NOVA".
     */
    private fun startSearch(search:String){
        val objects = allParticipants.filter { it->
            (it.searchName.lowercase(Locale.getDefault()).contains(search.unaccent())) || (it.company.lowercase(Locale.getDefault()).contains(search.unaccent()))
        }.toMutableList()
        // An empty filter result shows a single nothing-found message row instead of a blank list.
        if(objects.isEmpty()){
            val messageObj =
                NetworkingParticipantObj(NetworkingParticipantObj.MESSAGE)
            messageObj.message = getString(R.string.nothing_found)
            objects.add(messageObj)
        }
        refreshRecycler(objects)
    }

    private fun setupView(mRootView: View) {
        recycler = mRootView.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        mRootView.findViewById<EditText>(R.id.search_text).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // While typing, the list is replaced by one message row with no text set;
            // afterTextChanged then puts the real result in place.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val messageObj =
                    NetworkingParticipantObj(NetworkingParticipantObj.MESSAGE)
                refreshRecycler(mutableListOf(messageObj))
            }

            // A cleared search box restores the full list without a new request.
            override fun afterTextChanged(s: Editable) {
                val search = s.toString()
                if(search.isNotEmpty()){
                startSearch(search)
                }else{
                    refreshRecycler(allParticipants)
                }
            }
        })
        // Starts with an empty list, since the first data arrives only after onResume posts the
        // request.
        refreshRecycler(mutableListOf())
    }

    private fun refreshRecycler(objects: MutableList<NetworkingParticipantObj>) {
        // A new adapter is built on every refresh; the server's answers reach it only while the
        // fragment is attached.
        val adapter = NetworkingParticipantAdapter(objects, context!!)
        recycler.adapter = adapter
        (recycler.adapter as NetworkingParticipantAdapter).notifyDataSetChanged()
    }


}
