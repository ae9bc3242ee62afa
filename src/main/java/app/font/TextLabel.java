/*
 * Measures the text lazily. Each setter that changes a layout input clears measured, and the
 * width, height and line-count getters call measure, which then recomputes once until the next
 * change. Width and height are scaled by scaleX and scaleY.
 */
package app.font;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;
import text.Font;
import text.FontManager;
import text.FontStyle;

/**
 * One or more lines of text in a font style. Its size is measured with the stage's fonts: the
 * advances of the glyphs, wrapped at spaces to {@link #getMaxWidth()} and cut to
 * {@link #getMaxLines()} lines. Without a font manager a glyph counts half the font size.
 */
public class TextLabel extends DisplayObject {
    public int mode;
    private FontManager fontManager;
    private FontStyle fontStyle;
    private String text = "";
    /**
     * NaN means there is no wrap width, so lines break only at newlines.
     */
    private float maxWidth = Float.NaN;
    private int maxLines = Integer.MAX_VALUE;
    private Object shadow;
    private float measuredWidth, measuredHeight;
    private int lineCount;
    private boolean measured;

    public TextLabel() {
    }

    public TextLabel(FontStyle style) {
        fontStyle = style;
    }

    public TextLabel(FontManager fontManager, FontStyle style) {
        this.fontManager = fontManager;
        fontStyle = style;
    }

    public String getText() { return text; }

    public void setText(String value) {
        if (value == null) value = "";
        // Null is stored as the empty string, and an equal text keeps the cached measure.
        if (value.equals(text)) return;
        text = value;
        measured = false;
    }

    public FontStyle getFontStyle() { return fontStyle; }

    public void setFontStyle(FontStyle value) {
        fontStyle = value;
        measured = false;
    }

    public void setStyle(FontStyle value) { setFontStyle(value); }

    public float getMaxWidth() { return maxWidth; }

    public void setMaxWidth(float value) {
        maxWidth = value;
        measured = false;
    }

    public int getMaxLines() { return maxLines; }

    public void setMaxLines(int value) {
        maxLines = value;
        measured = false;
    }

    public Object getShadow() { return shadow; }
    public void setShadow(Object value) { shadow = value; }

    public int getLineCount() {
        measure();
        return lineCount;
    }

    @Override
    public float getWidth() {
        measure();
        return measuredWidth * getScaleX();
    }

    @Override
    public float getHeight() {
        measure();
        return measuredHeight * getScaleY();
    }

    private float advance(Font font, String s) {
        if (font != null) return font.measure(s);
        return fontStyle == null ? 0 : s.codePointCount(0, s.length()) * fontStyle.getTextSize() / 2;
    }

    private void measure() {
        if (measured) return;
        measured = true;
        Font font = null;
        FontManager fm = fontManager;
        if (fm == null) {
            // A label not yet on a stage falls back to the shared stage. A stage whose
            // getFontManager throws IllegalStateException is treated as having no fonts.
            Stage stage = getStage() != null ? getStage() : Stage.getInstance();
            if (stage != null) {
                try {
                    fm = stage.getFontManager();
                } catch (IllegalStateException e) {
                    fm = null;
                }
            }
        }
        if (fm != null && fontStyle != null) font = fm.getFont(fontStyle);
        // Without a font, a line is 1.2 times the text size, so a size of 20 gives 24. Without a
        // style, both the line height and the glyph advance are 0.
        float lineHeight = font != null ? font.getLineHeight() : fontStyle == null ? 0 : fontStyle.getTextSize() * 1.2f;
        lineCount = 0;
        measuredWidth = 0;
        if (text.isEmpty()) {
            measuredHeight = 0;
            return;
        }
        float space = advance(font, " ");
        // The -1 limit keeps trailing empty paragraphs, so "a\n" counts as two lines.
        for (String paragraph : text.split("\n", -1)) {
            float w = 0;
            lineCount++;
            for (String word : paragraph.split(" ")) {
                float ww = advance(font, word);
                // A word wraps only when the line already has width, a max width is set, the space
                // plus the word would overflow it, and more lines are allowed. For example,
                // maxWidth 100 with a line of 70, space 5 and word 30 wraps, since 105 > 100. On
                // the last allowed line, words keep adding width.
                if (w > 0 && !Float.isNaN(maxWidth) && w + space + ww > maxWidth && lineCount < maxLines) {
                    measuredWidth = Math.max(measuredWidth, w);
                    lineCount++;
                    w = ww;
                } else {
                    w += (w > 0 ? space : 0) + ww;
                }
            }
            measuredWidth = Math.max(measuredWidth, w);
            if (lineCount >= maxLines) break;
        }
        lineCount = Math.min(lineCount, maxLines);
        // Clamps the width to maxWidth, because a long first word or the last allowed line can
        // overflow it.
        if (!Float.isNaN(maxWidth)) measuredWidth = Math.min(measuredWidth, maxWidth);
        measuredHeight = lineCount * lineHeight;
    }
}
