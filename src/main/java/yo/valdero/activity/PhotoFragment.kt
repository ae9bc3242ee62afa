package yo.valdero.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.valdero.fragment.ValdeRoBaseFragment
import locale.RtlConfig
import photo.PhotoData
import yo.app.R

/**
 * The photo editor's plain stand-in: the editing screens (sky eraser and the rest) are not part of
 * this source, so this screen only shows the photo under the editor's toolbar.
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

    override fun onPhotoDataLoaded(photoData: PhotoData) {
        super.onPhotoDataLoaded(photoData)
        photoView?.setImageBitmap(photoData.photo)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        photoView = null
    }
}
