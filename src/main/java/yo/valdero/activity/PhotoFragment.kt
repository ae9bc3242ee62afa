package yo.valdero.activity

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.valdero.fragment.ValdeRoBaseFragment
import locale.RtlConfig
import photo.PhotoData
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

/**
 * The photo editor's plain stand-in: the editing screens (sky eraser and the rest) are not part of
 * this source, so this screen only shows the photo under the editor's toolbar. Its "Next" makes the
 * photo, as it is, a photo landscape among the app's landscapes (named as the photo) and saves it
 * through the base fragment's saver, so the editor answers with it.
 */
class PhotoFragment : ValdeRoBaseFragment("PhotoFragment") {
    private var photoView: ImageView? = null

    override fun getToolbarTitle(): String = RtlConfig.localize("New landscape")

    /** The photo itself is read: this screen shows it. */
    override fun usesPhotoDataLoader() = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.addView(Toolbar(context).apply { id = R.id.toolbar })
        val photo = ImageView(context)
        photo.scaleType = ImageView.ScaleType.CENTER_INSIDE
        root.addView(photo, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        photoView = photo
        return root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.forward) {
            return super.onOptionsItemSelected(item)
        }
        val data = photoData
        if (data?.photo == null) {
            return true
        }
        val name = data.uri?.lastPathSegment?.substringAfterLast('/')?.substringBeforeLast('.') ?: "photo"
        data.landscapeInfo = LandscapeInfo(Uri.fromFile(File(requireContext().filesDir, "landscapes/$name")).toString())
        viewModel.landscapeUpdatedCallback?.invoke(true)
        viewModel.saveLandscapeCallback?.invoke()
        return true
    }

    override fun onPhotoDataLoaded(photoData: PhotoData) {
        super.onPhotoDataLoaded(photoData)
        photoView?.setImageBitmap(photoData.photo)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        photoView = null
    }
}
