/*
 * Open base activity that applies an optional locale override at construction, then sets up Realm,
 * a font, bar colors and a crash handler in onCreate. On resume it may run the startUpdate task,
 * which shows a non-cancelable progress dialog, registers anonymously and runs two update checks.
 * Afterwards the task picks the saved day and, on first start, may open activation. Activation is
 * two dialogs: an email is posted to the login endpoint, then a PIN with the anonymous id, and
 * success replaces the stored User in Realm. Deactivation posts the user's credentials to an
 * unregistration endpoint, deletes the local User and refreshes. The shared gConApp.needUpdate
 * flag is cleared by startActivity and set again by onResume, so the first onResume after a launch
 * from here skips the refresh.
 */
package tri.gcon.vk2lfuk2022.Library

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.messaging.FirebaseMessaging

import io.realm.Realm

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Objects.Day
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.R

open class UpdateActivity : AppCompatActivity() {

    /**
     * Loaded in onCreate; the !! there throws if the font resource cannot be loaded.
     */
    lateinit var typefaceRegular: Typeface
    /**
     * Built once in prepareUpdateDialog and reused: showUpdateDialog only shows or hides it, and
     * onDestroy dismisses it.
     */
    lateinit var updateDialog: Dialog
    /**
     * Assigned only inside showPleaseWaitDialog, so it stays uninitialized until the first call;
     * hidePleaseWaitDialog catches the resulting exception.
     */
    lateinit var pleaseWaitDialog: Dialog

    //Realm
    lateinit var db: Realm

