/*
 * Wraps an inflated timeline_line layout that shows a time label at a fixed pixel width, with the
 * height wrapping its content, so labels can be laid out along a timeline.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import tri.gcon.vk2lfuk2022.R

class TimelineLine(context: Context, label : String, width : Int) : LinearLayout(context){
    var view: View
    init {
        view = View.inflate(this.context, R.layout.timeline_line, null)
        val text : TextView = view.findViewById(rs2022.R.id.timeLabel)
        text.text = label
        val par = LayoutParams(width, LayoutParams.WRAP_CONTENT)
        view.layoutParams = par
        addView(view)
    }
    private fun dpToPx(dp: Int): Int {
        return Math.round(dp * resources.displayMetrics.density)
    }
}
