/*
 * Signs an admin in by email and password and routes to the next screen. A click on the login
 * button, or Done on the password field, checks for a valid email and a password of at least 8
 * characters, and marks the failing field with an error. login() sends the device id and
 * credentials through Retrofit. On success it stores the access token, the email as user id and
 * the admin flag. With more than one system it opens system selection; otherwise it saves the
 * single system's name and plan and continues. continueToNext then opens the home screen for
 * service admins and the main screen for everyone else.
 */
package admin.sharedbikes.bloom.activity

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.api.user.LoginRequest
import admin.sharedbikes.bloom.api.user.LoginResult
import admin.sharedbikes.bloom.core.AppUtils
import admin.sharedbikes.bloom.core.Preference
import admin.sharedbikes.bloom.core.base.BaseActivity
import admin.sharedbikes.bloom.core.utils.StringUtils
import admin.sharedbikes.bloom.core.utils.dialog.AlertDialog

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import kotlinx.android.synthetic.main.activity_login.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity(), View.OnClickListener {

    override fun onClick(v: View?) {
        // Runs the same checks as validate(), email first, so with a bad email only the email
        // error is shown.
        if (StringUtils.isEmailValid(userName.text)) {
            if (password.text.length >= 8) {
                login()
            } else {
                password.findViewById<TextInputEditText>(R.id.input).error = "Enter Valid Password"
            }
        } else {
            userName.findViewById<TextInputEditText>(R.id.input).error = "Enter Valid Email"
        }
    }

    private fun login(){

        showProgressDialog("Signing In ...")
        // App.retrofit must already be set; the !! throws if it is null.
        val userAPI = App.retrofit!!.create<API.User>(API.User::class.java)
        val loginRequest = LoginRequest()
        loginRequest.deviceId = AppUtils.deviceId
        loginRequest.userName = userName.text
        loginRequest.password = password.text

        // The callbacks run asynchronously, and both paths dismiss the progress dialog before
        // anything else.
        userAPI.login(loginRequest).enqueue(object : Callback<LoginResult> {
            override fun onResponse(call: Call<LoginResult>, response: Response<LoginResult>) {
                dismissProgressDialog()
                if (response.isSuccessful) {
                    // A missing body, data or token is saved as an empty string rather than
                    // skipped.
                    Preference.getInstance().saveAccessToken(response.body()?.data?.accesToken?:"")
                    // The typed email is what gets stored as the user id.
                    Preference.getInstance().saveUserId(userName.text)
                    // The admin flag is saved only when the body has data.
                    response.body()?.data?.let {
                        Preference.getInstance().saveIsServiceAdmin(it.isServiceAdmin)
                    }

                    // With more than one system the choice is left to the selection screen, and no
                    // system name or plan is saved here.
                    if((response.body()?.data?.systems?.size?:0) > 1){
                        //goto system selection screen
                        AppUtils.ClearStartActivity(this@LoginActivity,SystemSelectionActivity::class.java)
                    } else {
                        // With one system, getOrNull(0) returns it. With none it returns null, so
                        // the name and plan are saved as empty strings.
                        Preference.getInstance().saveSystemName(response.body()?.data?.systems?.getOrNull(0)?.name?:"")
                        Preference.getInstance().saveSystemPlan(response.body()?.data?.systems?.getOrNull(0)?.systemPlan?:"")

                        // For example, an empty systems list saves an empty name, so the user sees
                        // the system error and Preference.logout() is called right after the token
                        // was saved.
                        if(!Preference.getInstance().getSystemName().isEmpty()){
                            continueToNext()
                        } else {
                            showSnackBar(loginButton,R.string.system_error)
                            Preference.getInstance().logout()
                        }
                    }
                } else {
                    // Reached for responses outside the 2xx range; the message text comes from
                    // API.getAPIError.
                    AlertDialog
                            .newInstance(this@LoginActivity)
                            .withTitle("Error")
                            .withMessage(API.getAPIError(response))
                            .withPositiveButton("OK", null)
                            .show()
                }
            }

            override fun onFailure(call: Call<LoginResult>, t: Throwable) {
                dismissProgressDialog()
                // onFailure covers requests that got no HTTP response at all, and every such case
                // is shown as the internet error.
                showSnackBar(loginButton,R.string.internet_error)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        makeStatusBarTranslucent()
        setStatusBarThemeLight()
        supportActionBar?.hide()
        bgImage.setActualImageResource(R.drawable.splash_bg)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        userName.configureForEmail()
        password.configureForPassword()

        password.findViewById<TextInputEditText>(R.id.input).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Done logs in only when validate() passes, and returning false keeps the editor's
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && validate()) {
                    login()
                }
                return false
            }
        })
        loginButton.setOnClickListener(this)
    }

    fun validate(): Boolean {

        if (StringUtils.isEmailValid(userName.text)) {
            if (password.text.length >= 8) {
                return true
            } else {
                password.findViewById<TextInputEditText>(R.id.input).error = "Enter Valid Password"
            }
        } else {
            userName.findViewById<TextInputEditText>(R.id.input).error = "Enter Valid Email"
        }
        return false
    }

    internal fun continueToNext(){
        // Reads the admin flag, which login() saves only when the response body had data.
        if (Preference.getInstance().getIsServiceAdmin()) {
            AppUtils.ClearStartActivity(this,HomeActivity::class.java)
        } else {
            AppUtils.ClearStartActivity(this,MainActivity::class.java)
        }
    }
}
