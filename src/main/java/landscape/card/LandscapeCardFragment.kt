/*
 * Shows one landscape's card as a vertical RecyclerView whose ConcatAdapter holds, in order, a
 * header row, the comments, a footer and filler placeholders. The header row carries the cover or
 * thumbnail, toolbar, unlock and video buttons, property switches, binding property, server info
 * and comment editor, and all of it is wired in onHeaderViewBound each time the header is bound.
 * Child fragments (reply, comments, comment edit, server info, cover) are added by tag and fetched
 * by tag later, so their getters throw if called before the fragment was added. landscapeItem,
 * headerView, sharePending and edited are shared by many handlers. Deleting, opening, unlocking
 * and a finished save all end in finishWithResult, which sets a result on the host activity and
 * finishes it.
 */
package landscape.card

import actions.BindingController
import actions.LandscapeActions
import ad.RewardedUnlockHandler
import ad.RewardedVideoWithFallbackController
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.fragment.ReadyFragment
import binding.BindingDialogBuilder
import binding.BindingItemsAdapter
import cardmodel.LandscapeCardViewModel
import cardview.FooterViewAdapter
import cardview.FooterViewHolder
import cardview.HeaderViewAdapter
import cardview.HeaderViewHolder
import cardview.LandscapeCoverShareController
import cardview.PlaceholderViewAdapter
import cardview.ServerInfoFragment
import com.google.android.material.button.MaterialButton
import commentmodel.Comment
import commentmodel.CommentsViewModel
import commentmodel.SignInViewModel
import comments.CommentEditFragment
import comments.CommentsAdapter
import comments.CommentsFragment
import comments.ReplyFragment
import cover.CoverFragment
import cover.CoverResult
import cover.CoverViewModel
import db.AuthorActions
import db.RecentActions
import common.BuildConfig
import core.DebugLog
import m6.ErrorReporter
import device.DeviceFlags
import platform.Platform as Host
import dialog.TextInputDialogBuilder
import events.LandscapeItemEvents
import fragments.FragmentUtils
import helpers.CardMetrics
import helpers.MenuItemFactory
import locale.RtlConfig as Strings
import db.LandscapeItemFactory
import listitems.CommentItem
import model.ActivityRequest
import model.BindingDialogEvent
import model.BooleanProperty
import organizer.BindingPropertyState
import items.LandscapeItem
import organizer.LandscapeUi
import photo.PhotoIntents
import popup.PopupDialogs
import popup.PopupMenuAdapter
import popup.PopupMenuItem
import popup.ShareLandscapeActivity
import purchase.PurchaseLauncher
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventUtils
import rs.lib.mp.pixi.Point
import thumbnail.ThumbnailLoader
import ui.ViewUtils
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.android.view.BottomPaddingDecoration
import yo.lib.android.view.ProgressView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.view.PropertyView
import yo.lib.view.YoSwitch

/**
 * Displays landscape properties: cover, visibility binding options, etc.
 */
class LandscapeCardFragment : ReadyFragment() {
    private lateinit var landscapeCardViewModel: LandscapeCardViewModel
    private lateinit var coverViewModel: CoverViewModel
    private lateinit var commentsViewModel: CommentsViewModel
    /**
     * Obtained from the activity in onCreate, so this model is shared with whatever else uses the
     * same activity, unlike the three fragment-scoped models above.
     */
    private lateinit var signInViewModel: SignInViewModel
    private val landscapeActions = LandscapeActions()
    /**
     * Built in onCreate from the "item" argument, with info filled in from
     * LandscapeInfoCollection. It is replaced when the same landscape is saved, and every
     * replacement is also pushed into landscapeCardViewModel.item().
     */
    private lateinit var landscapeItem: LandscapeItem
    private lateinit var myLandscapeCoverShareController: LandscapeCoverShareController
    /**
     * The header row currently bound by HeaderViewAdapter. It is null before the first bind, after
     * onDestroyView, and after an orientation change outside the dialog activity. Getters that go
     * through it either throw (loginButton, thumbnailContainer) or return null, so
     * header-dependent code must run only after a bind.
     */
    private var headerView: View? = null
    private var alertDialog: AlertDialog? = null
    /**
     * Holds the running controller from start until its finish event, so onPause and onResume can
     * forward to it and onDestroyView can dispose it.
     */
    var rewardedVideoController: RewardedVideoWithFallbackController? = null
    /**
     * Set by any landscape save event. Once true, hasDeferredLoad finishes with code 13 and
     * finishWithUnlockState adds the "edited" flag.
     */
    private var edited = false
    /**
     * True while a share request waits for the cover image or the manifest. It makes onShareClick
     * ignore repeat taps and tells the cover listeners whether to carry on with sharing.
     */
    private var sharePending = false
    /**
     * At most one task exists. createManifestLoadTask checks this field is null, a failed load
     * clears it, and onDestroyView cancels and clears it.
     */
    private var manifestLoadTask: LandscapeManifestLoadTask? = null
    /**
     * Bundle.getBoolean returns false for a missing key, so checkNotNull only throws when the
     * fragment has no arguments at all.
     */
    private val isGeoLocation: Boolean by lazy { checkNotNull(arguments?.getBoolean("isGeoLocation")) }
    /**
     * getString returns null for a missing key, so a card opened without "locationId" throws on
     * first use.
     */
    private val locationId: String by lazy { checkNotNull(arguments?.getString("locationId")) }
    /**
     * Resolved on first access, which is setupBindingController when the card is in geo location
     * mode.
     */
    private val locationName: String by lazy { LocationInfoCollection.get(locationId).getName() }
    private var thumbnailLoader: ThumbnailLoader? = null
    private var bindingDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * As with getBoolean, a missing key reads as 0; only missing arguments throw.
     */
    private val bindingType: Int by lazy { checkNotNull(arguments?.getInt("bindingType")) }
    private val bindingController = BindingController()
    private lateinit var bindingProperty: PropertyView
    private lateinit var toolbar: Toolbar
    /**
     * Last configuration orientation seen, -1 until onCreate. onConfigurationChanged compares
     * against it to tell a real rotation from other configuration changes.
     */
    private var orientation: Int = -1
    /**
     * The status bar color in place before setupToolbar painted it for portrait; onHiddenChanged
     * puts it back when the card is hidden.
     */
    private var savedStatusBarColor = 0
    private lateinit var rootView: ViewGroup
    private val statusBarColor = Color.BLACK
    /**
     * One and a half card sizes, truncated: for a 200 px card this gives 300 px. It sets the
     * thumbnail's width and height, the author label's max width and the width left over in
     * fitToWidth.
     */
    private val thumbnailSize: Int by lazy {
        val cardSize = CardMetrics.getCardSize(requireContext())
        (cardSize * 1.5f).toInt()
    }

