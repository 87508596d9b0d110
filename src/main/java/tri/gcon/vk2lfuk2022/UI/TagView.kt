/*
 * Draws one tag as a rounded label filled with the given color, with white bold text, and margin
 * and padding given in dp and converted to pixels. Clicking any tag opens a dialog listing every
 * Tag stored in Realm, sorted by its order field. Each entry shows the same styled label next to
 * that tag's description. One legend row is inflated per tag into the dialog's tag_box, and the
 * last row's separator is hidden.
 */
package tri.gcon.vk2lfuk2022.UI

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import io.realm.Realm
import tri.gcon.vk2lfuk2022.Objects.Tag
import tri.gcon.vk2lfuk2022.R

// View class used to display Session tags
open class TagView(context : Context, text: String, color : String) : TextView(context) {
    init {
        // mutate() gives this view its own drawable state, so setColor recolors only this tag and
        // not other views that use tag_shape; color must be a string Color.parseColor accepts,
        // such as "#RRGGBB", or it throws.
        var gd = context.getDrawable(R.drawable.tag_shape)?.mutate() as GradientDrawable?
        gd!!.setColor(Color.parseColor(color))
        background = gd
        setText(text)
        setTextColor(Color.WHITE)
        setTypeface(ResourcesCompat.getFont(context, R.font.tit_bold))
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Only a 7dp left margin is set, so tags placed side by side are spaced on one side only.
        lp.setMargins(getPXfromDP(7f), 0, 0, 0)
        layoutParams = lp
        gravity = Gravity.CENTER_VERTICAL
        setPadding(getPXfromDP(5f), getPXfromDP(2f), getPXfromDP(5f), getPXfromDP(2f))
        // If clicked, open a dialog with a legend of all possible tags (taken from Realm)
        setOnClickListener{ onClick() }

    }
    fun onClick(){
        // Reads all Tag objects from the default Realm, ascending by their order field, so the
        // legend follows that order.
        val tags=Realm.getDefaultInstance().where(
            Tag ::class.java).sort("order").findAll()
        val dialog = Dialog(context)
        val tagLegend=LayoutInflater.from(context)
            .inflate(R.layout.dialog_tags_legend, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(tagLegend)
        val closeButton:TextView =dialog.findViewById(rs2022.R.id.close_dialog)
        closeButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setOnCancelListener {
            dialog.dismiss()
        }

        // Builds one legend row per tag; with 3 tags, i runs 0..2 and only the row for i=2 loses
        // its separator.
        for (i in 0 until tags.size){
            val row=LinearLayout(context)
            val rowLp=LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            rowLp.setMargins(getPXfromDP(7f),getPXfromDP(7f),0,0)
            val rowView=LayoutInflater.from(context)
                .inflate(R.layout.tags_legend_view, null)
            row.layoutParams=rowLp
            val tag:Tag?=tags[i]
            val tagView=TextView(context)
            // Same styling as the init block, repeated here because the legend uses plain
            // TextViews rather than TagView.
            var gd = context.getDrawable(R.drawable.tag_shape)?.mutate() as GradientDrawable?
            gd!!.setColor(Color.parseColor(tag!!.color))
            tagView.background = gd
            tagView.text=tag.slug
            tagView.setTextColor(Color.WHITE)

            val font=ResourcesCompat.getFont(context, R.font.tit_bold)
            tagView.typeface =font
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(getPXfromDP(7f), 0, 0, 0)
            tagView.layoutParams = lp
            tagView.gravity = Gravity.CENTER_VERTICAL
            tagView.setPadding(getPXfromDP(5f), getPXfromDP(2f), getPXfromDP(5f), getPXfromDP(2f))
            val description=TextView(context)
            description.setTextColor(ContextCompat.getColor(context, R.color.textColor))
            description.typeface=font
            description.text=tag.description
            // description reuses tagView's lp object, so both get the same 7dp left margin, and
            // changing lp changes both.
            description.layoutParams = lp

            row.addView(tagView)
            row.addView(description)

            // The label and description row goes into the inflated rowView's own tag_box, and
            // rowView then goes into the dialog's tag_box.
            rowView.findViewById<LinearLayout>(rs2022.R.id.tag_box).addView(row)
            if (i==tags.size-1){
                rowView.findViewById<View>(rs2022.R.id.separator1).visibility=View.GONE
            }
            dialog.findViewById<LinearLayout>(rs2022.R.id.tag_box).addView(rowView)

        }



        dialog.show()
    }
    /**
     * applyDimension multiplies dp by the display density, and toInt truncates; for example, 5dp
     * at density 2.75 gives 13.75, which becomes 13px.
     */
    fun getPXfromDP(dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        ).toInt()
    }
}
