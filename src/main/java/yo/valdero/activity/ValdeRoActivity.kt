package yo.valdero.activity

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import yo.lib.android.view.ProgressView

/**
 * The photo landscape maker's screen: it shows the photo it was opened with and the progress view
 * its fragments use. The editing fragments (sky eraser) are not part of this source, so it returns
 * no landscape (RESULT_CANCELED).
 */
class ValdeRoActivity : AppCompatActivity() {
    private lateinit var progressView: ProgressView

    fun getProgressView(): ProgressView = progressView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        val photo = ImageView(this)
        photo.scaleType = ImageView.ScaleType.CENTER_INSIDE
        intent.data?.let { photo.setImageURI(it) }
        root.addView(photo)
        progressView = ProgressView(this)
        progressView.visibility = View.GONE
        root.addView(progressView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setContentView(root)
        setResult(RESULT_CANCELED)
    }
}
