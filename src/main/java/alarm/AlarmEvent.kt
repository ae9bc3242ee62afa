package alarm

/** An alarm of the in-app alarm clock that has started ringing. */
class AlarmEvent(@JvmField val id: Long)
