/*
 * Points the shared main activity at this package's Wallpaper class.
 */
package org.nortavo.livewallpaperlotusfree;

import org.nortavo.livewallpapertulips.common.MainActivity;

public class Main extends MainActivity {
	@Override
	protected Class<?> getWallpaperClass() {
		return Wallpaper.class;
	}
}
