/*
 * Asks for the code sent to the phone number and submits it to the listener on its own once six
 * characters are present. A back press is intercepted and opens a confirmation dialog. Confirming
 * asks the listener to cancel and pops back to the previous destination. The code field is
 * disabled while the activity reports loading.
 */
package com.devlomi.fireapp.activities.authentication

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.navigation.Navigation
import app.authentication.BaseFragment
import com.devlomi.fireapp.views.OTPEditText
import com.two3four.R

class VerifyPhoneFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_verify_phone, container, false)
    }

    /**
     * Created enabled, so every back press on this screen opens the dialog instead of navigating.
     */
    private val onCancelPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setMessage(R.string.cancel_verification_confirmation_message)
            builder.setNegativeButton(R.string.no, null)
            builder.setPositiveButton(R.string.yes) { _, _ ->
                listener?.onCancelRequested()
                // The nav controller is found through a view inside the host. Popping returns to
                // the previous destination after the cancel request.
                Navigation.findNavController(requireView().findViewById<OTPEditText>(R.id.et_otp)).popBackStack()
            }
            builder.show()
        }
    }

    private fun verifyOtp() {
        // The field text is passed on unchecked. Any checks happen in the listener.
        listener?.onCodeSubmitted(requireView().findViewById<OTPEditText>(R.id.et_otp).text.toString())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a "phone" argument, the label keeps the text set in the layout.
        arguments?.getString("phone")?.let {
            requireView().findViewById<TextView>(R.id.tv_otp_sent_to).text = requireActivity().getString(R.string.enter_the_otp_sent_to, it)
        }

        requireView().findViewById<OTPEditText>(R.id.et_otp).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // submit automatically once all six digits are entered
                if (s != null && s.length == 6) {
                    // Sends the done action to the field, then submits without waiting for a
                    // button.
                    requireView().findViewById<OTPEditText>(R.id.et_otp).onEditorAction(EditorInfo.IME_ACTION_DONE)
                    verifyOtp()
                }
            }

        })
        // Tied to viewLifecycleOwner, so the callback is removed when this view is destroyed and
        // stops blocking back elsewhere.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onCancelPressCallback)
    }

    override fun onLoadingStarted() {
        super.onLoadingStarted()
        // Disabling the field during loading blocks edits that could trigger another automatic
        // submission.
        requireView().findViewById<OTPEditText>(R.id.et_otp).isEnabled = false
    }

    override fun onLoadingEnded() {
        super.onLoadingEnded()
        requireView().findViewById<OTPEditText>(R.id.et_otp).isEnabled = true
    }
}
