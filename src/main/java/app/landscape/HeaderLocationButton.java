/*
 * Shows a location title with an optional subtitle, or a single override text, next to an optional
 * geo-location icon and an optional search icon. The setters store strings and invalidate, and
 * doContentLayout computes the free text width, truncates or wraps the text and positions every
 * piece, mirroring coordinates for right-to-left. The text labels are created in doStageAdded, so
 * layout and refreshColors need the control to have been on a stage first. Override text and title
 * exclude each other: setting either to non-null clears the other.
 */
package app.landscape;

import app.font.TextLabel;
import platform.Logger;
import rs.lib.gl.ui.SkinnedContainer;
import rs.lib.mp.gl.ui.ControlTheme;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.Sprite;
import util.StringUtil;
import locale.RtlConfig;

public class HeaderLocationButton extends SkinnedContainer {

	private TextLabel titleField;
	private TextLabel subtitleField;

	public float maxTextWidth = Float.NaN;
	public Sprite geoLocationIcon;
	public Sprite searchIcon;

	private String title;
	private String subtitle;
	private String overrideText;

	public HeaderLocationButton(HeaderLayout header) {
		super(null);
	}

	private void wrapTextToField(TextLabel field, String value, float maxWidth) {
		if (Float.isNaN(maxWidth)) {
			Logger.error("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN.");
			return;
		}
		
		// Clearing the label's max width lets it report the text's natural width, which the fit
		// checks below compare against.
		field.setMaxWidth(Float.NaN);
		
		field.setText(value);
		// The null text has already been handed to the label before this check, so the field still
		// shows whatever setText(null) produces.
		if (value == null) {
			Logger.error("text is null");
			return;
		}
		
		if (field.getWidth() <= maxWidth) return;
		
		// cut characters until the text with ellipsis fits
		int i;
		for (i = 0; i < 200 && value.length() != 0; i++) {
			value = value.substring(0, value.length() - 1);
			field.setText(value + "...");
			if (field.getWidth() <= maxWidth) break;
		}
		if (i == 200) {
			Logger.error("HeaderLocationButton.wrapTextToField(), too many iterations.");
		}
	}

	public void setSubtitle(String value) {
		// Equal values return early so no redundant layout pass is triggered.
		if (StringUtil.areEqual(this.subtitle, value)) return;

		this.subtitle = value;

		this.invalidate();
	}

	public void setOverrideText(String value) {
		if (StringUtil.areEqual(this.overrideText,value)) return;

		this.overrideText = value;
		// Setting a non-null override clears title and subtitle; setting it to null keeps them as
		// they are.
		if (value != null) {
			this.title = null;
			this.subtitle = null;
		}

		this.invalidate();
	}

	public void setTitle(String value) {
		if (StringUtil.areEqual(this.title, value)) return;

		this.title = value;
		if (value != null) this.overrideText = null;

		this.invalidate();
	}

