package backend

/** The app's server side, as the host reaches it. */
interface Backend
