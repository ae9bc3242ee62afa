package activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import common.ModelAccess
import m6.Action

/**
 * An activity showing one fragment in [containerId]. The fragment is created once the app model
 * is loaded, so screens may read options from their first line.
 */
abstract class FragmentHostActivity(private val modelAccess: ModelAccess, private val containerId: Int) : AppCompatActivity() {
    var fragment: Fragment? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onSetupActivity(savedInstanceState)
        if (isFinishing) return
        if (modelAccess.isLoaded()) {
            attachFragment(savedInstanceState)
            return
        }
        modelAccess.load(object : Action {
            override fun run() {
                runOnUiThread { if (!isFinishing && !isDestroyed) attachFragment(savedInstanceState) }
            }
        })
    }

    private fun attachFragment(savedInstanceState: Bundle?) {
        val fm = supportFragmentManager
        fragment = fm.findFragmentById(containerId) ?: createFragment(savedInstanceState).also {
            fm.beginTransaction().add(containerId, it).commitNow()
        }
    }

    /** True once the fragment is shown and the activity is not finishing. */
    fun canHandleResult(): Boolean = fragment != null && !isFinishing

    protected abstract fun onSetupActivity(savedInstanceState: Bundle?)

    protected abstract fun createFragment(savedInstanceState: Bundle?): Fragment
}
