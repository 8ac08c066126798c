/*
 * Renders the registration chat as a RecyclerView list of ChatMessage rows, choosing an incoming
 * or outgoing bubble layout from each message's direction. Lists arrive through submitList, which
 * ListAdapter diffs with MessageDiffUtil. After each committed list, or on scrollToEnd, the
 * adapter smooth-scrolls its attached RecyclerView to the end. Each row's holder fills in text, a
 * progress spinner or a Glide-loaded image according to the message type.
 */
package ru.altavan.app.ui.main.fullRegistration

import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import ru.altavan.app.R

class ChatAdapter: ListAdapter<ChatMessage, ChatAdapter.MessageViewHolder>(MessageDiffUtil()) {
    /**
     * Set in onAttachedToRecyclerView. submitList and scrollToEnd read it, so calling either
     * before the adapter is attached throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * viewType comes from getItemViewType. Any value other than the two constants falls back to
     * the incoming layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        return when (viewType) {
            MESSAGE_TYPE_INCOMING -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_chat_message_incoming, parent, false)
                MessageViewHolder(view)
            }
            MESSAGE_TYPE_OUTGOING -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_chat_message_outgoing, parent, false)
                MessageViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_chat_message_incoming, parent, false)
                MessageViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Maps Incoming to 0 and Outgoing to 1. Both inflated layouts must hold the same view ids that
     * bind looks up, because every holder runs the same bind and its non-null assertions throw on
     * a missing view.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position).direction) {
            MessageDirection.Incoming -> MESSAGE_TYPE_INCOMING
            MessageDirection.Outgoing -> MESSAGE_TYPE_OUTGOING
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView

    }

    /**
     * ListAdapter diffs the new list off the main thread, so the scroll waits until the new list
     * is committed.
     */
    override fun submitList(list: List<ChatMessage>?) {
        // The callback runs only after the new list is committed, so itemCount already counts the
        // new messages when the scroll starts.
        super.submitList(list) {
            recyclerView.smoothScrollToPosition(itemCount)
        }
    }

    /**
     * Scrolls without waiting for any diff. updateChatState calls it after changing the controls,
     * when the list itself may be unchanged.
     */
    fun scrollToEnd() {
        recyclerView.smoothScrollToPosition(itemCount)
    }

    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(chatMessage: ChatMessage) {
            // Holders are recycled between rows, so every branch sets the visibility of both the
            // text and the spinner. A Loading row leaves the old text in place, but hidden.
            when (chatMessage.type) {
                MessageType.Message -> {
                    itemView.findViewById<TextView>(R.id.messageTextView)!!.visibility = View.VISIBLE
                    // LinkMovementMethod makes link spans inside the CharSequence message
                    // clickable.
                    itemView.findViewById<TextView>(R.id.messageTextView)!!.movementMethod = LinkMovementMethod.getInstance()
                    itemView.findViewById<TextView>(R.id.messageTextView)!!.text = chatMessage.message
                    itemView.findViewById<ProgressBar>(R.id.progressView)!!.visibility = View.GONE
                }
                MessageType.Error -> {
                    itemView.findViewById<ProgressBar>(R.id.progressView)!!.visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.messageTextView)!!.visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.messageTextView)!!.movementMethod = LinkMovementMethod.getInstance()
                    itemView.findViewById<TextView>(R.id.messageTextView)!!.text = chatMessage.message
                }
                MessageType.Loading -> {
                    itemView.findViewById<TextView>(R.id.messageTextView)!!.visibility = View.GONE
                    itemView.findViewById<ProgressBar>(R.id.progressView)!!.visibility = View.VISIBLE
                }
            }

            when {
                // Only an incoming Error gets the error background. An outgoing Error falls to the
                // direction switch; for example, Outgoing with type Error ends with
                // message_background_outgoing.
                chatMessage.direction == MessageDirection.Incoming
                        && chatMessage.type == MessageType.Error -> {
                    itemView.findViewById<LinearLayout>(R.id.messageContainer)!!.setBackgroundResource(R.drawable.message_background_incoming_error)
                }
                else -> {
                    when(chatMessage.direction) {
                        MessageDirection.Outgoing -> {
                            itemView.findViewById<LinearLayout>(R.id.messageContainer)!!.setBackgroundResource(R.drawable.message_background_outgoing)
                        }
                        MessageDirection.Incoming -> {
                            itemView.findViewById<LinearLayout>(R.id.messageContainer)!!.setBackgroundResource(R.drawable.message_background_incoming)
                        }
                    }
                }
            }

            // Rows without imageUrl hide the photo view, which also clears a recycled row that
            // showed a picture before.
            if (chatMessage.imageUrl != null) {
                itemView.findViewById<ImageView>(R.id.photoView)!!.visibility = View.VISIBLE

                // A new white spinner is built for each bind and shown as Glide's placeholder
                // until the image loads. If loading fails, ic_error is shown instead.
                val circularProgressDrawable = CircularProgressDrawable(itemView.context)
                circularProgressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                circularProgressDrawable.strokeWidth = 5f
                circularProgressDrawable.centerRadius = 30f
                circularProgressDrawable.start()
                Glide.with(itemView.context)
                    .load(Uri.parse(chatMessage.imageUrl))
                    .apply(
                        RequestOptions().placeholder(circularProgressDrawable)
                            .error(R.drawable.ic_error)
                    )
                    .into(itemView.findViewById<ImageView>(R.id.photoView)!!)
            } else {
                itemView.findViewById<ImageView>(R.id.photoView)!!.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * View type ids returned by getItemViewType and matched in onCreateViewHolder.
         */
        const val MESSAGE_TYPE_INCOMING = 0
        const val MESSAGE_TYPE_OUTGOING = 1
    }
}
