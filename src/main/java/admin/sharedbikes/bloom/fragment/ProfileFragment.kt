/*
 * The fields are filled once from Preference when the view is created, so later changes to the
 * stored values show only in a new view. Logout needs a confirmation, then clears the session
 * through Preference and starts SplashActivity.
 */
package admin.sharedbikes.bloom.fragment

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.SplashActivity
import admin.sharedbikes.bloom.core.AppUtils
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.utils.dialog.AlertDialog

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * The profile tab: what ProfileActivity shows, with the same logout.
 */
class ProfileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_profile, container, false)
        view.findViewById<TextInputEditText>(R.id.txt_system_name).setText(Preference.getInstance().systemName)
        // The email field shows the stored user id.
        view.findViewById<TextInputEditText>(R.id.txt_email).setText(Preference.getInstance().userId)
        view.findViewById<TextView>(R.id.logout).setOnClickListener {
            AlertDialog.newInstance(activity!!).withTitle("Logout")
                    .withMessage("Are you sure want to logout ?")
                    .withNegativeButton("No", null)
                    .withPositiveButton("Yes") { _, _ ->
                        Preference.getInstance().logout()
                        // Called after logout(), so the next screen starts with the session
                        // already cleared.
                        AppUtils.ClearStartActivity(activity!!, SplashActivity::class.java)
                    }
                    .show()
        }
        return view
    }

    companion object {
        fun newInstance(): ProfileFragment = ProfileFragment()
    }
}