    /**
     * Any delivery of comments, even an empty list, removes the filler rows added in
     * createContentView for scrolling to comments.
     */
    private val commentsObserver: (List<Comment>) -> Unit = { placeholderAdapter.setCount(0) }
    /**
     * Receives the signed-in flag: true shows logout and hides login, false does the opposite.
     */
    private val visibilityObserver = Observer<Boolean> { visible ->
        ViewUtils.setVisible(logoutButton, visible)
        ViewUtils.setVisible(loginButton, !visible)
    }
    /**
     * A null progress value throws rather than being read as false.
     */
    private val progressObserver: (Boolean?) -> Unit = { inProgress ->
        if (checkNotNull(inProgress)) {
            showProgress()
        } else {
            hideProgress()
        }
    }
    /**
     * Adapts the cover view model's loading flag to onCardLoading; a null flag throws.
     */
    private val coverLoadingListener: EventListener<Boolean> = EventUtils.createListener { loading: Boolean? ->
        onCardLoading(checkNotNull(loading))
    }
    /**
     * Counts the cover as loaded only when the result carries an image; a null result is reported
     * as a failure.
     */
    private val coverListener: EventListener<CoverResult> = EventUtils.createListener { result: CoverResult? ->
        onCardLoadingFinished(result?.getImage() != null)
    }
    /**
     * BindingController reports the binding property's state here; a null state throws.
     */
    private val bindingListener = object : EventListener<BindingPropertyState?> {
        override fun onEvent(value: BindingPropertyState?) {
            updateBindingProperty(checkNotNull(value))
        }
    }
    /**
     * Dialog events from BindingController are turned into show, update or dismiss of
     * bindingDialog.
     */
    private val bindingDialogListener = object : EventListener<BindingDialogEvent?> {
        override fun onEvent(value: BindingDialogEvent?) {
            showBindingDialog(checkNotNull(value))
        }
    }

    init {
        setTag(LOG_TAG)
    }

    /**
     * If the landscape was saved, this finishes with code 13 and reports true. Otherwise, for a
     * selected item whose binding changed, it finishes with RESULT_OK but still returns the base
     * class answer.
     */
    override fun hasDeferredLoad(): Boolean
        {
            if (edited) {
                finishWithResult(13)
                return true
            }
            if (landscapeItem.isSelected && bindingController.isChanged) {
                finishWithResult(Activity.RESULT_OK)
            }
            return super.hasDeferredLoad()
        }

