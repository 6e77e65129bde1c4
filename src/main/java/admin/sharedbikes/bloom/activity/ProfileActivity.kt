/*
 * Shows the stored system name and user id, and offers a logout behind a confirmation dialog.
 * Logout clears Preference, then restarts at SplashActivity through AppUtils.ClearStartActivity.
 * Back goes to HomeActivity the same way.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.SplashActivity
import admin.sharedbikes.bloom.core.AppUtils
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.utils.dialog.AlertDialog

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

class ProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        findViewById<TextInputEditText>(R.id.txt_system_name).setText(Preference.getInstance().systemName)
        // The email field is filled from Preference's userId.
        findViewById<TextInputEditText>(R.id.txt_email).setText(Preference.getInstance().userId)

        findViewById<TextView>(R.id.logout).setOnClickListener {
            logout()
        }
    }

    private fun logout() {

        // "No" passes a null listener, so the dialog only closes. "Yes" logs Preference out before
        // switching activity.
        AlertDialog.newInstance(this).withTitle("Logout")
                .withMessage("Are you sure want to logout ?")
                .withNegativeButton("No", null)
                .withPositiveButton("Yes") { _, _ ->
                    Preference.getInstance().logout()
                    AppUtils.ClearStartActivity(this@ProfileActivity, SplashActivity::class.java)
                }
                .show()
    }

    /**
     * There is no super call, so back never just pops this screen; it always starts HomeActivity
     * through ClearStartActivity.
     */
    override fun onBackPressed() {
        AppUtils.ClearStartActivity(this, HomeActivity::class.java)
    }


}
