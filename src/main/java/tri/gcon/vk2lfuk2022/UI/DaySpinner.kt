/*
 * A Spinner subclass that, on construction, inflates a day-spinner layout, tints the inner
 * spinner's background with the app's main color and sets its popup background drawable.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.widget.Spinner
import androidx.core.content.ContextCompat
import tri.gcon.vk2lfuk2022.R

open class DaySpinner(context: Context) : Spinner(context) {
    private var realSpinner: Spinner? = null

    init {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(R.layout.spinner_day_layout, this, false)
        realSpinner = view.findViewById<Spinner>(R.id.spinner)

        // SRC_ATOP paints the color only over the background's existing pixels, so the drawable
        // keeps its shape.
        realSpinner!!.background.setColorFilter(ContextCompat.getColor(context, R.color.mainColor), PorterDuff.Mode.SRC_ATOP)


        realSpinner!!.setPopupBackgroundDrawable(context.getDrawable(R.drawable.spinner_day_background))


    }
}
