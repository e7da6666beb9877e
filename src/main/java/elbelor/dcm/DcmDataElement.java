/*
 * Holds one row of a DICOM tag listing as JavaFX properties: keyword, group and element as hex
 * text, VR, length, the full value and a shortened display value. Every string setter ignores null
 * or empty input, so the field keeps its default or earlier value. Setting the value also updates
 * the shortened value.
 */
package elbelor.dcm;

import java.util.StringTokenizer;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmDataElement {

	private final StringProperty tg = new SimpleStringProperty("");
	private final StringProperty gr = new SimpleStringProperty("0000");
	private final StringProperty el = new SimpleStringProperty("0000");
	private final StringProperty vr = new SimpleStringProperty("");
	private final SimpleIntegerProperty vl = new SimpleIntegerProperty(0);

	/**
	 * Display form of va, kept in step with it by setVa.
	 */
	private final StringProperty va_ellipsis = new SimpleStringProperty("");
	private final StringProperty va = new SimpleStringProperty("");
	private final int STRING_ELLIPSIS = 100;
	private final String strEllipsis = " ...";
	protected Logger log = LoggerFactory.getLogger(getClass());

	public DcmDataElement() {

	}

	/**
	 * Group and element strings are read as decimal numbers, not hex.
	 */
	public DcmDataElement(String tg, String gr, String el, String vr, int vl, String va) {
		if (tg != null) {
			setTg(tg);
		}
		if (gr != null) {
			setGr(gr);
		}
		if (el != null) {
			setEl(el);
		}
		if (vr != null) {
			setVr(vr);
		}
		setVl(vl);
		if (va != null) {
			setVa(va);
		}

	}

	public DcmDataElement(String tg, int gr, int el, String vr, int vl, String va) {
		if (tg != null) {
			setTg(tg);
		}

		setGr(gr);
		setEl(el);

		if (vr != null) {
			setVr(vr);
		}
		setVl(vl);
		if (va != null) {
			setVa(va);
		}
	}

	public String getTg() {
		return tg.get();
	}

	/**
	 * A blank keyword or "PrivateCreatorID", in any case, is shown as "[ Private Tag ]".
	 */
	public void setTg(String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		if (s.isBlank()) {
			tg.set("[ Private Tag ]");
		} else if (s.compareToIgnoreCase("PrivateCreatorID") == 0) {
			tg.set("[ Private Tag ]");
		} else {
			tg.set(s);
		}
	}

	public String getGr() {
		return gr.get();
	}

	/**
	 * Parses as decimal and stores four hex digits, so "16" becomes "0010". Text that isn't a
	 * number, such as "7FE0", is stored as given.
	 */
	public void setGr(String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		try {
			int value = Integer.parseInt(s);
			setGr(value);
		} catch (Exception e) {
			gr.set(s);
		}
	}

	/**
	 * Uppercase hex with at least four digits, for example 0x7FE0 becomes "7FE0"; larger values
	 * keep every digit.
	 */
	public void setGr(int n) {
		gr.set(String.format("%04X", n));
	}

	public String getEl() {
		return el.get();
	}

	public void setEl(String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		try {
			int value = Integer.parseInt(s);
			setEl(value);
		} catch (Exception e) {
			el.set(s);
		}

	}

	public void setEl(int n) {
		el.set(String.format("%04X", n));
	}

	public String getVr() {
		return vr.get();
	}

	public void setVr(String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		vr.set(s);
	}

	public int getVl() {
		return vl.get();
	}

	public void setVl(int n) {
		vl.set(n);
	}

	public String getVa() {
		return va.get();
	}

	/**
	 * A value over 100 characters is shown as its first 100 characters plus " ..."; shorter values
	 * are shown whole.
	 */
	public void setVa(String s) {
		if (s == null || s.isEmpty()) {
			return;
		}

		va.set(s);

		if (s.length() > STRING_ELLIPSIS) {
			va_ellipsis.set(s.substring(0, STRING_ELLIPSIS) + strEllipsis);
		} else {
			va_ellipsis.set(s);
		}
	}

	public String getVa_ellipsis() {
		return va_ellipsis.get();
	}

	public void setVa_ellipsis(String s) {
		if (s == null || s.isEmpty()) {
			return;
		}

		va_ellipsis.set(s);
	}

	/**
	 * Compares numerically by parsing both sides as hex, so "10" matches a stored "0010"; null or
	 * empty never matches.
	 */
	public Boolean equalGr(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		int value = Integer.parseInt(s, 16);
		return value == Integer.parseInt(getGr(), 16);
	}

	public Boolean equalEl(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		int value = Integer.parseInt(s, 16);
		return value == Integer.parseInt(getEl(), 16);
	}

	/**
	 * Returns bytes only for VR OB. It fills a vl-sized array from comma-separated decimal tokens,
	 * each cut to a byte, so "200" becomes -56. Slots beyond the last token stay zero.
	 */
	public byte[] GetBinary() {
		if (getVr().compareToIgnoreCase("OB") != 0) {
			return null;
		}

		int size = getVl();
		byte[] data = new byte[size];
		int cur = 0;

		StringTokenizer st1 = new StringTokenizer(getVa(), ",");
		while (st1.hasMoreTokens()) {
			data[cur++] = (byte) Integer.parseInt(st1.nextToken());
		}

		return data;
	}

	@Override
	public String toString() {
		return gr.get() + " " + el.get() + " " + vr.get() + "(" + vl.get() + ") " + tg.get() + " : " + va.get();
	}

}
