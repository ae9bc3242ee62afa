package organizer

import app.fragment.BaseFragment

/** Base of the organizer screens shown over the main screen; back pops them off the main fragment's stack. */
abstract class OrganizerFragment : BaseFragment()
