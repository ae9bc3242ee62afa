// Stand-in for the account sign-in (no sign-in service is reachable): a sign-in attempt ends at
// once without an account, so comments are posted under a name the user types.
package commentmodel

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import livedata.LiveValue

class SignInViewModel : ViewModel() {
    private val busy = LiveValue(false)

    fun observeBusy(f: (Boolean) -> Unit) = busy.observe(f)

    fun signIn() {
        busy.value = true
        Handler(Looper.getMainLooper()).post { busy.value = false }
    }

    fun dispose() {
        busy.removeAllListeners()
    }
}
