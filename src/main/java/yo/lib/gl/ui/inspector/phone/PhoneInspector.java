/*
 * Builds a swipeable, multi-page weather readout: a main page holds the time, temperature and wind
 * header, followed by a flow of named detail parts placed two per row across as many pages as they
 * need. Flow parts are created lazily by name through a reflection-backed class map, cached for
 * reuse, and attached to whichever page the layout assigns them. Changes to the moment model, unit
 * system and locale refresh the parts, and each refresh invalidates the inspector so that doLayout
 * reflows the pages, syncs the swipe controller and crumb bar, and sets the final height. The
 * refresh paths assume the header parts created in doInit already exist.
 */
package yo.lib.gl.ui.inspector.phone;

import text.FontStyle;

import java.util.HashMap;
import java.util.Map;

import app.font.TextLabel;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.PixiLayout;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.crumbBar.CrumbBar;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelDelta;


import align.ViewAligner;
import aspects.AspectStore;
import layout.PageLayout;
import util.StringUtil;
import locale.RtlConfig;

public class PhoneInspector extends Inspector {
    public static final int FONT_COLOR = 0xffffff;
    /**
     * The header takes the first two of myFlowRowCount rows on the first page, so with the
     * constructor's value of 4 only two flow rows fit there.
     */
    private static final int HEADER_ROW_COUNT = 2;
    public static final float HGAP = 4f;
    /**
     * Order in which detail parts flow across pages; every name here has an entry in
     * ourNameToPartClass, which createPart looks up.
     */
    private static String[] myFlowItemsModel = new String[]{
            "description",
            "feelsLike",
            "pressure",
            "water",
            "humidity",
            "uvIndex",
            "visibility",
            "dewPoint",
            "updateTime",
            "provider",
            "sunRise",
            "sunSet",
            "dayLength",
            "moonPhase"
    };
    /**
     * Maps each flow name to the part class that createPart instantiates reflectively, so each
     * class needs an accessible no-argument constructor.
     */
    private static Map<String, Class<?>> ourNameToPartClass = new HashMap();
    public int fontColor = FONT_COLOR;
    public FontStyle fontStyle;
    public FontStyle smallFontStyle;
    public FontStyle temperatureFontStyle;
    public FontStyle windFontStyle;
    private int myHeaderHeight;
    /**
     * Cache of flow parts created so far, one per name; the time, temperature and wind parts live
     * in their own fields and are not in this map.
     */
    private Map<String, PhoneInspectorPart> myNameToPart = new HashMap();
    private Control myMainPage;
    private TemperaturePart myTemperaturePart;
    private TimePart myTimePart;
    private WindPart myWindPart;
    /**
     * Only weather or day changes re-update the parts; a full change or a location change goes
     * through totalUpdate, which also re-evaluates provider placement and can move items between
     * pages on the next layout.
     */
    private EventDispatcher<Event> onMomentModelChange = (Event event) -> {
        MomentModelDelta d = (MomentModelDelta) ((DataEvent) event).data;
        if (!d.all && d.location == null) {
            if (d.all || d.weather || d.day) {
                updateParts();
            }

            return;
        }
        totalUpdate();
    };

    static {
        ourNameToPartClass.put("description", DescriptionPart.class);
        ourNameToPartClass.put("feelsLike", FeelsLikePart.class);
        ourNameToPartClass.put("pressure", PressurePart.class);
        ourNameToPartClass.put("humidity", HumidityPart.class);
        ourNameToPartClass.put("water", WaterPart.class);
        ourNameToPartClass.put("uvIndex", UvIndexPart.class);
        ourNameToPartClass.put("visibility", VisibilityPart.class);
        ourNameToPartClass.put("dewPoint", DewPointPart.class);
        ourNameToPartClass.put("updateTime", UpdateTimePart.class);
        ourNameToPartClass.put("provider", ProviderPart.class);
        ourNameToPartClass.put("sunRise", SunrisePart.class);
        ourNameToPartClass.put("sunSet", SunsetPart.class);
        ourNameToPartClass.put("dayLength", DayLengthPart.class);
        ourNameToPartClass.put("moonPhase", MoonPhasePart.class);
    }

    /**
     * Unit and locale changes defer the refresh by posting it to the thread controller instead of
     * updating inside the dispatch.
     */
    private EventDispatcher<Event> onUnitSystemChange =
            (Event event) -> getThreadController().post(() -> {
                updateParts();
                return null;
            });
    private EventDispatcher<Event> onLocaleChange =
            (Event event) -> getThreadController().post(() -> {
                updateParts();
                return null;
            });
    private EventDispatcher<Event> onSwipeScrollX =
            (Event event) -> reflectScrollX(this.mySwipeController.getScrollX());
    /**
     * Keeps the crumb bar's selected index in step with the swipe page and notifies onPageChange
     * listeners.
     */
    private EventDispatcher<Event> onSwipeIndexChange =
            (Event e) -> {
                if (myCrumbBar != null) {
                    myCrumbBar.setSelectedIndex(mySwipeController.getIndex());
                }
                onPageChange.dispatch(null);
            };

