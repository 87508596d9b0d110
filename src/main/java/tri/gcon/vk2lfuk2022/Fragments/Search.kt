/*
 * Runs a live search over five Realm tables as the user types and lists the hits. Every edit first
 * shows a single SEARCHING row. The text listener then either clears the list when the field is
 * empty or starts a chain of async queries for participants, sessions, presentations, topics and
 * posters, in that order, all appending to one shared list. When the last query returns, that list
 * is shown with a fall-down animation. The root view is inflated once and reused, and each resume
 * puts focus back on the field and asks for the soft keyboard.
 */
package tri.gcon.vk2lfuk2022.Fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults

import java.text.Normalizer

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Fragments.Adapters.SearchAdapter
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.Objects.Poster
import tri.gcon.vk2lfuk2022.Objects.Presentation
import tri.gcon.vk2lfuk2022.Objects.SearchObject
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.Objects.Topic
import tri.gcon.vk2lfuk2022.R

class Search : Fragment() {

    /**
     * Cached root view; after the first inflate onCreateView returns it unchanged, so setupView
     * and the text listener are registered once per fragment instance.
     */
    var mRootView: View? = null
    /**
     * Set in onPause to the index of the first visible row.
     */
    var currentItem: Int = 0
    var searchText: EditText? = null

    /**
     * Assigned in setupView, so every refresh method assumes onCreateView has already run.
     */
    lateinit var recycler: RecyclerView
    var firstStart = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment

        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_search, container, false)

            // setupView reads mRootView rather than its parameter for the recycler, so mRootView
            // must be assigned before this call.
            setupView(mRootView!!)
            mRootView!!.findViewById<EditText>(R.id.search_text).requestFocus()
        }
        return mRootView
    }

    private fun setupView(v: View) {
        recycler = mRootView!!.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(context)

        v.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val searchedString = s.toString()
                if (searchedString.isNotEmpty()) {
                    startSearch(searchedString)
                } else {
                    refreshRecycler(arrayListOf())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // onTextChanged fires before afterTextChanged for the same edit, so the SEARCHING row
            // appears first and is then replaced by an empty list or, once the queries finish, by
            // the results.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                refreshRecycler(arrayListOf(SearchObject(SearchObject.SEARCHING)))

            }

        })

        // Gives the recycler an adapter before any text is typed.
        refreshRecycler(arrayListOf())
    }


    /**
     * Matches runs of Unicode combining marks, which NFD decomposition splits off from accented
     * letters.
     */
    private val REGEX_UNACCENT = "\\p{InCombiningDiacriticalMarks}+".toRegex()
    /**
     * Example: "Müller" is decomposed by NFD into "Mu", a combining diaeresis and "ller", and the
     * regex removes the mark, giving "Muller".
     */
    fun CharSequence.unaccent (): String {
        val temp = Normalizer.normalize (this, Normalizer.Form.NFD)
        return REGEX_UNACCENT.replace (temp, "")
    }


    private fun startSearch(searchString: String) {
        val realm = Realm.getDefaultInstance()
        val searched_list = ArrayList<SearchObject>()

        var searchForName = searchString
        // Only the participant query below uses the accent-stripped text. The other four queries
        // match searchString as typed, so for "José" participants are searched for "Jose" and
        // sessions for "José".
        searchForName = searchForName.unaccent()

        // Each query starts once the previous one has delivered its results
        val participantList: RealmResults<Participant> = realm.where(Participant::class.java).contains("name_search", searchForName, Case.INSENSITIVE).findAllAsync()
        participantList.addChangeListener {
            // Removing the listener before reading means each query adds to searched_list once;
            // otherwise a later write to the table would fire it again and append duplicate rows.
            participantList.removeAllChangeListeners()

            // searched_list is captured by every nested listener, so the final order is
            // participants, sessions, presentations, topics, posters.
            for (participant in participantList) searched_list.add(SearchObject(SearchObject.PARTICIPANT, participant))

            val sessionsList: RealmResults<Session> = realm.where(Session::class.java).contains("name_search", searchString, Case.INSENSITIVE).findAllAsync()
            sessionsList.addChangeListener {
                sessionsList.removeAllChangeListeners()

                for (session in sessionsList) searched_list.add(SearchObject(SearchObject.SESSION, session))

                val presentations: RealmResults<Presentation> = realm.where(Presentation::class.java).contains("name_search", searchString, Case.INSENSITIVE).findAllAsync()
                presentations.addChangeListener {
                    presentations.removeAllChangeListeners()

                    for (presentation in presentations) searched_list.add(SearchObject(SearchObject.PRESENTATION, presentation))

                    val topics: RealmResults<Topic> = realm.where(Topic::class.java).contains("name_search", searchString, Case.INSENSITIVE).findAllAsync()
                    topics.addChangeListener {
                        topics.removeAllChangeListeners()

                        for (topic in topics) searched_list.add(SearchObject(SearchObject.TOPIC, topic))

                        val posters: RealmResults<Poster> = realm.where(Poster::class.java).contains("name_search", searchString, Case.INSENSITIVE).findAllAsync()
                        posters.addChangeListener {
                            posters.removeAllChangeListeners()

                            for (poster in posters) searched_list.add(SearchObject(SearchObject.POSTER, poster))

                            // A single NOTHING entry stands in for an empty result so the adapter
                            // can show a no-results row.
                            if (searched_list.isEmpty()) searched_list.add(SearchObject(SearchObject.NOTHING))

                            // A search started by an earlier keystroke can finish after a newer
                            // one, so only the search for the text now in the field is shown.
                            if (searchString == mRootView!!.findViewById<EditText>(R.id.search_text).text.toString()) refreshRecyclerWithEffect(searched_list)
                        }
                    }
                }
            }
        }
    }


    /**
     * Swaps in a fresh SearchAdapter and replays the fall-down animation on the new rows.
     * Exceptions are logged instead of thrown; for example, requireContext throws if results
     * arrive after the fragment has detached.
     */
    private fun refreshRecyclerWithEffect(searched_list: List<SearchObject>) {
        try {
            val controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
            recycler.layoutAnimation = controller
            recycler.adapter = SearchAdapter(searched_list, requireContext())
            recycler.scheduleLayoutAnimation()
            // Any touch on the list hides the keyboard. Returning false lets the same touch go on
            // to scrolling and row clicks.
            recycler.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    (context as Programme).hideSoftKeyboard(view!!)
                    return false
                }
            })
        } catch (e: Exception) {
            Log.e("RecyclerError", e.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("Search")

        // Focus and the implicit keyboard request are repeated on every resume, not only on the
        // first view creation.
        mRootView!!.findViewById<EditText>(R.id.search_text).requestFocus()
        val im = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        im.showSoftInput(mRootView!!.findViewById(R.id.search_text), InputMethodManager.SHOW_IMPLICIT)
    }


    private fun getCurrentPosition(recycler: RecyclerView): Int {
        // LinearLayoutManager returns NO_POSITION (-1) when no row is visible.
        return (recycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
    }

    override fun onPause() {
        super.onPause()
        currentItem = getCurrentPosition(recycler)
    }


    /**
     * Used without animation for the empty and SEARCHING states.
     */
    private fun refreshRecycler(objects: List<SearchObject>) {
        recycler.adapter = SearchAdapter(objects, requireContext())
        recycler.adapter!!.notifyDataSetChanged()
    }
}
