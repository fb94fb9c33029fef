/*
 * Declares an empty class with no fields or methods.
 */
package org.nortavo.livewallpaperlotusfree;

public class DragonflyParams {
}
