/*
 * Lists the call log from the message database, newest first, with a search filter driven by the
 * main screen's query text. Tapping a row or its call button places the same kind of call again
 * through CallStarter, while the floating button opens the new call screen. CallStarter shares the
 * fragment's disposables, which are cleared when the view goes.
 */
package calls

import android.content.Intent
import android.os.Bundle
import app.firebase.FireManager
import app.transfer.CallStarter
import com.devlomi.fireapp.activities.NewCallActivity
import com.devlomi.hidely.hidelyviews.HidelyImageView
import io.reactivex.disposables.CompositeDisposable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.main.MainViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.CallLogAdapter
import app.transfer.MessageDatabase
import com.devlomi.fireapp.model.realms.FireCall
import com.two3four.R

/**
 * The calls tab of the home screen: the call log, newest first.
 */
class CallsFragment : Fragment() {

    /**
     * Handed to the adapter as its selection; nothing in this fragment adds to it, since a long
     * press does nothing.
     */
    private val selectedCalls = ArrayList<FireCall>()
    private val mainViewModel: MainViewModel by activityViewModels()
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_calls, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callStarter = CallStarter(requireActivity(), FireManager(), disposables)
        val callLogAdapter = CallLogAdapter(MessageDatabase.getInstance().calls, selectedCalls, requireContext(),
            object : CallLogAdapter.CallActionListener {
                override fun onItemClick(imgSelected: HidelyImageView, container: View, call: FireCall) = callBack(call)
                override fun onItemLongClick(imgSelected: HidelyImageView, container: View, call: FireCall) {}
                override fun onCallButtonClick(v: View, call: FireCall) = callBack(call)

                /** Calls the other side (or the group) of [call] again, the same kind of call. */
                private fun callBack(call: FireCall) {
                    // A call with no user on record is ignored rather than started.
                    val uid = call.user?.uid ?: return
                    if (call.isConference) callStarter.startConferenceCall(call.isVideo, uid)
                    else callStarter.startCall(call.isVideo, uid)
                }
            })
        view.findViewById<View>(R.id.fab_new_call).setOnClickListener {
            startActivity(Intent(requireContext(), NewCallActivity::class.java))
        }
        view.findViewById<RecyclerView>(R.id.rv_calls).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = callLogAdapter
        }
        // Each new query filters the adapter again; it is tied to the view's lifecycle, so it
        // stops when the view is destroyed.
        mainViewModel.queryText.observe(viewLifecycleOwner) { callLogAdapter.filter(it) }
    }

    override fun onDestroyView() {
        // clear, unlike dispose, leaves the set usable, so a recreated view can hand it to a new
        // CallStarter.
        disposables.clear()
        super.onDestroyView()
    }
}
