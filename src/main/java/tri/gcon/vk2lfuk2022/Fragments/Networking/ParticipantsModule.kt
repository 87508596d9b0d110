/*
 * Loads the conference's networking participants from the server and shows them in a list with a
 * search box that filters them. On its first resume, the fragment reads the stored user from the
 * hosting activity's Realm database and posts that user's id and password. It then fills
 * allParticipants from the JSON reply or, failing that, with a single message row. Every display
 * change goes through refreshRecycler, which builds a new adapter. Search filters a copy of
 * allParticipants, so clearing the box brings back the full list without another request.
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
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import io.realm.RealmResults
import java.text.Normalizer
import org.json.JSONObject
import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Fragments.Networking.NetworkingParticipantObj.Companion.MESSAGE
import tri.gcon.vk2lfuk2022.Fragments.Networking.NetworkingParticipantObj.Companion.PARTICIPANTMODULE
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.R

class ParticipantsModule : Fragment() {

    /**
     * Cached root view, so that setupView runs only on the first inflate even when onCreateView is
     * called again.
     */
    var mRootView: View? = null

    lateinit var recycler: RecyclerView

    var savedPosition: Int = 0

    var searchText: EditText? = null

    /**
     * Full list from the last successful reply, cleared before each refill; the search results are
     * built from it and never replace it.
     */
    var allParticipants: MutableList<NetworkingParticipantObj> = ArrayList()

    /**
     * Makes the server request happen once per fragment instance, on the first onResume, not on
     * every return to the screen.
     */
    var firstStart: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (mRootView == null){
            mRootView = inflater.inflate(R.layout.fragment_participants, container, false)
            setupView(mRootView!!)
        }


        return mRootView
    }

    override fun onResume() {
        super.onResume()

        if (firstStart) {
            getDataFromServer()
            firstStart = false
        }

    }

    /**
     * The Realm query is async, so the request is built in its change listener; the listener
     * removes itself first so that later database changes do not send the request again.
     */
    private fun getDataFromServer() {

        val url = gConApp.settings.SERVER_URL() + "networking/participants"
        val params = JSONObject()


        // The cast requires the hosting activity to be Networking; any other host throws
        // ClassCastException.
        val resultsUsers = (context as Networking).db.where(User::class.java).findAllAsync()

        resultsUsers.addChangeListener { t: RealmResults<User> ->
            resultsUsers.removeAllChangeListeners()
            // With no stored user, no request is sent and only a toast is shown.
            if (resultsUsers.size > 0) {

                params.put("user_id", resultsUsers[0]!!.id)
                params.put("user_password", resultsUsers[0]!!.password)

                val jsonObjRequest = JsonObjectRequest(
                        Request.Method.POST, url, params,
                        Response.Listener { response ->
                            // An answer that comes after the screen is gone has nothing to show
                            if (context == null) return@Listener

                            // Clearing first keeps a repeated reply from adding its rows to the
                            // old ones.
                            allParticipants.clear()

                            Log.e("Response", response.toString())

                            // When access is false, nothing is added here and the empty check
                            // below adds the placeholder message row.
                            if(response.getBoolean("access")) {

                                if (response.getBoolean("networking_on")) {
                                    val arrayParticipants = response.getJSONArray("participants")

                                    // org.json's getString and getInt throw JSONException when a
                                    // key is missing, so every participant must carry all seven
                                    // fields.
                                    for (i in 0 until arrayParticipants.length()) {
                                        val objParticipant = arrayParticipants.getJSONObject(i)

                                        val obj = NetworkingParticipantObj(PARTICIPANTMODULE)

                                        obj.firstname = objParticipant.getString("firstname")
                                        obj.surname = objParticipant.getString("surname")
                                        obj.searchName = objParticipant.getString("name_search")
                                        obj.id = objParticipant.getInt("id")
                                        obj.company = objParticipant.getString("company")
                                        obj.country = objParticipant.getString("country")
                                        obj.participation = objParticipant.getString("participation")


                                        allParticipants.add(obj)
                                    }
                                } else {
                                    // With networking switched off, the list holds one MESSAGE row
                                    // with the server's text instead of participants.
                                    val message = response.getString("message")
                                    val obj = NetworkingParticipantObj(MESSAGE);       obj.message = message;          allParticipants.add(obj)
                                }

                            }

                            // For example, access true with an empty participants array leaves the
                            // list empty, so the user sees one "empty networking participants"
                            // message row.
                            if (allParticipants.isEmpty()) {
                                val obj = NetworkingParticipantObj(MESSAGE);       obj.message = getString(R.string.empty_networking_participants);  allParticipants.add(obj)
                            }

                            refreshRecycler(allParticipants)

                            (context as Networking).hidePleaseWaitDialog()
                        },
                        Response.ErrorListener {
                            // On a network error, the list is shown as it stands: empty before any
                            // reply, or the earlier result.
                            if (context == null) return@ErrorListener

                            refreshRecycler(allParticipants)

                            (context as Networking).hidePleaseWaitDialog()
                        })

                // The please-wait dialog opens after the request is queued and is hidden in both
                // the success listener and the error listener.
                gConApp.mInstance.requestQueue.add(jsonObjRequest)

                (context as Networking).showPleaseWaitDialog()

            }
            else{
                (context as Networking).createToast(getString(R.string.check_internet_connection))
            }
        }
    }

    /**
     * The search term is unaccented and lowercased, while the stored name and company are only
     * lowercased; for example, "Müller" becomes "muller" before the contains checks.
     */
    private fun startSearch(search: String) {

        val participantsList = ArrayList<NetworkingParticipantObj>()

        // Matches on either the search name or the company, ignoring case and accents
        for (obj in allParticipants) {
            if ((obj.searchName.lowercase().contains(search.unaccent()))
                    or (obj.company.lowercase().contains(search.unaccent()))) participantsList.add(obj)
        }

        val list = participantsList.toMutableList()

        // A search with no match shows one "nothing found" message row instead of an empty list.
        if (list.isEmpty()) {
            val obj = NetworkingParticipantObj(MESSAGE);       obj.message = getString(R.string.nothing_found);  list.add(obj)
        }

        refreshRecycler(list)
    }

    private fun setupView(v: View) {
            recycler = mRootView!!.findViewById<RecyclerView>(rs2022.R.id.recycler)
            recycler.layoutManager = LinearLayoutManager(context)
            v.findViewById<EditText>(rs2022.R.id.search_text).addTextChangedListener(object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                // While the text is changing, the list shows a single MESSAGE row with no message
                // set; afterTextChanged then replaces it.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val list = ArrayList<NetworkingParticipantObj>()

                    list.add(NetworkingParticipantObj(MESSAGE))
                    refreshRecycler(list)
                }

                override fun afterTextChanged(s: Editable) {
                    // An empty box restores the full list; any other text filters it.
                    if (s.toString().isNotEmpty()) startSearch(s.toString()) else refreshRecycler(allParticipants)
                }
            })

        // Sets an empty adapter so the recycler has one before any data arrives.
        refreshRecycler(ArrayList<NetworkingParticipantObj>())
    }

    /**
     * NFD splits a letter such as "é" into "e" plus a combining acute accent; the regex removes
     * the accent marks, and the result is lowercased.
     */
    fun CharSequence.unaccent(): String {
        val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
        return REGEX_UNACCENT.replace(temp, "").lowercase()
    }

    /**
     * A new adapter is made on every call; context!! throws if the fragment is detached, which is
     * why both network listeners return early when context is null.
     */
    private fun refreshRecycler(objects: MutableList<NetworkingParticipantObj>) {
        recycler.adapter = NetworkingParticipantAdapter(objects, context!!)
        (recycler.adapter as NetworkingParticipantAdapter).notifyDataSetChanged()
    }

    /**
     * Matches runs of characters from the Unicode Combining Diacritical Marks block. It is set
     * when the fragment is constructed, so unaccent can use it.
     */
    private val REGEX_UNACCENT = "\\p{InCombiningDiacriticalMarks}+".toRegex()

}
