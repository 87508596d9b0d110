/*
 * Shows the questions asked during one presentation and lets the user post new ones. On resume it
 * downloads the list from the server, then polls every 30 seconds until pause clears the updating
 * flag. Each response rebuilds the shared questionsList, which the adapter reads directly, and
 * switches the input field according to whether the presentation is playing. When there are no
 * questions or the request fails, the list is replaced by a single placeholder row whose type
 * tells the adapter what to show. Posting needs a stored user and at least five characters, and a
 * successful post triggers a fresh download.
 */
package tri.gcon.vk2lfuk2022.Activities.LiveQuestions

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.json.JSONObject

import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.Settings
import tri.gcon.vk2lfuk2022.Library.EqualSpacingItemDecoration
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.R

class LiveQuestionsActivity : UpdateActivity() {

    /**
     * Home pops the whole fragment back stack, clears the app-wide needUpdate flag and returns to
     * an existing Home with CLEAR_TOP before finishing this screen. Settings opens on top, so this
     * screen stays. Returning true marks the tapped item as selected.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener {
      when (it.itemId) {
        R.id.navigation_home -> {
          supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
          gConApp.needUpdate = false
          val intent = Intent(this, Home::class.java)
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          startActivity(intent)
          finish()
        }

        R.id.navigation_settings ->     {
          val intent = Intent(this, Settings::class.java)
          startActivity(intent)
        }
      }
      true
    }

  /**
   * Each view property calls findViewById on every access rather than caching the view, so it must
   * only be used after setContentView.
   */
  private val navigation: BottomNavigationView get() = findViewById(R.id.navigation)
  private val recycler: RecyclerView get() = findViewById(R.id.recycler)
  private val presentation_name: TextView get() = findViewById(R.id.presentation_name)
  private val send: View get() = findViewById(R.id.send)
  private val message_text: EditText get() = findViewById(R.id.message_text)

  lateinit var adapter: LiveQuestionsAdapter
  /**
   * The activity owns this list but shares it by reference with the adapter, so every change here
   * must be followed by a notify call.
   */
  val questionsList = mutableListOf<LiveObj>()
  var user: User? = null
  private lateinit var presentation_id: String
  /**
   * Polling flag that is true while resumed; the scheduled runnable checks it and stops the chain
   * once onPause sets it false.
   */
  var updating = true

