/*
 * Runs the landscape organizer screen inside a host fragment by adding, showing, hiding and
 * removing a LandscapeOrganizerFragment in the host's child fragment manager, with a
 * CategoriesFragment nested in the organizer. openLandscapeOrganizer leads to
 * showLandscapeOrganizer, which either adds a new fragment or reuses the one found.
 * observeViewModel then routes the organizer view model's result, remove-request and
 * category-select streams back to this controller. A result reaches handleResult, which hides the
 * organizer, passes an Intent to the finish callback and applies the chosen landscape to the main
 * location on the app's thread controller. restorePending and pendingResult carry work across host
 * restarts and across the time before the app is ready.
 */
package app.landscape.organizer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.core.YoHost
import bundles.CategoryArgs
import categories.CategoriesFragment
import items.LandscapeItem
import organizer.LandscapeOrganizerViewModel
import events.CategorySelectEvent
import m6.Action
import common.Analytics
import common.BuildConfig
import core.DebugLog
import m6.ErrorReporter
import platform.Logger
import platform.Platform
import items.ItemsViewModel
import callback.ResultCallback as FinishCallback
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventUtils
import rs.lib.mp.task.CallbackTask
import util.StringUtil
import sessions.Sessions
import results.OrganizerArgs
import results.OrganizerResult
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.geo.GeoLocationInfo

/**
 * No fragment is kept in a field: the methods look fragments up by container id in the host's
 * child fragment manager, so a fragment recreated by the framework is found again.
 */
class LandscapeOrganizerController(private val host: MainFragment) {

    /**
     * Assigned in handleResult when a landscape switch or reload shows the wait screen; being
     * lateinit, reading it before that throws.
     */
    lateinit var waitScreenTask: CallbackTask
    /**
     * Set by onRestore after it hides an organizer that came back visible. Cleared by
     * restoreIfPending once the organizer is shown again, and by hideOrganizer.
     */
    var restorePending: Boolean = false
    /**
     * Holds a result that handleResult received while the host app was not ready.
     * applyPendingResult replays it, and handleResult sets it back to null once the result is
     * fully processed.
     */
    var pendingResult: OrganizerResult? = null
    /**
     * Counts organizer fragments added by showLandscapeOrganizer and not yet destroyed. It goes up
     * before the add and down in the fragment's onDestroyed, and no new fragment is added while it
     * is 1 or more.
     */
    private var fragmentCounter = 0

    /**
     * Replaced only when openLandscapeOrganizer opens a new organizer; reopening an organizer that
     * is already visible keeps the earlier callback.
     */
    private var finishCallback: FinishCallback? = null

    /**
     * Categories view model whose events are already subscribed, compared by identity so the same
     * model never gets a second set of listeners.
     */
    private var observedCategoriesModel: ItemsViewModel? = null


    /**
     * Null arguments make restoreOrganizer show the existing fragment without changing its view
     * model's arguments.
     */
    fun restoreIfPending() {
        if (restorePending) {
            restoreOrganizer(null)
            restorePending = false
        }
    }


