/*
 * Walks the app's screens from the splash activity onward. Each round builds the activity named by
 * the last started intent, idles the main looper, prints its text, acts on it as a user would, and
 * then waits for the next started activity. The walk ends when no activity starts within the wait.
 * Permission requests are answered by granting everything from Permissions.getPermissions() and
 * calling the activity's result callback directly.
 */
package app.start

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.transfer.Permissions
import com.devlomi.fireapp.activities.SplashActivity
import com.two3four.R
import keystore.HostKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import com.hbb20.CountryCodePicker
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (README): runs the launcher under Robolectric, does what a new user does on
 * each screen, prints each screen's class and visible text, and writes a picture of the last
 * screen to target/start.png. Not a test: run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        HostKeyStore.install() // the phone's key store, which the lock screen's unlock asks for
        var intent: Intent? = Intent(app, SplashActivity::class.java)
        var last: Activity? = null
        while (intent != null) {
            // The class is loaded from the started intent's component name, so each screen is
            // built with the intent that launched it.
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
            ShadowLooper.idleMainLooper()
            println("== " + activity.javaClass.name)
            visibleText(activity.window.decorView).forEach { println("   $it") }
            actAsUser(activity)
            last = activity
            intent = nextScreen(activity)
        }
        last?.let { screenshot(it, File("target/start.png")) }
    }

    /**
     * The screen the activity started, waiting a little for work done in the background; a
     * permission request is granted on the spot.
     */
    private fun nextScreen(activity: Activity): Intent? {
        var next: Intent? = null
        // Waits up to 10 seconds, idling the looper every 20 ms so that work handed back from
        // background threads can run and start the next screen.
        val deadline = System.currentTimeMillis() + 10_000
        while (next == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            next = shadowOf(app).nextStartedActivity
            if (next == null) Thread.sleep(20)
        }
        if (next == null) return null
        // As on Android, a permission request appears as a started activity with this action. Any
        // other intent is taken as the next screen.
        if (next.action != "android.content.pm.action.REQUEST_PERMISSIONS") return next
        val permissions = Permissions.getPermissions()
        println("   (grants " + permissions.joinToString() + ")")
        shadowOf(app).grantPermissions(*permissions)
        // No system dialog runs, so the activity's callback is invoked by hand with every
        // permission marked granted.
        activity.onRequestPermissionsResult(451, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
        // Read once, without the wait above.
        return shadowOf(app).nextStartedActivity
    }

    private fun actAsUser(activity: Activity) {
        // Screens are matched by simple class name. Any other screen gets no input, and the walk
        // just waits for whatever it starts next.
        when (activity.javaClass.simpleName) {
            "AgreePrivacyPolicyActivity" -> click(activity, R.id.btn_agree)
            "AuthenticationActivity" -> {
                // The country is set before typing so that the ten-digit national number is read
                // as a US number.
                activity.findViewById<CountryCodePicker>(R.id.cp).setCountryForNameCode("US")
                type(activity, R.id.et_number, "2015550123")
                click(activity, R.id.btn_next)
                println("   (confirms the number)")
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                ShadowLooper.idleMainLooper()
                // The code is the last six characters of the latest message logged under the
                // PhoneAuthProvider tag.
                val code = ShadowLog.getLogsForTag("PhoneAuthProvider").last().msg.takeLast(6)
                println("   (reads the code $code from the log, as from an SMS)")
                type(activity, R.id.et_otp, code)
            }
            "EnterUsernameActivity" -> {
                type(activity, R.id.et_username, "Ann")
                click(activity, R.id.btn_next)
            }
        }
    }

    private fun click(activity: Activity, id: Int) {
        println("   (taps " + activity.resources.getResourceEntryName(id) + ")")
        activity.findViewById<View>(id).performClick()
    }

    private fun type(activity: Activity, id: Int, text: String) {
        println("   (types \"$text\")")
        activity.findViewById<EditText>(id).setText(text)
    }

    /**
     * A hidden view drops its whole subtree. TextView subclasses such as buttons and edit fields
     * give their text unless it is blank, and groups are flattened in child order.
     */
    private fun visibleText(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // Width and height are raised to at least 1, because a bitmap cannot be created with a
        // zero dimension.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture of " + activity.javaClass.simpleName + ": " + file.path)
    }
}