    companion object {
        /**
         * While this still equals its initial value, updateConfig returns early and leaves the
         * configuration alone.
         */
        var dLocale = Locale("")

        /**
         * The JVM name is needed because the property's own setter already compiles to
         * setDLocale(Locale), and a second method with that signature would clash.
         */
        @JvmName("dLocale") fun setDLocale(locale: Locale) { dLocale = locale }

        /**
         * Runs one refresh against the given activity. Because the no-argument member function
         * startUpdate() takes no parameters, every call written startUpdate(this) resolves to this
         * class's constructor.
         */
        class startUpdate(private val context: UpdateActivity): AsyncTask<Void, Void, Boolean>() {
            private var resp: String? = null

            /**
             * Runs on the main thread before doInBackground, so the progress dialog is visible for
             * the whole background run.
             */
            override fun onPreExecute() {
                super.onPreExecute()
                context.showUpdateDialog(show = true)
            }

            /**
             * The Boolean returned is the result of checkHtmlUpdate, the last call; any result of
             * CheckUpdate is not used. If anonymous registration fails, neither check runs and the
             * result is false.
             */
            override fun doInBackground(vararg params: Void?): Boolean {
                return if(UpdateHelper.anonymousRegistration(context)) {
                    Log.e("Update", "JO")
                    UpdateHelper.CheckUpdate(context)
                    UpdateHelper.checkHtmlUpdate(context)
                }else{
                    Log.e("Update", "NE")
                    false
                }
            }

            /**
             * The result is ignored; the dialog is hidden and setDate runs whether the refresh
             * succeeded or not.
             */
            override fun onPostExecute(result: Boolean) {
                context.showUpdateDialog(show = false)
                context.setDate()
                if (gConApp.settings.activation) {
                    // The default of true makes a missing key count as a first start. The flag is
                    // written as false before startActivation is called, so the dialog opens only
                    // once. The !! on anonymouse throws if the user has no value for it.
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("firstStart", true)) {
                        if (gConApp.settings.user != null) {
                            if (gConApp.settings.user!!.anonymouse!!) {
                                val preferences = PreferenceManager.getDefaultSharedPreferences(context).edit()
                                preferences.putBoolean("firstStart", false)
                                // commit writes synchronously, so the flag is stored before the
                                // activation dialog appears.
                                preferences.commit()
                                context.startActivation()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * applyOverrideConfiguration works only before the wrapper's resources are first used. For
     * that reason it is called from the init block, which runs at construction, before the base
     * context is attached and before onCreate.
     */
    fun updateConfig(wrapper: ContextThemeWrapper) {
        if (dLocale == Locale("")) return
        Locale.setDefault(dLocale)
        val config = Configuration()
        config.setLocale(dLocale)
        wrapper.applyOverrideConfiguration(config)
    }

    init {
        updateConfig(this)
    }

    /**
     * The order matters: the Realm instance and the update dialog must exist before onResume,
     * which may start the refresh task.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        updateAndroidSecurityProvider() //Update Security Provider implicitly

        prepareUpdateDialog()

        db = Realm.getDefaultInstance()

        typefaceRegular = ResourcesCompat.getFont(this, R.font.tit)!!

        setupBackgroundColors()

        // This replaces the process-wide default handler, and each UpdateActivity created here
        // installs a new one pointing at Home.
        Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this, Home::class.java))
    }

    /**
     * Any failure is swallowed, so onCreate continues with the device's existing security
     * provider.
     */
    fun updateAndroidSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(this)
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * The two !! operators throw if no user is saved or if its anonymouse value is null. A false
     * return tells the caller that activation was opened instead.
     */
    fun checkActivation(): Boolean {
        val user = gConApp.settings.getSavedUser()
        return if (!user!!.anonymouse!!) {
            true
        } else {
            startActivation()
            false
        }
    }

    /**
     * No closes the dialog. Yes posts user_id and user_password to the unregistration endpoint. If
     * Realm holds no User, Yes does nothing and the dialog stays open.
     */
    fun startDeactivation() {
        val deactivationDialog = Dialog(this, R.style.ActivationDialog)
        deactivationDialog.setCancelable(false)
        val layout: View =
            LayoutInflater.from(this).inflate(R.layout.de_activation_dialog, null)
        deactivationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (deactivationDialog.window != null) deactivationDialog.window!!.setBackgroundDrawableResource(
            android.R.color.transparent
        )
        deactivationDialog.setContentView(layout)

        deactivationDialog.findViewById<LinearLayout>(rs2022.R.id.no_button)
            .setOnClickListener { deactivationDialog.dismiss() }

        deactivationDialog.findViewById<LinearLayout>(rs2022.R.id.yes_button).setOnClickListener {
            val user: User? = db.where(User::class.java).findFirst()
            val urlJsonObj = gConApp.settings.SERVER_URL() + "unregistration"
            if (user != null) {
                val jsonRequest = JSONObject()
                jsonRequest.put("user_id", user.id)
                jsonRequest.put("user_password", user.password)
                // prepare the Request
                val request =
                    JsonObjectRequest(Request.Method.POST,
                        urlJsonObj, jsonRequest,
                        Response.Listener { response ->
                            hidePleaseWaitDialog()
                            // The local User is deleted inside a transaction because Realm forbids
                            // writes outside one.
                            db.beginTransaction()
                            user.deleteFromRealm()
                            db.commitTransaction()

                            // The refresh starts before goToHome finishes this activity, so the
                            // task's dialog and setDate calls run against this instance.
                            startUpdate(this).execute()

                            goToHome()
                        },
                        Response.ErrorListener {
                            hidePleaseWaitDialog()
                            createToast(getString(R.string.check_internet_connection))
                        }
                    )
                gConApp.mInstance.requestQueue.add(request)
                // The please-wait dialog closes on its own after 5 seconds, even if the request is
                // still pending.
                showPleaseWaitDialog()
            }
        }

        deactivationDialog.show()
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing Home to the front and removes activities above
     * it. Going through the overridden startActivity also clears needUpdate.
     */
    fun goToHome() {
        val intent = Intent(this, Home::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is set so Home starts in a new task. exit(0) then ends the process
     * right after the launch request.
     */
    fun restartApp() {
        val intent = Intent(this@UpdateActivity, Home::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        if (this is Activity) {
            finish()
        }
        Runtime.getRuntime().exit(0)
    }

    fun startActivation() {
        // This local Realm instance hides the db field, so this method works even if onCreate has
        // not assigned db yet.
        val db = Realm.getDefaultInstance()
        val user = db.where(User::class.java).findFirst()
        if (user != null) {
            val activationDialog = Dialog(this, R.style.ActivationDialog)
            activationDialog.setCancelable(false)
            val layout: View =
                LayoutInflater.from(this).inflate(R.layout.activation_dialog, null)
            activationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (activationDialog.window != null) activationDialog.window!!.setBackgroundDrawableResource(
                android.R.color.transparent
            )
            activationDialog.setContentView(layout)

            activationDialog.findViewById<LinearLayout>(rs2022.R.id.close_button)
                .setOnClickListener { activationDialog.dismiss() }

            // The email variation switches the soft keyboard to its email layout.
            activationDialog.findViewById<EditText>(rs2022.R.id.input).inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

            activationDialog.findViewById<LinearLayout>(rs2022.R.id.next_button)
                .setOnClickListener {
                    if (activationDialog.findViewById<EditText>(rs2022.R.id.input).text.length > 4) {
                        val v = activationDialog.findViewById<EditText>(rs2022.R.id.input)
                        v.hideKeyboard()
                        // The form is hidden and the spinner shown while the request runs. Both
                        // failure paths in verifyEmail undo this.
                        activationDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility =
                            View.INVISIBLE
                        activationDialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility =
                            View.VISIBLE
                        verifyEmail(activationDialog, user!!.id.toString())
                    } else {
                        createToast(getString(R.string.input_email))
                    }
                }

            activationDialog.show()
        } else {
            createToast(getString(R.string.check_internet_connection))
        }
    }

    /**
     * Only the email is sent. On found=true the first dialog is hidden, not dismissed, and the PIN
     * dialog opens with the same email and anonymous id.
     */
    private fun verifyEmail(activationDialog: Dialog, userId: String) {
        // check server data for authentication
        val urlJsonObj = gConApp.settings.SERVER_URL() + "login"

        val jsonRequest = JSONObject()
        val email = activationDialog.findViewById<EditText>(rs2022.R.id.input).text.toString()
        jsonRequest.put("email", email)

        // prepare the Request
        val request =
            JsonObjectRequest(Request.Method.POST,
                urlJsonObj, jsonRequest,
                Response.Listener { response ->
                    Log.e("Response", response.toString())
                    if (response.getBoolean("found")) {
                        activationDialog.hide();
                        openSecondStep(email,userId)
                    } else {
                        activationDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility =
                            View.VISIBLE
                        activationDialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility =
                            View.GONE
                        createToast(getString(R.string.email_not_registered))
                    }
                },
                Response.ErrorListener {
                    activationDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility =
                        View.VISIBLE
                    activationDialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility =
                        View.GONE
                    createToast(getString(R.string.check_internet_connection))
                }
            )
        gConApp.mInstance.requestQueue.add(request)
    }

    /**
     * The same login endpoint is called, now also with anonymous_id and the typed PIN as password.
     * On success the server's id and hash become the new non-anonymous User.
     */
    private fun verifyPIN(pinDialog: Dialog, email:String, userId: String) {
        // check server data for authentication
        val urlJsonObj = gConApp.settings.SERVER_URL() + "login"

        val jsonRequest = JSONObject()
        jsonRequest.put("email", email)
        jsonRequest.put("anonymous_id", userId)
        jsonRequest.put("password", pinDialog.findViewById<EditText>(rs2022.R.id.input).text.toString())

        // prepare the Request
        val request =
            JsonObjectRequest(Request.Method.POST,
                urlJsonObj, jsonRequest,
                Response.Listener { response ->
                    if (response.getBoolean("found")) {
                        pinDialog.dismiss()
                        val hash = response.getString("hash")
                        val id = response.getInt("id")
                        val oldUser = db.where(User::class.java).findFirst()
                        val user = User()
                        user.id = id
                        user.password = hash
                        user.anonymouse = false
                        // The user counts as active only when a Participant with the same id has
                        // participation equal to "active".
                        user.isActive = db.where(Participant::class.java).equalTo("id", id).equalTo("participation", "active").findFirst() != null
                        gConApp.settings.user = user
                        db.beginTransaction()
                        // oldUser must exist, or !! throws. The delete and insert share one
                        // transaction, so the stored User is replaced in a single commit.
                        oldUser!!.deleteFromRealm()
                        db.insertOrUpdate(user)
                        db.commitTransaction()
                        goToHome()
                    } else {
                        pinDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility = View.VISIBLE
                        pinDialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility = View.GONE
                        createToast(getString(R.string.wrong_pin))
                    }
                },
                Response.ErrorListener {
                    pinDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body).visibility =
                        View.VISIBLE
                    pinDialog.findViewById<ProgressBar>(rs2022.R.id.processing).visibility =
                        View.GONE
                    createToast(getString(R.string.check_internet_connection))
                }
            )
        gConApp.mInstance.requestQueue.add(request)
    }

    /**
     * Reuses the activation_dialog layout but switches it to a numeric PIN field with new title,
     * hint, button text and icons. No length check is made before verifyPIN.
     */
    private fun openSecondStep(email: String, userId: String) {
        val activationDialog = Dialog(this, R.style.ActivationDialog)
        activationDialog.setCancelable(false)
        val layout: View =
            LayoutInflater.from(this).inflate(R.layout.activation_dialog, null)
        activationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (activationDialog.window != null) activationDialog.window!!.setBackgroundDrawableResource(
            android.R.color.transparent
        )
        activationDialog.setContentView(layout)

        activationDialog.findViewById<EditText>(rs2022.R.id.input).inputType =
            InputType.TYPE_CLASS_NUMBER
        activationDialog.findViewById<TextView>(rs2022.R.id.title).text =
            getString(R.string.input_pin)
        activationDialog.findViewById<EditText>(rs2022.R.id.input).hint =
            getString(R.string.input_pin_from_email)
        activationDialog.findViewById<TextView>(rs2022.R.id.next_text).text =
            getString(R.string.login)
        activationDialog.findViewById<ImageView>(rs2022.R.id.next_icon)
            .setImageDrawable(getDrawable(R.drawable.iconconfirm))
        activationDialog.findViewById<ImageView>(rs2022.R.id.mailico)
            .setImageDrawable(getDrawable(R.drawable.iconkey))

        activationDialog.findViewById<LinearLayout>(rs2022.R.id.close_button)
            .setOnClickListener { activationDialog.dismiss() }

        activationDialog.findViewById<LinearLayout>(rs2022.R.id.next_button)
            .setOnClickListener {
                verifyPIN(activationDialog,email,userId)
            }

        activationDialog.show()
    }

    /**
     * Uses the view's own window token. Flag 0 hides the keyboard however it was opened.
     */
    fun View.hideKeyboard() {
        val imm: InputMethodManager = context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    fun startUpdate() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog's window from outliving the activity.
        updateDialog.dismiss()
    }

    private fun setupBackgroundColors() {
        val window = this.window
        window.statusBarColor = getColor(R.color.top_color)
        window.navigationBarColor = getColor(R.color.top_color)
    }

    override fun onResume() {
        super.onResume()
        // The token arrives asynchronously and is stored only when it is non-null, so
        // gConApp.token may still be unset just after this returns.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { string ->
            if (string != null) {
                gConApp.token = string
            }
        }

        // The check comes before the reset, so the refresh is skipped only when startActivity
        // cleared the flag since the last onResume.
        if (gConApp.needUpdate) {
            startUpdate(this).execute()
        }
        gConApp.needUpdate = true
        gConApp.currentActivity = this
    }

    /**
     * FLAG_DIM_BEHIND is cleared and the background made transparent, so only the progress layout
     * shows over the screen.
     */
    private fun prepareUpdateDialog() {
        updateDialog = Dialog(this)
        updateDialog.setCancelable(false)
        val layout: View =
            LayoutInflater.from(this).inflate(R.layout.progress_bar_update, null)
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (updateDialog.window != null) updateDialog.window!!.setBackgroundDrawableResource(
            android.R.color.transparent
        )
        if (updateDialog.window != null) updateDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        updateDialog.setContentView(layout)
    }

    /**
     * Each call builds a new dialog and replaces the field, so hidePleaseWaitDialog dismisses only
     * the one created last. Handler() binds to the calling thread's looper, which is the main
     * thread for the callers in this class.
     */
    fun showPleaseWaitDialog() {
        pleaseWaitDialog = Dialog(this)
        pleaseWaitDialog.setCancelable(false)
        val layout: View =
            LayoutInflater.from(this).inflate(R.layout.progress_bar_update, null)
        pleaseWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (pleaseWaitDialog.window != null) pleaseWaitDialog.window!!.setBackgroundDrawableResource(
            android.R.color.transparent
        )
        if (pleaseWaitDialog.window != null) pleaseWaitDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        layout.findViewById<TextView>(rs2022.R.id.title).text = getString(R.string.please_wait)
        layout.findViewById<TextView>(rs2022.R.id.title).visibility = View.VISIBLE
        pleaseWaitDialog.setContentView(layout)
        pleaseWaitDialog.show()
        try {
            val handler = Handler()
            val runnable = {
                hidePleaseWaitDialog()
            }
            handler.postDelayed(runnable, 5000)
        } catch (e: Exception) {
            Log.e("Error", "UpdateActivity 350")
        }
    }

    fun hidePleaseWaitDialog() {
        // The catch also covers calls made before showPleaseWaitDialog, when the lateinit field is
        // still uninitialized.
        try {
            pleaseWaitDialog.dismiss()
        } catch (e: Exception) {
            Log.e("Error", "UpdateActivity 358")
        }

    }

    //Funkcia spusti dialog upozornujuci na update na serveri
    fun showUpdateDialog(show: Boolean) {
        try {
            // hide keeps the dialog so it can be shown again later, and dismiss is left to
            // onDestroy.
            if (show) updateDialog.show() else updateDialog.hide()
        } catch (e: Exception) {
            Log.e("Dialog Error 81", e.toString())
        }
    }

    /**
     * A savedDay is chosen only once. It is the Day whose formatString matches today's formatted
     * date; otherwise the first stored Day is used; if Realm holds no days, it stays null.
     */
    private fun setDate() {
        if (gConApp.settings.savedDay == null) {
            val db = Realm.getDefaultInstance()
            val sdf = SimpleDateFormat("dd.MM.yyy")
            val currentDate = sdf.format(Date())
            val days = db.where(Day::class.java).findAll()
            var day: Day? = null
            for (day1: Day in days) {
                if (currentDate == day1.formatString()) {
                    day = day1
                    break
                }
            }
            if (day == null && days.size > 0) {
                day = days.first()
            }
            gConApp.settings.savedDay = day
        }

        // When no filter date is set yet, the current moment is used.
        if (gConApp.settings.filterDate == null) {
            gConApp.settings.filterDate = Date()
        }
    }

    /**
     * Every launch from this activity, including goToHome and restartApp, clears the shared flag
     * before delegating to the framework.
     */
    override fun startActivity(intent: Intent) {
        gConApp.needUpdate = false
        super.startActivity(intent)
    }

    /**
     * toInt truncates. For example, at density 2.625, 3 dp gives 7.875 and becomes 7, while dpToPx
     * rounds the same value to 8.
     */
    fun convertDPtoPX(dip: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip,
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Both this extension and the member above would compile to convertDPtoPX(float), so a
     * distinct JVM name is required.
     */
    @JvmName("floatDPtoPX") fun Float.convertDPtoPX(): Int = convertDPtoPX(this)

    /**
     * A dialog styled as a toast. It is non-cancelable, so the back key does not close it, and it
     * closes itself after 2000 ms.
     */
    fun createToast(text: String) {
        val toastDialog = Dialog(this, R.style.ActivationDialog)
        toastDialog.setCancelable(false)
        val layout: View =
            LayoutInflater.from(this).inflate(R.layout.toast_dialog, null)
        toastDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (toastDialog.window != null) toastDialog.window!!.setBackgroundDrawableResource(
            android.R.color.transparent
        )
        toastDialog.setContentView(layout)

        layout.findViewById<TextView>(rs2022.R.id.message).text = text

        toastDialog.show()

        val handler = Handler()
        val r = Runnable {
            toastDialog.dismiss()
        }

        // Removing the pending runnable on any dismissal means the timer never fires against a
        // dialog that is already closed.
        toastDialog.setOnDismissListener { handler.removeCallbacks(r) }

        handler.postDelayed(r, 2000)
    }

    /**
     * Reads obrazek1.jpeg from the app's internal files directory. createFromPath returns null
     * when the file is missing or cannot be decoded, which clears the background. The current
     * layout must contain a view with the body id.
     */
    fun changeBg() {
        val file = File(getApplicationContext().getFilesDir().absolutePath + "/obrazek1.jpeg")
        findViewById<RelativeLayout>(rs2022.R.id.body).background = Drawable.createFromPath(file.absolutePath)
    }

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 2.625 is 26.25, which rounds to
     * 26.
     */
    fun dpToPx(dp: Int): Int {
        return Math.round(dp * this.resources.displayMetrics.density);
    }
}