    /**
     * Builds the root view and the list. The reply fragment is reused across recreation, and the
     * four child adapters are added in the order the index getters at the end of the class expect.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        DebugLog.info(LOG_TAG, "doCreateView: isPortrait=${isPortrait}")
        // An unexpected orientation is only reported in debug builds; inflation goes on either
        // way.
        var orientationOk = false
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT ||
            orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationOk = true
        }
        if (BuildConfig.isDebug && !orientationOk) {
            ErrorReporter.logException(IllegalStateException("Unexpected orientation value $orientation"))
        }
        val inflated = inflater!!.inflate(R.layout.landscape_card_fragment, container, false)
        rootView = inflated as ViewGroup
        val activity = requireActivity() as AppCompatActivity
        // After recreation the FragmentManager has already restored a ReplyFragment under this
        // tag. It is added only when missing, so two instances never share the tag.
        val existingReplyFragment = childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment?
        val replyFragment = existingReplyFragment ?: ReplyFragment()
        val sendFragmentContainer = rootView.findViewById<ViewGroup>(R.id.send_fragment)
        if (existingReplyFragment == null) {
            childFragmentManager.beginTransaction().add(replyFragment, "ReplyFragment").commit()
        }
        // Runs for both a new and a restored fragment because the send container belongs to the
        // freshly inflated view.
        replyFragment.setContainer(sendFragmentContainer)
        myLandscapeCoverShareController = LandscapeCoverShareController(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(BottomPaddingDecoration(activity))
        // Any touch on the list goes through dismissReplyOnTouch, which consumes only the
        // ACTION_UP that closes an open reply.
        recyclerView.setOnTouchListener { _: View?, event: MotionEvent -> this.onListTouch(event) }
        // Isolated view types keep the child adapters' type ids apart. The order header (0),
        // comments (1), footer (2), placeholder (3) is what commentsAdapter, footerAdapter,
        // placeholderAdapter and headerAdapter index into.
        val concatAdapterConfig = ConcatAdapter.Config.Builder()
            .setIsolateViewTypes(true)
            .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
            .build()
        val adapter = ConcatAdapter(concatAdapterConfig)
        adapter.addAdapter(createHeaderAdapter())
        adapter.addAdapter(CommentsAdapter())
        val footerAdapter = FooterViewAdapter()
        // SHARED_STABLE_IDS mode needs stable ids from each child adapter, so the footer and
        // placeholder adapters turn them on.
        footerAdapter.setHasStableIds(true)
        footerAdapter.setListener(object : FooterViewHolder.Listener {
            override fun onClick() {
                commentsViewModel.onFooterAction()
            }
        })
        adapter.addAdapter(footerAdapter)
        val placeholderAdapter = PlaceholderViewAdapter()
        placeholderAdapter.setHasStableIds(true)
        adapter.addAdapter(placeholderAdapter)

        recyclerView.adapter = adapter
        // Enough filler rows are added to fill one screen below the header, so the comment editor
        // can be scrolled to the top. For example, 1920 px of screen and 120 px per placeholder
        // gives 1920 / 120 + 1 = 17 rows.
        if (shouldScrollToComments()) {
            val commentPlaceholderHeight =
                resources.getDimensionPixelSize(R.dimen.comments_placeholder_height)
            val screenHeight = resources.displayMetrics.heightPixels
            val placeholderCount = screenHeight / commentPlaceholderHeight + 1
            placeholderAdapter.setCount(placeholderCount)
        }

        return rootView
    }

    /**
     * Non-OK results return early without reaching super. An OK result with no data throws.
     * Request codes 3 and 4, started through launchIntent, go to the photo handlers; any other
     * code only reaches super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        data ?: error("Required value was null.")
        val result = PhotoIntents.parseResult(data)
        when (requestCode) {
            3 -> landscapeActions.onPhotoPicked(result)
            4 -> landscapeActions.onPhotoEdited(result)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientationChanged = orientation != newConfig.orientation
        DebugLog.info(LOG_TAG, "onConfigurationChanged: isPortrait=${isPortrait}, orientationChanged=$orientationChanged")
        val isDialog = requireActivity() is LandscapeCardDialogActivity
        // Only a real rotation in a non-dialog host drops the header. The refresh that follows
        // lets the header be bound again, which reruns onHeaderViewBound for the new layout.
        if (orientationChanged && !isDialog) {
            headerView = null
        }
        orientation = newConfig.orientation
        this.headerAdapter.refresh()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orientation = resources.configuration.orientation
        landscapeCardViewModel = ViewModelProviders.of(this).get(LandscapeCardViewModel::class.java)
        val item = arguments?.getParcelable<LandscapeItem>("item")
            ?: error("Required value was null.")
        item.info = LandscapeInfoCollection.get(item.landscapeId)
        landscapeItem = item

        landscapeCardViewModel.setLocationId(locationId)
        landscapeCardViewModel.item().value = landscapeItem

        bindingController.onPropertyChange.add(bindingListener)
        bindingController.onDialogChange.add(bindingDialogListener)

        // On first creation, the server info, comments and comment edit fragments are added in
        // separate transactions. On recreation the FragmentManager restores them, so they are not
        // added again.
        if (savedInstanceState == null) {
            val serverInfoFragment = ServerInfoFragment.newInstance(landscapeItem)
            childFragmentManager.beginTransaction()
                .add(serverInfoFragment, "ServerInfoFragment")
                .commit()

            val commentsFragment = CommentsFragment.newInstance(
                landscapeItem.commentsKey,
                getCommentHexArgument()
            )
            childFragmentManager.beginTransaction()
                .add(commentsFragment, "CommentsFragment")
                .commit()

            // The status callback is set in both branches so the current instance, new or
            // restored, reports to the footer. footerAdapter is read inside the lambda only when a
            // status arrives, after the view exists.
            commentsFragment.setOnStatusChange { status -> this.footerAdapter.setStatus(status) }

            val commentEditFragment = CommentEditFragment()
            childFragmentManager.beginTransaction()
                .add(commentEditFragment, "CommentEditFragment")
                .commit()
        } else {
            commentsFragment.setOnStatusChange { status -> this.footerAdapter.setStatus(status) }
        }
        val activity = requireActivity()
        commentsViewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)
        coverViewModel = ViewModelProviders.of(this).get(CoverViewModel::class.java)
        // Hides the author label when the text is null or empty. It does nothing while no header
        // is bound, because findAuthorView then returns null.
        coverViewModel.authorText.observe { author: String? ->
            findAuthorView()?.let { ViewUtils.setVisible(it, !author.isNullOrEmpty()) }
            findAuthorView()?.text = author
            findAuthorView()?.setOnClickListener { coverViewModel.onAuthorClick() }
        }
        // A null visibility value throws; a missing header leaves the icon untouched.
        coverViewModel.bottomIconVisible.observe { visible: Boolean? ->
            checkNotNull(visible)
            bottomRightIcon?.visibility = if (visible) View.VISIBLE else View.GONE
        }
        signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)
        DebugLog.info(LOG_TAG, "onCreate: $landscapeItem")
        setOptionsMenuEnabled(true)
        // Photo pick and edit requests from LandscapeActions come back through onActivityResult
        // with the request code they carry.
        landscapeActions.onActivityRequest.add(EventUtils.createListener { request: ActivityRequest? ->
            launchIntent(checkNotNull(request))
        })
        // A save of a different landscape id finishes the card with code 13. A save of this id
        // rebuilds the item in the "author" category, republishes it and, if a header is bound,
        // reloads the cover in portrait or the thumbnail in landscape.
        landscapeActions.onLandscapeSaved.add(EventUtils.createListener { landscapeId: String? ->
            edited = true
            if (landscapeItem.landscapeId != landscapeId) {
                finishWithResult(13)
            } else {
                val info = checkNotNull(LandscapeInfoCollection.get(checkNotNull(landscapeId)))
                landscapeItem = LandscapeItemFactory.create("author", info)
                landscapeCardViewModel.item().value = landscapeItem
                if (headerView == null) return@createListener
                if (isPortrait) {
                    coverFragment.reload()
                } else {
                    setupThumbnail()
                }
            }
        })
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (DeviceFlags.isTv) return
        menu.clear()
        val ui = landscapeCardViewModel.menuState().value as LandscapeUi
        val activity = requireActivity()
        if (ui.enabledItems.has(2)) {
            MenuItemFactory.addActionItem(activity, menu, ui, 2)
        }
        if (ui.isActionItem(16)) {
            MenuItemFactory.addActionItem(activity, menu, ui, 16)
        }
        MenuItemFactory.addActionItem(activity, menu, ui, 4096)
        MenuItemFactory.addActionItem(activity, menu, ui, 16777216)
        MenuItemFactory.addActionItem(activity, menu, ui, 268435456)
        if (!ui.isActionItem(16)) {
            MenuItemFactory.addOverflowItem(activity, menu, ui, 16)
        }
        MenuItemFactory.addOverflowItem(activity, menu, ui, 1048576)
        MenuItemFactory.addOverflowItem(activity, menu, ui, 65536)
        MenuItemFactory.addOverflowItem(activity, menu, ui, 1)
        MenuItemFactory.finishMenu(menu)
        tintToolbarChildren()
    }

    /**
     * Releases everything tied to the view: the open alert, binding controller, share controller,
     * manifest task (listeners dropped before cancel), thumbnail loader, sign-in model, video
     * controller and observers, then clears headerView before super.
     */
    override fun onDestroyView() {
        val alertDialog = alertDialog
        if (alertDialog != null) {
            alertDialog.dismiss()
            this.alertDialog = null
        }
        bindingController.dispose()
        myLandscapeCoverShareController.dispose()
        val manifestLoadTask = manifestLoadTask
        if (manifestLoadTask != null) {
            manifestLoadTask.onFinishSignal.removeAll()
            manifestLoadTask.cancel()
            this.manifestLoadTask = null
        }
        val thumbnailLoader = thumbnailLoader
        if (thumbnailLoader != null) {
            thumbnailLoader.dispose()
            this.thumbnailLoader = null
        }
        if (BuildConfig.isSignInSupported) {
            signInViewModel.dispose()
        }
        // The progress and comments observers are only registered in onHeaderViewBound, so they
        // are removed only if a header was bound.
        if (headerView != null) {
            commentsViewModel.inProgress().removeObserver(progressObserver)
            commentsViewModel.comments().removeObserver(commentsObserver)
        }
        val rewardedVideoController = rewardedVideoController
        rewardedVideoController?.dispose()
        this.rewardedVideoController = null
        landscapeCardViewModel.item().removeObserver(::bindProperties)
        headerView = null
        super.onDestroyView()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onHiddenChanged(hidden: Boolean) {
        val activity = requireActivity()
        val isPortrait = isPortrait
        if (hidden) {
            if (Build.VERSION.SDK_INT >= 21) {
                activity.window.statusBarColor = this.savedStatusBarColor
            }
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else if (isPortrait) {
            if (Build.VERSION.SDK_INT >= 21) {
                activity.window.statusBarColor = statusBarColor
            }
        }
    }

    /**
     * Each handled id is one of those added in onCreateOptionsMenu; anything else falls through to
     * the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> onPropertiesMenuClick()
            2 -> showSurpriseMenu()
            16 -> onShareClick()
            4096 -> onDeleteClick()
            65536 -> onExtraPropertiesClick()
            1048576 -> onHorizonClick()
            16777216 -> onBlurClick()
            268435456 -> onEditClick()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Forwards the pause only while a rewarded video is running; onResume below does the same for
     * resume.
     */
    override fun onPause() {
        super.onPause()
        var v = rewardedVideoController
        if (v != null) {
            v.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        var v = rewardedVideoController
        if (v != null) {
            v.onResume()
        }
    }

    /**
     * License and unlock state are re-read on every start, so changes made while the card was
     * stopped show up before it is visible.
     */
    override fun onStart() {
        refreshUnlockUi()
        super.onStart()
    }

    /**
     * The item observer rebuilds the property switches whenever the view model publishes a new
     * item, including the republish after a save.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        landscapeCardViewModel.item().observe(::bindProperties)
        landscapeCardViewModel.start()
    }

    /**
     * Drops all cover listeners rather than only this fragment's, and disposes the action and
     * binding helpers for the fragment's whole lifetime.
     */
    override fun onDispose() {
        landscapeActions.dispose()
        coverViewModel.loadingState().removeAllListeners()
        coverViewModel.coverState().removeAllListeners()
        bindingController.dispose()
        super.onDispose()
    }

    /**
     * index is the property's position in landscapeCardViewModel.properties(), as captured in
     * bindProperties.
     */
    private fun onBindingChecked(index: Int, isChecked: Boolean) {
        landscapeCardViewModel.setPropertyValue(index, isChecked)
    }

    private fun onPrimaryButtonClick(it: View) {
        onPremiumClick()
    }

    private fun onCoverClick(it: View) {
        onPremiumClick()
    }

    private fun onWatchVideoClick(it: View) {
        startRewardedVideo()
    }

    private fun onThumbnailClick(it: View) {
        onPremiumClick()
    }

    private val landscapeInfo: LandscapeInfo
        get() = landscapeItem.info ?: error("Required value was null.")

    private val loginButton: Button
        get() = headerView?.findViewById<Button?>(R.id.login) ?: error("Required value was null.")

    private val logoutButton: Button
        get() = headerView?.findViewById<Button?>(R.id.logout) ?: error("Required value was null.")

    private val bottomRightIcon: View?
        get() = headerView?.findViewById<View?>(R.id.bottom_right_icon)

    /**
     * Returns null while no header is bound. On API levels above 19, each call also sets the label
     * to bold.
     */
    private fun findAuthorView(): TextView? {
        val authorView = headerView?.findViewById<TextView?>(R.id.author) ?: return null
        if (Build.VERSION.SDK_INT > 19) {
            authorView.typeface = Typeface.DEFAULT_BOLD
        }
        return authorView
    }

    private fun refreshUnlockUi() {
        updateVideoSection()
        updateButtons()
    }

    /**
     * Reports true, which consumes the event, only when a finger lift closed an open reply; every
     * other touch passes through to the list.
     */
    private fun dismissReplyOnTouch(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val replyFragment = replyFragment
            if (replyFragment.isOpen()) {
                replyFragment.close()
                return true
            }
        }
        return false
    }

    /**
     * Without a bound header, or without a properties container, this returns silently. An empty
     * property list hides the container.
     */
    private fun bindProperties(it: LandscapeItem?) {
        checkNotNull(it)
        val v = headerView
        val landscapeProperties = v?.findViewById<ViewGroup?>(R.id.landscape_properties) ?: return
        val items = landscapeCardViewModel.properties()
        if (items.isEmpty()) {
            ViewUtils.setVisible(landscapeProperties, false)
            return
        }
        ViewUtils.setVisible(landscapeProperties, true)
        // Old switches are removed from the end backwards so removing one does not shift the
        // indices still to be visited. Views other than YoSwitch in the container are kept.
        for (j in landscapeProperties.childCount - 1 downTo 0) {
            if (landscapeProperties.getChildAt(j) is YoSwitch) landscapeProperties.removeViewAt(j)
        }
        // i counts all properties, not just boolean ones. For a list [non-boolean, boolean], the
        // only switch reports index 1.
        items.forEachIndexed { i, property ->
            if (property is BooleanProperty) {
                val switchView = YoSwitch(this@LandscapeCardFragment.requireContext())
                switchView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                switchView.setSummary(null)
                switchView.text = property.title
                switchView.setChecked(property.isOn())
                switchView.setOnCheckedChangeListener { _, isChecked ->
                    onBindingChecked(
                        i,
                        isChecked
                    )
                }
                landscapeProperties.addView(switchView)
            }
        }
    }

    private fun setupBindingController() {
        bindingController.isGeoLocation = isGeoLocation
        bindingController.locationName = locationName
        bindingController.setBindingType(bindingType)
        bindingController.start()
    }

    /**
     * The generic button is hidden first, then the one matching the lock state is shown. Locked
     * means a free license and a premium item; for example a paid license with a premium item
     * shows "Open". Both buttons lead to onPremiumClick, which applies the same test again.
     */
    private fun updateButtons() {
        headerView?.findViewById<View?>(R.id.button)?.let { ViewUtils.setVisible(it, false) }
        var locked = YoModel.licenseManager.isFree() && landscapeItem.isPremium

        val buttonId = if (locked) R.id.unlockButton else R.id.button

        val button = headerView?.findViewById<MaterialButton?>(buttonId) ?: return
        ViewUtils.setVisible(button, true)
        if (locked) {
            button.text = Strings.get("Unlock landscape")
            button.icon = ContextCompat.getDrawable(
                requireContext(), R.drawable.ic_key_24dp_v)
        } else {
            button.icon = null
            button.text = Strings.get("Open")
        }
        button.setOnClickListener { onPrimaryButtonClick(it) }
        fitToWidth(button)
    }

    /**
     * Called only in geo location mode, after bindingProperty was looked up in onHeaderViewBound.
     */
    private fun setupBindingProperty() {
        val verticalMargin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        bindingProperty.setTopBottomPadding(verticalMargin)
        bindingProperty.setTitle(Strings.get("Where to show the landscape?"))
        bindingProperty.setOnClickListener { bindingController.onPropertyClick() }
    }

    /**
     * A shown title falls back to "Landscape" when null. A hidden title gives "Random landscape"
     * for the "random" category and "Landscape" for any other.
     */
    private fun updateTitle() {
        val title = if (landscapeItem.showTitle) {
            landscapeItem.title ?: Strings.get("Landscape")
        } else {
            when (landscapeItem.categoryId) {
                "random" -> Strings.get("Random landscape")
                else -> Strings.get("Landscape")
            }
        }
        setActivityTitle(title)
    }

    /**
     * Listeners are removed first so that rebinding the header never registers them twice.
     * showCoverFragment adds them back in portrait. In landscape they are added back after the
     * thumbnail is set up.
     */
    private fun setupCoverViewModel(view: View) {
        val obs = coverViewModel
        obs.loadingState().removeListener(coverLoadingListener)
        obs.coverState().removeListener(coverListener)

        // The previous thumbnail loader is disposed on every rebind. In landscape, setupThumbnail
        // then starts a new one.
        thumbnailLoader?.dispose()

        val isPortrait = isPortrait
        if (isPortrait) {
            val frameLayout = view as ViewGroup
            showCoverFragment(frameLayout)
        } else {
            setupThumbnail()
            obs.loadingState().addListener(coverLoadingListener)
            obs.coverState().addListener(coverListener)
        }
    }

    /**
     * Does nothing without a bound header. It makes the header's toolbar the support action bar,
     * with back navigation through onBackPressed, and in portrait makes it transparent.
     */
    private fun setupToolbar() {
        val headerView = headerView ?: return
        val activity = requireActivity() as AppCompatActivity

        val toolbar = headerView.findViewById<View>(R.id.toolbar) as Toolbar
        this.toolbar = toolbar
        activity.setSupportActionBar(toolbar)
        this.toolbar.setNavigationOnClickListener { activity.onBackPressed() }
        val isPortrait = isPortrait
        if (isPortrait) {
            val transparentToolbarColor = ContextCompat.getColor(activity, R.color.transparent_actionbar_color)
            this.toolbar.setBackgroundColor(transparentToolbarColor)
            tintToolbarChildren()
        }

        // The current status bar color is saved before being overwritten, so onHiddenChanged has a
        // value to restore.
        if (isPortrait && Build.VERSION.SDK_INT >= 21) {
            savedStatusBarColor = activity.window.statusBarColor
            activity.window.statusBarColor = statusBarColor
        }

        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Used only in portrait. It builds a new CoverFragment for the current item, hands it a
     * freshly inflated card layout, and then attaches the cover listeners that setupCoverViewModel
     * removed.
     */
    private fun showCoverFragment(container: ViewGroup) {
        val fm = childFragmentManager
        // Removing any earlier instance keeps exactly one fragment under the tag, so coverFragment
        // always finds the current one.
        FragmentUtils.removeByTag(fm, "CoverFragment")
        val coverFragment = CoverFragment.newInstance(landscapeItem)
        val transaction = fm.beginTransaction()
        transaction.add(coverFragment, "CoverFragment").commit()
        val view = ViewUtils.getLayoutInflater(container)
            .inflate(R.layout.card_fragment_layout, container, false)
        val landscapeCardFragmentContainer = container.findViewById<ViewGroup>(R.id.card_fragment)
        landscapeCardFragmentContainer.addView(view)
        container.setOnClickListener { onCoverClick(it) }
        coverFragment.setView(view)
        val coverVm = coverViewModel
        coverVm.loadingState().addListener(coverLoadingListener)
        coverVm.coverState().addListener(coverListener)
    }

    private fun tintToolbarChildren() {
        val activity = requireActivity()
        val toolbar = this.toolbar
        for (i in 0 until toolbar.childCount) {
            val child = toolbar.getChildAt(i)
            child.setBackgroundColor(
                ContextCompat.getColor(activity, R.color.transparent)
            )
        }
    }

    /**
     * The video and buttons sections are shown only for a locked item that is not yet unlocked.
     * For example, free license, premium item, not unlocked: shown. The same item once unlocked:
     * hidden. Without a header, nothing is changed.
     */
    private fun updateVideoSection() {
        val locked = YoModel.licenseManager.isFree() && landscapeItem.isPremium
        val unlockedNow = locked && !landscapeItem.isUnlocked
        val videoSectionVisible = unlockedNow
        val headerView = headerView ?: return
        val buttonsView = headerView.findViewById<ViewGroup>(R.id.buttons)
        ViewUtils.setVisible(buttonsView, videoSectionVisible)
        val videoSectionView = headerView.findViewById<ViewGroup>(R.id.videoSection)
        videoSectionView.visibility = if (videoSectionVisible) View.VISIBLE else View.GONE
        if (!videoSectionVisible) return

        val videoDescription = headerView.findViewById<TextView>(R.id.videoDescription)
        videoDescription.text = Strings.getVideoDescription(3)
        val videoButton = headerView.findViewById<MaterialButton>(R.id.videoButton)
        videoButton.text = Strings.getWatchVideoText()
        videoButton.icon = ContextCompat.getDrawable(
            requireContext(), R.drawable.ic_play_circle_outline_white_24dp)
        videoButton.setOnClickListener { onWatchVideoClick(it) }
        fitToWidth(videoButton)
    }

    /**
     * The reply panel's visibility drives the new-comment editor, and the comments fragment is
     * given the list's comments adapter to fill.
     */
    private fun observeComments() {
        val replyFragment = replyFragment
        replyFragment.setOnVisibilityChange { visible: Boolean -> ViewUtils.setShown(newCommentEditContainer, visible) }
        val commentsFragment = commentsFragment
        commentsFragment.setAdapter(commentsAdapter)
    }

    private fun loadCommentsIfNeeded() {
        if (landscapeItem.areCommentsEnabled()) {
            observeComments()
        }
    }

    /**
     * Only remote or native landscape ids get server info. The card is inflated against the
     * fragment's root for layout parameters but added to the header's server_info_fragment
     * container, then handed to the child fragment.
     */
    private fun setupServerInfo(view: View) {
        val landscapeId = landscapeItem.landscapeId
        val isServerInfo = LandscapeInfo.isRemote(landscapeId) ||
                LandscapeInfo.isNative(landscapeId)
        if (!isServerInfo) return
        val layoutInflater = ViewUtils.getLayoutInflater(view)
        val container = getView() as ViewGroup
        val cardView = layoutInflater.inflate(
            R.layout.landscape_card_server_info_fragment, container, false
        ) as ViewGroup
        val serverInfoFragmentContainer = view.findViewById<ViewGroup>(R.id.server_info_fragment)
        serverInfoFragmentContainer.addView(cardView)
        serverInfoFragment.setView(cardView)
    }

    /**
     * Small-screen and TV devices always count as portrait. Elsewhere the host context's current
     * orientation decides, so layout choices can differ from the fragment's own orientation field.
     */
    private val isPortrait: Boolean
        get() {
            val phone = DeviceFlags.isSmallScreen
            val small = DeviceFlags.isTv
            return phone || small || Host.get().getContext().resources.configuration.orientation ==
                    Configuration.ORIENTATION_PORTRAIT
        }

    /**
     * Returns early if the header has no thumbnail image. Otherwise it sizes the image to
     * thumbnailSize square, replaces the loader, and sets the bitmap when the loader reports it.
     */
    private fun setupThumbnail() {
        val thumbnail = thumbnailView ?: return
        val thumbnailLoader = thumbnailLoader
        thumbnailLoader?.dispose()
        // Keeps the author label inside the thumbnail. With a 300 px thumbnail and 16 px margins
        // this gives 300 − 2 × 16 = 268 px.
        findAuthorView()?.maxWidth =
            thumbnailSize - 2 * resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val layoutParams = thumbnail.layoutParams
        layoutParams.width = thumbnailSize
        layoutParams.height = thumbnailSize
        thumbnail.layoutParams = layoutParams
        val listener = EventUtils.createListener { bitmap: Bitmap? -> thumbnail.setImageBitmap(bitmap) }
        val loader = ThumbnailLoader(requireContext()).apply {
            setSize(Point(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
            onLoaded.add(listener)
            load(landscapeItem)
        }
        this.thumbnailLoader = loader
        thumbnailContainer.setOnClickListener { onThumbnailClick(it) }
    }

    /**
     * Reuses a running task or starts one, then attaches a one-off continuation.
     * check(sharePending) throws if the task finishes when no share is waiting. Success shares;
     * failure shows the generic error.
     */
    private fun loadManifestAndShare() {
        val manifestLoadTask = manifestLoadTask ?: createManifestLoadTask()
        manifestLoadTask.onFinishSignal.connect(EventUtils.createListener { _: Event? ->
            check(sharePending)
            sharePending = false
            if (manifestLoadTask.isSuccess) {
                startShare()
            } else {
                showError(null)
            }
        })
    }

    private fun onBlurClick() {
        DebugLog.info(LOG_TAG, "onBlurClick")
        landscapeActions.openBlur(landscapeItem)
    }

    /**
     * The progress view follows the cover's loading flag only while a share waits; otherwise the
     * flag is ignored.
     */
    private fun onCardLoading(pending: Boolean) {
        DebugLog.info(LOG_TAG, "onCardLoading: loading=$pending isSharePending=$sharePending")
        if (sharePending) {
            ViewUtils.setVisible(progressView, pending)
        } else {
            sharePending = false
        }
    }

    private fun onPropertiesMenuClick() {
        DebugLog.info(LOG_TAG, "onPropsClick")
        landscapeActions.openProperties(landscapeItem)
    }

    private fun onExtraPropertiesClick() {
        DebugLog.info(LOG_TAG, "onPropsClick")
        landscapeActions.openExtraProperties(landscapeItem)
    }

    /**
     * Debug builds that skip video go straight to onRewardedVideoFinish with a result built from
     * code 1. Otherwise the controller is kept in the field until its finish event, then disposed
     * and cleared.
     */
    private fun startRewardedVideo() {
        val activity = requireActivity()
        if (BuildConfig.skipRewardedVideo) {
            val fakeResult = RewardedVideoWithFallbackController.ResultEvent(1)
            onRewardedVideoFinish(fakeResult)
            return
        }
        val rewardedVideoController = RewardedVideoWithFallbackController(activity)
        rewardedVideoController.finishSignal().add(object : EventListener<Event?> {
            override fun onEvent(value: Event?) {
                val event = value as RewardedVideoWithFallbackController.FinishEvent
                onRewardedVideoFinish(event.getResult())
                rewardedVideoController.dispose()
                this@LandscapeCardFragment.rewardedVideoController = null
            }
        })
        rewardedVideoController.start()
        this.rewardedVideoController = rewardedVideoController
    }

    /**
     * This may run again only after a failed load or once onDestroyView clears the field. Its own
     * listener refreshes the menu on success and clears the field on failure. Sharing is attached
     * separately by loadManifestAndShare.
     */
    private fun createManifestLoadTask(): LandscapeManifestLoadTask {
        check(manifestLoadTask == null) { "Manifest load task already created" }
        val manifestLoadTask = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        manifestLoadTask.onFinishSignal.connect(EventUtils.createListener { _: Event? ->
            if (manifestLoadTask.isSuccess) {
                invalidateActivityMenu()
            } else {
                this.manifestLoadTask = null
            }
        })
        // The field is set before start so that a load failing during start clears it afterwards
        // and is not overwritten.
        this.manifestLoadTask = manifestLoadTask
        manifestLoadTask.start()
        return manifestLoadTask
    }

    /**
     * Acts only when a share is pending. A failed cover ends the share with an error. A loaded
     * cover without a manifest loads the manifest first. Otherwise sharing starts now.
     */
    private fun onCardLoadingFinished(loaded: Boolean) {
        DebugLog.info(LOG_TAG, "onCardLoadingFinished: loaded=$loaded isSharePending=$sharePending")
        if (!sharePending) return
        if (!loaded) {
            showError(null)
            sharePending = false
            return
        }

        val item = landscapeItem
        val info = item.info ?: error("Required value was null.")
        if (!info.hasManifest) {
            loadManifestAndShare()
            return
        }
        startShare()
    }

    /**
     * Clears the pending flag and reattaches the share controller callbacks before each share. Any
     * activity it launches uses request code 11, which onActivityResult passes only to super.
     */
    private fun startShare() {
        DebugLog.info(LOG_TAG, "startShare")
        sharePending = false
        myLandscapeCoverShareController.onError = { showError(it) }
        myLandscapeCoverShareController.onProgress = { ViewUtils.setVisible(progressView, it) }
        myLandscapeCoverShareController.onStartActivity = { startActivityForResult(it, 11) }
        myLandscapeCoverShareController.share(landscapeItem)
    }

    /**
     * A null message falls back to the localized "Error" text.
     */
    private fun showError(message: String?) {
        val en = 0
        var message = message
        if (message == null) {
            message = Strings.get("Error")
        }
        Toast.makeText(requireActivity(), message, en).show()
    }

    /**
     * Reads the item from the view model, not the field, and shows nothing when that item has no
     * manifest surprise UI.
     */
    private fun showSurpriseMenu() {
        val popupItems = ArrayList<PopupMenuItem>()
        var manifestUi: LandscapeSurpriseMenuUi? = null
        val landscapeItem = landscapeCardViewModel.item().value as LandscapeItem?
        if (landscapeItem != null) {
            val manifest = landscapeItem.info?.getManifest()
            if (manifest != null) {
                manifestUi = manifest.getSurpriseMenuUi()
            }
        }
        if (manifestUi == null) return
        val menuItems = manifestUi.getChildren()
        var index = 0
        // Popup ids are list positions, so the selected id indexes straight back into menuItems;
        // picking the third entry selects menuItems[2].
        for (menuItem in menuItems) {
            val item = PopupMenuItem(
                index, -1, Strings.get(menuItem.label)
            )
            item.emoji = menuItem.emoji
            popupItems.add(item)
            index++
        }
        val activity = requireActivity()
        val dialog = PopupDialogs.create(activity, PopupMenuAdapter(
            activity, popupItems)) { selected: Int ->
            landscapeCardViewModel.onSurpriseItemSelected(menuItems[selected])
        }
        dialog.show()
    }

    private fun onListTouch(event: MotionEvent): Boolean {
        return dismissReplyOnTouch(event)
    }

    private fun onHorizonClick() {
        DebugLog.info(LOG_TAG, "onHorizonClick")
        landscapeActions.openHorizon(landscapeItem)
    }

    private fun onEditClick() {
        DebugLog.info(LOG_TAG, "onEditClick")
        landscapeActions.openEditor(landscapeItem)
    }

    /**
     * The landscape is deleted only after the user confirms with "Yes"; "No" just closes the
     * dialog.
     */
    private fun onDeleteClick() {
        DebugLog.info(LOG_TAG, "onDeleteClick")
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(Strings.format("Delete landscape \"{0}\"?", landscapeItem.title))
        builder.setPositiveButton(Strings.get("Yes")) { dialog, which -> onDeleteConfirmed(dialog, which) }
        builder.setNegativeButton(Strings.get("No")) { _, _ -> }
        builder.create().show()
    }

    private fun onDeleteConfirmed(dialog: DialogInterface?, which: Int) {
        applyItemAction()
    }

    /**
     * A locked item goes to purchase and the card stays open. Otherwise the card finishes with
     * RESULT_OK without the unlocked flag.
     */
    private fun onPremiumClick() {
        if (YoModel.licenseManager.isFree() && landscapeItem.isPremium) {
            onUnlockClicked()
            return
        }
        finishWithUnlockState(false)
    }

    /**
     * Content-URL and local landscapes are shared through ShareLandscapeActivity at once. Remote
     * ones need both a cover image and a manifest, and any missing piece sets sharePending and
     * waits.
     */
    private fun onShareClick() {
        DebugLog.info(LOG_TAG, "onShareClick")
        if (sharePending) return
        val activity = requireActivity()
        val isLocal = LandscapeInfo.isContentUrl(landscapeItem.landscapeId) ||
                LandscapeInfo.isLocal(landscapeItem.landscapeId)
        if (isLocal) {
            val intent: Intent = ShareLandscapeActivity.createIntent(activity, landscapeInfo)
            this@LandscapeCardFragment.startActivityForResult(intent, 11)
            return
        }
        DebugLog.info(LOG_TAG, "onShareClick: isLoading=${coverViewModel.loadingState().value as Boolean} isLoaded=${coverViewModel.coverState().value}")
        // Cases: cover still loading means waiting for coverListener. No image means starting a
        // cover load. Image without manifest means loading the manifest. Image with manifest means
        // sharing now.
        if (coverViewModel.loadingState().value as Boolean) {
            sharePending = true
        } else {
            val cardResult = coverViewModel.coverState().value as CoverResult?
            if (cardResult?.getImage() == null) {
                sharePending = true
                coverViewModel.load(landscapeItem)
            } else {
                val item = landscapeItem
                val info = item.info ?: error("Required value was null.")
                if (!info.hasManifest) {
                    sharePending = true
                    loadManifestAndShare()
                }
            }
        }
        if (sharePending) {
            ViewUtils.setVisible(progressView, true)
            return
        }
        this.startShare()
    }

    /**
     * TV devices open the unlock screen; other devices launch the purchase flow with argument 1.
     */
    private fun onUnlockClicked() {
        DebugLog.info(LOG_TAG, "onUnlockClicked")
        val activity = requireActivity()
        if (DeviceFlags.isTv) {
            PurchaseLauncher.openUnlockScreen(activity)
            return
        }
        PurchaseLauncher.launchPurchase(activity, 1)
    }

    /**
     * Codes 6, 2 and 5 return without handling, leaving the card open. Any other code goes to
     * RewardedUnlockHandler, and the card then finishes, marked unlocked only if the result was
     * rewarded.
     */
    private fun onRewardedVideoFinish(result: RewardedVideoWithFallbackController.ResultEvent) {
        val code = result.getCode()
        DebugLog.debug("onRewardedVideoFinish(), result=${code}")
        when (code) {
            6, 2, 5 -> return
        }
        val landscapeInfo = landscapeInfo
        RewardedUnlockHandler.handleResult(landscapeInfo, result)
        finishWithUnlockState(result.isRewarded())
    }

    /**
     * The landscape id, parsed as a Uri, becomes the result intent's data, next to the optional
     * "edited" and "extra_landscape_unlocked" flags.
     */
    private fun finishWithUnlockState(unlocked: Boolean) {
        val data = Bundle()
        if (edited) {
            data.putBoolean("edited", true)
        }
        val uri = Uri.parse(landscapeItem.landscapeId)
        if (unlocked) {
            data.putBoolean("extra_landscape_unlocked", true)
        }
        finishWithResult(Activity.RESULT_OK, data, uri)
    }

    /**
     * Only "author" and "recent" items can be deleted here; any other category throws after the
     * progress view is already shown. The progress stays up until the delete callback arrives.
     */
    private fun applyItemAction() {
        showProgress()
        val item = landscapeItem
        val action = item.categoryId
        when (action) {
            "author" -> {
                AuthorActions.delete(landscapeItem) { success: Boolean -> handleItemActionResult(success) }
            }
            "recent" -> {
                RecentActions.delete(landscapeItem) { success: Boolean -> handleItemActionResult(success) }
            }
            else -> error("Not implemented")
        }
    }

    /**
     * Success broadcasts the deletion and finishes with code 12. Failure hides the progress, shows
     * an error toast and keeps the card open.
     */
    private fun handleItemActionResult(status: Boolean) {
        hideProgress()
        val success = status
        if (success) {
            LandscapeItemEvents.notifyDeleted(landscapeItem)
            finishWithResult(12)
        } else {
            val message = Strings.get("Error")
            Toast.makeText(requireActivity(), message, 0).show()
        }
    }

    /**
     * The default Bundle is created anew for each call, so adding the binding item never leaks
     * between calls. In geo location mode with a changed binding, the chosen binding item is
     * added.
     */
    private fun finishWithResult(
        resultCode: Int,
        data: Bundle = Bundle(),
        itemNativeUri: Uri? = null
    ) {
        DebugLog.info(LOG_TAG, "finishWithCode: code=$resultCode")
        if (isGeoLocation) {
            if (bindingController.isChanged) {
                data.putInt("bindingPropItem", bindingController.getBindingPropItem())
            }
        }
        val activity = requireActivity()
        val intent = Intent()
        // All fragment arguments are copied first, then data, so a key present in both takes the
        // value from data.
        intent.putExtras(requireArguments())
        intent.putExtras(data)
        if (itemNativeUri != null) {
            intent.data = itemNativeUri
        }
        activity.setResult(resultCode, intent)
        activity.finish()
    }

    /**
     * The wait indicator cannot be cancelled by the user; only hideProgress removes it.
     */
    private fun showProgress() {
        val message = Strings.get("Please wait...")
        progressView.setText(message)
        progressView.isCancelable = false
        ViewUtils.setVisible(progressView, true)
    }

    /**
     * A request without a uri throws. The request code comes from LandscapeActions and decides
     * which handler onActivityResult calls.
     */
    private fun launchIntent(data: ActivityRequest) {
        val context = requireContext()
        val uri = data.uri ?: error("Required value was null.")
        this@LandscapeCardFragment.startActivityForResult(
            PhotoIntents.createIntent(context, uri, data.options),
            data.requestCode
        )
    }

    /**
     * Four cases: an open dialog with a hidden event is dismissed and cleared; an open dialog with
     * a visible event only moves the selection; no dialog with a visible event builds one; no
     * dialog with a hidden event does nothing.
     */
    private fun showBindingDialog(data: BindingDialogEvent) {
        val bindingDialog = bindingDialog
        if (bindingDialog != null && !data.isVisible) {
            bindingDialog.dismiss()
            this.bindingDialog = null
            return
        }
        if (bindingDialog != null && data.isVisible) {
            val adapter = bindingDialog.listView.adapter as BindingItemsAdapter
            adapter.setSelectedIndex(data.selectedIndex)
        } else if (data.isVisible) {
            showBindingDialog2(data)
        }
    }

    /**
     * Builds the dialog from the event's items, message and selected index; OK and item taps go
     * back to bindingController.
     */
    private fun showBindingDialog2(data: BindingDialogEvent) {
        val builder = BindingDialogBuilder()
        builder.title = Strings.get("Where to show the landscape?")
        builder.message = data.message
        builder.selectedIndex = data.selectedIndex
        val titles = checkNotNull(data.items)
        builder.items = titles.map { it.title }.toTypedArray<CharSequence>()
        builder.onOk.add(EventUtils.createListener { _: Any? -> bindingController.onDialogOk() })
        // Clearing the field on dismiss means the next visible event builds a fresh dialog instead
        // of updating a closed one.
        builder.onDismiss.add(EventUtils.createListener { _: Any? ->
            bindingDialog = null
            bindingController.onDialogDismissed()
        })
        builder.onItemSelected.add(EventUtils.createListener { index: Int? ->
            bindingController.selectItem(checkNotNull(index))
        })
        val activity = requireActivity()
        val dialog = builder.build(activity)
        dialog.show()
        bindingDialog = dialog
    }

    /**
     * Visibility and summary both come from BindingController's state.
     */
    private fun updateBindingProperty(data: BindingPropertyState) {
        ViewUtils.setVisible(bindingProperty, data.isVisible)
        bindingProperty.setSummary(data.summary)
    }

    /**
     * Landscape only. The button gets 60% of the window width left beside the thumbnail: a 2000 px
     * window with a 300 px thumbnail gives 0.6 × 1700 = 1020 px.
     */
    private fun fitToWidth(view: View) {
        val isPortrait = isPortrait
        if (isPortrait) return
        val windowWidth = requireActivity().window.decorView.width -
                thumbnailSize
        val layoutParams = view.layoutParams
        layoutParams.width = (0.6f * windowWidth.toFloat()).toInt()
        view.layoutParams = layoutParams
    }

    /**
     * Every bind of the header row calls onHeaderViewBound with the new view.
     */
    private fun createHeaderAdapter(): HeaderViewAdapter {
        val callback = object : HeaderViewHolder.Listener {
            override fun onViewBound(view: View) {
                onHeaderViewBound(view)
            }
        }
        val adapter = HeaderViewAdapter(callback)
        adapter.setHasStableIds(true)
        return adapter
    }

    /**
     * Re-runs all header wiring on each bind, including after rotation, so each step must cope
     * with running more than once.
     */
    private fun onHeaderViewBound(view: View) {
        DebugLog.info(LOG_TAG, "onHeaderViewBound: isHidden=${isHidden}, isVisible=${isVisible}")

        // Must be set first: almost every step below finds its views through headerView.
        headerView = view
        val preservedCommentEditContainer = newCommentEditContainer
        ViewUtils.setShown(preservedCommentEditContainer, landscapeItem.areCommentsEnabled())

        // The toolbar is set up before the menu is invalidated, because building the menu tints
        // the toolbar's children.
        setupToolbar()
        setupCoverViewModel(view)
        updateTitle()
        bindProperties(landscapeCardViewModel.item().value as LandscapeItem?)
        invalidateActivityMenu()

        refreshUnlockUi()

        logoutButton.setText(Strings.get("Logout"))
        logoutButton.setOnClickListener { onLogoutClick(it) }
        loginButton.setText(Strings.get("Login"))
        loginButton.setOnClickListener { onLoginClick(it) }
        // Login and logout both start hidden; the signed-in observer then shows exactly one of
        // them.
        ViewUtils.setShown(loginButton, false)
        ViewUtils.setVisible(logoutButton, false)

        // Waits for the comment editor to be laid out, then scrolls position 0 up by the editor's
        // top. If the editor sits 900 px down the header, the list starts 900 px into it.
        if (shouldScrollToComments()) {
            ViewUtils.doOnLayout(newCommentEditContainer) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(
                    0,
                    -newCommentEditContainer.top
                )
            }
        }

        commentsViewModel.setOnUserNameRequest { initialValue: String ->
            val activity = requireActivity()
            val builder = TextInputDialogBuilder(activity)
            builder.onConfirm = { name: String -> commentsViewModel.setUserName(name) }
            builder.onCancel = { commentsViewModel.onUserNameCancelled() }
            builder
                .create(
                    Strings.get("Enter your name"),
                    Strings.get("Name"),
                    initialValue, 16)
                .show()
        }

        // The observer is tied to viewLifecycleOwner and added only when none is present, so
        // rebinding the header does not stack duplicates.
        if (!commentsViewModel.signedIn().hasObservers()) {
            commentsViewModel.signedIn().observe(viewLifecycleOwner, visibilityObserver)
        }

        // Scrolls the replied-to comment into view before the reply panel opens, with the title
        // built from the comment author's name.
        commentsViewModel.setOnReplyClick { index: Int, comment: Comment ->
            val replyTitle = Strings.format("Reply to {0}", comment.getAuthor().getName())
            scrollToCommentAndRun(index) { replyFragment.startReply(comment, replyTitle, index) }
        }
        commentsViewModel.inProgress().observe(progressObserver)
        commentsViewModel.comments().observe(commentsObserver)

        signInViewModel.observeBusy { busy: Boolean -> logoutButton.isEnabled = !busy }

        // Assigned on every bind, before the geo-location-only setup that uses it.
        bindingProperty = view.findViewById(R.id.landscape_binding)
        if (isGeoLocation) {
            setupBindingProperty()
            setupBindingController()
        }
        setupServerInfo(view)

        // The comment editor fragment gets the header's container only when comments are enabled;
        // otherwise the container stays hidden.
        if (landscapeItem.areCommentsEnabled()) {
            commentEditFragment.setContainer(newCommentEditContainer)
        }

        loadCommentsIfNeeded()
    }

    /**
     * Throws when no header is bound.
     */
    private val newCommentEditContainer: View
        get() = headerView?.findViewById<View?>(R.id.new_comment_edit_container)
            ?: error("Required value was null.")

    private fun onLogoutClick(it: View) {
        commentsViewModel.signOut()
    }

    private fun getCommentHexArgument(): String? {
        return arguments?.getString("commentHex")
    }

    private fun onLoginClick(it: View) {
        signInViewModel.signIn()
    }

    /**
     * Index 1 is the comments adapter because of the order set in createContentView; the other
     * adapter getters rely on the same order.
     */
    private val commentsAdapter: CommentsAdapter
        get() = (concatAdapter.adapters[1] as CommentsAdapter)

    private val commentsFragment: CommentsFragment
        get() = (childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment)

    private val commentEditFragment: CommentEditFragment
        get() = childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentEditFragment

    private val coverFragment: CoverFragment
        get() = childFragmentManager.findFragmentByTag("CoverFragment") as CoverFragment

    private val thumbnailView: ImageView?
        get() = thumbnailContainer.findViewById<ImageView?>(R.id.thumbnail)

    private val thumbnailContainer: View
        get() = headerView?.findViewById<View?>(R.id.thumbnail_container)
            ?: error("Required value was null.")

    /**
     * A missing key reads as false; only missing arguments throw.
     */
    private fun shouldScrollToComments(): Boolean {
        return checkNotNull(arguments?.getBoolean("scrollToComments"))
    }

    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.recycler_view)

    private val progressView: ProgressView
        get() = rootView.findViewById(R.id.main_progress)

    private val footerAdapter: FooterViewAdapter
        get() = (this.concatAdapter.adapters[2] as FooterViewAdapter)

    private val placeholderAdapter: PlaceholderViewAdapter
        get() = (concatAdapter.adapters[3] as PlaceholderViewAdapter)

    private val headerAdapter: HeaderViewAdapter
        get() = (this.concatAdapter.adapters[0] as HeaderViewAdapter)

    private val serverInfoFragment: ServerInfoFragment
        get() = childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment

    private val replyFragment: ReplyFragment
        get() = (childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment)

    /**
     * Throws if the list has no adapter, which is the case until createContentView has run.
     */
    private val concatAdapter: ConcatAdapter
        get() = checkNotNull(recyclerView.adapter) as ConcatAdapter

    /**
     * ConcatAdapter position is itemIndex + 1 because the header occupies position 0. With a 1600
     * px list, a 300 px comment and 32 px padding, the offset is 1600 − 300 − 32 = 1268, which
     * puts the comment's bottom 32 px above the list's bottom edge.
     */
    private fun scrollItemToBottom(itemIndex: Int) {
        val adapter = this.concatAdapter.adapters[1] as CommentsAdapter
        val commentItem = adapter.getItem(itemIndex) as CommentItem
        DebugLog.info(LOG_TAG, "scrollItemToTheBottom: scroll to item ${commentItem.getId()}")
        val holder = commentItem.getViewHolder()
        var offset = 0
        if (holder != null) {
            val listHeight: Int = this.recyclerView.height
            val mainHeight = holder.itemView.height
            val padding: Int = resources.getDimensionPixelSize(R.dimen.double_content_margin)
            offset = listHeight - mainHeight - padding
        }
        // An unbound comment gives offset 0, and a comment taller than the room left gives a
        // negative offset; neither scrolls.
        if (offset > 0) {
            val layoutManager = this.recyclerView.layoutManager as LinearLayoutManager
            layoutManager.scrollToPositionWithOffset(itemIndex + 1, offset)
        }
    }

    /**
     * An unbound comment cannot be measured. It is first scrolled to the top so it gets laid out,
     * and after the next layout it is aligned to the bottom and the action runs. A bound comment
     * is aligned and the action runs at once.
     */
    private fun scrollToCommentAndRun(commentIndex: Int, run: () -> Unit) {
        val commentsAdapter = this.commentsAdapter
        val holder = commentsAdapter.getItem(commentIndex) as CommentItem
        if (holder.getViewHolder() == null) {
            // Both steps wait for a layout pass: the first so the list has a size, the second so
            // the comment's view holder exists.
            ViewUtils.doOnLayout(this.recyclerView) {
                val layoutManager = this.recyclerView.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(
                    commentIndex + 1, 0)
                ViewUtils.doOnLayout(this.recyclerView) {
                    scrollItemToBottom(commentIndex)
                    run()
                }
            }
            return
        }
        scrollItemToBottom(commentIndex)
        run()
    }

    private fun hideProgress() {
        ViewUtils.setVisible(progressView, false)
    }

    companion object {
        private const val LOG_TAG = "LandscapeOrganizer::LandscapeCardFragment"
    }
}
