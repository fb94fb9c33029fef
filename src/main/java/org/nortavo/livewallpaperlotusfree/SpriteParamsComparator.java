/*
 * Orders arrays by the elements at one fixed column, using those elements' own compareTo; an array
 * shorter than column + 1 throws ArrayIndexOutOfBoundsException.
 */
package org.nortavo.livewallpaperlotusfree;

import java.util.Comparator;

public class SpriteParamsComparator<SpriteParams extends Comparable> implements
		Comparator<SpriteParams[]> {
	private int column;

	public SpriteParamsComparator(int column) {
		this.column = column;
	}

	@Override
	public int compare(SpriteParams[] aLeft, SpriteParams[] aRight) {
		return aLeft[this.column].compareTo(aRight[this.column]);
	}
}
