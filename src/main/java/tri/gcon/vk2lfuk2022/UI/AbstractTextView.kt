/*
 * Wraps one inflated text layout in a LinearLayout and fills its text field with the string passed
 * to the constructor.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import tri.gcon.vk2lfuk2022.R

class AbstractTextView (context: Context, text: String): LinearLayout(context) {
    init {
        val view = View.inflate(context, R.layout.abstract_text_view, null)
        view.findViewById<TextView>(R.id.abstract_text).text = text
        addView(view)
    }
}
