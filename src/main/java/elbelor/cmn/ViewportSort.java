package elbelor.cmn;

import java.util.Comparator;

import elbelor.mod.SeriesImageModelSort;
import elbelor.vm.IFinalViewport;

/**
 * Orders viewports by their current image, with the same rules as SeriesImageModelSort. A viewport
 * without an image sorts first.
 */
public class ViewportSort implements Comparator<IFinalViewport> {
	private final SeriesImageModelSort simSort;

	public ViewportSort(Enums.ImageSortType sorttype) {
		this.simSort = new SeriesImageModelSort(sorttype);
	}

	@Override
	public int compare(IFinalViewport first, IFinalViewport second) {
		return simSort.compare(first == null ? null : first.getCurrentSi(), second == null ? null : second.getCurrentSi());
	}
}
