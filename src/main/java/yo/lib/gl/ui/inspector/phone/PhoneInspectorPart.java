/*
 * Base for a detachable inspector section. attach stores the host, lets the subclass build its
 * view, fills it through update and only then adds the view to the page. detach reverses this and
 * clears the host.
 */
package yo.lib.gl.ui.inspector.phone;

import m6.ErrorReporter;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

public abstract class PhoneInspectorPart {
    protected PhoneInspector myHost;

    public void attach(PhoneInspector host, DisplayObjectContainer page) {
        myHost = host;
        doAttach();
        update();
        DisplayObject view = getView();
        page.addChild(view);
    }

    /**
     * Detaching an unattached part only runs doDetach; a view without a parent is reported rather
     * than thrown.
     */
    public void detach() {
        doDetach();
        if (myHost != null) {
            DisplayObject v = getView();
            DisplayObjectContainer p = v.parent;
            if (p != null) p.removeChild(v);
            else {
                ErrorReporter.reportMessage("this", "" + this);
                ErrorReporter.reportException(new NullPointerException("parent is null"));
            }
            myHost = null;
        }
    }

    public boolean isAttached() {
        return myHost != null;
    }

    public abstract void doAttach();

    public abstract void doDetach();

    public abstract DisplayObject getView();

    public void onSchemeChange() {
    }

    public abstract void update();
}
