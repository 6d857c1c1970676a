package calls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.main.MainViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.CallLogAdapter
import app.transfer.CallRepository
import com.devlomi.fireapp.model.realms.FireCall
import com.two3four.R

/**
 * The calls tab of the home screen: the call log, newest first.
 */
class CallsFragment : Fragment() {

    private val selectedCalls = ArrayList<FireCall>()
    private val mainViewModel: MainViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_calls, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // What a tap does (calling) comes with a later change: no action listener yet.
        val callLogAdapter = CallLogAdapter(CallRepository.getInstance().calls, selectedCalls, requireContext(), null)
        view.findViewById<RecyclerView>(R.id.rv_calls).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = callLogAdapter
        }
        mainViewModel.queryText.observe(viewLifecycleOwner) { callLogAdapter.filter(it) }
    }
}
