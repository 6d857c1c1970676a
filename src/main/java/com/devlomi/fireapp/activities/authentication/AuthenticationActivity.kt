/*
 * Runs the phone sign-up flow inside a navigation host and acts as the AuthListener that forwards
 * fragment input to AuthenticationViewModel. The activity then reacts to the view model's
 * LiveData: a verification request goes to PhoneUtils, sent-code data moves navigation to the
 * verification screen, a registration result leaves for SplashActivity, and errors appear as
 * dialogs. Loading state drives both the progress bar and the inputs of the current fragment. The
 * observers read the lateinit navigation fields, so onCreate assigns both of those fields before
 * it calls observeViewModel.
 */
package com.devlomi.fireapp.activities.authentication

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import app.authentication.AuthListener
import app.authentication.AuthenticationViewModel
import app.authentication.BaseFragment
import app.firebase.PhoneUtils
import com.devlomi.fireapp.activities.SplashActivity
import com.two3four.R

class AuthenticationActivity : AppCompatActivity(), AuthListener {

    /**
     * Created through viewModels(), so the view model is scoped to this activity and keeps its
     * state across configuration changes.
     */
    private val viewModel: AuthenticationViewModel by viewModels()
    private val phoneAuthHelper = PhoneUtils()
    /**
     * showLoading reaches the fragment currently on screen through this host's child fragment
     * manager.
     */
    lateinit var navHostFragment: NavHostFragment
    private lateinit var navigation: NavController

    private fun observeViewModel() {
        // The emitted bundle becomes the arguments of the navigation destination.
        viewModel.codeSentData.observe(this, Observer { bundle ->
            navigation.navigate(R.id.action_enterPhoneNumberFragment_to_verifyPhoneFragment, bundle)
        })

        viewModel.loadingState.observe(this, Observer {
            showLoading(it)
        })

        viewModel.registrationResult.observe(this, Observer {
            goToSplash()
        })

        viewModel.errorMessage.observe(this, Observer { errorMessage ->
            val dialog = AlertDialog.Builder(this)
            dialog.setMessage(errorMessage)
            dialog.setPositiveButton(R.string.ok, null)
            dialog.show()
        })

        // Each request is a pair: its first element and this activity are passed to the helper
        // before its second element.
        viewModel.verificationRequest.observe(this, Observer { request ->
            phoneAuthHelper.sendVerificationCode(request.first, this, request.second)
        })
    }

    private fun showLoading(isLoading: Boolean) {
        val progressBar: ProgressBar = findViewById(R.id.progressbar)
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        // The host's first child is taken to be the visible destination. If there is none, or it
        // is not a BaseFragment, only the progress bar changes.
        val navFragment = navHostFragment.childFragmentManager.fragments.getOrNull(0)
        if (navFragment is BaseFragment) {
            // Loading maps to onLoadingStarted, which disables the fragment's inputs until loading
            // ends.
            if (isLoading) {
                navFragment.onLoadingStarted()
            } else {
                navFragment.onLoadingEnded()
            }
        }
    }

    private fun goToSplash() {
        startActivity(Intent(this, SplashActivity::class.java))
        // Finishing removes this screen from the back stack, so pressing back from the splash
        // screen does not return here.
        finish()
    }

    override fun onPhoneNumberSubmitted(phoneNumber: String, countryCode: String) {
        viewModel.sendVerificationCode(phoneNumber, countryCode)
    }

    override fun onCodeSubmitted(code: String) {
        viewModel.verifyCode(code)
    }

    override fun onCancelRequested() {
        viewModel.cancelLogin()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)
        // The controller is looked up by the host's id, and its graph is set in code rather than
        // taken from the layout.
        navigation = Navigation.findNavController(this, R.id.nav_host_fragment)
        navigation.setGraph(R.xml.nav_signup)
        navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        observeViewModel()
    }

    override fun onStart() {
        super.onStart()
        // This check runs on every start and not only on the first creation, so returning to the
        // activity after it is ready also redirects.
        if (viewModel.isEncryptionReady()) {
            goToSplash()
        }
    }
}
