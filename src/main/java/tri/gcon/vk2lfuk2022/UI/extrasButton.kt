/*
 * Wraps an inflated extras_button layout as one labelled option row. The click listener goes on
 * the inner base layout. The last row's separator is made invisible, keeping its space, so a list
 * of options ends without a trailing line.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import tri.gcon.vk2lfuk2022.R

// View class used to present options
class extrasButton(context: Context, label : String, onClick: View.OnClickListener, isLast : Boolean) : LinearLayout(context){
    var view: View = View.inflate(this.context, R.layout.extras_button, null)
    init {
        view.findViewById<TextView>(rs2022.R.id.extras_text).text = label
        if (isLast) { view.findViewById<View>(rs2022.R.id.separator1).visibility = INVISIBLE }
        view.findViewById<LinearLayout>(rs2022.R.id.base).setOnClickListener(onClick)
        addView(view)
    }

    private fun dpToPx(dp: Int): Int {
        return Math.round(dp * resources.displayMetrics.density)
    }
}
