/*
 * Holds the moment model and builds the shared frame of an inspector. doInit puts the optional
 * skin at the back, adds a page container with a page layout, attaches a swipe controller to this
 * control and adds a crumb bar. Subclasses supply the temperature and time labels through the
 * abstract hooks and restyle their text in doSchemeChange. That hook runs once when the inspector
 * joins the stage and again on each scheme change of the UI manager. Text colour and alpha are
 * read through the stage, so they are available only while the inspector is on one.
 */
package yo.lib.gl.ui.inspector;

import java.util.ArrayList;
import java.util.List;

import app.font.TextLabel;
import layout.PageLayout;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.SwipeController;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.crumbBar.CrumbBar;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * Base of the weather inspectors: swipeable pages in a scrolled container, a crumb bar showing the
 * page, text colours from the UI scheme. Subclasses fill the pages and lay them out.
 */
public abstract class Inspector extends Control {
    protected final MomentModel myMomentModel;
    protected int myFlowRowCount = 3;
    protected LayoutContainer myScrolledContainer;
    protected SwipeController mySwipeController;
    protected CrumbBar myCrumbBar;
    protected boolean myIsProviderOnFrontPage;
    protected final List<Control> myPages = new ArrayList<>();
    protected final Rectangle myHelperRect = new Rectangle();
    public final EventSignal<Event> onPageChange = new EventSignal<>();
    public boolean allowClip = true;
    public DisplayObject skin;
    private boolean expandable = true;

    /**
     * Kept in a field so that doStageRemoved can remove the same listener instance it added.
     */
    private final EventListener<Event> onSchemeChange = e -> doSchemeChange();

    public Inspector(MomentModel momentModel) {
        myMomentModel = momentModel;
        setInteractive(true);
    }

    public MomentModel getMomentModel() {
        return myMomentModel;
    }

    /**
     * Reads through getStage(), so call this only while the inspector is on a stage.
     */
    public int getTextColor() {
        return getStage().getUiManager().getColor("color");
    }

    public float getTextAlpha() {
        return getStage().getUiManager().getAlpha("alpha");
    }

    public TextLabel getTemperatureTxt() {
        return doGetTemperatureTxt();
    }

    public TimeLabel getTimeLabel() {
        return doGetTimeLabel();
    }

    public boolean isExpandable() {
        return expandable;
    }

    /** A non-expandable inspector shows only its first page. */
    public void setExpandable(boolean value) {
        // Setting the same value does nothing. Turning expandability off also swipes back to page
        // 0, but only once doInit has created the swipe controller.
        if (expandable == value) return;
        expandable = value;
        if (mySwipeController != null && !value) mySwipeController.setIndex(0);
        invalidate();
    }

    protected abstract TextLabel doGetTemperatureTxt();

    protected abstract TimeLabel doGetTimeLabel();

    protected void doSchemeChange() {
    }

    @Override
    protected void doInit() {
        // Index 0 keeps the skin behind the pages and the crumb bar, which are added after it.
        if (skin != null) addChildAt(skin, 0);
        myScrolledContainer = new LayoutContainer(new PageLayout());
        myScrolledContainer.name = "pages";
        addChild(myScrolledContainer);
        mySwipeController = new SwipeController();
        mySwipeController.attach(this);
        myCrumbBar = new CrumbBar();
        addChild(myCrumbBar);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        UiManager uiManager = getStage().getUiManager();
        uiManager.getOnSchemeChange().add(onSchemeChange);
        // Applied right away so colours match the current scheme without waiting for a change.
        doSchemeChange();
    }

    @Override
    protected void doStageRemoved() {
        getStage().getUiManager().getOnSchemeChange().remove(onSchemeChange);
        super.doStageRemoved();
    }
}
