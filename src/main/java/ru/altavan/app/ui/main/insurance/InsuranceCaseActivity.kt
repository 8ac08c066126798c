/*
 * Shows an insurance case screen with the configured insurance phone number, which opens the
 * dialer when tapped, and a list of policies built from the InsuranceInfo in the launching intent.
 * Tapping an order asks InsuranceCasePresenter to download that order's PDF into the cache
 * directory. The presenter then calls openPdf through its view state, and openPdf hands the file
 * to an external viewer through a chooser.
 */
package ru.altavan.app.ui.main.insurance

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

import kotlinx.android.synthetic.main.activity_insurance_case.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.altavan.app.R
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.ui.base.BaseActivity

class InsuranceCaseActivity : BaseActivity(), InsuranceCaseView {
    @InjectPresenter
    lateinit var presenter: InsuranceCasePresenter

    /**
     * Moxy calls this method to build the presenter, which lets the presenter take the analytics
     * service as a constructor argument.
     */
    @ProvidePresenter
    fun providePresenter() =
        InsuranceCasePresenter(AnalyticServiceProvider.instance)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insurance_case)
        setSupportActionBar(toolbar)
        phones_insurance_case.text = ConfigRepositoryProvider.instance.getInsurancePhonenumber()
        phones_insurance_case.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + phones_insurance_case.text)
            startActivity(intent)
        }
        // The extra must be present and must hold an InsuranceInfo. If the extra is missing, this
        // cast throws and the screen fails to open.
        val insuranceInfo = intent.getParcelableExtra<Parcelable>("extra_insurance_policy") as InsuranceInfo
        val adapter = InsurancePolicyAdapter(
            insuranceInfo.listVehicle,
            insuranceInfo.listInsurancePolicy,
            insuranceInfo.listOrderIds,
            object : InsurancePolicyAdapter.InteractionListener {
                override fun onClick(orderId: String) {
                    // The result does not return here: it arrives later in openPdf, once the
                    // presenter has written the file under cacheDir.
                    presenter.getInsurancePdf(cacheDir, orderId)
                }

            })
        insurance_policy_recycler_view.adapter = adapter
    }

    override fun openPdf(pdf: File) {
        // From API 24 on, file:// URIs can't be shared with other apps, so a FileProvider URI is used
        val path: Uri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus ".provider". getUriForFile throws
                // IllegalArgumentException if the file lies outside the paths set up for that
                // authority.
                FileProvider.getUriForFile(this, applicationContext.packageName.toString() + ".provider", pdf)
            } else {
                Uri.fromFile(pdf)
            }

        val pdfIntent = Intent(Intent.ACTION_VIEW)
        pdfIntent.setDataAndType(path, "application/pdf")
        // This flag lets the chosen viewer read the content URI. Without it, the viewer is refused
        // access to the FileProvider file.
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        val chooserIntent = Intent.createChooser(pdfIntent, getString(R.string.insurance_open_pdf))
        // resolveActivity returns null when no installed app can handle the chooser, and in that
        // case a toast is shown instead.
        if (chooserIntent.resolveActivity(this.packageManager) != null) {
            startActivity(chooserIntent)
        } else {
            Toast.makeText(this, getString(R.string.insurance_no_pdf_reader), Toast.LENGTH_SHORT).show()
        }
    }
}
