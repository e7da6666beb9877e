/*
 * Identifies one mammography image by view position, series instance UID, series date-time and
 * instance number. fromDS builds a key from a DICOM data set, and str2key parses the
 * underscore-joined text that toString writes back into a key. For blank or wrongly sized text,
 * str2key returns the shared EMPTY key instead of throwing. Equality ignores case in the UID and
 * date-time strings.
 */
package elbelor.cmn;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import elbelor.dcm.DcmDataSet;
import elbelor.util.core.NumberUtil;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegKey {
	/**
	 * Returned by str2key for blank input or a wrong part count; it holds an undefined type, the
	 * text "undefined" in both strings and instance number -1.
	 */
	public static final SegKey EMPTY = new SegKey(Enums.MGViewPosition.Undefined, "undefined", "undefined", -1);
	
	protected static Logger log = LoggerFactory.getLogger(SegKey.class);

	private Enums.MGViewPosition type = Enums.MGViewPosition.Undefined;
	private String srsinstuid = "undefined_series_instance_uid_0020_000e";
	private String seriesdatetime = "series_date_time___if_empty_set_study_date_time";
	private int instanceNo = 0;
	
	public SegKey(Enums.MGViewPosition type, String srsinstuid, String seriesdatetime, int instanceNo) {
		this.type = type;
		this.srsinstuid = srsinstuid;
		this.seriesdatetime = seriesdatetime;
		this.instanceNo = instanceNo;
	}
	
	public static SegKey str2key(String strValue) {
		// parses the "Key=Value" parts joined by '_' as written by toString
		if(strValue ==null || strValue.isBlank() ) {
			return EMPTY;	
		}
		strValue = strValue.replace("\"", "");
		String[] splits = strValue.split("_");
		// A three-part string carries no instance number, which then stays 0, while toString
		// always writes four parts.
		if(splits.length !=3 && splits.length !=4 ) {//no exception, just return empty
			return EMPTY;
		}
		Enums.MGViewPosition type = Enums.MGViewPosition.Undefined;
		String srsinstuid = "";
		String seriesdatetime = "";
		int instanceNo = 0;
	
		List<String> ls = new ArrayList<>();
		for(String s: splits) {
			// Keeps only the text after the first '=', up to any next '=', so the key names are
			// ignored and the parts are read by position: type, UID, date-time, instance number.
			String value = s.split("=")[1];			
			ls.add(value);
		}
		
		// valueOf needs the exact constant name, as toString writes it for the enum.
		type = Enums.MGViewPosition.valueOf(ls.get(0));
		srsinstuid = ls.get(1);
		seriesdatetime = ls.get(2);
		if(ls.size() > 3) {
			instanceNo = NumberUtil.safeCastInt(ls.get(3));
		}
		
		return new SegKey(type, srsinstuid, seriesdatetime, instanceNo);
	}
	
	public static SegKey fromDS(DcmDataSet ds) {	
		if(ds == null) {
			return null;
		}
		
		String laterality = ds.findValue("ImageLaterality", "");
		String position = ds.findValue("ViewPosition", "");
		Enums.MGViewPosition type = vtk3DUtil.getmgViewPosition(laterality, position);
		
		String srsinstuid = ds.findValue("SeriesInstanceUID", "NoValue");
		String srsdatetime = ds.findValue("SeriesDate", "") + " " + ds.findValue("SeriesTime", "");
		// The joined string always holds at least the space, so isBlank is true only when both
		// series date and time are empty; a date with no time gives the date plus a trailing space
		// and keeps it, with no fallback to the study values.
		if(srsdatetime.isBlank()) {
			srsdatetime = ds.findValue("StudyDate", "") + " " + ds.findValue("StudyTime", "");
		}
		// An absent InstanceNumber defaults to "0".
		int instanceNo = NumberUtil.safeCastInt(ds.findValue("InstanceNumber", "0"));
		
		return new SegKey(type, srsinstuid, srsdatetime, instanceNo);
	}

	public Enums.MGViewPosition getType() {
		return type;
	}

	public String getSrsInstUID() {
		return srsinstuid;
	}

	public String getSeriesDateTime() {
		return seriesdatetime;
	}

	public int getInstanceNo() {
		return instanceNo;
	}
		
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o instanceof SegKey) {
			SegKey key = (SegKey)o;
			return this.type == key.type &&
					this.srsinstuid.compareToIgnoreCase(key.srsinstuid) ==0 &&
					this.seriesdatetime.compareToIgnoreCase(key.seriesdatetime) ==0  &&
					this.instanceNo == key.instanceNo;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, srsinstuid, instanceNo);
	}
	
	@Override
	public String toString() { 
		StringJoiner sj = new StringJoiner("_");
		sj.add("Type=" + this.type);
		sj.add("SeriesUID=" + this.srsinstuid);
		sj.add("Series DateTime=" + this.seriesdatetime);
		sj.add("InstainceNo=" + this.instanceNo);
		return sj.toString();
	}
}
