/*
 * Runs phone-number sign-in and exposes each stage to observers through LiveData.
 * sendVerificationCode formats the number and publishes it with verificationCallbacks, so the
 * observer starts verification. The callbacks feed results back here: onCodeSent stores the
 * verification id that verifyCode later needs, and auto-completion goes straight to
 * signInWithCredential. signInWithCredential signs in and sets up the user. It clears local
 * messages when another device is logged in and, for E2E builds, backs up keys before emitting
 * registrationResult. loadingState is set true when a step starts and false on every outcome.
 */
package app.authentication

import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.encryption.EThreeBackup
import app.encryption.EThreeProvider
import app.firebase.FireManager
import app.firebase.PhoneUtils
import app.transfer.MessageDatabase
import app.transfer.Prefs
import app.util.awaitTask
import com.devlomi.fireapp.utils.MyApp
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.two3four.R
import com.virgilsecurity.android.common.exception.EThreeException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AuthenticationViewModel : ViewModel() {
    // Firebase and phone verification properties
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Written only by onCodeSent and read by verifyCode, so a code is checked against the most
     * recently sent verification.
     */
    private var storedVerificationId = ""
    private var resendingToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * Set before the request is published so onCodeSent can return it in the code-sent bundle.
     */
    private var phoneNumber = ""
    private val phoneFormatter = PhoneUtils()
    /**
     * Replaced on each signInWithCredential call; cancelLogin cancels only the latest one.
     */
    private var loginJob: Job? = null

    // Loading and error state
    private val _loadingState = MutableLiveData<Boolean>()
    val loadingState: LiveData<Boolean> = _loadingState

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    /**
     * Pairs the number with the callbacks that route verification results back into this
     * ViewModel.
     */
    private val _verificationRequest = MutableLiveData<Pair<String, PhoneAuthProvider.OnVerificationStateChangedCallbacks>>()
    val verificationRequest: LiveData<Pair<String, PhoneAuthProvider.OnVerificationStateChangedCallbacks>> = _verificationRequest

    private val _registrationResult = MutableLiveData<Unit>()
    val registrationResult: LiveData<Unit> = _registrationResult

    // Code sent event
    private val _codeSentData = MutableLiveData<Bundle>()
    val codeSentData: LiveData<Bundle> = _codeSentData

    // Encryption type configured in resources
    private val encryptionType: String = MyApp.context().getString(R.string.encryption_type)

    /**
     * Case-insensitive, so "e2e" in resources also selects the encrypted path.
     */
    private fun usesE2E(): Boolean {
        return encryptionType.equals("E2E", ignoreCase = true)
    }

    /**
     * Login order matters: the user is set up and marked logged in before the message check and
     * the key backup. A failure after that still leaves the logged-in flag set.
     */
    private fun signInWithCredential(authCredential: AuthCredential) {
        _loadingState.value = true

        loginJob = viewModelScope.launch {
            try {
                val authResult = auth.signInWithCredential(authCredential).awaitTask()
                // A null result or user throws here and is reported as the unknown error below.
                val firebaseUser = authResult?.user!!
                val existingUserId = firebaseUser.uid

                FireManager().setup(existingUserId)
                Prefs.setLoggedIn(true)

                val callRepo = MessageDatabase.getInstance()
                val isOtherLoggedInDevice = callRepo.isOtherUserLoggedIn(existingUserId)
                // Another logged-in device triggers deleteAll; the same flag drives the eThree
                // cleanup below.
                if (isOtherLoggedInDevice) {
                    callRepo.deleteAll()
                }

                if (usesE2E()) {
                    withContext(Dispatchers.IO) {
                        val eThree = EThreeProvider.getAsync(this, existingUserId).await()
                        if (isOtherLoggedInDevice) {
                            eThree.cleanup()
                        }
                        EThreeBackup.backup(eThree, this)
                    }
                    // The key is marked ready only in the E2E path, after the backup succeeds.
                    Prefs.setE2EReady(true)
                }

                // Loading ends before the result is emitted, so observers see the spinner stop
                // first.
                _loadingState.value = false
                _registrationResult.value = Unit
            } catch (e: Exception) {
                _loadingState.value = false
                // A cancelled sign-in (cancelLogin) is no error to show.
                if (e is CancellationException) throw e
                // Already-registered counts as success and emits registrationResult, but
                // setE2EReady is not called on this branch.
                if (e is EThreeException && e.description == EThreeException.Description.USER_IS_ALREADY_REGISTERED) {
                    _registrationResult.value = Unit
                } else {
                    // A wrong SMS code gives invalid_verification_code; any other failure, such as
                    // a backup error, gives unknown_error.
                    val errorMessage = if (e is FirebaseAuthInvalidCredentialsException) {
                        R.string.invalid_verification_code
                    } else {
                        R.string.unknown_error
                    }
                    _errorMessage.value = MyApp.context().getString(errorMessage)
                }
            }
        }
    }

    fun verifyCode(code: String) {
        val credential = PhoneAuthProvider.getCredential(storedVerificationId, code)
        signInWithCredential(credential)
    }

    /**
     * Passed to observers through verificationRequest, so all verification events reach the shared
     * loading and error state here.
     */
    private val verificationCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
            super.onCodeSent(verificationId, token)

            storedVerificationId = verificationId
            resendingToken = token
            _loadingState.value = false

            // Pass the phone number to the observer
            _codeSentData.value = bundleOf("phone" to phoneNumber)
        }

        override fun onVerificationCompleted(authCredential: PhoneAuthCredential) {
            signInWithCredential(authCredential)
        }

        override fun onVerificationFailed(e: FirebaseException) {
            _loadingState.value = false
            Log.e("TAG", "onVerificationFailed() called with: e = ${e.message}")

            // Auth errors go through AuthErrorMapper for a message; other Firebase errors use
            // their localized text.
            val errorMessage = when (e) {
                is FirebaseAuthException -> AuthErrorMapper.map(e).message
                else -> e.localizedMessage
            }
            _errorMessage.value = errorMessage
        }
    }

    fun sendVerificationCode(phoneNumber: String, countryCode: String) {
        _loadingState.value = true

        // A null from the formatter means the number could not be formatted, so loading is reset
        // and no request is published.
        phoneFormatter.formatPhoneNumber(phoneNumber, countryCode)?.let { formattedNumber ->
            this.phoneNumber = formattedNumber
            _verificationRequest.value = Pair(formattedNumber, verificationCallbacks)
        } ?: run {
            _loadingState.value = false
            _errorMessage.value = MyApp.context().getString(R.string.enter_correct_number)
        }
    }

    /**
     * For example, in an E2E build where the user is logged in but the backup never finished, this
     * returns false.
     */
    fun isEncryptionReady(): Boolean {
        // Without E2E, only being logged in decides readiness.
        val e2eReady = if (usesE2E()) Prefs.isE2EReady() else true
        return Prefs.isLoggedIn() && e2eReady
    }

    /**
     * The launched block sets loading to false and rethrows the cancellation, so no error message
     * appears.
     */
    fun cancelLogin() {
        loginJob?.cancel()
    }
}