    public PhoneInspector(MomentModel momentModel) {
        super(momentModel);
        name = "PhoneInspector";
        // Four rows per page; the first page gives HEADER_ROW_COUNT of them to the header.
        myFlowRowCount = 4;
    }

    private Control createMainPage() {
        float uiScale = getStage().getUiManager().getScale();
        Control page = new Control();
        page.name = "mainPage";
        // Flow items on the first page start below this header band, 48 units times the UI scale
        // (96 at scale 2).
        myHeaderHeight = (int) (48 * uiScale);
        myTimePart = new TimePart();
        myTimePart.attach(this, page);
        myTemperaturePart = new TemperaturePart();
        myTemperaturePart.attach(this, page);
        myWindPart = new WindPart();
        myWindPart.attach(this, page);
        return page;
    }

    /**
     * An unknown name yields a null class and so a NullPointerException; reflective failures are
     * rethrown unchecked.
     */
    private PhoneInspectorPart createPart(String partName) {
        Class<?> partClass = ourNameToPartClass.get(partName);
        try {
            return (PhoneInspectorPart) partClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void reflectScrollX(float x) {
        getStage().getUiManager().getScale();
        // Moves the page strip horizontally with the swipe, floored to whole pixels.
        this.myScrolledContainer.setX((float) Math.floor((x + 0)));
    }

    /**
     * Lazily creates and caches the part for a name, so repeated layouts reuse the same instance
     * and its view.
     */
    private PhoneInspectorPart requestPart(String partName) {
        PhoneInspectorPart part;
        part = myNameToPart.get(partName);
        if (part == null) {
            part = createPart(partName);
            myNameToPart.put(partName, part);
        }
        return part;
    }

    private void totalUpdate() {
        // The provider part goes onto the first page only when the last response came from
        // provider id "owm"; doLayout reads this flag to add a row there.
        myIsProviderOnFrontPage = StringUtil.areEqual(myMomentModel.location.weather.current.getLastResponseProviderId(), "owm");
        updateParts();
    }

    /**
     * Temperature and wind are refreshed directly; flow parts only once attached, since unattached
     * ones are first filled when attach calls update.
     */
    private void updateParts() {
        this.myTemperaturePart.update();
        this.myWindPart.update();

        for (Map.Entry<String, PhoneInspectorPart> nameToPart : myNameToPart.entrySet()) {
            PhoneInspectorPart part = nameToPart.getValue();
            if (part.isAttached()) part.update();
        }

        invalidate();
    }

    public TextLabel createSimpleTextField() {
        return createSimpleTextField("");
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // Listeners are removed before the controller is disposed so it no longer calls back into
        // this inspector.
        if (mySwipeController != null) {
            mySwipeController.indexChange.remove(onSwipeIndexChange);
            mySwipeController.scrollXChange.remove(onSwipeScrollX);
            mySwipeController.dispose();
        }

        for (Map.Entry<String, PhoneInspectorPart> nameToPart : myNameToPart.entrySet()) {
            PhoneInspectorPart part = nameToPart.getValue();
            if (part.isAttached()) part.detach();
        }
        // Clearing the cache means a later layout would create fresh parts.
        myNameToPart.clear();

        super.doBeforeChildrenDispose();
    }

    @Override
    protected TextLabel doGetTemperatureTxt() {
        return (TextLabel) this.myTemperaturePart.getView();
    }

    @Override
    protected TimeLabel doGetTimeLabel() {
        // Null until createMainPage has run in doInit.
        if (myTimePart == null) return null;
        return (TimeLabel) myTimePart.getView();
    }

    @Override
    protected void doInit() {
        super.doInit();

        getStage().getUiManager().getScale();

        mySwipeController.scrollXChange.addListener(onSwipeScrollX);
        mySwipeController.indexChange.addListener(onSwipeIndexChange);

        // Minimum index 0 and step 1 make each swipe index correspond to one entry in myPages.
        mySwipeController.setMinIndex(0);
        mySwipeController.setStep(1);
        mySwipeController.setOffset(0);

        myMainPage = createMainPage();
        // The main page becomes page 0, so the first flow items are laid out on it beneath the
        // header parts.
        myPages.add(myMainPage);
        myScrolledContainer.addChild(myMainPage);
    }

    @Override
    protected void doLayout() {
        // Nothing can be placed until the inspector is on a stage and doInit has built the main
        // page.
        if (getStage() == null || myMainPage == null) return;

        float uiScale = getStage().getUiManager().getScale();
        float hgap = HGAP * uiScale;
        float vgap = 10 * uiScale;
        float w = getWidth();

        float timeLabelOffset = (95 * uiScale);
        if (RtlConfig.isRtl) {
            timeLabelOffset += 25 * uiScale;
        }
        PixiLayout.INSTANCE.setPosition(myTimePart.getView(), timeLabelOffset, 37 * uiScale);

        myTimePart.getView().setX((float) Math.floor(0));
        myTimePart.getView().setY((float) Math.floor(hgap));


        float dh = 82 * uiScale;
        // Temperature is centred horizontally at the top of the main page, and only repositioned
        // while it is still a child of that page.
        float texX = (w / 2) - PixiLayout.INSTANCE.getWidth(myTemperaturePart.getView()) / 2;
        PixiLayout.INSTANCE.getHeight(myTemperaturePart.getView());
        float texY = hgap - hgap;
        DisplayObject v = myTemperaturePart.getView();
        if (v.parent == myMainPage) {
            v.setX((float) Math.floor(texX));
            v.setY((float) Math.floor(texY));
        }

        PixiLayout.INSTANCE.setPosition(myWindPart.getView(), (getWidth() - dh) / 2, (float) myHeaderHeight);

        ViewAligner.INSTANCE.align(myWindPart.getView());
        // Wind is right-aligned to the inspector's width, one hgap from the top.
        float l = w - PixiLayout.INSTANCE.getWidth(myWindPart.getView());
        myWindPart.getView().setX((float) Math.floor(l));
        myWindPart.getView().setY((float) Math.floor(hgap));

        float h = myHeaderHeight;

        Control layout = null;
        int ch = 0;
        float rightEdge = 0;
        int pageIndex = 0;
        int row = 0;
        int col = 0;
        int dw = (int) hgap;
        // First-page rows are 4 - 2 = 2, or 3 when the provider is shown there; later pages get
        // all myFlowRowCount rows.
        int rowCount = myFlowRowCount - HEADER_ROW_COUNT;
        if (myIsProviderOnFrontPage) rowCount++;

        int colCount = 2;
        PhoneInspectorPart providerPart = requestPart("provider");
        boolean providerInserted = false;

        int n = myFlowItemsModel.length;
        for (int i = 0; i < n; i++) {
            // The provider part takes the last slot of the first page when it is shown there
            boolean insertProvider = myIsProviderOnFrontPage && (pageIndex == 0) && (row == rowCount - 1) && (col == 1);
            PhoneInspectorPart part = requestPart(myFlowItemsModel[i]);
            // At the reserved slot the provider is placed and i steps back so the item due there
            // takes the next slot; once placed, its own entry in the list is skipped. With the
            // provider on the front page and all parts visible, rowCount is 3: description through
            // humidity fill five slots, the provider takes the sixth (row 2, col 1), and uvIndex
            // opens page 1.
            if (!insertProvider) {
                if (part == providerPart && providerInserted)
                    continue;
            } else {
                if (!providerInserted) {
                    i--;
                    part = providerPart;
                    providerInserted = true;
                }
            }

            // Existing pages are reused in order; a page is created and appended only when the
            // flow runs past them.
            if (pageIndex < myPages.size()) {
                layout = myPages.get(pageIndex);
            } else {
                layout = new Control();
                layout.name = "page";
                myScrolledContainer.addChild(layout);
                myPages.add(layout);
            }

            if (!part.isAttached()) part.attach(this, layout);

            DisplayObject partView = part.getView();
            // An invisible part takes no slot, and the page-break checks below are skipped for it.
            if (!partView.isVisible()) continue;

            DisplayObjectContainer container = partView.parent;
            // A part attached during an earlier layout may sit on a different page, so its view is
            // moved to this one.
            if (container != layout) {
                container.removeChild(partView);
                layout.addChild(partView);
            }
            if (partView instanceof Control) {
                ((Control) partView).validate();
            }

            // Column 0 is inset hgap from the left; column 1 is right-aligned hgap from the right
            // edge.
            if (col == 0) {
                partView.setX((float) Math.floor(hgap));
            } else {
                partView.setX((float) Math.floor(w - PixiLayout.INSTANCE.getWidth(partView) - hgap));
            }

            partView.setY(h);
            ch = (int) Math.max(ch, PixiLayout.INSTANCE.getHeight(partView));
            col++;
            // A full row moves h past the row's tallest view plus the gap dw, and rightEdge keeps
            // that row's bottom for sizing the page: h 96, tallest 30, dw 8 gives rightEdge 126
            // and the next row at 134.
            if (col == colCount) {
                row++;
                rightEdge = h + ch;
                h = dw + rightEdge;
                col = 0;
                ch = 0;
            }

            boolean newPage = false;
            // Breaks when the page's rows are full and items remain.
            if (row == rowCount && i + 1 < n) {
                newPage = true;
            } else {
                // Peeks at the next name. If that name is sunRise and fewer than two free slots
                // remain, a new page opens, so sunRise does not take the last slot apart from
                // sunSet, which follows it. On a 4-row page after seven items, 8 - 7 = 1 slot
                // remains, so a following sunRise moves on.
                int remainingItemCount = (rowCount * colCount - (row * colCount + col));
                i++;
                String next = (i < myFlowItemsModel.length) ? myFlowItemsModel[i] : null;
                if (StringUtil.areEqual(next, "sunRise") && remainingItemCount < 2) {
                    newPage = true;
                }
                i--;
            }
            if (newPage) {
                // The finished page is sized to the bottom of its last full row, and the next page
                // starts one gap down.
                layout.setSize(w, rightEdge);
                layout.validate();
                h = dw;
                rowCount = myFlowRowCount;
                pageIndex++;
                row = 0;
                rightEdge = 0;
                col = 0;
            }
        }

        // The last page may end mid-row, so its height adds the current row's tallest view to that
        // row's top.
        layout.setSize(w, h + ch);
        layout.validate();

        int nPages = pageIndex + 1;
        // Pages left over from an earlier, longer layout are dropped from the container and the
        // list; i and len step back together because each removal shifts the rest down.
        for (int i = nPages, len = myPages.size(); i < len; i++) {
            Control page = myPages.get(i);
            myScrolledContainer.removeChild(page);
            myPages.remove(i);
            i--;
            len--;
        }

        PageLayout scrolledContainerLayout = (PageLayout) myScrolledContainer.getLayout();
        // The swipe controller's spacing, page width (hgap trimmed from each side) and page count
        // follow the new page list.
        mySwipeController.setSpacing(vgap);
        mySwipeController.setPageWidth(getWidth() - (hgap) * 2);
        myScrolledContainer.invalidate();
        mySwipeController.setPageCount(myPages.size());
        myScrolledContainer.validate();

        // The inspector's height follows page 0 only. The crumb bar overlaps that page's bottom by
        // 80% of its own height and adds the remaining 20%: page 0 at 300, hgap 4 and a crumb bar
        // of 20 give hh 304, crumb y 288 and hh 308.
        int hh = (int) (myPages.get(0).getHeight() + hgap);
        if (myCrumbBar != null && myCrumbBar.parent != null) {
            myCrumbBar.setCount(myPages.size());
            myCrumbBar.setWidth(getWidth());
            myCrumbBar.validate();
            int mh = (int) myCrumbBar.getHeight();
            float mhgap = .8f * mh;
            myCrumbBar.setY(hh - mhgap);
            hh += (int) (mh - mhgap);
        } else {
            hh += (int) hgap;
        }

        // A shrinking page count would otherwise leave the swipe index past the last page.
        if (mySwipeController.getIndex() > myPages.size() - 1) mySwipeController.setIndex(myPages.size() - 1);

        // When allowed, drawing is clipped to the computed width and height.
        if (allowClip) {
            myHelperRect.setX(0);
            myHelperRect.setY(0);
            myHelperRect.setWidth(getWidth());
            myHelperRect.setHeight(hh);
            setClipRect(myHelperRect);
        }

        PixiLayout.INSTANCE.setPosition(this.skin, (float) getWidth(), (float) hh);
        setSizeInternal(getWidth(), (float) hh, false);
    }

    @Override
    protected void doSchemeChange() {
        myTemperaturePart.onSchemeChange();
        myWindPart.onSchemeChange();

        for (Map.Entry<String, PhoneInspectorPart> nameToPart : myNameToPart.entrySet()) {
            PhoneInspectorPart part = nameToPart.getValue();
            if (part.isAttached()) part.onSchemeChange();
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Listeners are registered only while on stage, and an immediate totalUpdate brings the
        // parts in line with the current model.
        myMomentModel.onChange.addListener(onMomentModelChange);
        AspectStore.unitSystemChange.addListener(onUnitSystemChange);
        RtlConfig.localeChange.addListener(onLocaleChange);
        totalUpdate();
    }

    @Override
    protected void doStageRemoved() {
        // Mirrors doStageAdded so no listener outlives the stage attachment.
        myMomentModel.onChange.removeListener(onMomentModelChange);
        AspectStore.unitSystemChange.removeListener(onUnitSystemChange);
        RtlConfig.localeChange.removeListener(onLocaleChange);
        super.doStageRemoved();
    }

    /**
     * Labels share the inspector's fontStyle and fontColor; parts build their text fields through
     * this.
     */
    public TextLabel createSimpleTextField(String text) {
        TextLabel result = new TextLabel(fontStyle);
        result.setColor(fontColor);
        result.setText(text);
        return result;
    }
}
