/*
 * Lists networking participants and message rows in a RecyclerView, with each item's type choosing
 * how the row is drawn. PARTICIPANT and PARTICIPANTMODULE items share one holder and layout but
 * bind differently. The first builds a row whose clicks are coordinated through lastItem so that
 * one row stays open; the second builds a row whose click navigates away. MESSAGE items show only
 * their message text.
 */
package tri.gcon.vk2lfuk2022.Fragments.Networking

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.NetworkingParticipantRow

class NetworkingParticipantAdapter(private val items: List<NetworkingParticipantObj>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row most recently clicked among PARTICIPANT rows. It is null until the first click and is
     * never set back to null by this adapter.
     */
    var lastItem: NetworkingParticipantRow? = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    /**
     * Unknown types fall back to the message layout, but onBindViewHolder binds nothing for them,
     * so those rows stay unbound.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == NetworkingParticipantObj.MESSAGE) {
            val view = LayoutInflater.from(context).inflate(R.layout.search_nothing, parent, false)
            return ViewHolderMessage(view)
        }
        if (viewType == NetworkingParticipantObj.PARTICIPANT) {
            val view = LayoutInflater.from(context).inflate(R.layout.networking_participant_item, parent, false)
            return ViewHolderParticipant(view)
        }
        if (viewType == NetworkingParticipantObj.PARTICIPANTMODULE){
            val view = LayoutInflater.from(context).inflate(R.layout.networking_participant_item, parent, false)
            return ViewHolderParticipant(view)
        }

        val view = LayoutInflater.from(context).inflate(R.layout.search_nothing, parent, false)
        return ViewHolderMessage(view)
    }

    /**
     * Both participant types arrive with a ViewHolderParticipant, so the type, not the holder
     * class, chooses the bind method.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int) {
        val type = holder.itemViewType
        if (type == NetworkingParticipantObj.MESSAGE) {
            initLayoutMessage(holder as ViewHolderMessage, listPosition)
        } else if (type == NetworkingParticipantObj.PARTICIPANT) {
            initLayoutParticipant(holder as ViewHolderParticipant, listPosition)
        } else if (type == NetworkingParticipantObj.PARTICIPANTMODULE) {
            initLayoutParticipantModule(holder as ViewHolderParticipant, listPosition)
        }
    }

    class ViewHolderMessage(view: View) : RecyclerView.ViewHolder(view) {
        var title : TextView

        init {
            title = view.findViewById(rs2022.R.id.text)
        }
    }


    class ViewHolderParticipant(view: View) : RecyclerView.ViewHolder(view) {
        var participantBox : LinearLayout

        init {
            participantBox = view.findViewById(rs2022.R.id.participant_row_box)
        }
    }

    private fun initLayoutMessage(holder: ViewHolderMessage, position: Int) {

        val messageObj = items[position]
        holder.title.text = messageObj.message
    }

    /**
     * Builds a Participant from the item and wraps it in a row whose last flag is true, unlike the
     * module variant's false. It relies on the row's own click callback instead of navigation.
     */
    private fun initLayoutParticipant(holder: ViewHolderParticipant, position: Int) {

        var obj = items[position]

        // Clearing stops a recycled holder from keeping its old row next to the new one.
        holder.participantBox.removeAllViews()

        val participant = Participant()
            participant.company = obj.company
            participant.firstname = obj.firstname
            participant.surname = obj.surname
            participant.id = obj.id
            participant.country = obj.country
            participant.participation = obj.participation

        val row = NetworkingParticipantRow(context, participant, true,true)
        holder.itemView.setOnClickListener {

        }
        // Only one row stays expanded: collapse the previously clicked one
        row.setClick {
            // On the first click lastItem is null and nothing is rolled back. Clicking the same
            // row twice calls rollback on that row itself before storing it again.
            if (lastItem != null){
                lastItem!!.rollback()
            }
            lastItem = row
        }
        holder.participantBox.addView(row)
    }

    /**
     * Binds like the MessagesAdapter participant row: a click on the whole item opens the
     * programme screen for "active" participants and participant info for any other value.
     */
    private fun initLayoutParticipantModule(holder: ViewHolderParticipant, position: Int) {

        val participantItem = items[position]

        holder.participantBox.removeAllViews()

        val participant = Participant()
            participant.company = participantItem.company
            participant.firstname = participantItem.firstname
            participant.surname = participantItem.surname
            participant.id = participantItem.id
            participant.country = participantItem.country
            participant.participation = participantItem.participation

        val row = NetworkingParticipantRow(context, participant, true, false)
        holder.itemView.setOnClickListener {

            if (participant.participation == "active") {

                // The intent is built from and started on gConApp.currentActivity rather than the
                // adapter's context, while the else branch still needs context to be a Networking
                // activity.
                val intent = Intent(gConApp.currentActivity, Programme::class.java)
                intent.putExtra("start", "participant")
                intent.putExtra("participant_id", participantItem.id)
                gConApp.currentActivity.startActivity(intent)

            }else{

                (context as Networking).startParticipantInfo(participantItem.id)

            }

        }
        holder.participantBox.addView(row)
    }
}
