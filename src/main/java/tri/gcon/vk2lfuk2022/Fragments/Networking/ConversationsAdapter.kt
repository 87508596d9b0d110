/*
 * Shows a list of ConversationsObj entries in a RecyclerView, picking a layout for each entry from
 * its type field. getItemViewType passes that type to onCreateViewHolder, which inflates either a
 * plain message layout or a conversation layout. onBindViewHolder then uses the holder's view type
 * to pick a binder. A conversation row is built as a NetworkingConversationRow inside the root
 * box, and tapping it calls the activity's startMessages with the entry's id.
 */
package tri.gcon.vk2lfuk2022.Fragments.Networking

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.NetworkingConversationRow

class ConversationsAdapter(
    private val items: List<ConversationsObj>,
    val context : Context,
    val activity: Networking,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    class ViewHolderMessage(view : View) : RecyclerView.ViewHolder(view) {
        var title = view.findViewById<TextView>(rs2022.R.id.text)
    }

    class ViewHolderConversation(view: View) : RecyclerView.ViewHolder(view) {
        var rootBox = view.findViewById<LinearLayout>(rs2022.R.id.root_box)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType== ConversationsObj.MESSAGE){
            val view = LayoutInflater.from(context).inflate(R.layout.search_nothing, parent, false)
            return ViewHolderMessage(view)
        } else if(viewType==ConversationsObj.CONVERSATION){
            val view = LayoutInflater.from(context).inflate(R.layout.conversation_item, parent, false)
            return ViewHolderConversation(view)
        }

        else {
            // Any type other than CONVERSATION or MESSAGE falls back to the message layout, but
            // onBindViewHolder binds neither branch for it, so the row keeps the layout's own
            // text.
            val view = LayoutInflater.from(context).inflate(R.layout.search_nothing, parent, false)
            return ViewHolderMessage(view)
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int) {
        val viewType = holder.itemViewType
        if(viewType== ConversationsObj.MESSAGE){
            initLayoutMessage(holder as ViewHolderMessage, listPosition)
        } else if(viewType==ConversationsObj.CONVERSATION){
            initLayoutConversation(holder as ViewHolderConversation, listPosition)
        }
    }

    private fun initLayoutMessage(holder: ViewHolderMessage, position: Int) {
        val obj : ConversationsObj = items[position]
        holder.title.text = obj.message
    }

    private fun initLayoutConversation(holder: ViewHolderConversation, position: Int) {
        val obj : ConversationsObj = items[position]
        // Recycled holders still contain the row added at an earlier bind, so without clearing,
        // rows would pile up in one item.
        holder.rootBox.removeAllViews()

        val participant = Participant()
        // The id must be a decimal integer; the default empty id makes toInt throw
        // NumberFormatException.
        participant.id = obj.id.toInt()
        participant.firstname = obj.name

        val item = NetworkingConversationRow(
            context,
            participant,
            obj.message,
            obj.new_message
        )
        // The listener is replaced on every bind so that it captures this position's participant;
        // the id was set just above, so the non-null assertion holds.
        holder.itemView.setOnClickListener {
            activity.startMessages(participant.id!!)
        }


        holder.rootBox.addView(item)
    }

}
