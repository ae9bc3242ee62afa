/*
 * A tile skin made of a back and a front object, added in that order so the front draws on top. On
 * layout both are stretched to the group's size, and the pressed state is passed to whichever of
 * them is Pressable.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.gl.ui.Pressable;
import rs.lib.mp.gl.display.Group;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.RectLayout;

public class DayTileSkin extends Group implements Pressable {

	private DisplayObject myFront;
	private DisplayObject myBack;

	public DayTileSkin(DisplayObject front, DisplayObject back)
	{
		super();
		myFront = front;
		myBack = back;
		addChild(back);
		addChild(myFront);
	}

	@Override
    protected void doLayout()
    {
        RectLayout rl = RectLayout.DEFAULT;
        // Both layers get the same size, so they always cover the same area.
        rl.setSize(myBack, getWidth(), getHeight());
        rl.setSize(myFront, getWidth(), getHeight());
    }


	@Override
	public void setPressed(boolean value) {
		if (myFront instanceof Pressable) {
			((Pressable)myFront).setPressed(value);
		}
		if (myBack instanceof Pressable) {
			((Pressable)myBack).setPressed(value);
		}
	}
}
