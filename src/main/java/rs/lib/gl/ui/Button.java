/*
 * Implements a pressable button: the constructor makes it interactive and routes its motion events
 * to onMotion, which, while enabled, presses it on down, releases it when a move leaves it, and on
 * up fires doAction only if it was still pressed over it. Pressed changes reach doPressedChange,
 * which maps them to STATE_PRESSED or STATE_NORMAL through setState, and setState dispatches
 * stateChangeEvent. Layout runs through doContentLayout, which first copies colour and alpha from
 * the stage's UI manager, then sizes the button to its icon and label plus the vertical paddings
 * and places them. Every alternative event getter returns the same onAction signal.
 */
package rs.lib.gl.ui;

import app.font.TextLabel;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.RsMotionEvent;
import text.FontStyle;

/**
 * A pressable control with an optional icon and label laid out in a row between paddings. A touch
 * that goes down on it presses it, moving off releases the press, and lifting the finger over it
 * fires the action ({@link #onAction}, also named onTap, onClick, actionEvent, onPress).
 */
public class Button extends SkinnedContainer {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PRESSED = 1;
    public static final int STATE_HIDDEN = 2;
    public static final int LAYOUT_ICON = 3;
    public static final int LAYOUT_HORIZONTAL = 0;
    public static final int LAYOUT_VERTICAL = 1;
    public static final int ALIGN_LEFT = 1;
    public static final int ICON_PLACEMENT_START = 0;
    public static final int ICON_PLACEMENT_END = 1;

    /**
     * One signal behind all six event getters, so a listener added through any of them hears every
     * action.
     */
    public final EventSignal<Event> onAction = new EventSignal<>();
    /**
     * Dispatched by setState only when the state really changes.
     */
    public final EventSignal<Event> stateChangeEvent = new EventSignal<>();
    public float paddingTop, paddingBottom;
    public float gap;
    public float cornerRadius;
    public boolean isDraggable;
    public boolean pressFeedback = true;
    public boolean tabEnabled = true;
    public boolean autoSize = true;
    /**
     * Style keys looked up in the stage's UI manager by applyStyle; a null key, or a key with no
     * style value, leaves the current colour or alpha in place.
     */
    public String alphaProperty = "alpha";
    public String colorProperty = "color";
    private String pressedEffect = "alpha";
    private String hoverEffect = "color";
    private TextLabel label;
    private FontStyle fontStyle;
    private DisplayObject icon;
    /**
     * -1 means no fixed icon colour, so applyStyle tints the icon with the colorProperty style
     * instead.
     */
    private int iconColor = -1;
    /**
     * ALIGN_LEFT (1) starts the content at x 0; any other value centres it across the width.
     */
    private int iconAlign = 0;
    private int iconPlacement = ICON_PLACEMENT_START;
    private int layout = LAYOUT_HORIZONTAL;
    private int state = STATE_NORMAL;
    private boolean enabled = true;

    public Button() {
        // Without this the button gets no motion events, and getOnMotion feeds them to onMotion
        // below.
        setInteractive(true);
        getOnMotion().add(this::onMotion);
    }

    private void onMotion(RsMotionEvent e) {
        // Set before the enabled check, so a disabled button still swallows touches and nothing
        // under it reacts.
        e.consumed = true;
        if (!enabled) return;
        if (e.isDown()) {
            setPressed(true);
        } else if (e.isMove()) {
            // Only a down presses, so sliding back over the button after leaving it does not press
            // it again and the later up will not fire.
            if (isPressed() && !isHit()) setPressed(false);
        } else if (e.isUp()) {
            // Read before setPressed(false) clears the press; a cancelled gesture or a lift
            // outside the button does not fire.
            boolean fire = isPressed() && !e.isCancel() && isHit();
            setPressed(false);
            // The action runs after the release, so listeners already see STATE_NORMAL.
            if (fire) doAction();
        }
    }

