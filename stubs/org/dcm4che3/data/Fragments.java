/*
 * Stand-in for dcm4che's org.dcm4che3.data.Fragments (dcm4che is served by no registry here):
 * the items of encapsulated pixel data, in file order (the first one is the basic offset table).
 */
package org.dcm4che3.data;

import java.util.ArrayList;

public class Fragments extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;
}
