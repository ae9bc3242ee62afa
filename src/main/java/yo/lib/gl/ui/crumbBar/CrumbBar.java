/*
 * Draws a centred row of crumb bitmaps, one per item, with a distinct bitmap marking the selected
 * item. The setters only store values and invalidate; doLayout then reconciles the pool of plain
 * crumbs, places every crumb and resizes the control. Both textures must be set before anything is
 * shown.
 */
package yo.lib.gl.ui.crumbBar;

import java.util.ArrayList;

import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.pixi.Bitmap;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Texture;

public class CrumbBar extends Control {

	/**
	 * Item count; there are myCount - 1 plain crumbs, because the selected item uses
	 * mySelectedCrumb instead.
	 */
	private int myCount = 0;
	private int mySelectedIndex = 0;
	private ArrayList<Bitmap> myCrumbs = new ArrayList<>();

	private Texture myCrumbSubTexture;

	private Bitmap mySelectedCrumb;

	@Override
	protected void doLayout() {
		float scale = getStage().getUiManager().getScale();
		// No layout until both textures are set, so the crumb pool is not touched before then.
		if (myCrumbSubTexture == null || mySelectedCrumb == null) return;

		int size = myCrumbs.size();
		if (myCount - 1 < myCrumbs.size()) {
			// i never changes while size shrinks, so this pops crumbs from the end until
			// max(myCount - 1, 0) remain; e.g. 5 crumbs and count 3 leave 2.
			for (int i = Math.max(myCount - 1, 0); i < size; ) {
				Bitmap crumb = myCrumbs.remove(size - 1);
				size--;
				removeChild(crumb);
			}
		}

		// With zero or one item nothing is placed, and the selected crumb is left as it was.
		if (myCount <= 1) return;

		if (myCount - 1 > size) {
			for (int i = size; i < myCount - 1; i++) {
				Bitmap crumb = new Bitmap(myCrumbSubTexture);
				myCrumbs.add(crumb);
				addChild(crumb);
			}
		}

		// An out-of-range selection leaves the crumbs unplaced and the height unchanged.
		if (mySelectedIndex >= myCount) return;

		DisplayObject selectedCrumb = mySelectedCrumb;
		if (selectedCrumb.parent == null) addChild(selectedCrumb);

		float length = 16 * scale;
		float bottomMargin = 0 * scale;
		float topMargin = 4 * scale;

		float a;
		int crumbIndex = 0;
		Bitmap crumb;
		// Slot i takes the selected bitmap when it matches, otherwise the next pooled crumb, so
		// the pool is consumed in order and skips the selected slot.
		for (int i = 0; i < myCount; i++) {
			if (mySelectedIndex == i) {
				crumb = mySelectedCrumb;
			} else {
				crumb = myCrumbs.get(crumbIndex);
				crumbIndex++;
			}
			// Centres the row on the width, e.g. count 3, scale 1, width 100 gives centres 34, 50
			// and 66, before subtracting half the crumb width.
			crumb.setX((float)Math.floor(getWidth() / 2 + (i - myCount / 2f + 0.5) * length - crumb.getWidth() / 2));

			// Centres each crumb vertically on topMargin.
			a  = topMargin - crumb.getHeight() / 2;
			crumb.setY((float)Math.floor(a));
		}

		float newHeight = topMargin + bottomMargin + mySelectedCrumb.getHeight()+2;
		setSizeInternal(getWidth(), newHeight, false);
	}

	public void setCount(int newValue)
	{
		if (myCount == newValue) return;

		myCount = newValue;
		invalidate();
	}

	public void setCrumbTexture(Texture value)
	{
		myCrumbSubTexture = value;

		invalidate();
	}

	public void setSelectedCrumbTexture(Texture value) {
		if (mySelectedCrumb != null) removeChild(mySelectedCrumb);
		// The new bitmap is added as a child by the next doLayout, not here.
		mySelectedCrumb = new Bitmap(value);

		invalidate();
	}

	public void setSelectedIndex(int newValue)
	{
		if (mySelectedIndex == newValue) return;
		mySelectedIndex = newValue;
		invalidate();
	}

}
