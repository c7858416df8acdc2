/*
 * Shows one programme of one channel as a full-height bottom sheet with the channel logo, time
 * range, title, subtitle, description and an optional image. newInstance stores both objects in
 * the fragment arguments, and onCreate reads them back along with the tablet flag and the view
 * models. onViewCreated then fills the layout, and the show listener set in onCreateDialog sizes
 * and expands the sheet. Views are looked up with safe calls, so a layout variant that lacks one
 * of them leaves that field unset instead of failing.
 */
package de.pelbetix.tvguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.pelbetix.tvguide.R
import de.pelbetix.tvguide.ViewIds
import de.pelbetix.tvguide.api.model.Channel
import de.pelbetix.tvguide.api.model.Programme
import de.pelbetix.tvguide.task.ImageLoader
import de.pelbetix.tvguide.task.TimeRangeFormatter
import de.pelbetix.tvguide.viewmodel.AnalyticsViewModel
import de.pelbetix.tvguide.viewmodel.AssetBitmapViewModel

class ProgrammeDetailFragment : BottomSheetDialogFragment() {

    companion object {
        private const val parameterProgramme = "programme"
        private const val parameterChannel = "channel"

        /**
         * Both models go into the arguments bundle as Serializable, because the framework
         * recreates fragments from their arguments rather than from constructor parameters.
         */
        fun newInstance(channel: Channel, programme: Programme): ProgrammeDetailFragment {
            val args = Bundle()
            args.putSerializable(parameterProgramme, programme)
            args.putSerializable(parameterChannel, channel)

            val fragment = ProgrammeDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var tablet: Boolean = false
    private lateinit var programme: Programme
    private lateinit var channel: Channel
    private lateinit var bitmapViewModel: AssetBitmapViewModel
    private lateinit var analyticsViewModel: AnalyticsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analyticsViewModel = ViewModelProviders.of(this).get(AnalyticsViewModel::class.java)
        // The non-null casts throw if the fragment was created without newInstance.
        channel = arguments?.getSerializable(parameterChannel) as Channel
        programme = arguments?.getSerializable(parameterProgramme) as Programme
        // Scoped to the host activity, so this bitmap view model is shared across that activity;
        // activity!! throws if the fragment is not attached.
        bitmapViewModel = ViewModelProviders.of(activity!!)
                .get(AssetBitmapViewModel::class.java)
        // Read once here and used later by the show listener to choose the sheet width.
        tablet = resources.getBoolean(R.bool.tablet)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_programme_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { dismiss() }

        val title = view.findViewById<TextView>(R.id.title)
        val subTitle = view.findViewById<TextView>(R.id.subTitle)
        val channelTitle = view.findViewById<TextView>(R.id.channelTitle)
        val dateTime = view.findViewById<TextView>(R.id.dateTime)
        val overview = view.findViewById<TextView>(R.id.overview)
        val logo = view.findViewById<ImageView>(R.id.logo)

        // The logo is set only when a bitmap comes back and the layout has a logo view; otherwise
        // the view keeps its layout default.
        val bitmap = bitmapViewModel.loadBitmap(channel.xmlId, 36, 36)

        if (bitmap != null && logo != null) {
            logo.setImageBitmap(bitmap)
        }

        channelTitle?.text = channel.displayName
        TimeRangeFormatter.setTimeRange(dateTime, programme.start, programme.stop)
        title?.text = programme.title
        subTitle?.text = programme.subtitle

        // TextUtils.isEmpty treats null and "" alike, so either case shows the noInformation
        // string instead of a blank overview.
        val description = if (TextUtils.isEmpty(programme.desc)) getString(R.string.noInformation)
        else programme.desc
        overview?.text = description

        // Without an image URL, the app bar is collapsed and nested scrolling is turned off, so
        // scrolling the text cannot pull open an empty header.
        if (TextUtils.isEmpty(programme.imageUrl)) {
            view.findViewById<AppBarLayout>(ViewIds.appBar).setExpanded(false)
            ViewCompat.setNestedScrollingEnabled(view.findViewById<NestedScrollView>(ViewIds.nestedScrollView), false)
        } else {
            ImageLoader.loadImage(programme.imageUrl,
                    view.findViewById(R.id.programmeImage), activity)
        }
    }

    override fun onResume() {
        super.onResume()
        analyticsViewModel.logScreenView(activity, "ProgrammeDetailFragment")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Runs when the dialog is shown, after the sheet container exists; design_bottom_sheet is
        // the container in which the Material bottom-sheet dialog wraps the content.
        dialog.setOnShowListener { _ ->
            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
            val params = bottomSheet.layoutParams

            // On tablets the sheet is narrowed to the programme_detail_width dimension; phones
            // keep whatever width the layout params already had.
            if (tablet) {
                params.width = resources.getDimensionPixelSize(R.dimen.programme_detail_width)
            }

            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            bottomSheet.layoutParams = params

            val behavior = BottomSheetBehavior.from(bottomSheet)
            // Opening fully expanded skips the peek state, matching the full-height layout set
            // just above.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }
}
