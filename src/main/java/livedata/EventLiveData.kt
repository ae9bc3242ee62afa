package livedata

import androidx.lifecycle.MutableLiveData

/** Live data that carries passing events (a start or end of work) rather than a state to keep. */
class EventLiveData<T> : MutableLiveData<T>()
