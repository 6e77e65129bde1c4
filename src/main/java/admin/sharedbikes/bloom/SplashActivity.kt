/*
 * Shows a splash screen, then routes the user once two independent conditions are both met: a
 * 3-second timer has fired and, for a logged-in user, the bike list request has finished. The
 * timer callback and the network callbacks both call onCompleteSplash, which checks the shared
 * flags and proceeds only on the last of these calls. Failed requests are retried up to a fixed
 * count before an error dialog ends the activity. A 401 response logs the user out and waits for a
 * dialog button before routing.
 */
package admin.sharedbikes.bloom

import admin.sharedbikes.bloom.activity.HomeActivity
import admin.sharedbikes.bloom.activity.LoginActivity
import admin.sharedbikes.bloom.activity.MainActivity
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.bikelist.BikeListResult
import admin.sharedbikes.bloom.core.AppUtils
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.base.BaseActivity
import admin.sharedbikes.bloom.core.utils.dialog.AlertDialog
import admin.sharedbikes.bloom.database.DataManager

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler

import com.facebook.drawee.view.SimpleDraweeView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : BaseActivity() {

    /**
     * Set by a back press or once routing starts, and blocks any later routing attempt.
     */
    private var isCanceled: Boolean = false
    private var isGettingBikeDataCompleted: Boolean = false
    private var retryCount: Int = 0
    /**
     * Starts true and stays true for exactly three seconds after onCreate.
     */
    private var isTimerRunning: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        supportActionBar?.hide()
        makeStatusBarTranslucent()
        setStatusBarThemeLight()

        findViewById<SimpleDraweeView>(R.id.splashImage).setActualImageResource(R.drawable.splash_bg)


        Handler().postDelayed(object : Runnable {
            override fun run() {
                isTimerRunning = false
                onCompleteSplash()

            }
        }, 3000)

        // A logged-out user needs no fetch, so the flag is set at once and only the timer gates
        // routing.
        if (Preference.getInstance().isUserLoggedIn) {
            // Runs before the fetch, so a failed, empty or null response leaves nothing newly
            // saved by this screen.
            DataManager.Lock.clearTable()
            getBikes()
        } else isGettingBikeDataCompleted = true

    }

    override fun onBackPressed() {
        super.onBackPressed()
        isCanceled = true
    }

    private fun getBikes() {
        // retryCount starts at 0 and each failure adds 1, so five requests are sent; after the
        // fifth failure the count is 5 and this dialog appears.
        if (retryCount > 4) {
            AlertDialog
                    .newInstance(this, R.string.internet_error)
                    .setCancelable(false)
                    .withPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            finish()
                        }
                    })
                    .show()
            return
        }
        App.retrofit!!.create(API.Bike::class.java)
                .getBikeList()
                .enqueue(object : Callback<BikeListResult> {
                    override fun onResponse(call: Call<BikeListResult>, response: Response<BikeListResult>) {
                        if (response.isSuccessful) {
                            val body = response.body()

                            // Only a non-empty list is saved; empty lists and non-401 error codes
                            // still fall through to completion below.
                            if (body != null && body.data != null && !body.data!!.isEmpty())
                                DataManager.Lock.saveLocks(response.body()?.data)

                        } else if (response.code() == 401) {
                            Preference.getInstance().logout()

                            AlertDialog.newInstance(this@SplashActivity)
                                    .withMessage("Your session has been expired, please login again")
                                    .withPositiveButton("Login", object : DialogInterface.OnClickListener {
                                        override fun onClick(di: DialogInterface, i: Int) {
                                            isGettingBikeDataCompleted = true
                                            onCompleteSplash()
                                        }
                                    })
                                    .show()
                            return
                        }
                        isGettingBikeDataCompleted = true
                        onCompleteSplash()
                    }

                    override fun onFailure(call: Call<BikeListResult>, t: Throwable) {
                        // Retries immediately, with no delay between attempts.
                        retryCount++
                        getBikes()
                    }
                })
    }

    private fun onCompleteSplash() {
        // Returns unless the timer has fired, the fetch is finished, and routing has not already
        // been cancelled or started.
        if (isCanceled || !isGettingBikeDataCompleted || isTimerRunning)
            return

        // Prevents a second caller, such as the timer firing after the callback, from starting
        // navigation twice.
        isCanceled = true

        // Logged-in users go to MainActivity or HomeActivity depending on the service-admin flag;
        // anyone else is logged out and sent to LoginActivity.
        if (Preference.getInstance().isUserLoggedIn && !Preference.getInstance().getIsServiceAdmin()) {
            AppUtils.ClearStartActivity(this, MainActivity::class.java)
        } else if (Preference.getInstance().isUserLoggedIn && Preference.getInstance().getIsServiceAdmin()) {
            AppUtils.ClearStartActivity(this, HomeActivity::class.java)
        } else {
            Preference.getInstance().logout()
            AppUtils.ClearStartActivity(this, LoginActivity::class.java)
        }
    }
}
