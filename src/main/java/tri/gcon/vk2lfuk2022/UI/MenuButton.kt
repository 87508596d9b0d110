/*
 * A RelativeLayout that places a hidden count bubble in its top-right corner, 4dp from the top and
 * right edges. setAlert shows the bubble with a number, and offAlert hides it again and clears the
 * text.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import tri.gcon.vk2lfuk2022.R

open class MenuButton(context: Context)  : RelativeLayout(context) {
    var alertBox : View

    var alert : TextView
    init {

        var inflater = LayoutInflater.from(context)
        // Inflating with this view as parent, but not attaching, gives the bubble RelativeLayout
        // params, which the cast below relies on.
        alertBox = inflater.inflate(R.layout.aler_buble, this, false)
        val lp: RelativeLayout.LayoutParams = alertBox.getLayoutParams() as RelativeLayout.LayoutParams
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        val margin = convertDPtoPX(4f)
        lp.setMargins(0,margin,margin,0)
        alertBox.visibility = View.GONE
        alert = alertBox.findViewById(R.id.count_notification)


        addView(alertBox)
    }

    fun setAlert(count: Int) {
        // A count of zero or less changes nothing, so a visible bubble keeps its old number until
        // offAlert is called.
        if (count > 0){
            alertBox.visibility = View.VISIBLE
            alert.text = count.toString()
        }
    }

    fun offAlert(){
        alertBox.visibility = View.GONE
        alert.text = ""
    }

    private fun convertDPtoPX(dip:Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()).toInt()
    }
}
