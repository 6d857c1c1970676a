/*
 * The status tab's view reads live Realm results of every user's statuses and hands them to the
 * list adapter. A change listener on those same results moves the "recent" and "viewed" sticky
 * headers whenever a row's seen state changes. Each resume redraws my own status row and asks the
 * shared view model to fetch the contacts' statuses. Camera and gallery results reach the fragment
 * through that view model's actions and are uploaded as my status. Uploads are held in a
 * disposable set that lives until the fragment itself is destroyed, not just its view.
 */
package status

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.main.MainViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.action.Action
import app.adapters.StatusListAdapter
import app.chat.MessageBox
import app.firebase.FireManager
import app.firebase.StatusRepository
import app.media.MediaFileUtils
import app.media.MediaUriUtils
import app.transfer.MessageDatabase
import app.transfer.FileGenerator
import app.transfer.Prefs
import app.transfer.TimeFormatter
import chat.group.ui.StickyHeaderItemDecoration
import com.bumptech.glide.Glide
import com.devlomi.circularstatusview.CircularStatusView
import com.devlomi.fireapp.activities.CameraActivity
import com.devlomi.fireapp.activities.MyStatusActivity
import com.devlomi.fireapp.activities.TextStatusActivity
import com.devlomi.fireapp.activities.ViewStatusActivity
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.Status
import com.devlomi.fireapp.model.realms.UserStatuses
import com.devlomi.fireapp.utils.MyApp
import com.devlomi.fireapp.views.TextViewWithShapeBackground
import com.two3four.R
import com.zhihu.matisse.Matisse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

/**
 * The status tab of the home screen: my own latest status on top, then the contacts' statuses of
 * the last 24 hours, not yet seen ones under "recent", the rest under "viewed".
 */
class StatusFragment : Fragment(), StatusListAdapter.UserStatusClickListener {

