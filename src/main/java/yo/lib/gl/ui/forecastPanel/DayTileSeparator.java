/*
 * A separator drawn between day tiles that always uses its default skin and is hidden while marked
 * selected.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.gl.ui.SkinnedContainer;
import rs.lib.mp.pixi.DisplayObject;

public class DayTileSeparator extends SkinnedContainer {
	private boolean myIsSelected = false;
	public DisplayObject selectedSkin;

	public DayTileSeparator()
	{
		super(null);
	}

	@Override
	protected void doInit()
	{
	}

	@Override
	protected DisplayObject doPickSkin()
	{
		return getDefaultSkin();
	}

	public void setSelected(boolean value)
	{
		if (myIsSelected == value) return;
		myIsSelected = value;
		// Selection hides the separator; deselecting shows it again.
		setVisible(!value);
		invalidateAll();
	}
}
