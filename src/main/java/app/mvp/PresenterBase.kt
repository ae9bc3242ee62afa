package app.mvp

/** Base of the presenters that drive a screen's view. */
abstract class PresenterBase
