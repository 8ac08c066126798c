/*
 * Shows the ride insurance screen. The phone button's label comes from ConfigRepositoryProvider,
 * and tapping the button opens the dialer with that label as the number. A second button opens
 * InsuranceDetailedConditionsActivity. The activate button finishes the screen with RESULT_OK and
 * the boolean extra "activateInsurance" set to true, so the caller can tell activation apart from
 * a plain back press.
 */
package ru.altavan.app.ui.main.insurance

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.widget.Toolbar

import ru.altavan.app.R
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.ui.base.BaseActivity

class RideInsuranceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_insurance)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
       findViewById <Button>(R.id.phonesInsurance)!!.text =
           ConfigRepositoryProvider.instance.getInsurancePhonenumber()


        findViewById<Button>(R.id.phonesInsurance)!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    // The number is read from the button text at click time, so the dialer
                    // receives exactly the label set from config in onCreate.
                    intent.data = Uri.parse("tel:" + findViewById <Button>(R.id.phonesInsurance)!!.text)
                    startActivity(intent)
                }
            })

        findViewById<Button>(R.id.insuranceDetailedConditions)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@RideInsuranceActivity, InsuranceDetailedConditionsActivity::class.java))
            }
        })

        findViewById<Button>(R.id.activateInsurance)!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Leaving by back gives the default RESULT_CANCELED with no extra, so only this
                // path reports activation.
                setResult(Activity.RESULT_OK,  Intent().putExtra("activateInsurance", true))
                finish()
            }
        })
    }
}
