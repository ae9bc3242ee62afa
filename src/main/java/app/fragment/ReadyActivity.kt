package app.fragment

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

/** An activity whose ReadyFragments build their content only once it reports ready. */
abstract class ReadyActivity : FragmentActivity() {
    private var ready = false

    fun isReady() = ready

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ready = true
    }
}

/** The AppCompat form of [ReadyActivity]. */
abstract class ReadyCompatActivity : AppCompatActivity() {
    private var ready = false

    fun isReady() = ready

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ready = true
    }
}