    /**
     * If the organizer exists and is not hidden, the data goes to its view model through
     * onNewArguments and nothing else changes. Otherwise arguments are built and a UI operation
     * begins before the fragment is shown.
     */
    fun openLandscapeOrganizer(data: Bundle?, finishCallback: FinishCallback?) {
        Logger.debug(TAG, "openLandscapeOrganizer")
        val fragment = getOrganizerFragment()
        if (fragment != null && !fragment.isHidden) {
            fragment.setMenuVisibility(true)
            Logger.info(TAG, "openLandscapeOrganizer: skipping. Already opened!")
            val model = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel::class.java)
            model.onNewArguments(data)
            return
        }
        this.finishCallback = finishCallback
        Analytics.instance.logEvent("open_landscape_organizer", null)
        var argsBundle = Bundle()
        val yoLocationManager = YoHost.getInstance().getModel().locationManager
        val landscapeId = YoHost.getInstance().getLandscapeManager().findLandscapeIdForLocationId(yoLocationManager.selectedId)
        argsBundle.putString("selectedLandscapeId", landscapeId)
        // putAll runs after putString, so a "selectedLandscapeId" supplied by the caller replaces
        // the one found for the selected location.
        if (data != null) {
            argsBundle.putAll(data)
        }
        // Balanced by endUiOperation in handleResult, or in the fallback branch of
        // handleBackPress.
        requireHost().beginUiOperation()
        showLandscapeOrganizer(argsBundle)
    }

    /**
     * Observers are detached first, while the fragment and its view model can still be reached.
     * commitNow removes the fragment at once, so later lookups in the same call return null.
     */
    fun removeLandscapeOrganizer() {
        Logger.info(TAG, "removeLandscapeOrganizer")
        if (getOrganizerFragment() == null) {
            return
        }
        unobserveLiveData()
        requireHost().childFragmentManager.beginTransaction()
            .remove(checkNotNull(getOrganizerFragment()))
            .commitNow()
    }

    /**
     * If the app is still not ready, handleResult stores the result in pendingResult again.
     */
    fun applyPendingResult() {
        val result = pendingResult
        if (result != null) {
            handleResult(result)
        }
    }


    /**
     * Hides the organizer's menu and puts a new CategoriesFragment, built from the event's
     * arguments, into the organizer's categories container.
     */
    private fun openCategories(event: CategorySelectEvent) {
        val landscapeOrganizerFragment = getOrganizerFragment()
        landscapeOrganizerFragment?.setMenuVisibility(false)
        val categoriesFragment = CategoriesFragment()
        val categoriesData = CategoryArgs.toBundle(event.arguments())
        // Debug-only: marshals the event's "categoryItem" to log its parcel size. Nothing else
        // uses the parcel.
        if (BuildConfig.debugLogging) {
            val parcel = Parcel.obtain()
            parcel.writeParcelable(event.get("categoryItem") as Parcelable?, 0)
            val marshall = parcel.marshall()
            parcel.recycle()
            DebugLog.log("LandscapeOrganizerController", "onMoreClick: parcel size=" + marshall.size)
        }
        categoriesFragment.arguments = categoriesData
        // commitNow lets addCategoryObservers find the new fragment right after this line.
        checkNotNull(getOrganizerFragment()).childFragmentManager.beginTransaction()
            .replace(R.id.landscape_categories_fragment, categoriesFragment)
            .commitNow()
        addCategoryObservers()
    }

    /**
     * There are three cases. If a fragment exists and its view model reports that a reopen is
     * required, it is removed and replaced. If a fragment exists and no reopen is required, it is
     * observed and shown with the new arguments. If there is no fragment, a new one is added,
     * unless the counter blocks it.
     */
    private fun showLandscapeOrganizer(arguments: Bundle) {
        Logger.debug(TAG, "showLandscapeOrganizer")
        Analytics.instance.setCurrentScreen(getActivity(), "Landscape Organizer")
        val fm = requireHost().childFragmentManager
        var organizerFragment = fm.findFragmentById(R.id.landscape_organizer_container)
        var handledByModel: Boolean = false
        if (organizerFragment != null) {
            val requestData = OrganizerArgs.fromBundle(arguments)
            val model = ViewModelProviders.of(organizerFragment).get(LandscapeOrganizerViewModel::class.java)

            handledByModel = model.isReopenRequired(requestData)

        }
        if (handledByModel && organizerFragment != null) {
            removeLandscapeOrganizer()
            organizerFragment = null
        }
        if (organizerFragment == null) {
            // While an earlier organizer has not reported onDestroyed, this call returns without
            // adding a fragment and the arguments are not used.
            if (fragmentCounter >= 1) {
                // an organizer fragment is already attached
                return
            }
            fragmentCounter++
            val newFragment = LandscapeOrganizerFragment()
            val geoLocator = this.host.appController?.geoLocator
            // False when the app controller or its geo locator is null.
            val enableAds = if (geoLocator != null) geoLocator.isEnabled() else false
            arguments.putBoolean("enable_personalized_ads", enableAds)
            newFragment.arguments = arguments
            // Observation starts from onCreated, once the new fragment exists.
            newFragment.onCreated.connect(EventUtils.createListener { _: Fragment? -> observeViewModel(newFragment) })
            // In strict builds the check fails unless the counter is back to zero. In other builds
            // a leftover count is sent to the error reporter, for example 1 when two organizers
            // were alive and one was destroyed.
            newFragment.onDestroyed.add {
                fragmentCounter--
                check(fragmentCounter == 0 || !BuildConfig.strictChecks)
                if (fragmentCounter > 0) {
                    val errorReporter = ErrorReporter.instance
                    errorReporter.setCustomKey("fragmentCounter", fragmentCounter)
                    errorReporter.logException(IllegalStateException("More than one fragment attached to the model"))
                }
            }
            // commitAllowingStateLoss lets the add go through even after the host has saved its
            // state.
            fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.landscape_organizer_container, newFragment)
                .commitAllowingStateLoss()
        } else {
            observeViewModel(organizerFragment)
            restoreOrganizer(arguments)
        }

    }

    /**
     * Category observers are attached again when a categories fragment exists, because they may
     * have been lost with the previous view.
     */
    private fun restoreOrganizer(arguments: Bundle?) {
        val organizerFragment = getOrganizerFragment()
        if (organizerFragment == null) {
            return
        }
        if (arguments != null) {
            val vm = ViewModelProviders.of(organizerFragment).get(LandscapeOrganizerViewModel::class.java)
            vm.applyArguments(arguments)
        }
        if (getCategoriesFragment() != null) {
            addCategoryObservers()
        }
        requireHost().childFragmentManager.beginTransaction()
            .show(organizerFragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commitAllowingStateLoss()
    }

    private fun getActivity(): Activity {
        return host.requireActivity()
    }

    private fun getCategoriesFragment(): CategoriesFragment? {
        val organizerFragment = getOrganizerFragment()
        if (organizerFragment == null) {
            return null
        }
        return organizerFragment.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) as CategoriesFragment?
    }

    private fun requireHost(): MainFragment {
        return checkNotNull(host)
    }

    private fun getOrganizerFragment(): LandscapeOrganizerFragment? {
        return requireHost().childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
    }

    /**
     * Returns null when there is no organizer fragment, so resetViewModel does nothing in that
     * case.
     */
    private fun getViewModel(): LandscapeOrganizerViewModel? {
        val fragment = getOrganizerFragment() ?: return null
        return ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel::class.java)
    }

    /**
     * The organizer is hidden before anything else. A result needing a restart or refresh also
     * removes it. These steps happen even when the rest is deferred because the app is not ready.
     */
    private fun handleResult(result: OrganizerResult) {
        hideOrganizer()
        if (result.needsRestart || result.needsRefresh) {
            this.removeLandscapeOrganizer()
        }
        if (!requireHost().isAppReady()) {
            pendingResult = result
            return
        }
        pendingResult = null
        val host = requireHost()
        host.endUiOperation()
        val intent = Intent()
        // The Intent is filled from the result and read back below, so the callback and this
        // method see the same extras.
        result.applyTo(intent)
        val fc = finishCallback
        fc?.onResult(intent)
        val controller = host.getAppController()
        // Result code 12 opens the subscription screen with argument 1 and returns, so no
        // landscape is applied and no interstitial is shown. Code 14 posts the result's special
        // event to the displayed landscape unless the thread controller is disposed, then
        // continues.
        when (result.resultCode) {
            12 -> {
                host.openSubscription(1)
                return
            }

            14 -> {
                val loading = host.getAppController().threadController
                loading.post {
                    if (!loading.isDisposed()) {
                        val eventBus = host.getAppController().view
                        eventBus.landscapeController.landscapeContainer.landscape.specialEvent(result.specialEvent);
                    }
                }
            }
        }
        val landscapeId = intent.getStringExtra("selectedLandscapeId")
        val isLandscapeModified = intent.getBooleanExtra("extra_landscape_modified", false)
        Logger.debugFormat(TAG, "onLandscapeOrganizerFinish: selectedLandscapeId=%s", landscapeId)
        val isLandscapeUnlocked = intent.getBooleanExtra("extra_landscape_unlocked", false)
        val lm = controller.glModel
        val location = lm.location
        val locationManager = location.locationManager
        val isGeo = location.isMainGeoLocation()
        var isGlobalLocation = false
        // The select-to-geo flag counts only when the main location is the geo location.
        if (isGeo) {
            isGlobalLocation = intent.getBooleanExtra("extra_select_to_geo_location", false)
        }
        var actualLandscapeId = landscapeId
        // With no landscape id in the result, the landscape mapped to the main location id is
        // used; it stays null if the main id is null.
        if (actualLandscapeId == null) {
            actualLandscapeId = location.mainId?.let { YoHost.getInstance().getLandscapeManager().findLandscapeIdForLocationId(it) }
        }
        val locationCityId = locationManager.resolveCityId(location.mainId)
        // A null city id makes checkNotNull throw IllegalStateException.
        val info = LocationInfoCollection.get(checkNotNull(locationCityId))
        // For a global choice the location info stores "#global" and the geo location info keeps
        // the real landscape. For example, choosing "L" for the geo location leaves the info with
        // "#global" and the geo info with "L".
        if (isGlobalLocation) {
            val geoLocationInfo: GeoLocationInfo = locationManager.geoLocationInfo
            info.setLandscapeId("#global")
            geoLocationInfo.setLandscape(actualLandscapeId)
        } else {
            info.setLandscapeId(actualLandscapeId)
        }
        info.apply()
        // Geo location or select location manager
        locationManager.invalidate()
        locationManager.apply()
        if (actualLandscapeId != null) {
            // A random id is resolved to a concrete manifest id before it is compared with the
            // landscape on screen.
            val manifestLandscapeId = YoHost.getInstance().getLandscapeManager().resolveRandomId(actualLandscapeId)
            Sessions.onLandscapeSelected()
            if (isLandscapeModified) {
                val landscapeInfo: LandscapeInfo? = LandscapeInfoCollection.get(manifestLandscapeId)
                landscapeInfo?.setReloadPending(true)
            }
            // On the thread controller, the wait screen is shown when the landscape on screen has
            // a different id or was modified. Its task is finished only after a hop to the main
            // thread and back, and both steps stop if the controller is disposing.
            controller.threadController.post(Action {
                if (controller.isDisposing) return@Action
                val currentLandscapeInfo = checkNotNull(controller.view.landscapeController.landscapeContainer.landscape.info)
                if (!StringUtil.areEqual(currentLandscapeInfo.id, manifestLandscapeId) || isLandscapeModified) {
                    val task = CallbackTask()
                    waitScreenTask = task
                    task.start()
                    controller.view.waitController.waitScreen.show(task, true)
                    Platform.getInstance().getMainThread().post {
                        controller.threadController.post(Action {
                            if (controller.isDisposing) return@Action
                            task.done()
                        })
                    }

                }
            })
        }
        // No interstitial is shown when the result unlocked a landscape or when a guide is
        // running.
        if (!isLandscapeUnlocked && host.getGuideController().getCurrentGuide() == null) {
            host.showInterstitial()
        }
    }

    /**
     * Clearing restorePending keeps a later onStart from showing the organizer again. When the
     * organizer is visible, its result observers tied to the host are removed along with the hide,
     * so no results are handled while it is hidden.
     */
    private fun hideOrganizer() {
        restorePending = false
        Analytics.instance.setCurrentScreen(getActivity(), null)

        val fm = requireHost().childFragmentManager
        val landscapeOrganizerFragment = fm.findFragmentById(R.id.landscape_organizer_container)
        if (landscapeOrganizerFragment != null && landscapeOrganizerFragment.isVisible) {
            fm.beginTransaction()
                .hide(landscapeOrganizerFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commit()
            val vm = ViewModelProviders.of(landscapeOrganizerFragment)
                .get(LandscapeOrganizerViewModel::class.java)
            vm.getResultData().removeObservers(requireHost())
        }
    }

    /**
     * Each subscription is added only when absent, so calls from onCreated, showLandscapeOrganizer
     * and onRestore add nothing twice. The LiveData observers follow the host's lifecycle.
     * hasObservers counts any observer, not only this controller's.
     */
    private fun observeViewModel(fragment: Fragment) {
        val model = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel::class.java)
        if (!model.getResultData().hasObservers()) {
            model.getResultData().observe(requireHost(), resultObserver)
        }
        if (!model.getRemoveRequest().hasObservers()) {
            model.getRemoveRequest().observe(requireHost(), restoreObserver)
        }
        if (!model.getCategorySelected().has(categorySelectListener)) {
            model.getCategorySelected().add(categorySelectListener)
        }
    }

    /**
     * Clears every category-select listener with removeAll, not only this controller's.
     */
    private fun unobserveLiveData() {
        val fragment = getOrganizerFragment()
        if (fragment == null) {
            return
        }
        val model = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel::class.java)
        model.getResultData().removeObservers(requireHost())
        model.getRemoveRequest().removeObservers(requireHost())
        model.getCategorySelected().removeAll()
    }

    private fun resetViewModel() {
        val model = getViewModel()
        model?.reset()
    }

    private fun selectLandscapeInViewModel(item: LandscapeItem) {
        val model = ViewModelProviders.of(checkNotNull(getOrganizerFragment())).get(LandscapeOrganizerViewModel::class.java)
        model.selectItem(item)
    }


    /**
     * A null event or value makes checkNotNull throw instead of being passed on.
     */
    private val categorySelectListener = EventListener<CategorySelectEvent?> {
        openCategories(checkNotNull(it))
    }

    private val resultObserver = Observer<OrganizerResult> {
        handleResult(checkNotNull(it))
    }

    /**
     * A false value is ignored; true removes the organizer fragment.
     */
    private val restoreObserver = Observer<Boolean> {
        if (checkNotNull(it)) {
            removeLandscapeOrganizer()
        }
    }

    /**
     * Forwards the categories model's events to the organizer view model, which is looked up again
     * for each event. If the organizer is gone when an event fires, checkNotNull throws.
     */
    private fun addCategoryObservers() {
        val categoriesFragment = getCategoriesFragment()
        if (categoriesFragment == null) {
            return
        }
        val model = ViewModelProviders.of(categoriesFragment).get(ItemsViewModel::class.java)
        if (observedCategoriesModel === model) {
            return
        }
        observedCategoriesModel = model
        model.itemsLoaded.add { items: List<LandscapeItem>? ->
            val organizerModel = ViewModelProviders.of(checkNotNull(getOrganizerFragment())).get(LandscapeOrganizerViewModel::class.java)
            organizerModel.setCategoryItems(items)
        }
        model.itemChanged.add { item: LandscapeItem? ->
            val organizerModel = ViewModelProviders.of(checkNotNull(getOrganizerFragment())).get(LandscapeOrganizerViewModel::class.java)
            if (item != null) {
                organizerModel.onItemChanged(item)
            }
        }
        model.itemSelected.addListener(EventUtils.createListener { item: LandscapeItem? ->
            selectLandscapeInViewModel(checkNotNull(item))
        })
        model.resetRequested.addListener(EventUtils.createListener { _: Any? ->
            resetViewModel()
        })
        model.categorySelected.add { categoryId: String? ->
            val id = checkNotNull(categoryId)
            val organizerModel = ViewModelProviders.of(checkNotNull(getOrganizerFragment())).get(LandscapeOrganizerViewModel::class.java)
            organizerModel.openCategory(id)
        }
        model.itemUpdated.add { item: LandscapeItem? ->
            val organizerModel = ViewModelProviders.of(checkNotNull(getOrganizerFragment())).get(LandscapeOrganizerViewModel::class.java)
            if (item != null) {
                organizerModel.onItemUpdated(item)
            }
        }
    }

    /**
     * Returns true when the press is handled. An open categories fragment is removed and the
     * organizer menu comes back. Otherwise the organizer's own onBackPressed is used while result
     * observers are active; if not, the UI operation ends, the organizer is hidden and false lets
     * the host handle the press.
     */
    fun handleBackPress(): Boolean {
        val fragment = getOrganizerFragment()
        if (fragment == null) {
            return false
        }
        if (!fragment.isVisible) {
            return false
        }
        val categories = getCategoriesFragment()
        if (categories == null) {
            val vm = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel::class.java)
            val data = vm.getResultData()
            StringUtil.assertTrue(data.hasActiveObservers(), "No result observers active!");
            if (data.hasActiveObservers() && fragment.onBackPressed()) {
                return true
            }
            // fallback if there is no observers
            requireHost().endUiOperation()
            hideOrganizer()
            return false
        }
        getOrganizerFragment()?.setMenuVisibility(true)
        // first remove categories fragment
        val fm = fragment.childFragmentManager
        fm.beginTransaction()
            .remove(categories)
            .commit()
        return true
    }

    /**
     * After recreation, observers are attached again. An organizer that came back visible is
     * hidden and marked pending, so onStart shows it again through restoreIfPending.
     */
    fun onRestore() {
        val fragment = getOrganizerFragment()
        if (fragment != null) {
            observeViewModel(fragment)
            if (!fragment.isHidden) {
                if (BuildConfig.debugToasts) {
                    Toast.makeText(getActivity(), "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
                }
                requireHost().childFragmentManager.beginTransaction().hide(fragment).commit()
                restorePending = true
            }
        }
        if (getCategoriesFragment() != null) {
            addCategoryObservers()
        }
    }

    /**
     * Only observers are detached here; the fragments and their view models are left in place.
     */
    fun onDestroyView() {
        Logger.debug(TAG, "onDestroyView")
        unobserveLiveData()
    }

    /** The host is started again: an organizer restored as visible is shown again. */
    fun onStart() {
        restoreIfPending()
    }

    /** A landscape was edited: the organizer's lists are built again. */
    fun onLandscapeUpdated() {
        resetViewModel()
    }

    companion object {
        private const val TAG = "LandscapeOrganizerController"
    }


}
