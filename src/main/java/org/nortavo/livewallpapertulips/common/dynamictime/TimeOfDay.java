/*
 * Modes for DynamicTimeOfDay: Auto follows the clock, and the other four are fixed phases.
 */
package org.nortavo.livewallpapertulips.common.dynamictime;

public enum TimeOfDay
{
	Auto,
	Night,
	Dawn,
	Day,
	Dusk
}
