package calls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_calls, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rv_calls).apply {
            layoutManager = LinearLayoutManager(context)
            // What a tap does (calling) comes with a later change: no action listener yet.
            adapter = CallLogAdapter(CallRepository.getInstance().calls, selectedCalls, requireContext(), null)
        }
    }
}
