package com.devlomi.fireapp.job

import android.app.job.JobService
import app.firebase.FireManager
import io.reactivex.disposables.CompositeDisposable

/**
 * A job service that talks to the server: the subscriptions of its running jobs, and the
 * signed-in account's side of the server.
 */
abstract class BaseJobService : JobService() {
    protected val disposables = CompositeDisposable()
    protected val fireManager = FireManager()

    override fun onDestroy() {
        super.onDestroy()
        // Ends subscriptions of jobs still running. Anything added to a disposed
        // CompositeDisposable is disposed at once.
        disposables.dispose()
    }
}
