package state

import toast.ToastDuration

/** A message for the user, shown as a toast for [duration]. */
class Message(@JvmField val text: String, @JvmField val duration: ToastDuration = ToastDuration.SHORT)