    /** A drag that started on the button is not a tap. */
    @Override
    public void dragged() {
        super.dragged();
        // Clearing the press makes the coming up compute fire as false, so the drag ends without
        // an action.
        setPressed(false);
    }

    /** Fires the action; subclasses add their own work. */
    protected void doAction() {
        onAction.dispatch(new Event("action"));
    }

    public EventSignal<Event> getOnAction() { return onAction; }
    public EventSignal<Event> getOnTap() { return onAction; }
    public EventSignal<Event> getOnClick() { return onAction; }
    public EventSignal<Event> getOnPress() { return onAction; }
    public EventSignal<Event> getActionEvent() { return onAction; }
    public EventSignal<Event> getEventDispatcher() { return onAction; }

    @Override
    protected void doPressedChange(boolean value) {
        // STATE_HIDDEN is kept while pressing; only a direct setState call leaves it.
        if (state != STATE_HIDDEN) setState(value ? STATE_PRESSED : STATE_NORMAL);
    }

    public int getState() { return state; }

    public void setState(int value) {
        // Repeated values are ignored, so stateChangeEvent never fires twice for one state.
        if (state == value) return;
        state = value;
        stateChangeEvent.dispatch(new Event("stateChange"));
    }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        // Drops a press in progress, so its up cannot fire an action.
        if (!value) setPressed(false);
        invalidate();
    }

    // label

    public TextLabel getLabel() {
        // The label is made on first use with the current font style and added as a child, so even
        // getTextLabel and getTextField create it.
        if (label == null) {
            label = new TextLabel(fontStyle);
            addChild(label);
        }
        return label;
    }

    public TextLabel getTextLabel() { return getLabel(); }
    public TextLabel getTextField() { return getLabel(); }

    public void setText(String value) {
        getLabel().setText(value);
        invalidate();
    }

    public void setLabel(String value) { setText(value); }

    public void setLabel(TextLabel value) {
        if (label == value) return;
        // The old label leaves the display list; passing null removes the label altogether.
        if (label != null) removeChild(label);
        label = value;
        if (value != null) addChild(value);
        invalidate();
    }

    public FontStyle getFontStyle() { return fontStyle; }

    public void setFontStyle(FontStyle value) {
        fontStyle = value;
        // A label made later gets the style through its constructor in getLabel.
        if (label != null) label.setFontStyle(value);
        invalidate();
    }

    // icon

    public DisplayObject getIcon() { return icon; }

    public void setIcon(DisplayObject value) {
        if (icon == value) return;
        // The old icon is removed only while still a child of this button, so an icon moved to
        // another parent stays there.
        if (icon != null && icon.parent == this) removeChild(icon);
        icon = value;
        if (value != null) addChild(value);
        invalidate();
    }

    /** An icon drawing the texture; null removes the icon. */
    public void setIcon(rs.lib.mp.pixi.Texture value) { setIcon(value == null ? null : new rs.lib.mp.pixi.Sprite(value)); }
    public void setImage(rs.lib.mp.pixi.Texture value) { setIcon(value); }

    public void setIconColor(int value) { iconColor = value; invalidate(); }
    public void setIconAlign(int value) { iconAlign = value; invalidate(); }
    public void setIconPlacement(int value) { iconPlacement = value; invalidate(); }
    public void setLayout(int value) { layout = value; invalidate(); }

    // style and metrics

    public DisplayObject getSkinView() { return getSkin(); }

    public void setAlphaKey(String value) { alphaProperty = value; invalidate(); }
    public void setColorKey(String value) { colorProperty = value; invalidate(); }
    public void setSkinMode(String value) { pressedEffect = value; }
    public void setPressedEffect(String value) { pressedEffect = value; }
    public void setLabelMode(String value) { hoverEffect = value; }
    public void setHoverEffect(String value) { hoverEffect = value; }

    public void setPaddingLeft(float value) { paddingLeft = value; invalidate(); }
    public void setPaddingRight(float value) { paddingRight = value; invalidate(); }
    public void setPaddingTop(float value) { paddingTop = value; invalidate(); }
    public void setPaddingBottom(float value) { paddingBottom = value; invalidate(); }

    public void setPadding(float value) {
        // The side paddings go to the inherited fields; top and bottom only add height in
        // doContentLayout.
        paddingLeft = paddingRight = paddingTop = paddingBottom = value;
        invalidate();
    }

    public void setGap(float value) { gap = value; invalidate(); }
    public void setSpacing(float value) { setGap(value); }

    /** Icon and label in a row (a column for LAYOUT_VERTICAL), centred, the icon first unless placed at the end; min sizes apply. */
    @Override
    protected void doContentLayout() {
        // Style first, so the colours are set before the layout; off stage it does nothing.
        applyStyle();
        // A label with empty text is hidden and counts as absent, so it takes no room and adds no
        // gap.
        boolean showLabel = label != null && !label.getText().isEmpty();
        // ICON_PLACEMENT_END orders label then icon; any other value orders icon then label;
        // either slot may be null.
        DisplayObject first = iconPlacement == ICON_PLACEMENT_END ? (showLabel ? label : null) : icon;
        DisplayObject second = iconPlacement == ICON_PLACEMENT_END ? icon : (showLabel ? label : null);
        if (label != null) label.setVisible(showLabel);
        boolean vertical = layout == LAYOUT_VERTICAL;
        float w1 = first == null ? 0 : first.getWidth(), h1 = first == null ? 0 : first.getHeight();
        float w2 = second == null ? 0 : second.getWidth(), h2 = second == null ? 0 : second.getHeight();
        // The gap is added only between two items: icon 24 wide, label 60, gap 8 gives contentW
        // 92; an icon alone gives 24.
        float g = first != null && second != null ? gap : 0;
        float contentW = vertical ? Math.max(w1, w2) : w1 + g + w2;
        float contentH = vertical ? h1 + g + h2 : Math.max(h1, h2);
        // As in SkinnedContainer, the side paddings widen only the skin: the content starts at x 0.
        setSizeInternal(contentW, paddingTop + contentH + paddingBottom, false);
        // Size is read back instead of reused, so the placement below centres within the size
        // actually set.
        float w = getWidth(), h = getHeight();
        // Example: w 120 and contentW 92 give x0 14.
        float x0 = iconAlign == ALIGN_LEFT ? 0 : (w - contentW) / 2;
        // Centres the content between the paddings: h 60, paddings 10 and 10, contentH 24 give y0
        // 10 + (60 - 20 - 24) / 2 = 18.
        float y0 = paddingTop + (h - paddingTop - paddingBottom - contentH) / 2;
        if (vertical) {
            // In a column each item is centred across contentW and the second starts below the
            // first plus the gap.
            if (first != null) first.setPosition(x0 + (contentW - w1) / 2, y0);
            if (second != null) second.setPosition(x0 + (contentW - w2) / 2, y0 + h1 + g);
        } else {
            // In a row each item is centred vertically within contentH.
            if (first != null) first.setPosition(x0, y0 + (contentH - h1) / 2);
            if (second != null) second.setPosition(x0 + w1 + g, y0 + (contentH - h2) / 2);
        }
    }

    private void applyStyle() {
        if (getStage() == null) return;
        UiManager ui = getStage().getUiManager();
        if (label != null && colorProperty != null && ui.getStyleValue(colorProperty) != null) label.setColor(ui.getColor(colorProperty));
        if (label != null && alphaProperty != null && ui.getStyleValue(alphaProperty) != null) label.setAlpha(ui.getAlpha(alphaProperty));
        if (icon != null) {
            // A fixed icon colour wins over the style colour.
            if (iconColor != -1) icon.setColor(iconColor);
            else if (colorProperty != null && ui.getStyleValue(colorProperty) != null) icon.setColor(ui.getColor(colorProperty));
        }
    }
}
