package com.sellaza.lux;

import com.sellaza.lux.gui.GameControllerAbstract;

/**
 * Given to a LuxMapGenerator while it generates a board, so that it can tell the player how far
 * it has got. The controller may be null (no one is watching).
 */
public class MapLoader
{
	private GameControllerAbstract control;

	public MapLoader(GameControllerAbstract control)
	{
		this.control = control;
	}

	public void setLoadText(String text)
	{
		if (control != null)
			control.setLoadText(text);
	}
}