    /**
     * Nullable because it is cleared in onDestroyView and rebuilt in onViewCreated.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Scoped to the activity, so the tab gets the activity's results and the home screen's search
     * query.
     */
    private val mainViewModel: MainViewModel by activityViewModels()
    private var headers: StickyHeaderItemDecoration? = null
    /**
     * Kept so the listener can be taken off the same results object in onDestroyView.
     */
    private var statuses: RealmResults<UserStatuses>? = null
    /**
     * Cleared only in onDestroy, so an upload runs on across a rebuilt view; when it finishes with
     * no view, bindMyStatus simply returns.
     */
    private val disposables = CompositeDisposable()
    /**
     * Any insert, delete or change can move rows between the two sections, so each one recomputes
     * the headers.
     */
    private val statusesListener =
        OrderedRealmCollectionChangeListener<RealmResults<UserStatuses>> { _, _ -> updateHeaders() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_status, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These live results feed both the adapter and updateHeaders, so the rows and the header
        // positions come from one list.
        val results = MessageDatabase.getInstance().userStatuses
        statuses = results
        headers = StickyHeaderItemDecoration(requireContext())
        recyclerView = view.findViewById<RecyclerView>(R.id.rv_status).apply {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(headers!!)
            adapter = StatusListAdapter(results, true, requireContext(), this@StatusFragment)
        }
        // Realm calls the listener only on later changes, so the call below fills the headers for
        // the current contents.
        results.addChangeListener(statusesListener)
        updateHeaders()
        view.findViewById<View>(R.id.my_status_row).setOnClickListener { openMyStatuses() }
        view.findViewById<View>(R.id.btn_status_camera).setOnClickListener { MessageBox.openCamera(requireActivity()) }
        view.findViewById<View>(R.id.btn_status_gallery).setOnClickListener { MessageBox.openGalleryPicker(requireActivity()) }
        // A result handled before this view was made is not handled again.
        val handled = mainViewModel.getActions().value
        mainViewModel.getActions().observe(viewLifecycleOwner) {
            // Only activity results are handled; other action types are ignored here.
            if (it !== handled && it is Action.ActivityResult) onResult(it)
        }
        mainViewModel.queryText.observe(viewLifecycleOwner) {
            (recyclerView?.adapter as StatusListAdapter).filter(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a status posted on another screen shows once the user comes
        // back.
        bindMyStatus()
        mainViewModel.fetchStatuses(MessageDatabase.getInstance().contactsList)
    }

    override fun onDestroy() {
        // Clearing cancels the subscriptions without closing the set, so it cannot be reused
        // later.
        disposables.clear()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Without removal, the results would keep notifying this fragment after its view is gone.
        statuses?.removeChangeListener(statusesListener)
        statuses = null
        recyclerView = null
        super.onDestroyView()
    }

    /**
     * The list is sorted not-all-seen first: "recent" goes above the first row when it has unseen
     * statuses, "viewed" above the first row whose statuses are all seen.
     */
    private fun updateHeaders() {
        val list = statuses ?: return
        // -1 when no row has all its statuses seen.
        val firstViewed = list.indexOfFirst { it.isAreAllSeen }
        // Rows [unseen, unseen, seen] give firstViewed 2 and firstRecent 0. All seen gives 0 and
        // -1, so only "viewed" shows. All unseen gives -1 and 0. An empty list gives -1 and -1, so
        // there are no headers.
        val firstRecent = if (list.isNotEmpty() && firstViewed != 0) 0 else -1
        headers?.setHeaders(firstRecent, firstViewed, getString(R.string.recent_updates), getString(R.string.viewed_updates))
        // Decorations are drawn from cached offsets, so they must be invalidated to move the
        // headers.
        recyclerView?.invalidateItemDecorations()
    }

    /**
     * My latest status of the last 24 hours with its time, or my photo and "add status" when I
     * have none.
     */
    private fun bindMyStatus() {
        // Returns when the view is gone, for example when an upload finishes after onDestroyView.
        val row = view?.findViewById<View>(R.id.my_status_row) ?: return
        val photo = row.findViewById<ImageView>(R.id.profile_image)
        val textStatus = row.findViewById<TextViewWithShapeBackground>(R.id.tv_text_status)
        val ring = row.findViewById<CircularStatusView>(R.id.circular_status_view)
        val time = row.findViewById<TextView>(R.id.tv_last_status_time)
        row.findViewById<TextView>(R.id.tv_username).setText(R.string.my_status)

        // Null when no statuses record exists for my uid; an empty list is handled the same way
        // below.
        val mine = MessageDatabase.getInstance().getUserStatusesById(FireManager.uid)?.filteredStatuses
        if (mine == null || mine.isEmpty()) {
            time.setText(R.string.tap_to_add_status)
            // Zero portions leave no ring around the photo.
            ring.setPortionsCount(0)
            textStatus.visibility = View.GONE
            photo.visibility = View.VISIBLE
            Glide.with(this).load(Prefs.getCurrentUser().thumbImg).into(photo)
            return
        }

        // The row shows the list's last item and its time.
        val last = mine.last()
        time.text = TimeFormatter.getStatusTime(last.timestamp)
        // One ring portion per status, all in the seen color.
        ring.setPortionsCount(mine.size)
        ring.setPortionsColor(ContextCompat.getColor(requireContext(), R.color.status_seen_color))
        val text = last.textStatus
        if (last.type == Status.TYPE_TEXT && text != null) {
            photo.visibility = View.GONE
            textStatus.visibility = View.VISIBLE
            textStatus.text = text.text
            textStatus.setShapeColor(
                try { Color.parseColor(text.backgroundColor) } catch (e: Exception) { Color.BLACK })
        } else {
            textStatus.visibility = View.GONE
            photo.visibility = View.VISIBLE
            Glide.with(this).load(last.thumbImg).into(photo)
        }
    }

    /**
     * My statuses list (with their seen counts) when I have statuses of the last 24 hours, else
     * the screen that posts one.
     */
    private fun openMyStatuses() {
        val mine = MessageDatabase.getInstance().getUserStatusesById(FireManager.uid)?.filteredStatuses
        // Null and empty both lead to the text status screen.
        val screen = if (mine.isNullOrEmpty()) TextStatusActivity::class.java else MyStatusActivity::class.java
        startActivity(Intent(requireContext(), screen))
    }

    /**
     * A photo or video from the camera screen, or one picked in the gallery, is posted as my
     * status.
     */
    private fun onResult(result: Action.ActivityResult) {
        val data = result.data
        when (result.requestCode) {
            MessageBox.REQUEST_CAMERA -> when (result.resultCode) {
                // A missing path extra gives null, and upload then does nothing.
                CameraActivity.RESULT_PHOTO -> upload(data.getStringExtra(CameraActivity.EXTRA_PATH_RESULT), false)
                CameraActivity.RESULT_VIDEO -> upload(data.getStringExtra(CameraActivity.EXTRA_PATH_RESULT), true)
            }
            // The gallery reports with RESULT_OK; the camera instead uses its own photo and video
            // result codes above.
            MessageBox.REQUEST_GALLERY -> if (result.resultCode == Activity.RESULT_OK) uploadPicked(data)
        }
    }

    /**
     * The picker hands a URI: its item is copied to a file first. Anything not reported as an
     * image is posted as a video, as the status reply box does.
     */
    private fun uploadPicked(data: Intent) {
        // Only the first picked item is posted; an empty pick returns.
        val uri = Matisse.obtainResult(data).firstOrNull() ?: return
        // Both false and null (unknown type) count as video.
        val isVideo = MediaFileUtils.isImage(requireContext(), uri) != true
        val file = FileGenerator.generateFile(if (isVideo) Message.TYPE_VIDEO else Message.TYPE_IMAGE)
        try {
            // On a failed copy the user sees a toast and nothing is uploaded.
            MediaUriUtils.copyUriToFile(uri, file)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), R.string.image_video_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        upload(file.path, isVideo)
    }

    private fun upload(path: String?, isVideo: Boolean) {
        if (path == null) return
        val type = if (isVideo) Status.TYPE_VIDEO else Status.TYPE_IMAGE
        disposables.add(
            StatusRepository().uploadStatus(path, type, isVideo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bindMyStatus() }, {
                    // The application context is used because the fragment may already be detached
                    // when the error arrives.
                    Toast.makeText(MyApp.context(), R.string.error, Toast.LENGTH_SHORT).show()
                })
        )
    }

    /**
     * Opens the contact's statuses.
     */
    override fun onStatusClick(view: View, userStatuses: UserStatuses) {
        val intent = Intent(requireContext(), ViewStatusActivity::class.java)
            .putExtra("uid", userStatuses.userId)
        startActivity(intent)
    }
}
