/*
 * Builds one session block for a timeline. It shows the session's time range and name, derives its
 * pixel width from the session length in minutes times minuteSize, and colors the primary_tag
 * marker. Callers read the computed params through getMyParams and switch the background with
 * setActive or setInactive.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextPaint
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.math.roundToInt
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.R

// View class for timeline sessions. Loads session information and calculates width
class TimelineSession(context: Context, session: Session, minuteSize : Int) : LinearLayout(context) {
    var view: View
    var params : LayoutParams
    init {
        view = View.inflate(this.context, R.layout.timeline_session, null)
        // Uses a default TextPaint, not the TextView's own paint, so this is only a rough width
        // estimate for the check below.
        val measuredWidth = TextPaint().measureText(session.time_from + " - " + session.time_to)
        Log.e("TextWidth", measuredWidth.toString())
        view.findViewById<TextView>(rs2022.R.id.session_time).text =
            session.time_from + " - " + session.time_to

        view.findViewById<TextView>(rs2022.R.id.session_name).text = session.name
        val simpleDateFormat = SimpleDateFormat("HH:mm")
        // Both times are parsed as "HH:mm", so their difference is the duration in milliseconds.
        val startTime = simpleDateFormat.parse(session.time_from).time
        val length = simpleDateFormat.parse(session.time_to).time - startTime
        // Example: 09:00 to 10:30 is 5,400,000 ms, which is 90 minutes, and at minuteSize 4 that
        // gives 360px.
        val pixelWidth = ((length/60000)*minuteSize).toInt()

        params = LayoutParams(pixelWidth,  dpToPx(80))
        Log.e("Width", params.width.toString())
        layoutParams = params
        // If the block is too narrow for about four times the estimated text width, the time range
        // is replaced by "...".
        if((measuredWidth * 4).toInt() > pixelWidth){
            view.findViewById<TextView>(rs2022.R.id.session_time).text = "..."
        }

        val primaryTag = view.findViewById<View>(rs2022.R.id.primary_tag)
        // mutate() keeps this marker's color separate from other sessions that share the same
        // drawable.
        var gd = primaryTag.background?.mutate() as GradientDrawable?
        if (session.primaryTag == null){
            gd!!.setColor(context.getColor(R.color.item_border));
        }
        else{
            gd!!.setColor(Color.parseColor(session.primaryTag!!.color));
        }
        this.addView(view)

    }
    fun getMyParams() : LayoutParams{
        return params
    }
    fun setInactive(){
        view.background = context.getDrawable(R.drawable.item_shape_inactive)
    }
    fun setActive(){
        view.background = context.getDrawable(R.drawable.item_shape)
    }
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).roundToInt()
    }
}
