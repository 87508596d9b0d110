/*
 * Shows a mixed list of NetworkingMessage items in a RecyclerView, choosing one of four row
 * layouts from each item's type field. getItemViewType hands that type to RecyclerView, which
 * passes it to onCreateViewHolder to inflate the matching holder and then to onBindViewHolder,
 * which routes the holder to the initLayout method for that type. Text rows copy text and time
 * straight into their views. Participant rows are rebuilt as a NetworkingParticipantRow whose
 * click opens either the programme screen or participant details.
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
import tri.gcon.vk2lfuk2022.Objects.NetworkingMessage
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.NetworkingParticipantRow

/**
 * items is read by RecyclerView position in every bind, so its order is the display order.
 */
class MessagesAdapter(private val items: List<NetworkingMessage>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The item's type doubles as the view type, so items with equal types share recycled holders;
     * for example, two INCOME items can reuse one ViewHolderIncome.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    /**
     * Checks MESSAGE, INCOME and OUTCOME in turn; any other value, PARTICIPANT included, falls
     * through to the participant layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == NetworkingMessage.MESSAGE) {
            val view = LayoutInflater.from(context).inflate(R.layout.search_nothing, parent, false)
            return ViewHolderMessage(view)
        }
        if (viewType == NetworkingMessage.INCOME) {
            val view = LayoutInflater.from(context).inflate(R.layout.networking_chat_row_left, parent, false)
            return ViewHolderIncome(view)
        }
        if (viewType == NetworkingMessage.OUTCOME) {
            val view = LayoutInflater.from(context).inflate(R.layout.networking_chat_row_right, parent, false)
            return ViewHolderOutcome(view)
        }
        val view = LayoutInflater.from(context).inflate(R.layout.networking_participant_item, parent, false)
        return ViewHolderParticipant(view)
    }

    /**
     * The holder's view type is the one it was created for, so each cast matches what
     * onCreateViewHolder returned. A type outside the four named constants gets a participant
     * holder there but is bound to nothing here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int) {
        val type = holder.itemViewType
        if (type == NetworkingMessage.MESSAGE) {
            initLayoutMessage(holder as ViewHolderMessage, listPosition)
        } else if (type == NetworkingMessage.PARTICIPANT) {
            initLayoutParticipant(holder as ViewHolderParticipant, listPosition)
        } else if (type == NetworkingMessage.INCOME) {
            initLayoutIncome(holder as ViewHolderIncome, listPosition)
        } else if (type == NetworkingMessage.OUTCOME) {
            initLayoutOutcome(holder as ViewHolderOutcome, listPosition)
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

    class ViewHolderIncome(view: View) : RecyclerView.ViewHolder(view) {
        var text : TextView
        var time : TextView

        init {
            text = view.findViewById(rs2022.R.id.left_text)
            time = view.findViewById(rs2022.R.id.left_time)
        }
    }

    class ViewHolderOutcome(view: View) : RecyclerView.ViewHolder(view) {
        var text : TextView
        var time : TextView

        init {
            text = view.findViewById(rs2022.R.id.right_text)
            time = view.findViewById(rs2022.R.id.right_time)
        }
    }

    private fun initLayoutMessage(holder: ViewHolderMessage, position: Int) {

        val messageObj = items[position]
        holder.title.text = messageObj.text
    }

    private fun initLayoutIncome(holder: ViewHolderIncome, position: Int) {

        val messageObj = items[position]

        holder.text.text = messageObj.text
        holder.time.text = messageObj.time
    }

    private fun initLayoutOutcome(holder: ViewHolderOutcome, position: Int) {

        val messageObj = items[position]

        holder.text.text = messageObj.text
        holder.time.text = messageObj.time
    }

    /**
     * Copies the participant fields of the message item into a new Participant and wraps it in a
     * NetworkingParticipantRow, so this item type carries participant data alongside the message
     * fields.
     */
    private fun initLayoutParticipant(holder: ViewHolderParticipant, position: Int) {

        val participantItem = items[position]

        // A recycled holder still contains the row of its previous item; without clearing, rows
        // would pile up in the box.
        holder.participantBox.removeAllViews()

        val participant = Participant()
            participant.company = participantItem.company
            participant.firstname = participantItem.firstname
            participant.surname = participantItem.surname
            participant.id = participantItem.id
            participant.country = participantItem.country
            participant.participation = participantItem.participation

        val row = NetworkingParticipantRow(context, participant, true, false)
        // Set on the whole item view, this replaces any listener left from an earlier bind and
        // reads the participant captured in this bind.
        holder.itemView.setOnClickListener {

            // Only participation exactly equal to "active" opens Programme with start=participant
            // and the id. Every other value, empty included, goes to participant info, which needs
            // context to be a Networking activity.
            if (participant.participation == "active") {

                val intent = Intent(context, Programme::class.java)
                    intent.putExtra("start", "participant")
                    intent.putExtra("participant_id", participantItem.id)
                context.startActivity(intent)

            } else {

                (context as Networking).startParticipantInfo(participantItem.id)

            }

        }
        holder.participantBox.addView(row)
    }
}
