/*
 * Fills each row of the user requests list from one UserEntries, which may be null, with the
 * request number, the reasons joined by ", " and a state label.
 */
package ru.altavan.app.ui.main.userRequests

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kotlinx.android.synthetic.main.user_request_list_item.view.*

import ru.altavan.app.R
import ru.altavan.app.data.api.model.UserEntries
import ru.altavan.app.ui.base.BaseAdapter
import ru.altavan.app.ui.base.BaseViewHolder

class UserRequestsAdapter : BaseAdapter<UserEntries?, UserRequestsAdapter.RequestViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RequestViewHolder {
        return RequestViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_request_list_item, parent, false))
    }

    class RequestViewHolder(view: View) : BaseViewHolder<UserEntries?>(view) {
        override fun bind(item: UserEntries?) {
            with(itemView) {
                // A null item or a null field leaves the text view empty.
                tvRequestNumber.text = item?.requestNumberFormat
                tvRequestReasons.text = item?.reasonDescriptions?.joinToString(", ")
                // The state is shown with the same names as on the appeal screen.
                tvRequestState.text = when (item?.state?.toUpperCase()) {
                    UserRequestsView.State.NEW.name -> context.getString(R.string.request)
                    UserRequestsView.State.ENQUIRY.name -> context.getString(R.string.enquiry)
                    UserRequestsView.State.REVIEW.name -> context.getString(R.string.review)
                    UserRequestsView.State.RESOLVED.name -> context.getString(R.string.resolved)
                    UserRequestsView.State.CLOSED.name -> context.getString(R.string.closed)
                    else -> item?.state
                }
            }
        }
    }
}
