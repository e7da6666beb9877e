/*
 * Builds one overlay text string for an image viewport from a configured item. The item's type
 * picks the source: a named key read from the study model, current dataset and viewport state, a
 * raw dataset attribute, or fixed text. getOverlayString is the entry point and hands off to the
 * type's builder; each builder returns prefix + value + suffix, or null when there is nothing to
 * show. fromJson and toJson carry the six settings in and out of JSON, and equals/hashCode let
 * items be compared by identity fields.
 */
package elbelor.ol;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.StringJoiner;

import javafx.geometry.Pos;

import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.mod.StudyModel;
import elbelor.util.core.NumberUtil;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayItem {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	String name = "";
	/**
	 * Field initializers run before the constructor body, and init() then sets the type to Key, so
	 * an item made with the no-argument constructor is of type Key, not Text.
	 */
	OverlayText.OverlayType type = OverlayText.OverlayType.Text;
	/**
	 * Its meaning depends on type: a lookup name for Key, a dataset attribute name for Tag, and
	 * the literal text itself for Text.
	 */
	String strkey;
	String prefix = "";
	String suffix = "";
	/**
	 * Only returned by getPosition; building the string does not read it.
	 */
	Pos position = Pos.TOP_LEFT;

	public OverlayItem() {
		init();
	}

	/**
	 * init() runs first and every field is then overwritten, so any argument passed as null is
	 * stored as null.
	 */
	public OverlayItem(String name, OverlayText.OverlayType type, String strkey, String prefix, String suffix, Pos pos) {
		init();
		this.type		= type;
		this.name 		= name;
		this.strkey 	= strkey;
		this.prefix 	= prefix;
		this.suffix 	= suffix;
		this.position	= pos;
	}

	/**
	 * Shared reset used by both constructors and by fromJson, so fields absent from JSON fall back
	 * to these values.
	 */
	protected void init() {
		this.name		= "";
		this.type 		= OverlayText.OverlayType.Key;
		this.strkey 	= "";
		this.prefix 	= "";
		this.suffix 	= "";
		this.position	= Pos.TOP_LEFT;			
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)		return true;
		if(o instanceof OverlayItem that)
		{
			// Only type, name and strkey take part, so two items differing just in prefix, suffix
			// or position are equal.
			return this.type == that.type && this.name.compareTo(that.name)==0 && this.strkey.compareTo(that.strkey)==0;
		}		
		return false;
	}

	@Override
	public int hashCode() {
		// Uses name and strkey, a subset of the fields equals compares, so equal items always get
		// equal hash codes.
		return Objects.hash(name, strkey);
	}

	public Pos getPosition() {
		return position;
	}

	/**
	 * plane is only passed on for Key items, where the anatomical mark keys use it; a null
	 * viewport or an unknown type gives null.
	 */
	public String getOverlayString(Viewport vp, ViewportMpr.MPRPLANE plane) {
		if(vp == null)	
			return null;

		switch(this.type)
		{
		case Key:
			return getOverlayKeyString(vp,plane);
		case Tag:
			return getOverlayTagString(vp);
		case Text:
			return getOverlayTextString(vp);
		default:
			return null;
		}
	}

	/**
	 * Each key is tested in its own if with a case-insensitive match, and a key that matches none
	 * of them leaves value empty, so the method returns null.
	 */
	protected String getOverlayKeyString(Viewport vp, ViewportMpr.MPRPLANE plane) {
		if(this.type != OverlayText.OverlayType.Key) { 
			log.warn("Type must be OverlayType.Key");
			return null; 
		} else {
			if(vp == null) 
				return null;
		}

		// A study model and a current image dataset are both required; without either the method
		// returns null before any key is checked, even for keys such as Zoom Rate that read
		// neither.
		StudyModel smo = vp.getSmo();
		DcmDataSet ds = vp.getImgCur() != null ? vp.getImgCur().getDs() : null;
		
		if(smo == null)
			return null;
		if(ds==null)
			return null;
		
		String value = "";

		if(this.strkey.compareToIgnoreCase("Series No")==0) {
			// A positive viewport series number wins; zero or less falls back to the dataset's
			// SeriesNumber. For example, getSrn() of 0 with SeriesNumber "4" gives "4".
			if(vp.getSrn() > 0)
				value = Integer.toString(vp.getSrn());
			else
				value = ds.findValue("SeriesNumber", "");
		}

		if(this.strkey.compareToIgnoreCase("Instance No")==0) {
			if(vp.getIin() > 0)
				value = Integer.toString(vp.getIin());
			else
				value = ds.findValue("InstanceNumber", "");
		}

		//smo
		if(this.strkey.compareToIgnoreCase("Referring Physician Name")==0 && smo != null) {
			value = smo.getRefPhysicianName();
		}
		if(this.strkey.compareToIgnoreCase("Operators Name")==0 && smo != null) {
			value = smo.getOperatorName();
		}
		if(this.strkey.compareToIgnoreCase("Study Date Time")==0 && smo != null) {
			String sdate = smo.getStddt();
			String stime = smo.getStdtm();
			value = sdate + " " + stime;
		}
		
		if(this.strkey.compareToIgnoreCase("Study Date")==0 && smo != null) {
			String sdate = smo.getStddt();
			String stime = smo.getStdtm();
			
			// When the date string already ends with a space and the time, that tail is cut. For
			// example, date "D T" with time "T" gives "D".
			if (sdate.endsWith(" " + stime)) {
				value = sdate.replace(" "+ stime, "");
			} else {
				value = sdate;
			}
		}
		
		if(this.strkey.compareToIgnoreCase("Study Time")==0 && smo != null) {
			value = smo.getStdtm();
		}
		
		if(this.strkey.compareToIgnoreCase("Modality")==0 && smo != null) {
			value = smo.getModality();
		}
		if(this.strkey.compareToIgnoreCase("BodyPart")==0 && smo != null) {
			value = smo.getBodypart();
		}
		if(this.strkey.compareToIgnoreCase("Institution Name")==0 && smo != null) {
			value = smo.getInstitutionName();
		}
		if(this.strkey.compareToIgnoreCase("Patient ID")==0 && smo != null) {
			value = smo.getPid();
		}
		if(this.strkey.compareToIgnoreCase("Patient Name")==0 && smo != null) {
			value = smo.getModifiedName();
			// A blank modified name falls back to the full patient name.
			if(value.isBlank()) {
				value = smo.getFullPatientName();
			}
		}
		if(this.strkey.compareToIgnoreCase("Patient Gender")==0 && smo != null) {
			if(smo.getSex().isBlank() == false) {
				value = smo.getSex();
			}
		}
		if(this.strkey.compareToIgnoreCase("Patient Age")==0 && smo != null) {
			if(smo.getAge().isBlank() == false)
				value = smo.getAge();
		}
		if(this.strkey.compareToIgnoreCase("Patient Birth Date")==0 && smo != null) {
			if(smo.getBirthdate().isBlank() == false)
				value = smo.getBirthdate();
		}
		if(this.strkey.compareToIgnoreCase("Patient Gender + Age")==0 && smo != null) {
			// Either part being non-blank is enough, so sex "F" with a blank age gives "F / ".
			if(smo.getSex().isBlank() == false || smo.getAge().isBlank() == false)
				value = smo.getSex() + " / " + smo.getAge();
		}

		//series
		if(this.strkey.compareToIgnoreCase("Series Description")==0 && smo != null) {
			// Uses the viewport's instance number, not the dataset's. For example, 12 and "AX T1"
			// give "[12] AX T1".
			String in = Integer.toString(vp.getIin());
			String sd = ds.findValue("SeriesDescription", "");
			value = String.format("[%s] %s", in, sd);
		}

		if(this.strkey.compareToIgnoreCase("Image Size")==0) {
			// %.0f rounds each side, so 511.6 by 512.0 shows as "512 x 512".
			value = String.format("%.0f x %.0f", vp.getOrgSz().w, vp.getOrgSz().h);
		}
		
		if(this.strkey.compareToIgnoreCase("Pixel Spacing")==0) {
			value = String.format("%.04f,%.04f", vp.getPixelSpacingX(), vp.getPixelSpacingY());
		}

		if(this.strkey.compareToIgnoreCase("Brightness")==0) {
			// The factor is scaled by 100 and truncated, so 0.756 shows as "75"; Contrast and Zoom
			// Rate below work the same way.
			value = Integer.toString((int)(vp.getBrightness()*100));
		}

		if(this.strkey.compareToIgnoreCase("Contrast")==0) {
			value = Integer.toString((int)(vp.getContrast()*100));
		}

		if(this.strkey.compareToIgnoreCase("Zoom Rate")==0) {
			value = Integer.toString((int)(vp.getRelativeZoomRate()*100));
		}
		
		//orientation
		if(this.strkey.compareToIgnoreCase("Orientation(Left)")==0) {
			// Reads the first three ImageOrientationPatient values, the row direction, and picks
			// the letter of the component with the largest magnitude. Any exception, such as fewer
			// than three values, is swallowed and leaves value empty.
			value = "";
			try {
				String orientString = ds.findValue("ImageOrientationPatient", "");
				String[] orientStrings = orientString.split(",");
				var ax = NumberUtil.safeCastDouble(orientStrings[0]);
				var ay = NumberUtil.safeCastDouble(orientStrings[1]);
				var az = NumberUtil.safeCastDouble(orientStrings[2]);

				// Ties go to x, then y. For example, "1,0,0,0,1,0" gives ax = 1 as largest and
				// positive, so "R"; all three zero keeps ax as largest and gives an empty value.
				if(Math.abs(ax) >= Math.abs(ay) && Math.abs(ax) >= Math.abs(az)) {value = ax > 0 ? "R" : (ax < 0 ? "L" : "");}

				else if(Math.abs(ay) >= Math.abs(az)) {value = ay > 0 ? "A" : "P";}

				else if(az > 0) {value = "I";}
				else if(az < 0) {value = "S";}					
			} catch(Exception e) {};
		}

		if(this.strkey.compareToIgnoreCase("Orientation(Right)")==0) {
			value = "";
			try {
				String orientString = ds.findValue("ImageOrientationPatient", "");
				String[] orientStrings = orientString.split(",");
				var ax = NumberUtil.safeCastDouble(orientStrings[0]);
				var ay = NumberUtil.safeCastDouble(orientStrings[1]);
				var az = NumberUtil.safeCastDouble(orientStrings[2]);

				// Same component choice as Orientation(Left), with each letter replaced by the
				// opposite one, so "1,0,0,..." gives "L" here.
				if(Math.abs(ax) >= Math.abs(ay) && Math.abs(ax) >= Math.abs(az)) {value = ax > 0 ? "L" : (ax < 0 ? "R" : "");}

				else if(Math.abs(ay) >= Math.abs(az)) {value = ay > 0 ? "P" : "A";}

				else if(az > 0) {value = "S";}
				else if(az < 0) {value = "I";}					
			} catch(Exception e) {};
		}

		// Indices 3 to 5 are the column direction, and the same largest-component rule applies. Fewer than
		// six values leaves the value empty.
		if(this.strkey.compareToIgnoreCase("Orientation(Top)")==0) {
			value = "";
			try {
				String orientString = ds.findValue("ImageOrientationPatient", "");
				String[] orientStrings = orientString.split(",");
				double bx = NumberUtil.safeCastDouble(orientStrings[3]);
				double by = NumberUtil.safeCastDouble(orientStrings[4]);
				double bz = NumberUtil.safeCastDouble(orientStrings[5]);
				
				// For example, "1,0,0,0,1,0" gives bx = 0, by = 1, bz = 0; x loses to y, y wins
				// over z and is positive, so "A".
				if(Math.abs(bx) >= Math.abs(by) && Math.abs(bx) >= Math.abs(bz)) {value = bx > 0 ? "R" : (bx < 0 ? "L" : "");}
				
				else if(Math.abs(by) >= Math.abs(bz)) {value = by > 0 ? "A" : "P";}
				
				else if(bz > 0) {value = "I";}
				else if(bz < 0) {value = "S";}					
			} catch(Exception e) {};
		}

		if(this.strkey.compareToIgnoreCase("Orientation(Bottom)")==0) {
			value = "";
			try {
				String orientString = ds.findValue("ImageOrientationPatient", "");
				String[] orientStrings = orientString.split(",");
				double bx = NumberUtil.safeCastDouble(orientStrings[3]);
				double by = NumberUtil.safeCastDouble(orientStrings[4]);
				double bz = NumberUtil.safeCastDouble(orientStrings[5]);
				
				// Mirrors Orientation(Top) with opposite letters, so the same "1,0,0,0,1,0" gives
				// "P".
				if(Math.abs(bx) >= Math.abs(by) && Math.abs(bx) >= Math.abs(bz)) {value = bx > 0 ? "L" : (bx < 0 ? "R" : "");}
				
				else if(Math.abs(by) >= Math.abs(bz)) {value = by > 0 ? "P" : "A";}
				
				else if(bz > 0) {value = "S";}
				else if(bz < 0) {value = "I";}					
			} catch(Exception e) {};
		}
		
		//Mammo Position
		if(this.strkey.compareToIgnoreCase("Mammo Position")==0) {
			if(ds != null) {
				// Laterality and view position are joined with nothing between them, so "L" and
				// "CC" give "LCC"; if both are blank, value stays empty.
				String laterality = ds.findValue("ImageLaterality", "");
				String position = ds.findValue("ViewPosition", "");
				if(laterality.isBlank()==false || position.isBlank()==false) 
				{
					value = laterality + position;
				}

			}
		}
		if(this.strkey.compareToIgnoreCase("Anatomical Mark(Left)")==0) {
			Enums.MGViewPosition type = Enums.MGViewPosition.Undefined;
			String laterality = ds.findValue("ImageLaterality", "");
			String position = ds.findValue("ViewPosition", "");
			if(laterality.isBlank()==false || position.isBlank()==false) 
			{
				try {
					// The joined text must be an exact constant name; any other text throws, which
					// is swallowed, and the type stays Undefined.
					type = Enums.MGViewPosition.valueOf(laterality + position);
				} catch(Exception e) {};
			}

			// The plane and the screen side are passed along with the view type, and the mark text
			// comes back from that call.
			value = vtk3DUtil.getAnatomicalMark(type, plane, Pos.CENTER_LEFT);
		}
		if(this.strkey.compareToIgnoreCase("Anatomical Mark(Right)")==0) {
			Enums.MGViewPosition type = Enums.MGViewPosition.Undefined;
			String laterality = ds.findValue("ImageLaterality", "");
			String position = ds.findValue("ViewPosition", "");
			if(laterality.isBlank()==false || position.isBlank()==false) 
			{
				try {
					type = Enums.MGViewPosition.valueOf(laterality + position);
				} catch(Exception e) {};
			}

			value = vtk3DUtil.getAnatomicalMark(type, plane, Pos.CENTER_RIGHT);	
		}
		if(this.strkey.compareToIgnoreCase("Anatomical Mark(Top)")==0) {
			Enums.MGViewPosition type = Enums.MGViewPosition.Undefined;
			String laterality = ds.findValue("ImageLaterality", "");
			String position = ds.findValue("ViewPosition", "");
			if(laterality.isBlank()==false || position.isBlank()==false) 
			{
				try {
					type = Enums.MGViewPosition.valueOf(laterality + position);
				} catch(Exception e) {};
			}

			value = vtk3DUtil.getAnatomicalMark(type, plane, Pos.TOP_CENTER);
		}
		if(this.strkey.compareToIgnoreCase("Anatomical Mark(Bottom)")==0) {
			Enums.MGViewPosition type = Enums.MGViewPosition.Undefined;
			String laterality = ds.findValue("ImageLaterality", "");
			String position = ds.findValue("ViewPosition", "");
			if(laterality.isBlank()==false || position.isBlank()==false) 
			{
				try {
					type = Enums.MGViewPosition.valueOf(laterality + position);
				} catch(Exception e) {};
			}

			value = vtk3DUtil.getAnatomicalMark(type, plane, Pos.BOTTOM_CENTER);
		}


		// A blank result from any key, including an unmatched key, becomes null rather than prefix
		// and suffix around nothing.
		if(value.isBlank())
			return null;
		
		return this.prefix + value + this.suffix;
	}

	protected String getOverlayTagString(Viewport vp) {
		if(this.type != OverlayText.OverlayType.Tag)	{ 
			log.warn("Type must be OverlayType.Tag");
			return null; 
		}
		
		DcmDataSet ds = vp.getImgCur() != null ? vp.getImgCur().getDs() : null;
		
		if(vp == null || ds==null) 	
			return null;

		// "NOVALUE" is the default returned for a missing attribute and marks absence. A present
		// but empty attribute still returns prefix + suffix.
		String value 	= ds.findValue(this.strkey, "NOVALUE").trim();
		if(value.compareTo("NOVALUE")==0) {
			return null;
		}
		 
		return this.prefix + value + this.suffix;
	}

	protected String getOverlayTextString(Viewport vp) {
		if(this.type != OverlayText.OverlayType.Text)	{ 
			log.warn("Type must be OverlayType.Text");
			return null; 
		}

		// A blank text gives null rather than prefix and suffix alone.
		if(strkey.isBlank())	{ 
			return null; 
		}

		return this.prefix + this.strkey + this.suffix;
	}

	//for serialization
	public boolean fromJson(JsonObject data) {
		if(data == null) {
			log.trace("OverlayText fromJson : JsonObject is null");
			return false;
		}

		// Fields are reset before reading, so properties left over from an earlier load do not
		// survive.
		init();

		if(data.has("Type"))
		{
			// valueOf throws for a name that is not an OverlayType constant, and that exception is
			// not caught here; the same holds for Position below.
			this.type = OverlayText.OverlayType.valueOf(data.get("Type").getAsString());
		}

		if(data.has("Name"))
		{
			this.name = data.get("Name").getAsString();
		}

		if(data.has("Key"))
		{
			this.strkey = data.get("Key").getAsString();
		}

		if(data.has("Prefix"))
		{
			this.prefix = data.get("Prefix").getAsString();
		}

		if(data.has("Suffix"))
		{
			this.suffix = data.get("Suffix").getAsString();
		}

		if(data.has("Position"))
		{
			this.position = Pos.valueOf(data.get("Position").getAsString());
		}

		// false only comes back for a null object; missing properties still count as success.
		return true;
	}

	public JsonObject toJson() {
		JsonObject object = new JsonObject();

		// Uses the same six property names that fromJson reads.
		object.addProperty("Type", 		this.type.toString());
		object.addProperty("Name", 		this.name);
		object.addProperty("Key", 		this.strkey);
		object.addProperty("Prefix", 	this.prefix);
		object.addProperty("Suffix", 	this.suffix);
		object.addProperty("Position", 	this.position.toString());

		return object;
	}

	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(",");

		sj.add("Type:" + this.type.toString());
		sj.add("Name:" + this.name);

		// The label in front of strkey follows the type; any other type is shown as KeyData.
		if(this.type==OverlayText.OverlayType.Tag)		sj.add("Tag:" + this.strkey);
		else if(this.type==OverlayText.OverlayType.Key)	sj.add("Key:" + this.strkey);
		else if(this.type==OverlayText.OverlayType.Text)	sj.add("Text:" + this.strkey);
		else								sj.add("KeyData:" + this.strkey);

		sj.add("Prefix:" + this.prefix);
		sj.add("Suffix:" + this.suffix);
		sj.add("Position:" + this.position.toString());

		return sj.toString();
	}
}
