package app.presenter;

import android.app.Activity;

import app.mvp.PresenterBase;

/**
 * View presenter fabric for [Activity].
 */
public interface ActivityPresenterFactory {
    /**
     * Creates the presenter that drives the given activity's view.
     */
    PresenterBase create(Activity activity);
}
