/*
 * Configures the shared about screen by answering true to isFullVersion and supplying a fixed
 * full-version package name.
 */
package org.nortavo.livewallpaperlotusfree;

import org.nortavo.livewallpapertulips.common.AboutActivity;

public class About extends AboutActivity {
	@Override
	protected Boolean isFullVersion() {
		return true;
	}

	@Override
	protected String getFullVersionPackageName() {
		return "org.nortavo.livewallpaperlotus";
	}
}
