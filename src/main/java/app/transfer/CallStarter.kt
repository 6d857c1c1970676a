/*
 * Turns a call request into a launch of CallingActivity: startCall and startConferenceCall share
 * one guard chain and a yes/no dialog, then hand off to requestCall or launchConferenceCall. The
 * one-to-one path asks FireManager.checkCall first and launches only on a false result. The
 * conference path launches at once. Both put the same extras into the intent (direction 1,
 * OUTGOING, a fresh call id). Pending checks live in the caller's CompositeDisposable, so its
 * owner controls when they are cancelled.
 */
package app.transfer

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import calls.CallType
import com.devlomi.fireapp.activities.calling.CallingActivity
import com.devlomi.fireapp.utils.MyApp
import com.two3four.R
import io.reactivex.disposables.CompositeDisposable
import app.firebase.FireManager

/**
 * Starts outgoing voice, video and conference calls after checking the
 * network connection, that no call is active and the runtime permissions,
 * and after the user confirms.
 */
class CallStarter(
    private var context: Activity,
    private var fireManager: FireManager,
    private var disposables: CompositeDisposable,
) {

    private fun requestCall(uid: String?, isVideo: Boolean, dialog: DialogInterface, i: Int) {

        // The progress dialog stays up until checkCall emits or fails; both callbacks dismiss it
        // before doing anything else.
        val progressDialog = ProgressDialog(context)
        progressDialog.setMessage(context.resources.getString(R.string.loading))
        progressDialog.show()

        // Requires a non-null uid; the !! throws before the check is subscribed, leaving the
        // progress dialog shown.
        val disposable = fireManager.checkCall(uid!!)
            .subscribe(
                { hasError: Boolean ->
                    progressDialog.dismiss()
                    // A true result means the call must not start, so only the error message
                    // appears and no activity is launched.
                    if (hasError)
                        MessageTypes.showMessage(context, context.resources.getString((R.string.error_calling)))
                    else {
                        // For example, isVideo = true sends CallType.VIDEO.value as "call-type";
                        // false sends CallType.VOICE.value.
                        val callType = if (isVideo) CallType.VIDEO else CallType.VOICE
                        val intent = Intent(context, CallingActivity::class.java).apply {
                            putExtra("call-type", callType.value)
                            putExtra("call-direction", 1)
                            putExtra("uid", uid)
                            // A call id is taken at launch time, so each attempt gets whatever id
                            // FireManager returns then.
                            putExtra("call-id", FireManager.generateId())
                            putExtra("call-action-type", CallActionType.OUTGOING)
                        }
                        context.startActivity(intent)
                    }
                },
                {
                    // On failure the progress dialog is closed and the same error toast is shown.
                    progressDialog.dismiss()
                    MessageTypes.showMessage(context, context.resources.getString((R.string.error_calling)))
                })

        // Adding the subscription to the shared composite lets the owner dispose it, which drops a
        // pending result before it can touch the dialog or start an activity.
        disposables.add(disposable)
    }

    /**
     * Unlike requestCall there is no server check here; uid is passed through as given, including
     * null.
     */
    private fun launchConferenceCall(isVideo: Boolean, uid: String?, dialog: DialogInterface, i: Int) {
        val callType = if (isVideo) CallType.CONFERENCE_VIDEO else CallType.CONFERENCE_VOICE
        val intent = Intent(context, CallingActivity::class.java).apply {
            putExtra("call-type", callType.value)
            putExtra("call-direction", 1)
            putExtra("uid", uid)
            putExtra("call-id", FireManager.generateId())
            putExtra("call-action-type", CallActionType.OUTGOING)
        }
        context.startActivity(intent)
    }

    /**
     * Checks run in order and only the first failure is reported: offline with a call already
     * active shows just the no-internet toast. The permission set checked depends on isVideo.
     */
    fun startCall(isVideo: Boolean, uid: String?) {
        if (!NetworkUtils.isConnected(context)) {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        } else if (MyApp.isCallActive) {
            Toast.makeText(context, R.string.there_is_active_call_currently, Toast.LENGTH_SHORT).show()
        } else if (isVideo && !Permissions.hasVideoCallPermissions(context)) {
            Toast.makeText(context, R.string.missing_permissions, Toast.LENGTH_SHORT).show()
        } else if (!isVideo && !Permissions.hasVoiceCallPermissions(context)) {
            Toast.makeText(context, R.string.missing_permissions, Toast.LENGTH_SHORT).show()
        } else {
            val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(context)
            dialogBuilder.setMessage(
                    if (isVideo) R.string.video_call_confirmation else R.string.voice_call_confirmation)
            // The null listener makes "no" only close the dialog; "yes" forwards to requestCall.
            dialogBuilder.setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, { di: DialogInterface, i: Int ->
                        requestCall(uid, isVideo, di, i)
                    })
            dialogBuilder.show()
        }
    }

    /**
     * Same guards and dialog as startCall; only the confirmed action differs, launching a
     * conference call type.
     */
    fun startConferenceCall(isVideo: Boolean, uid: String?) {
        if (!NetworkUtils.isConnected(context)) {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        } else if (MyApp.isCallActive) {
            Toast.makeText(context, R.string.there_is_active_call_currently, Toast.LENGTH_SHORT).show()
        } else if (isVideo && !Permissions.hasVideoCallPermissions(context)) {
            Toast.makeText(context, R.string.missing_permissions, Toast.LENGTH_SHORT).show()
        } else if (!isVideo && !Permissions.hasVoiceCallPermissions(context)) {
            Toast.makeText(context, R.string.missing_permissions, Toast.LENGTH_SHORT).show()
        } else {
            val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(context)
            dialogBuilder.setMessage(if (isVideo) R.string.video_call_confirmation else R.string.voice_call_confirmation)
            dialogBuilder.setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, { di: DialogInterface, i: Int ->
                        launchConferenceCall(isVideo, uid, di, i)
                    })
            dialogBuilder.show()
        }
    }

}
