/*
 * Shows one discussion thread in a RecyclerView: the opening post, its replies, and a message row
 * for anything else. Items of type "main" use replies_main_item and "replies" use replies_item.
 * Any other type falls back to news_item_empty and shows the connection message. The numbers 0, 1
 * and 2 chosen in getItemViewType must match the inflation branches in onCreateViewHolder.
 * onBindViewHolder checks the type string again to cast the holder, so all three methods must
 * agree on the same type strings.
 */
package tri.gcon.vk2lfuk2022.Activities.Discussion

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tri.gcon.vk2lfuk2022.R

class DiscussionInfoAdapter(private val items: List<RepliesObj>, val context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holder for a reply row; lastline is the separator drawn under it.
     */
    class ViewHolderReplies(view: View) : RecyclerView.ViewHolder(view) {
        val rootBox: LinearLayout = view.findViewById(R.id.replies_root_box)
        val time: TextView = view.findViewById(R.id.discussion_time)
        val text: TextView = view.findViewById(R.id.discussion_text)
        val participant: TextView = view.findViewById(R.id.participant_name)
        val lastline: View = view.findViewById(R.id.discussion_lastline)
    }

    /**
     * Holder for the opening post shown at the top of the thread.
     */
    class ViewHolderMain(view: View) : RecyclerView.ViewHolder(view) {
        val rootBox: RelativeLayout = view.findViewById(R.id.main_root_box)
        val time: TextView = view.findViewById(R.id.discussion_main_time)
        val text: TextView = view.findViewById(R.id.discussion_main_text)
        val participant: TextView = view.findViewById(R.id.participant_name)
    }

    class ViewHolderEmpty(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.empty_text)
    }

    var error = false

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // For example, items of types [main, replies, replies] give view types 0, 1, 1.
        return when (item.type) {
            "main" -> {
                0
            }
            "replies" -> {
                1
            }
            else -> {
                2
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view: View = LayoutInflater.from(context).inflate(R.layout.replies_main_item, parent, false)
                ViewHolderMain(view)
            }
            1 -> {
                val view: View = LayoutInflater.from(context).inflate(R.layout.replies_item, parent, false)
                ViewHolderReplies(view)
            }
            else -> {
                val view: View = LayoutInflater.from(context).inflate(R.layout.news_item_empty, parent, false)
                ViewHolderEmpty(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemReplies = items[position]
        // Uses the same strings as getItemViewType, so each cast matches the holder created for
        // that view type.
        when (itemReplies.type) {
            "main" ->  {
                initMain(holder as ViewHolderMain, itemReplies)
            }
            "replies" ->  {
                initReplies(holder as ViewHolderReplies, itemReplies, position)
            }
            else -> {
                // Every type other than "main" and "replies" lands here and shows the connection
                // message, whatever the type says.
                initError(holder as ViewHolderEmpty)
            }
        }
    }

    private fun initReplies(holder: ViewHolderReplies, itemReplies: RepliesObj, position: Int){
        holder.text.text = itemReplies.text
        holder.participant.text = itemReplies.participantName
        holder.time.text = itemReplies.time
        // The last reply has no separator line below it
        if (position == itemCount - 1) {
            holder.lastline.visibility = View.GONE
        } else {
            // Holders are recycled, so the line must be shown again explicitly; otherwise a holder
            // that was once last would keep it hidden at a new position.
            holder.lastline.visibility = View.VISIBLE
        }
    }

    private fun initMain(holder: ViewHolderMain, itemReplies: RepliesObj){
        holder.text.text = itemReplies.text
        holder.participant.text = itemReplies.participantName
        holder.time.text = itemReplies.time
    }

    private fun initError(holder: ViewHolderEmpty){
        // The non-null assertion throws if the adapter was built with a null context.
        holder.text.text = context!!.getString(R.string.check_internet_connection)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
