/*
 * Checks that ViewportSort orders viewports by the series and image number of their current image,
 * and that viewports with no current image come first in both directions. Fake viewports come from
 * a proxy, and the resulting order is read back as "srsno.imgno" strings, with "-" for an empty
 * viewport.
 */
package elbelor.cmn;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import elbelor.mod.SeriesImageModel;
import elbelor.vm.IFinalViewport;

class ViewportSortTest {

	/**
	 * Only getCurrentSi gives an answer; any other method called on the proxy returns null.
	 */
	private static IFinalViewport vp(SeriesImageModel si) {
		return (IFinalViewport) Proxy.newProxyInstance(IFinalViewport.class.getClassLoader(), new Class<?>[] { IFinalViewport.class },
				(p, m, a) -> m.getName().equals("getCurrentSi") ? si : null);
	}

	private static SeriesImageModel si(int srsno, int imgno) {
		SeriesImageModel si = new SeriesImageModel();
		si.setSrsno(srsno);
		si.setImgno(imgno);
		return si;
	}

	private static List<String> order(List<IFinalViewport> ivps) {
		List<String> l = new ArrayList<>();
		for (IFinalViewport v : ivps) {
			SeriesImageModel s = v.getCurrentSi();
			l.add(s == null ? "-" : s.getSrsno() + "." + s.getImgno());
		}
		return l;
	}

	@Test
	void sortsByCurrentImageEmptyViewportsFirst() {
		List<IFinalViewport> ivps = new ArrayList<>(List.of(vp(si(2, 7)), vp(null), vp(si(2, 5)), vp(si(1, 9))));
		ivps.sort(new ViewportSort(Enums.ImageSortType.instance_no_asc));
		assertEquals(List.of("-", "1.9", "2.5", "2.7"), order(ivps));
		// The descending sort reverses the viewports that have images, but the empty one still
		// stays first.
		ivps.sort(new ViewportSort(Enums.ImageSortType.instance_no_des));
		assertEquals(List.of("-", "2.7", "2.5", "1.9"), order(ivps));
	}
}