	protected void doContentLayout() {
		if(this.getWidth() == 0) return;

		boolean rtl = RtlConfig.isRtl;
		float density = this.getStage().getUiManager().getDensity();
		float gap = 8 * density;
		// Example with density 2, width 400, paddingLeft 20, a 48 px search icon and a 32 px
		// visible geo icon: 380, minus 2*24+48 gives 284, minus 32+16 gives 236 px for text.
		float midWidth = this.getWidth() - this.paddingLeft;

		float outerGap = 12 * density;
		if (searchIcon != null) {
			midWidth -= (2 * outerGap + searchIcon.getWidth());
		}

		if (geoLocationIcon.isVisible()) {
			midWidth = midWidth - geoLocationIcon.getWidth() - gap;
		}
		this.maxTextWidth = midWidth;

		if (midWidth < 10) Logger.reportError("HeaderLocationButton.maxWidth is small", "maxWidth=" + midWidth + ", getIconWidth()=" + this.getWidth() + ", gap=" + gap + ", searchIcon=" + (searchIcon != null ? searchIcon.getWidth() : "null") + ", geoLocationIcon=" + (geoLocationIcon != null ? geoLocationIcon.getWidth() : "null, paddingLeft="+this.paddingLeft));

		float x = this.paddingLeft;
		// In right-to-left mode x runs leftwards from the origin, so elements are placed by their
		// right edge.
		if (rtl) x = -x;
		float midY = this.getHeight() / 2;

		if (geoLocationIcon.isVisible()) {
			if (rtl) {
				// Subtracting the icon width first puts the icon's right edge at x.
				x -= geoLocationIcon.getWidth();
			}

			geoLocationIcon.setX(x);
			if (rtl) {

				x -= gap;
			}
			else {
				x += geoLocationIcon.getWidth() + gap;
			}
		}

		titleField.setMaxLines(2);
		
		boolean hasTwoLines;
		if (overrideText != null) {
			hasTwoLines = false;
			titleField.setMaxWidth(midWidth);
			titleField.setText(overrideText);
			subtitleField.setVisible(false);
		}
		else {
			hasTwoLines = subtitle != null;
			subtitleField.setVisible(hasTwoLines);

			// With a subtitle both lines are cut to one line with an ellipsis; without one the
			// title may wrap over up to two lines via setMaxWidth.
			if (hasTwoLines ) {
				this.wrapTextToField(titleField, title, this.maxTextWidth);
				this.wrapTextToField(subtitleField, subtitle, this.maxTextWidth);
			}
			else {
				titleField.setMaxWidth(midWidth);
				titleField.setText(title);
			}
		}

		this.titleField.setX(rtl ? x - titleField.getWidth() : x);
		if (subtitleField.isVisible()) {
			float y = gap;
			this.titleField.setY(y);
			// The subtitle sits 4 dp below the title, which starts one gap (8 dp) from the top.
			y = y + this.titleField.getHeight() + 4 * density;
			this.subtitleField.setY(y);
			this.subtitleField.setX(rtl ? x - subtitleField.getWidth() : x);

			if (this.geoLocationIcon.isVisible()) {
				this.geoLocationIcon.setY(this.titleField.getY() + this.titleField.getHeight() / 2 - this.geoLocationIcon.getHeight() / 2);
			}
		}
		else {
			// A single text block is centred vertically.
			float y = midY - titleField.getHeight() / 2;
			this.titleField.setY(y);
		}

		// This final placement centres the geo icon on the first text line using the font size,
		// replacing any position set in the two-line branch.
		if (this.geoLocationIcon != null) {
			int h = titleField.getFontStyle().getSize();
			this.geoLocationIcon.setY(this.titleField.getY() + h / 2 - this.geoLocationIcon.getHeight() / 2);
		}

		if (searchIcon != null) {
			// LTR places the search icon's right edge outerGap from the right side; RTL places its
			// left edge outerGap inside the mirrored far side.
			float starAt = this.getWidth() - searchIcon.getWidth() - outerGap;
			if (rtl) starAt = -this.getWidth() + outerGap;
			searchIcon.setX(starAt);
			searchIcon.setY(midY - searchIcon.getHeight() / 2);
		}
	}

	protected void doStageAdded() {
		super.doStageAdded();
		// The labels need the theme from the stage, and the null check keeps repeated stage
		// additions from creating duplicates.
		if (titleField == null) {
			ControlTheme theme = this.getStage().getUiManager().getTheme();
			titleField = new TextLabel(theme.getMediumFontStyle());
			this.addChild(titleField);
			subtitleField = new TextLabel(theme.getSmallFontStyle());
			this.addChild(subtitleField);
			subtitleField.setVisible(false);
		}
	}

	public void refreshColors() {
		UiManager uiManager = this.getStage().getUiManager();
		// Title and subtitle share the theme's "color" and "alpha" values.
		int color = uiManager.getColor("color");
		float alpha = uiManager.getAlpha("alpha");
		titleField.setColor(color);
		titleField.setAlpha(alpha);
		subtitleField.setColor(color);
		subtitleField.setAlpha(alpha);
	}
}
