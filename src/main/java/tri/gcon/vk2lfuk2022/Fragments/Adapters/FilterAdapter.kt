/*
 * Lists every Tag as a checkable row, plus one extra row for sessions without tags, and collects
 * the user's choice into a filter. Checkbox listeners edit savedTags and emptyTag directly while
 * the list is shown. save() then turns that state into gConApp.settings (whether the filter is
 * active, which tags, whether untagged sessions count) and closes the fragment through the
 * Programme activity.
 */
package tri.gcon.vk2lfuk2022.Fragments.Adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmList
import io.realm.RealmResults

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Tag
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.TagView

class FilterAdapter(private val items: RealmResults<Tag>, val context: Context?, private val  savedTags:RealmList<Tag>, private var emptyTag:Boolean) :
    RecyclerView.Adapter<FilterAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        // The extra row is the "without tags" entry; with three tags, positions 0–2 are tags and
        // position 3 is that entry.
        return items.size + 1
    }

    // The last row is the "without tags" entry
    override fun getItemViewType(position: Int): Int {
        // Both types use the same layout, so the type only picks the branch taken in
        // onBindViewHolder.
        return if (position == items.size){
            0
        } else {
            1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mInflater = LayoutInflater.from(context)
        val view = mInflater.inflate(R.layout.filter_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {



        if(holder.itemViewType == 0){
            holder.tagBox.removeAllViews()
            holder.tagName.text = context!!.resources.getString(R.string.without_tags)
            val tagView = TagView(context!!, "EMPTY", "#ECECEC")
            holder.tagBox.addView(tagView)
            // The old listener is detached before isChecked is restored, so binding a recycled
            // holder does not fire it and overwrite emptyTag or another tag's membership.
            holder.checkbox.setOnCheckedChangeListener(null)
            holder.checkbox.isChecked = emptyTag

            // A tap anywhere on the row toggles the checkbox, which then runs the listener set
            // below.
            holder.itemView.setOnClickListener {
                holder.checkbox.toggle()
            }

            holder.checkbox.setOnCheckedChangeListener { _, _ ->
                emptyTag = holder.checkbox.isChecked
            }

        }else{


            val item = items[position]!!
            Log.e("item", item.slug)
            holder.tagBox.removeAllViews()
            holder.tagName.text = item.description
            val tagView = TagView(context!!, item.slug, item.color)
            holder.tagBox.addView(tagView)
            holder.checkbox.setOnCheckedChangeListener(null)
            // The checked state comes from list membership, not from the view, so it survives
            // recycling and scrolling.
            holder.checkbox.isChecked = savedTags.contains(item)

            holder.itemView.setOnClickListener {
                holder.checkbox.toggle()
            }

            // Each change edits savedTags in place; save() later stores that list.
            holder.checkbox.setOnCheckedChangeListener { _, _ ->
                if(holder.checkbox.isChecked){
                    savedTags.add(item)
                }else{
                    savedTags.remove(item)
                }
            }
        }
    }

    fun save(){
        // All tags plus the empty entry selected filters nothing out, so the filter is switched
        // off, just as when nothing is selected; for example, 4 tags with 4 saved and emptyTag
        // true lands here.
        if(savedTags.size == items.size && emptyTag){
            gConApp.settings.activeFilter = false
            (context as Programme).createToast(context.getString(R.string.filter_is_off))
            emptyTag = false
            gConApp.settings.filterTag.clear()
        }else if(savedTags.isEmpty() && !emptyTag){
            gConApp.settings.activeFilter = false
            (context as Programme).createToast(context.getString(R.string.filter_is_off))
            emptyTag = false
            gConApp.settings.filterTag.clear()
        }else{
            gConApp.settings.activeFilter = true
            gConApp.settings.filterTag = savedTags
            (context as Programme).createToast(context.getString(R.string.filter_is_on))
        }

        // This runs after every branch, and both "off" branches reset emptyTag first, so
        // filterWithoutTag is false whenever the filter is off.
        gConApp.settings.filterWithoutTag = emptyTag
        gConApp.needUpdate = false
        (context as Programme).stopFragment()
    }

    /**
     * The three views are looked up once per holder, so binding does not search the view tree
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkbox:CheckBox = view.findViewById(R.id.checkbox)
        val tagBox:LinearLayout = view.findViewById(R.id.tagSlug)
        val tagName:TextView = view.findViewById(R.id.tag_name)

    }
}
