/*
 * Shows a landscape item's cover in a card, using a sharp image view and a thumbnail image view.
 * onCreate reads the item from the arguments and gets a CoverViewModel scoped to the parent
 * fragment; it also binds any view that setView received earlier. bindView sizes both views to
 * fullHeight minus offset, hides the sharp cover, subscribes to load results and starts a load
 * unless the item is already loaded. The thumbnail bitmap arrives through the view model's bitmap
 * callback. A reload asked for during a running load is kept in reloadPending and started when
 * that load reports back.
 */
package cover

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import yo.app.R
import core.DebugLog
import effects.CoverFader
import items.LandscapeItem
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventUtils
import ui.ViewUtils
import yo.lib.mp.model.landscape.LandscapeInfo

class CoverFragment : Fragment() {
    private var fullHeight = 0
    private var offset = 0
    private val applyNativeTranslation = true
    /**
     * Set by reload while a load is running; the load listener reads it to start one more load
     * after the current one ends.
     */
    private var reloadPending = false

    private lateinit var cover: ImageView
    private lateinit var thumbnailCover: ImageView
    private lateinit var viewModel: CoverViewModel
    private lateinit var item: LandscapeItem
    /**
     * Holds a view passed to setView before onCreate; onCreate binds it and then clears it.
     */
    private var pendingView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLog.log(COVER_FRAGMENT_LOG_TAG, "onCreate")
        fullHeight = resources.getDimensionPixelSize(R.dimen.cover_height)
        val args = requireArguments()
        // checkNotNull throws when the item argument is absent, so instances must be created
        // through newInstance.
        item = checkNotNull(args.getParcelable<Parcelable>(KEY_ITEM)) as LandscapeItem
        // The view model belongs to the parent fragment, so it is shared with that parent rather
        // than owned by this fragment alone.
        viewModel = ViewModelProviders.of(requireParentFragment()).get(
            CoverViewModel::class.java
        )
        viewModel.setItem(item)
        pendingView?.let { bindView(it) }
        pendingView = null
    }

    /** Binds [rootView] now when created, else once created (the card adds this fragment and hands it the view at once). */
    fun setView(rootView: View) {
        if (::viewModel.isInitialized) bindView(rootView) else pendingView = rootView
    }

    override fun onDestroy() {
        DebugLog.log(COVER_FRAGMENT_LOG_TAG, "onDestroy")
        viewModel.release()
        // Detaching the listener keeps later load results from touching this fragment's views
        // after destroy.
        viewModel.coverLoads().removeEventListener(coverLoadListener)
        reloadPending = false
        super.onDestroy()
    }

    /**
     * Must run after onCreate, since it reads viewModel, item and fullHeight.
     */
    fun bindView(rootView: View) {
        viewModel.coverLoads().addEventListener(coverLoadListener)
        viewModel.setBitmapCallback { bitmap -> applyThumbnailImage(bitmap) }
        thumbnailCover = rootView.findViewById(R.id.blurred_card)
        // The height uses offset as it is now, so setOffset has to come before binding to change
        // these sizes; the image matrices read offset again whenever a bitmap arrives.
        thumbnailCover.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fullHeight - offset)
        cover = rootView.findViewById(R.id.card)
        cover.layoutParams =
            thumbnailCover.layoutParams
        ViewUtils.setVisible(cover, false)
        thumbnailCover.setImageDrawable(null)
        // For an already loaded item no load is started here, and the sharp cover stays hidden
        // until a load result arrives.
        if (item.isLoaded) return
        loadCover()
    }

    fun reload() {
        DebugLog.log(
            COVER_FRAGMENT_LOG_TAG,
            "reload: isLoading=" + viewModel.isLoading().getValue()
        )
        // While a load is running only the flag is set, and the listener starts the load when the
        // current one finishes.
        if (viewModel.isLoading().getValue() as Boolean) {
            reloadPending = true
            return
        }
        viewModel.load()
    }

    fun setOffset(offset: Int) {
        this.offset = offset
    }

    private fun loadCover() {
        val isLoading = viewModel.isLoading().getValue() as Boolean
        DebugLog.log(COVER_FRAGMENT_LOG_TAG, "loadCover: isLoading=$isLoading")
        // Returning here leaves reloadPending set, so a pending reload survives until a load
        // actually starts.
        if (isLoading) return
        reloadPending = false
        viewModel.load()
    }

    private fun revealCover(bitmap: Bitmap, updateFlag: Boolean) {
        DebugLog.log(COVER_FRAGMENT_LOG_TAG, "revealCoverWithBitmap: ${bitmap}")
        applyCoverImage(bitmap)
        // A result flagged as animated shows the cover at once; otherwise CoverFader fades it in.
        if (updateFlag) {
            ViewUtils.setVisible(cover, true)
            return
        }
        val coverFader = CoverFader(cover)
        coverFader.fade()
    }

    private fun applyCoverImage(bitmap: Bitmap) {
        DebugLog.log(COVER_FRAGMENT_LOG_TAG, "applyCoverImageWithTransformation")
        cover.setImageBitmap(bitmap)
        val layoutWidth = requireActivity().window.decorView.width.toFloat()
        var bitmapScale = layoutWidth / bitmap.width
        val layoutHeight = (fullHeight - offset).toFloat()
        val yScale = layoutHeight / bitmap.height
        // Taking the larger ratio makes the bitmap cover the whole area. For example, a 1000x500
        // bitmap in a 1080x600 area gives ratios 1.08 and 1.2; the scale of 1.2 yields 1200x600,
        // so dx is 120 and dy is 0.
        if (yScale > bitmapScale) bitmapScale = yScale
        val matrix = Matrix()
        matrix.setScale(bitmapScale, bitmapScale)
        val width = bitmap.width * bitmapScale
        val height = bitmap.height * bitmapScale
        val dx = width - layoutWidth
        val dy = height - layoutHeight
        if (applyNativeTranslation) {
            // Native landscapes shift up by the whole overflow dy, which aligns the bitmap's
            // bottom edge with the view's bottom. Others shift by half and stay centred, and both
            // are centred horizontally.
            if (LandscapeInfo.isNative(item.info)) matrix.postTranslate(
                dx / 2 * -1,
                dy * -1
            ) else matrix.postTranslate(dx / 2 * -1, dy / 2 * -1)
        } else {
            matrix.postTranslate(dx / 2 * -1, dy / 2 * -1)
        }
        cover.scaleType =
            ImageView.ScaleType.MATRIX
        cover.imageMatrix = matrix
    }

    private fun applyThumbnailImage(bitmap: Bitmap) {
        DebugLog.log(COVER_FRAGMENT_LOG_TAG, "applyThumbnailBitmapWithTransformation")
        thumbnailCover.setImageBitmap(bitmap)
        // Same fit as applyCoverImage, except the width comes from the display metrics rather than
        // from the window's decor view.
        val layoutWidth = resources.displayMetrics.widthPixels.toFloat()
        var bitmapScale = layoutWidth / bitmap.width
        val layoutHeight = (fullHeight - offset).toFloat()
        val yScale = layoutHeight / bitmap.height
        if (yScale > bitmapScale) bitmapScale = yScale
        val matrix = Matrix()
        matrix.setScale(bitmapScale, bitmapScale)
        val width = bitmap.width * bitmapScale
        val height = bitmap.height * bitmapScale
        val dx = width - layoutWidth
        val dy = height - layoutHeight
        if (applyNativeTranslation) {
            if (LandscapeInfo.isNative(item.info)) matrix.postTranslate(
                dx / 2 * -1,
                dy * -1
            ) else matrix.postTranslate(dx / 2 * -1, dy / 2 * -1)
        } else {
            matrix.postTranslate(dx / 2 * -1, dy / 2 * -1)
        }
        thumbnailCover.scaleType =
            ImageView.ScaleType.MATRIX
        thumbnailCover.imageMatrix = matrix
    }

    /**
     * For each result, a non-null bitmap is revealed first, then a pending reload starts. When the
     * result or its bitmap is null, the sharp image is cleared.
     */
    private val coverLoadListener: EventListener<CoverLoadResult> = EventUtils.createListener {
        if (it != null) {
            val bitmap = it.bitmap()
            if (bitmap != null) {
                revealCover(bitmap, it.isAnimated())
            }
        }
        DebugLog.log(COVER_FRAGMENT_LOG_TAG, "onCoverLoadingResult: isReloadPending=$reloadPending")
        if (reloadPending) {
            loadCover()
        }
        if (it?.bitmap() == null) {
            cover.setImageBitmap(null)
        }
    }

    companion object {
        private const val COVER_FRAGMENT_LOG_TAG = "CoverFragment"
        private const val KEY_ITEM = "item"

        /**
         * Stores the item under KEY_ITEM, which onCreate requires.
         */
        fun newInstance(item: LandscapeItem): CoverFragment {
            return CoverFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_ITEM, item)
                }
            }
        }
    }
}
