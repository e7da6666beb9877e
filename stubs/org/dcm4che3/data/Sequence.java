/*
 * Stand-in for dcm4che's org.dcm4che3.data.Sequence (dcm4che is served by no registry here):
 * the items of one sequence element. Items added get the owning data set as parent, which gives them its character set.
 */
package org.dcm4che3.data;

import java.util.ArrayList;

public class Sequence extends ArrayList<Attributes> {
	private static final long serialVersionUID = 1L;
	private final transient Attributes parent;

	Sequence(Attributes parent, int initialCapacity) {
		super(initialCapacity);
		this.parent = parent;
	}

	@Override
	public boolean add(Attributes item) {
		item.parent = parent;
		return super.add(item);
	}
}
