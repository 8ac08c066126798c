/*
 * Shows one important-news item in a full-screen dialog. newInstance stores the item as JSON in
 * the arguments, and onViewCreated parses it back and hands it to the presenter. The presenter's
 * showNews call then fills the view: it sets the extra button by the item's action, renders the
 * HTML content after addBigTag enlarges its largest-font paragraphs, and loads the image
 * asynchronously. The close button dismisses the dialog, and so does the extra button's handler.
 */
package ru.altavan.app.ui.main.importantNews

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson

import moxy.presenter.InjectPresenter

import ru.altavan.app.GlideApp
import ru.altavan.app.R
import ru.altavan.app.data.api.model.ImportantNews
import ru.altavan.app.ui.base.BaseDialogFragment
import ru.altavan.app.ui.main.reportProblem.ReportProblemActivity

class DialogFragmentImportantNews : BaseDialogFragment(), ImportantNewsView {


    companion object {

        private const val EXTRA_NEWS_DATA_JSON = "extra_news_data_json"

        fun newInstance(importantNews: ImportantNews): DialogFragmentImportantNews {
            return DialogFragmentImportantNews().apply {
                arguments = Bundle().apply {
                    // The item travels as a JSON string so it survives in the fragment arguments
                    // across recreation. onViewCreated must read it back under the same key.
                    putString(EXTRA_NEWS_DATA_JSON, Gson().toJson(importantNews))
                }
            }
        }
    }

    /**
     * Filled in by the binder in this package, which creates a new ImportantNewsPresenter for it.
     */
    @InjectPresenter
    lateinit var presenter: ImportantNewsPresenter


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_important_news, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requires the arguments set by newInstance; without them the !! throws. The parse runs on
        // every view creation, so each recreated view receives the item again through the
        // presenter.
        val newsData = Gson().fromJson(arguments!!.getString(EXTRA_NEWS_DATA_JSON), ImportantNews::class.java)

        presenter.onAttach(newsData)

        requireView().findViewById<Button>(R.id.closeButton)!!.setOnClickListener {
            dismiss()
        }
    }

    override fun onResume() {
        // Stretches the dialog window to full screen on each resume.
        val params = dialog?.window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog?.window?.attributes = params

        super.onResume()
    }

    override fun showNews(news: ImportantNews) {
        // Only the action value "rescue" shows the extra button and wires it to
        // ReportProblemActivity. Any other value hides it.
        when (news.action) {
            "rescue" -> {
                requireView().findViewById<Button>(R.id.moreButton)!!.apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.registration_chat_attach_card_button_label)
                }

                requireView().findViewById<Button>(R.id.moreButton)!!.setOnClickListener {
                    val intent = Intent(context, ReportProblemActivity::class.java)
                    intent.putExtra("rescue_news", true)
                    startActivity(intent)

                    dismiss()
                }
            }
            else -> {
                requireView().findViewById<Button>(R.id.moreButton)!!.visibility = View.GONE
            }
        }

        requireView().findViewById<TextView>(R.id.newsText)!!.text =
            HtmlCompat.fromHtml(addBigTag(news.content), HtmlCompat.FROM_HTML_MODE_LEGACY)

        // The bitmap arrives later through the callback, and with(this) ties the request to this
        // fragment's lifecycle. If the load fails, the ImageView keeps what it showed before.
        GlideApp.with(this).asBitmap().load(news.imgUrl).into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                requireView().findViewById<ImageView>(R.id.newsImage)!!.apply {
                    setImageBitmap(resource)
                }
            }
        })
    }

    // Wraps the paragraphs with the largest inline font size in <big> tags
    private fun addBigTag(text: String): String {
        var fixedText = ""
        // Splitting on "</p>" drops the delimiter, and when the text ends with it the split leaves
        // an empty last group. Example: "<p style="font-size:20px;">A</p><p
        // style="font-size:12px;">B</p>" gives the groups ...A, ...B and "".
        val groups = text.split("</p>")
        val textSizeMutableList = mutableListOf<Int>()
        // Each group gets exactly one size, so sizes stay index-aligned with groups. The size is
        // the first one- or two-digit font-size:NNpx;, or 0 when there is none. In the example the
        // sizes are 20, 12 and 0, and a size such as 100px counts as 0.
        groups.forEach {
            textSizeMutableList.add(
                Regex("""font-size:\d{1,2}px;""").find(it)?.value?.let { textSize: String ->
                    Regex("""\d{1,2}""").find(textSize)?.value?.toIntOrNull()
                } ?: 0
            )
        }

        val textSizeList = textSizeMutableList.toList()

        // When no paragraph has a matching size, the text is returned unchanged.
        val maxSize = textSizeList.max() ?: 0
        if (maxSize > 0) {
            val minSize = textSizeList.min() ?: 0

            // A spread of 6 or more picks two nested tags. The trailing empty group counts as 0,
            // so in the example min is 0 and the spread of 20 picks the double tag.
            val startBigTag = if (maxSize - minSize >= 6) {
                "<big><big>"
            } else {
                "<big>"
            }

            val closeBigTag = if (maxSize - minSize >= 6) {
                "</big></big>"
            } else {
                "</big>"
            }

            for (index in groups.indices) {
                // The last group had no "</p>" after it, so adding it back to every other group
                // rebuilds the original markup.
                val paragraphEnd = if (index < groups.lastIndex) "</p>" else ""
                // Every paragraph tied at the maximum is wrapped. The example becomes
                // <big><big>...A</p></big></big> followed by ...B</p> unchanged.
                if (textSizeList[index] == maxSize) {
                    fixedText += startBigTag + groups[index] + paragraphEnd + closeBigTag
                } else {
                    fixedText += groups[index] + paragraphEnd
                }
            }
        } else {
            return text
        }

        return fixedText
    }

    /**
     * Left empty, so location errors and Bluetooth progress sent to this view have no visible
     * effect.
     */
    override fun showLocationError() {
    }

    override fun showBluetoothProgress(need: Boolean) {
    }


}
