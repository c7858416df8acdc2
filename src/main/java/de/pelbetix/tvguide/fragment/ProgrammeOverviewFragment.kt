/*
 * Lists the programmes of the channel given in its arguments and opens a ProgrammeDetailFragment
 * when a row is tapped. onCreate restores the channel and obtains the view models. onViewCreated
 * builds the adapter and a vertical list, then hands the database, adapter, layout manager and
 * list to a ProgrammeLoadTask run with the channel. The row click listener reads adapter back at
 * tap time, which works because adapter is assigned before any row exists.
 */
package de.pelbetix.tvguide.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.pelbetix.tvguide.MainActivity
import de.pelbetix.tvguide.R
import de.pelbetix.tvguide.ViewIds
import de.pelbetix.tvguide.adapter.ProgrammeAdapter
import de.pelbetix.tvguide.api.model.Channel
import de.pelbetix.tvguide.epg.EpgViewModel
import de.pelbetix.tvguide.task.ProgrammeLoadTask
import de.pelbetix.tvguide.viewmodel.AnalyticsViewModel

class ProgrammeOverviewFragment : Fragment() {
    companion object {
        private const val channelKey = "channel"

        fun newInstance(channel: Channel): ProgrammeOverviewFragment {
            val fragment = ProgrammeOverviewFragment()
            val args = Bundle()
            args.putSerializable(channelKey, channel)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var channel: Channel
    lateinit var adapter: ProgrammeAdapter
    lateinit var epgApi: EpgViewModel
    lateinit var analyticsViewModel: AnalyticsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the fragment was not built through newInstance.
        channel = arguments?.get(channelKey) as Channel
        analyticsViewModel = ViewModelProviders.of(this).get(AnalyticsViewModel::class.java)
        // Fails early when no context is attached
        context?.getSharedPreferences(MainActivity.sharedPrefsName, Context.MODE_PRIVATE)!!
        epgApi = ViewModelProviders.of(this).get(EpgViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_programme_overview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = ProgrammeAdapter(
                activity,
                View.OnClickListener { v ->
                    val position = view.
                            findViewById<RecyclerView>(ViewIds.list).
                            getChildAdapterPosition(v)
                    val programme = adapter.getProgramme(position)
                    ProgrammeDetailFragment.newInstance(channel, programme)
                            .show(fragmentManager!!, programme.id.toString())
                })

        // Vertical and not reversed; this same manager instance is also passed to the load task
        // below.
        val manager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        view.findViewById<RecyclerView>(ViewIds.list).layoutManager = manager
        view.findViewById<RecyclerView>(ViewIds.list).adapter = adapter

        val asyncTask: ProgrammeLoadTask =
            ProgrammeLoadTask(
                epgApi.database,
                this.adapter,
                manager,
                view.findViewById(ViewIds.list)
            )

        // Started only after the layout manager and adapter are attached to the list, with the
        // channel as the task's input.
        asyncTask.execute(this.channel)
    }

    override fun onResume() {
        super.onResume()
        analyticsViewModel.logScreenView(activity, "ProgrammeOverviewFragment")
    }
}
