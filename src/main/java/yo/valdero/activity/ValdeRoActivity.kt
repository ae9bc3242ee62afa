package yo.valdero.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.valdero.fragment.PreferenceHost
import app.valdero.fragment.ValdeRoBaseFragment
import holder.DataHolder
import photo.PhotoData
import rs.lib.mp.event.EventListener
import viewmodel.PhotoDataViewModel
import yo.app.R
import yo.lib.android.view.ProgressView

/**
 * The photo landscape maker's screen: it holds the photo data its fragments share (read from the
 * photo it was opened with) and shows the fragment over the progress view they use. The editing
 * fragments (sky eraser) are not part of this source: [PhotoFragment], their plain stand-in, shows
 * the photo. Closed by its screens once the landscape made from the photo is saved, it answers
 * RESULT_OK with the landscape (its id as the data, with the values its screens set); otherwise
 * RESULT_CANCELED.
 */
class ValdeRoActivity : AppCompatActivity(), DataHolder, PreferenceHost {
    /** The progress view the fragments show; made on first use, as a fragment restored in super.onCreate asks for it when it attaches. */
    val progressView by lazy { ProgressView(this).apply { visibility = View.GONE } }
    private lateinit var viewModel: PhotoDataViewModel
    private val answer = Intent()
    private val finishListener = EventListener<Unit> {
        val landscape = photoData?.landscapeInfo
        if (landscape != null) {
            setResult(RESULT_OK, answer.setData(Uri.parse(landscape.id)))
        }
        finish()
    }

    override fun putBoolean(key: String, value: Boolean) {
        answer.putExtra(key, value)
    }

    override val photoData: PhotoData?
        get() = viewModel.photoData

    override fun requestPhotoData(flags: Int, usesPhotoDataLoader: Boolean, callback: EventListener<PhotoData>) {
        viewModel.readPhotoData(this, intent.data, usesPhotoDataLoader, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[PhotoDataViewModel::class.java]
        viewModel.onFinishEditing.add(finishListener)
        val root = FrameLayout(this)
        root.addView(FrameLayout(this).apply { id = R.id.valdero_fragment_container })
        root.addView(progressView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setContentView(root)
        setResult(RESULT_CANCELED)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.valdero_fragment_container, PhotoFragment()).commit()
        }
        // The fragment has back first (it keeps it while its work is shown); otherwise the editor closes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val fragment = supportFragmentManager.findFragmentById(R.id.valdero_fragment_container) as? ValdeRoBaseFragment
                if (fragment?.handleBackPressed() != true) finish()
            }
        })
    }

    override fun onDestroy() {
        viewModel.onFinishEditing.remove(finishListener)
        super.onDestroy()
    }
}
