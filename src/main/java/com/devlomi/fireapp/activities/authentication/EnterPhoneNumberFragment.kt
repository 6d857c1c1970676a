/*
 * Collects a phone number and a country from a CountryCodePicker and asks the user to confirm the
 * full number in a dialog. After confirmation it checks connectivity and the digits, then hands
 * the number and the country name code to the listener. If a check fails, it shows a message and
 * does not call the listener. The fields are disabled while the activity reports loading.
 */
package com.devlomi.fireapp.activities.authentication

import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import app.authentication.BaseFragment
import app.transfer.MessageTypes
import app.transfer.NetworkUtils
import com.devlomi.fireapp.utils.MyApp
import com.hbb20.CountryCodePicker
import com.two3four.R

class EnterPhoneNumberFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_enter_phone_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the United States as the default country, then turns on the picker's
        // auto-detection.
        requireView().findViewById<CountryCodePicker>(R.id.cp).setDefaultCountryUsingNameCode("US")
        requireView().findViewById<CountryCodePicker>(R.id.cp).setAutoDetectedCountry(true)
        requireView().findViewById<Button>(R.id.btn_next).setOnClickListener { onNextClicked() }
    }

    private fun onNextClicked() {
        // The trimmed number is what gets submitted. The version with the plus-prefixed dialing
        // code is used only in the confirmation text.
        val phoneNumber = requireView().findViewById<EditText>(R.id.et_number).text.toString().trim()
        val fullPhone = "${requireView().findViewById<CountryCodePicker>(R.id.cp).selectedCountryCodeWithPlus}$phoneNumber"
        // Sends the done action to the field before the dialog opens.
        requireView().findViewById<EditText>(R.id.et_number).onEditorAction(EditorInfo.IME_ACTION_DONE)
        val dialog = AlertDialog.Builder(requireActivity())
        dialog.setMessage(requireActivity().getString(R.string.enter_phone_confirmation_message, fullPhone))
        dialog.setNegativeButton(R.string.edit, null)
        // Only OK submits the number. Edit just dismisses the dialog, so the user can correct the
        // field.
        dialog.setPositiveButton(R.string.ok) { _, _ -> submitPhoneNumber(phoneNumber) }
        dialog.show()
    }

    private fun submitPhoneNumber(phoneNumber: String) {
        // Connectivity is checked first, so when offline the no-internet message appears whatever
        // was typed.
        val isConnected = NetworkUtils.isConnected(MyApp.context())
        val message =
            when {
                isConnected -> {
                    val phoneEditText = requireView().findViewById<EditText>(R.id.et_number)
                    // The raw field text is validated, not the trimmed value. For example,
                    // "5551234" passes, while "" or "555-1234" fails and shows the correct-number
                    // message.
                    val isValidNumber = !TextUtils.isEmpty(phoneEditText.text) && TextUtils.isDigitsOnly(phoneEditText.text)
                    if (!isValidNumber) R.string.enter_correct_number else {
                        // The picker's country name code is sent, not the dialing prefix. The
                        // return skips the message below, even when no listener is attached.
                        listener?.onPhoneNumberSubmitted(phoneNumber, requireView().findViewById<CountryCodePicker>(R.id.cp).selectedCountryNameCode)
                        return
                    }
                }
                else -> R.string.no_internet_connection
            }
        // Reached only on the two failure paths, with the string chosen by the when.
        val appContext = requireActivity()
        MessageTypes.showMessage(appContext, appContext.getString(message))
    }

    override fun onLoadingStarted() {
        super.onLoadingStarted()
        // The base class hook runs first, then both the field and the Next button are locked so a
        // second submission cannot start.
        requireView().findViewById<EditText>(R.id.et_number).isEnabled = false
        requireView().findViewById<Button>(R.id.btn_next).isEnabled = false
    }

    override fun onLoadingEnded() {
        super.onLoadingEnded()
        requireView().findViewById<EditText>(R.id.et_number).isEnabled = true
        requireView().findViewById<Button>(R.id.btn_next).isEnabled = true
    }
}