  override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_questions)

    navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

    adapter = LiveQuestionsAdapter(questionsList, this)
    recycler.layoutManager = LinearLayoutManager(this)
    recycler.adapter = adapter

    recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10.0f)))  //10dp


    // Takes the first stored User, or null when none exists; with null, every later request falls
    // back to the error row.
    user = db.where(User::class.java).findFirst()

    // The extra arrives as an Int and is sent as a string: 42 becomes "42", and a missing extra
    // becomes "0".
    presentation_id = intent.getIntExtra("presentation_id", 0).toString()

    presentation_name.setText(intent.getStringExtra("presentation_name"))

    send.setOnClickListener {
      sendMessage()
    }

  }

  override fun onResume() {
    super.onResume()
    downloadQuestions()
    // Set before scheduling so the first delayed run continues the chain; the immediate download
    // above covers the initial 30-second wait.
    updating = true
    startUpdating()
  }

  override fun onPause() {
    super.onPause()
    updating = false
  }

  /**
   * Posts a one-shot runnable 30000 ms later on the current thread's looper. If updating is still
   * true when it runs, it downloads again and schedules the next run, giving a repeating poll
   * without a loop.
   */
  private fun startUpdating() {
    val handler = Handler()
    handler.postDelayed(object : Runnable {
      override fun run() {
        if (updating) {
          downloadQuestions()
          startUpdating()
        }
      }
    }, 30000)
  }

  /**
   * POSTs the user credentials and presentation id. A response with access true and a non-empty
   * questions array becomes question rows, and access true with an empty array becomes the empty
   * row. Access false or any network error becomes the error row. The playing flag is applied
   * before the rows are built.
   */
  private fun downloadQuestions() {
      val url = gConApp.settings.SERVER_URL() + "presentation/questions"

      val jsonBody = JSONObject()
      if (user!=null) {
          jsonBody.put("user_id", user!!.id)
          jsonBody.put("user_password", user!!.password)
          jsonBody.put("presentation_id", presentation_id)

          val jsonRequest = JsonObjectRequest(Request.Method.POST, url, jsonBody,
              { response ->
                  Log.e("Live-Questions-Response", response.toString())
                  if (response.getBoolean("access")) {
                      // Cleared first so each poll replaces the rows rather than appending: three
                      // questions followed by a poll returning two leaves a list of two.
                      questionsList.clear()
                      val questions = response.getJSONArray("questions")
                      val playing = response.getBoolean("playing")
                      setPlaying(playing)
                      if (questions.length() > 0) {
                          for (i in 0..questions.length() - 1) {
                              val question = questions.getJSONObject(i)
                              val questionObj = LiveObj().apply {
                                  time = question.getString("time")
                                  text = question.getString("text")
                                  participantName = question.getString("participant")
                                  // Only rows typed "question" get their other fields assigned,
                                  // and only those rows have those fields read by the adapter.
                                  type = "question"
                              }
                              questionsList.add(questionObj)
                          }
                          recycler.adapter!!.notifyDataSetChanged()
                      } else {
                          setupEmpty()
                      }
                  } else {
                      setupError()
                  }
              },
              { error ->
                  setupError()
              }
          )

          gConApp.mInstance.requestQueue.add(jsonRequest)

      } else {
          // Without a stored user no request is sent; the connection toast and error row are shown
          // instead.
          createToast(getString(R.string.check_internet_connection))
          setupError()
      }
    }

  /**
   * Rejects text shorter than five characters, so "Hi?" (3) only shows a toast; otherwise it posts
   * the text with the credentials. The success handler ignores the response body and just hides
   * the keyboard, clears the input and reloads the list.
   */
  private fun sendMessage() {
    val txt = message_text.text
     if (txt.length < 5) {
       createToast(getString(R.string.type_your_question))
     } else {
      val url = gConApp.settings.SERVER_URL() + "presentation/questions/new"

          val jsonBody = JSONObject()
          if (user!=null) {
              jsonBody.put("user_id", user!!.id)
              jsonBody.put("user_password", user!!.password)
              jsonBody.put("presentation_id", presentation_id)
              jsonBody.put("text", txt)

              val jsonRequest = JsonObjectRequest(Request.Method.POST, url, jsonBody,
                  { response ->
                      hideSoftKeyboard(message_text)
                      message_text.text.clear()
                      downloadQuestions()
                  },
                  { error ->
                      createToast(getString(R.string.check_internet_connection))
                  }
              )

              gConApp.mInstance.requestQueue.add(jsonRequest)
          } else {
              createToast(getString(R.string.check_internet_connection))
              setupError()
          }
      }

  }


  /**
   * When playing, removes the offline click toast and restores focus so the field accepts typing.
   * Otherwise it makes the field unfocusable, so a tap shows the offline toast instead of the
   * keyboard, and disables send.
   */
  private fun setPlaying(playing: Boolean) {
    if(playing) {
      message_text.setOnClickListener(null)
      message_text.isFocusable = true
      message_text.isFocusableInTouchMode = true
      send.isEnabled = true
      message_text.hint = getString(R.string.type_your_question)
    } else {
      message_text.isFocusable = false
      message_text.hint = getString(R.string.toast_live_questions_offline)
      message_text.setOnClickListener {
        createToast(getString(R.string.toast_live_questions_offline))
      }
      send.isEnabled = false
    }
  }

  /**
   * Replaces all rows with one placeholder whose only assigned field is type, so the adapter
   * renders it with the placeholder layout and the connection message.
   */
  private fun setupError(){
    questionsList.clear()
    LiveObj().apply {
      type = "error"
      questionsList.add(this)
    }
    adapter.notifyDataSetChanged()
  }

  private fun hideSoftKeyboard(v: View) {
    // The lookup is cast with as?, so a missing manager skips hiding instead of throwing.
    val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(v.windowToken, 0)
  }

  /**
   * Uses the same single-placeholder pattern as setupError, but the "empty" type makes the adapter
   * show the no-questions text.
   */
  private fun setupEmpty(){
    questionsList.clear()
    LiveObj().apply {
      type = "empty"
      questionsList.add(this)
    }
    adapter.notifyDataSetChanged()
  }

  /**
   * Clears needUpdate before the default back handling, matching the Home navigation path.
   */
  override fun onBackPressed() {
    gConApp.needUpdate = false
    super.onBackPressed()
  }
}
