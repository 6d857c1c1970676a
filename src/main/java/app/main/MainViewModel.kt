/*
 * This view model syncs recent image, video and text statuses for a given user list from Firebase
 * into the local MessageDatabase. It also exposes LiveData for actions and the search query, and
 * runs one-off account jobs. fetchStatuses runs the two status fetches one after the other,
 * collecting ids into one shared list, then prunes local statuses missing from that list, records
 * the fetch time and posts a Default action. The version, E2E and cleanup jobs check a Prefs flag
 * first and set it only after their remote work succeeds, so callers can call them repeatedly.
 */
package app.main

import android.app.Application
import android.content.Intent
import android.text.format.DateUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.account.AccountChecker
import app.action.Action
import app.base.BaseViewModel
import app.coroutines.FirebaseCoroutines
import app.encryption.EThreeBackup
import app.encryption.EThreeProvider
import app.firebase.FireManager
import app.status.StatusHelper
import app.transfer.AppVersion
import app.transfer.FirebaseHelper
import app.transfer.MessageDatabase
import app.transfer.Prefs
import app.transfer.TimeUtils
import app.util.setValue2
import app.util.snapshotAtRefExists
import com.devlomi.fireapp.model.realms.Status
import com.devlomi.fireapp.model.realms.TextStatus
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.utils.MyApp
import com.google.firebase.database.DataSnapshot
import com.two3four.R
import io.reactivex.Completable
import io.reactivex.Single
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(private val context: Application) : BaseViewModel(context) {
    
    /**
     * Shared local database; status lookups, inserts and pruning all go through it.
     */
    private val store = MessageDatabase.getInstance()
    /**
     * Assigned through value, so every setter here must run on the main thread;
     * viewModelScope.launch without a dispatcher runs on Main, which lets postDefaultEvent use it.
     */
    private val actions = MutableLiveData<Action>()
    private val searchQuery = MutableLiveData<String>()
    /**
     * Read once from a string resource; isE2eEnabled compares it with "E2E", ignoring case.
     */
    private val encryptionType = MyApp.context().getString(R.string.encryption_type)
    /**
     * Zero means no fetch has completed yet. It is set only after both fetches and the prune
     * succeed, so a failed sync leaves it unchanged and later calls are throttled only by the last
     * successful sync.
     */
    private var lastFetchTime: Long = 0
    
    /**
     * Fetches statuses from Firebase for all given users.
     */
    fun fetchStatuses(users: List<User>) {
        val fifteenSecondsMs = 15 * DateUtils.SECOND_IN_MILLIS
        val hasNotFetched = lastFetchTime == 0L
        // Throttle example: if the last fetch was at 100000 ms, a call at 112000 gives 12000,
        // which is not over 15000, so it is skipped; a call at 115001 runs. A gap of exactly 15000
        // is also skipped.
        val isThresholdExceeded = System.currentTimeMillis() - lastFetchTime > fifteenSecondsMs
        
        if (hasNotFetched || isThresholdExceeded) {
            viewModelScope.launch {
                try {
                    // Collect the IDs of all fetched statuses
                    val allServerStatusIds = mutableListOf<String>()
                    
                    // Fetch image and video statuses
                    fetchImageAndVideosStatuses(users, allServerStatusIds)
                    
                    // Fetch text statuses
                    fetchTextStatuses(users, allServerStatusIds)
                    
                    // Both fetch kinds add to the same id list before this prune, so text statuses
                    // are kept alongside image and video ones. If either fetch throws, control
                    // jumps to the catch and nothing is pruned.
                    store.deleteStatusesNotIn(allServerStatusIds)
                    
                    setLastFetchTime(System.currentTimeMillis())
                    postDefaultEvent()
                    
                } catch (e: Exception) {
                    // Print the error and carry on
                    e.printStackTrace()
                }
            }
        }
    }
    
    private suspend fun fetchImageAndVideosStatuses(
        users: List<User>, 
        allServerStatusIds: MutableList<String>
    ) {
        // startAt on the timestamp child limits each query to statuses at or after the cutoff from
        // TimeUtils.before24Hours. It is converted to Double because that is the startAt overload
        // used for numbers.
        val beforeTime = TimeUtils.before24Hours().toDouble()
        val deferredResults = mutableListOf<Deferred<DataSnapshot>>()
        
        // The async block only starts one query per user and collects its Deferred. awaitAll then
        // waits for every snapshot, so the queries run concurrently while results are saved in
        // user order. Any failed query is rethrown to fetchStatuses' catch.
        viewModelScope.async {
            users.forEach { user ->
                val query = FirebaseHelper.statusRef
                    .child(user.uid)
                    .orderByChild("timestamp")
                    .startAt(beforeTime)
                
                deferredResults.add(FirebaseCoroutines.observeSingleValue(query))
            }
        }.await()
        
        deferredResults.awaitAll().forEach { dataSnapshot ->
            saveStatusesFromSnapshot(dataSnapshot, allServerStatusIds)
        }
    }
    
    /**
     * Same flow as fetchImageAndVideosStatuses, but it queries textStatusRef.
     */
    private suspend fun fetchTextStatuses(
        users: List<User>, 
        allServerStatusIds: MutableList<String>
    ) {
        val beforeTime = TimeUtils.before24Hours().toDouble()
        val deferredResults = mutableListOf<Deferred<DataSnapshot>>()
        
        viewModelScope.async {
            users.forEach { user ->
                val query = FirebaseHelper.textStatusRef
                    .child(user.uid)
                    .orderByChild("timestamp")
                    .startAt(beforeTime)
                
                deferredResults.add(FirebaseCoroutines.observeSingleValue(query))
            }
        }.await()
        
        deferredResults.awaitAll().forEach { dataSnapshot ->
            saveStatusesFromSnapshot(dataSnapshot, allServerStatusIds)
        }
    }

    private fun saveStatusesFromSnapshot(
        dataSnapshot: DataSnapshot, 
        allServerStatusIds: MutableList<String>
    ) {
        // A user with no statuses after the cutoff yields a null value and adds nothing.
        if (dataSnapshot.value == null) return
        
        for (child in dataSnapshot.children) {
            // Each child is a status node under the user's node, so the parent's key is the user
            // id.
            val databaseReference = child.ref.parent!!
            val uid = databaseReference.key
            val statusId = child.key
            
            // The node is mapped once to Status; text statuses are mapped again from the same node
            // to TextStatus at 146.
            val status = child.getValue(Status::class.java)!!
            
            status.run {
                // The id and owner come from node keys, not from the node's value, so they are
                // filled in here before lookup and save.
                this.statusId = statusId
                this.userId = uid
                
                // Type 3 is a text status
                if (type == Status.TYPE_TEXT) {
                    val textStatus = child.getValue(TextStatus::class.java)!!
                    textStatus.statusId = statusId!!
                    this.textStatus = textStatus
                }
            }
            
            // Track the IDs of all fetched statuses
            allServerStatusIds.add(statusId!!)
            
            // Check if we already have this status locally
            val localStatus = store.getStatus(status.statusId)

            // Existing local statuses are left untouched, so only new ones are saved and passed to
            // notifyNewStatus.
            if (localStatus == null) {
                // Save new status
                store.addStatus(uid, status)
                StatusHelper.notifyNewStatus(uid, statusId)
            }
        }
    }

    /**
     * Passing 0 makes the next fetchStatuses call run regardless of the throttle.
     */
    fun setLastFetchTime(time: Long) {
        lastFetchTime = time
    }

    private fun isE2eEnabled() = encryptionType.equals("E2E", true)

    /**
     * Returns the same LiveData object as queryText.
     */
    fun getSearchQuery(): LiveData<String> = searchQuery

    /**
     * The home screen's search query, as posted through postSearchQuery.
     */
    val queryText: LiveData<String>
        get() = searchQuery

    fun getActions(): LiveData<Action> = actions

    /**
     * Calls with no Intent are dropped, so observers only see results that carry data.
     */
    fun postActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) 
            actions.value = Action.ActivityResult(requestCode, resultCode, data)
    }

    fun postSearchQuery(text: String) {
        searchQuery.value = text
    }

    /**
     * Tells observers that a status sync has finished.
     */
    private fun postDefaultEvent() {
        actions.value = Action.Default()
    }
    
    fun checkVersion() {
        // Runs on first launch or whenever the stored version differs from the current one. The
        // version is written under the user's "ver" node, and the prefs change only after that
        // write succeeds, so a failed write is retried on the next call.
        if (!Prefs.isVersionChecked()
                || Prefs.getVersion() != AppVersion.get(MyApp.context())) {
            FirebaseHelper.usersRef
                    .child(FireManager.uid)
                    .child("ver")
                    .setValue(AppVersion.get(MyApp.context()))
                    .addOnSuccessListener {
                        Prefs.setVersion(AppVersion.get(MyApp.context()))
                        Prefs.setVersionChecked(true)
                    }
        }
    }
    
    fun saveDeviceId() {
        viewModelScope.launch {
            try {
                val fireManager = FireManager()
                // If the upload throws, return@launch skips the saved flag below, so it only
                // records a completed upload.
                fireManager.uploadDeviceId(FireManager.uid)
            } catch (ex: Exception) {
                return@launch
            }

            try {
                Prefs.setDeviceIdSaved(true)
            } catch (ex: Exception) {
                // Best effort
            }
        }
    }
    
    /**
     * Sets up end-to-end encryption if it is the configured encryption type
     * and the setup hasn't been done yet.
     */
    fun setupE2eIfNeeded() {
        if (isE2eEnabled() && !Prefs.isE2EReady()) {
            // Setup runs off the main thread, and the done flag is set on Main only after
            // EThreeBackup.backup returns without throwing, so a failed setup is retried on the next
            // call.
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    // Gets the EThree instance for the current user, then backs it up within this
                    // coroutine's scope.
                    val eThree = EThreeProvider.getAsync(this, FireManager.uid).await()
                    
                    EThreeBackup.backup(eThree, this)
                    
                    withContext(Dispatchers.Main) {
                        Prefs.setE2EReady(true)
                    }
                } catch (e: Exception) {
                    // Failures are ignored
                }
            }
        }
    }
    
    /**
     * Checks whether the current user's account exists.
     */
    fun checkAccountExists(): Single<Boolean> {
        // A new checker is built per call; subscribing to the returned Single and disposing it are
        // up to the caller.
        val checker = AccountChecker(context)
        return checker.check()
    }
    
    /**
     * Deletes the current user's old messages, deleted messages and new groups from Firebase
     * unless they were already deleted, then marks them as deleted.
     */
    fun observeMessageCleanup() {
        // Once the flag is set, later calls do nothing.
        if (!Prefs.isMessageCleanupDone()) {
            val uid = FireManager.uid
            
            val deleteUserMessages = FirebaseHelper.userMessages.child(uid).setValue2(null)
            
            val deleteDeletedMessages = FirebaseHelper.deletedMessages.child(uid).setValue2(null)
            
            val deleteNewGroups = FirebaseHelper.newGroups.child(uid).setValue2(null)
            
            val markAsDeleted = FirebaseHelper.hasDeletedOldMessages.child(uid).setValue2(true)
            
            // merge runs the three deletions together; it completes when all complete and fails if
            // any fails.
            val cleanupTask = Completable.merge(listOf(
                deleteUserMessages,
                deleteDeletedMessages,
                deleteNewGroups
            ))
            
            // Order: read the marker node; if it already exists, skip the deletions; then write
            // the marker as true and set the pref. If any step errors, the empty error handler
            // leaves the pref false, so the next call tries again. The subscription is held in
            // disposables from BaseViewModel.
            disposables.add(
                FirebaseHelper.hasDeletedOldMessages.child(uid).snapshotAtRefExists()
                .flatMapCompletable { isExists ->
                    if (isExists) {
                        Completable.complete()
                    } else {
                        cleanupTask
                    }
                }
                .andThen(markAsDeleted)
                .doOnComplete {
                    Prefs.setMessageCleanupDone(true)
                }
                .subscribe({}, {})
            )
        }
    }

    companion object
}
