/*
 * Provides shared helpers for annotations and measurements: shape and style enums, geometry math,
 * saving and loading AnnMea lists as JSON through the server with a local XML fallback, reading a
 * little-endian binary annotation file, and a singleton that holds the current drawing settings
 * and a temporary JavaFX preview shape. Loading tries the server, then the other of IVIEW/MVIEW,
 * then a local XML file, which is uploaded and deleted once the upload succeeds. Drawing runs as
 * preCreateObjDrawBeg, then repeated preCreateObjDrawing, then preCreateObjDrawEnd. The angle tool
 * adds preCreateObjDrawing2 and preCreateObjDrawEnd2 for its second leg. The preview nodes
 * templine, subline1, subline2 and subtext are single instances reused across drawings, so they
 * are removed from the pane between drawings.
 */
package elbelor.ams;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import javafx.scene.effect.Effect;
import javafx.scene.effect.Glow;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import elbelor.cmn.Config;
import elbelor.cmn.SegKey;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.geom.Sz;
import elbelor.mod.StudyModel;
import elbelor.mod.UserModel;
import elbelor.net.EssentialLOG;
import elbelor.net.HttpPostMessenger;
import elbelor.util.core.NumberUtil;
import elbelor.util.core.XmlUtil;
import elbelor.util.system.FileUtil;
import elbelor.util.system.SysUtil;
import elbelor.vm.ViewportMpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Mixes static utilities with one eagerly built instance that keeps the user's current tool, style
 * and in-progress preview. The constructor is protected, so callers reach that state through
 * getInstance.
 */
public class AmGlobal {

	protected static Logger log = LoggerFactory.getLogger(AmGlobal.class);
	/**
	 * Line widths. getType2DashArray picks dash lengths by exact equality with these three values.
	 */
	public static final double AM_LINE_W1 = 1.0;
	public static final double AM_LINE_W2 = 3.0;
	public static final double AM_LINE_W3 = 5.0;
	/**
	 * Text size ratios in steps of 0.0375. getAmFont multiplies the chosen ratio by the drawing
	 * area height, so 0.0375 on an 800-high area gives 30 before zoom and clamping.
	 */
	public static final double AM_FONTRATIO1 = 0.0375;
	public static final double AM_FONTRATIO2 = 0.0750;
	public static final double AM_FONTRATIO3 = 0.1125;
	public static final double AM_FONTRATIO4 = 0.1500;
	public static final double AM_HANDLE_W = 10.;
	public static final double AM_LINE_STROKE_W = 1.;
	/**
	 * Fixed radius, in pane pixels, of the preview arc drawn by the angle tool.
	 */
	public static final double AM_ARC_RADIUS = 20.;
	
	/**
	 * Shape kinds the tools can draw. saveAms_legacy writes name() into the XML, and
	 * loadAms_legacy_imp matches those names as string literals, so renaming a constant changes
	 * what is written but not what is recognised.
	 */
	public static enum AM_SHAPE {
			NONE
		,	POINT
		,	LINE
		,	LINE4SEG3D
		,	ARROW
		,	RECT
		,	CIRCLE
		,	ELLIPSE
		,	POLYLINE
		,	POLYGON
		,	ANG
		,	TEXT
	};
	/**
	 * Point marker styles. Each pairs a display name, the single character drawn as the marker and
	 * the font used for it. ChangeRandomAmPoint draws from every constant except NONE.
	 */
	public static enum AM_POINT_STYLE {
			NONE			("None", ' ', Font.font("Arial", FontWeight.NORMAL, 24))
		,	PLUS_SIGN		("Plus Sign", '+', Font.font("Arial", FontWeight.NORMAL, 24))
		,	MULT_X			("Multiplication X", (char) 0x2715, Font.font("Arial", FontWeight.NORMAL, 16))
		,	HEAVY_VER		("Heavy Vertical", (char) 0x2503, Font.font("Arial", FontWeight.NORMAL, 14))
		,	BLACK_TRI		("Black Triangle", (char) 0x25B2, Font.font("Arial", FontWeight.NORMAL, 14))
		,	BLACK_SQUARE	("Black Square", (char) 0x25A0, Font.font("Arial", FontWeight.NORMAL, 20))
		,	WHITE_SQUARE	("White Square", (char) 0x25A1, Font.font("Arial", FontWeight.NORMAL, 22))
		,	BLACK_CIRCLE	("Black Circle", (char) 0x25CF, Font.font("Arial", FontWeight.NORMAL, 20))
		,	WHITE_CIRCLE	("White Circle", (char) 0x25CB, Font.font("Arial", FontWeight.NORMAL, 22))
		;
		
		/**
		 * Marker character; NONE uses a space, so no visible mark is drawn.
		 */
		private final char _c;
		private final Font _f;
		private final String _n;
		
		AM_POINT_STYLE(String name, char c, Font f) {
			_n = name;
			_c = c;
			_f = f;
		}
		public String symbolname() { return _n; }
		public char symbol() { return _c; }
		public Font font() { return _f; }
	};
	/**
	 * Stroke patterns. getType2DashArray turns each into a JavaFX dash list, and SOLID gives an
	 * empty list.
	 */
	public static enum AM_LINE_STYLE {
			SOLID
		,	BROKEN1
		,	BROKEN2
	};
	/**
	 * Built when the class is initialised, together with the preview Line and Text nodes in its
	 * instance fields.
	 */
	private static final AmGlobal instance = new AmGlobal();
	
	public static AmGlobal getInstance() {
		return instance;
	}
	
	/**
	 * Returns a fresh, unattached object for the given shape. NONE falls to default and yields
	 * null, so callers must check the result. LINE4SEG3D passes true to its constructor, as
	 * preCreateObjDrawEnd does.
	 */
	public static IAmObj createFactory(AM_SHAPE shape) {
		IAmObj obj;
		switch (shape) {
		case POINT:		obj = new AmPoint();	break;
		case LINE:		obj = new AmLine();		break;
		case LINE4SEG3D:obj = new AmLine4Seg3D(true);		break;
		case ARROW:		obj = new AmArrow();	break;
		case RECT:		obj = new AmRect();		break;
		case CIRCLE:	obj = new AmCircle();	break;
		case ELLIPSE:	obj = new AmEllipse();	break;
		case POLYLINE:	obj = new AmPolyline();	break;
		case POLYGON:	obj = new AmPolygon();	break;
		case ANG:		obj = new AmArc();		break;
		case TEXT:		obj = new AmText();		break;
		default:
			obj = null;
		}
		return obj;
	}
	
	/**
	 * Builds a new Glow at level 0.9 on each call rather than sharing one instance among selected
	 * shapes.
	 */
	public static Effect getSelectionEffect() {
		Glow glow = new Glow();
		glow.setLevel(0.90);
		return glow;
	}
	
	/**
	 * Computes the bounding-box width and height of a polygon whose point list alternates x and y
	 * values. bOdd toggles after each value to tell the two apart.
	 */
	public static Sz getPolygonSize(Polygon po) {
		// The seeds start at the opposite extremes so the first x and y replace them. With an
		// empty point list the result is -MAX - MAX, which overflows to negative infinity for both
		// sides.
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		
		List<Double> pts = po.getPoints();
		boolean bOdd = false;
		for (Double d : pts) {
			if (! bOdd) {	// x value
				minX = Math.min(minX, d);
				maxX = Math.max(maxX, d);
				bOdd = true;
				continue;
			}
			else {	// y value
				minY = Math.min(minY, d);
				maxY = Math.max(maxY, d);
				bOdd = false;
			}
		}
		
		// Example: points (2,5), (8,1) and (4,9) give w = 8 - 2 = 6 and h = 9 - 1 = 8.
		double w = maxX - minX;
		double h = maxY - minY;
		return new Sz(w, h);
	}
	
	/**
	 * Returns the dash-and-gap lengths for a line style, scaled with the line width. An empty list
	 * means a solid stroke.
	 */
	public static List<Double> getType2DashArray(AM_LINE_STYLE t, double lw) {
		List<Double> dashArr = new ArrayList<Double>();
		
		// Widths are matched exactly against the constants. For example, lw 3.0 with BROKEN2 gives
		// [12, 6], while any other width such as 2.0 falls to the final branch and gets the same
		// pattern as width 1.
		if (lw == AM_LINE_W1) {
			switch (t) {
			case BROKEN1:
				dashArr.add(2.0);
				dashArr.add(4.0);
				break;
			case BROKEN2:
				dashArr.add(6.0);
				dashArr.add(3.0);
				break;
			case SOLID:
				break;
			}
		}
		else if (lw == AM_LINE_W2) {
			switch (t) {
			case BROKEN1:
				dashArr.add(2.0);
				dashArr.add(8.0);
				break;
			case BROKEN2:
				dashArr.add(12.0);
				dashArr.add(6.0);
				break;
			case SOLID:
				break;
			}
		}
		else if (lw == AM_LINE_W3) {
			switch (t) {
			case BROKEN1:
				dashArr.add(2.0);
				dashArr.add(12.0);
				break;
			case BROKEN2:
				dashArr.add(24.0);
				dashArr.add(12.0);
				break;
			case SOLID:
				break;
			}
		}
		else {
			switch (t) {
			case BROKEN1:
				dashArr.add(2.0);
				dashArr.add(4.0);
				break;
			case BROKEN2:
				dashArr.add(6.0);
				dashArr.add(3.0);
				break;
			case SOLID:
				break;
			}
		}
		
		return dashArr;
	}
	
	/**
	 * Returns pt11 + d * pt12. Here d is the cross product of pt12 with (pt11 - pt21), divided by
	 * the cross product of pt12 and pt22. When pt12 and pt22 are parallel the divisor is zero and
	 * the coordinates become infinite or NaN.
	 */
	public static Pt lineIntersection(Pt pt11, Pt pt12, Pt pt21, Pt pt22) {
		double nu = pt11.y * pt12.x + pt21.x * pt12.y - pt11.x * pt12.y - pt21.y * pt12.x;
		double de = pt22.y * pt12.x - pt22.x * pt12.y;
		double d = nu / de;
		Pt pt = new Pt(pt11.x + d * pt12.x, pt11.y + d * pt12.y);
		return pt;
	}

	/**
	 * Converts a slope to degrees with atan, so the result lies in (-90, 90) and cannot tell
	 * opposite directions apart.
	 */
	public static double slope2degree(double slope) {
		double radian = Math.atan(slope);
		return Math.toDegrees(radian);
	}
	
	/**
	 * Uses atan2, giving the direction from (x1,y1) to (x2,y2) in (-180, 180]. Callers in this
	 * class pass negated y values so that upward on screen reads as a positive angle.
	 */
	public static double slope2degree(double x1, double y1, double x2, double y2) {
		return Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
	}
	
	public static double Distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt(DistanceSquare(x1, y1, x2, y2));
	}
	
	public static double DistanceSquare(double x1, double y1, double x2, double y2) {
		return Math.pow(Math.abs(x2 - x1), 2) + Math.pow(Math.abs(y2 - y1), 2);
	}
	
	/**
	 * Compares squared distances to avoid a square root. A gap of 3 becomes 9, so a point 2.5 away
	 * (6.25 squared) counts as on the segment.
	 */
	public static boolean IsPointOnLineSegment(double x, double y, double x1, double y1, double x2, double y2, double gap) {
		double d = DistanceSquareToLineSegment(x, y, x1, y1, x2, y2);
		gap = Math.pow(gap, 2);
		return (d <= gap);
	}
	
	public static double DistanceToLineSegment(double x, double y, double x1, double y1, double x2, double y2) {
		return Math.sqrt(DistanceSquareToLineSegment(x, y, x1, y1, x2, y2));
	}

	/**
	 * Worked example: point (5,5) against segment (0,0)-(10,0) gives t = (5*10 + 5*0) / 100 = 0.5,
	 * projection (5,0) and a squared distance of 25. Point (-3,4) gives t = -0.3, so it is
	 * measured to (0,0), also 25.
	 */
	public static double DistanceSquareToLineSegment(double x, double y, double x1, double y1, double x2, double y2) {
		// Return minimum squared distance between line segment vw and point p
		double d1 = x1 - x2;
		double d2 = y1 - y2;
		double d = d1 * d1 + d2 * d2;
		// A zero-length segment would make the divisor of t zero, so it is measured as a single
		// point.
		if(d <= 0.) { /*  x1 == x2 and y1 == y2 case */
			return DistanceSquare(x, y, x1, y1);
		}

		// Consider the line extending the segment, parameterized as v + t (w - v).
		// We find projection of point p onto the line. 
		// It falls where t = [(p-v) . (w-v)] / |w-v|^2
		// We clamp t from [0,1] to handle points outside the segment vw.
		
		double t = ((x - x1) * (x2 - x1) + (y - y1) * (y2 - y1)) / DistanceSquare(x1, y1, x2, y2);
		if (t < 0.) {
			return DistanceSquare(x, y, x1, y1);
		}		   /*Beyond the 'v' end of the segment*/
		else if (t > 1.) {
			return DistanceSquare(x, y, x2, y2);
		}  /*Beyond the 'w' end of the segment*/
		else {
			return DistanceSquare(x, y, x1 + t * (x2 - x1), y1 + t * (y2 - y1));
		}  /*Projection falls on the segment*/
	}
	
	/**
	 * Measures an on-screen distance in physical units. The x difference is stretched by
	 * aspectRatio, then the length is divided by the zoom rate and multiplied by the pixel
	 * spacing. Example: (0,0) to (30,40) with aspect 1, zoom 2 and spacing 0.5 gives 50 / 2 * 0.5
	 * = 12.5. drawTmpLine labels this value in mm.
	 */
	public static double scaledDistance(double x1, double y1, double x2, double y2
			, double zoomRate, double pixelSpace, double aspectRatio) {
		return (Math.sqrt(Math.pow(Math.abs(x2 * aspectRatio - x1 * aspectRatio), 2)
			+ Math.pow(Math.abs(y2 - y1), 2)) / zoomRate * pixelSpace);
	}

	/**
	 * Normalises two corner points into a top-left origin with a non-negative size. For example,
	 * (10,20) and (4,30) give x 4, y 20, w 6, h 10.
	 */
	public static Rc get2pointToRc(double x1, double y1, double x2, double y2) {
		double x = x1;
		double y = y1;
		double w = Math.abs(x2 - x1);
		double h = Math.abs(y2 - y1);
		if (x1 > x2) x = x2;
		if (y1 > y2) y = y2;
		return new Rc(x, y, w, h);
	}
	
	/**
	 * -- server --
	 * 로컬 캐시 저장하지 않고 서버로만 전송한다.
	 */
	public static boolean saveAms(UserModel user, StudyModel smo, List<AnnMea> ams) {
		// The worklist and study UID for the whole request come from the first entry only, and
		// entries with other values are still sent under these keys. getFirst throws on an empty
		// list, so callers pass at least one entry.
		String wkl = ams.getFirst().getWkl();
		String stdinstuid = ams.getFirst().getStdinstuid();

		// -- JSON --
		JsonObject jsoData = AmGlobal.toJson(ams);
		
		// -- server --
		String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect", "http://203.0.113.10:7393"));
		// The server base address comes from configuration, with a built-in default when the key
		// is absent. The save endpoint receives the session, study UID, worklist and image array
		// in one POST.
		HttpPostMessenger postReport = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/v1/annotation/save-annotation");
		JsonObject jsonReq = new JsonObject();
		// An absent user sends an empty session id rather than omitting the field.
		jsonReq.addProperty("sessionId", (user != null) ? user.getSessionId() : "");
		jsonReq.addProperty("StudyInstanceUID", stdinstuid);
		jsonReq.addProperty("worklist", wkl);
		// toJson returns null only for an empty list, and the Image array is copied into the
		// request only when present.
		if (jsoData != null && jsoData.has("Image")) jsonReq.add("Image", jsoData.get("Image"));
		JsonObject jsonResp = postReport.requestPost(jsonReq).getResultAsJsonObject();
		// A null result object counts as failure; nothing is retried.
		if (jsonResp == null) {
			log.trace("saveAms failed. response is null");
			return false;
		}
		//{"result":"true"}
		if (jsonResp.has("result") && jsonResp.get("result").getAsString().equalsIgnoreCase("true")) {
			// Success requires a result field whose string value equals true, ignoring case. Only
			// then is the save recorded through EssentialLOG, with the study's toString or an
			// empty string.
			EssentialLOG.log(user, EssentialLOG.LOG_OP.saveAM, (smo != null) ? smo.toString() : "", "");
			return true;
		}
		else {
			log.trace("saveAms failed. response result value is false");
			return false;
		}
	}

	/**
	 * Writes the list to an XML file in savedir. The root AnnMeaList element carries stdinstuid
	 * and worklist. Each entry becomes an AnnMea element with srn, iin and the plane ordinal, and
	 * each drawn object becomes an AmObj with style attributes and coordinate child elements.
	 * Objects flagged fromIView are left out. Returns the result of XmlUtil.xmlSave, or false for
	 * an empty list or a failed document creation.
	 */
	@Deprecated
	public static boolean saveAms_legacy(List<AnnMea> ams, String savedir) {
		// The empty check runs before getFirst, which would throw on an empty list.
		if (ams.isEmpty()) return false;
		
		File amd = new File(savedir);
		if (! amd.exists()) {
			amd.mkdirs();
		}
		
		String wkl = ams.getFirst().getWkl();
		String stdinstuid = ams.getFirst().getStdinstuid();
		
		Document doc = XmlUtil.xmlCreate();
		if (doc == null) {
			log.trace("saveAms_legacy failed. xmlCreate failed");
			return false;
		}
		
		Element root = doc.createElement("AnnMeaList");
		if (root == null) {
			log.trace("saveAms_legacy failed. createElement failed");
			return false;
		}
		doc.appendChild(root);
		root.setAttribute("stdinstuid", stdinstuid);
		root.setAttribute("worklist", wkl);
		
		for (AnnMea am : ams) {
			int srn = am.getSrn();
			int iin = am.getIin();
			ViewportMpr.MPRPLANE pln = am.getPln();
			
			Element eam = doc.createElement("AnnMea");
			eam.setAttribute("srn", Integer.toString(srn));
			eam.setAttribute("iin", Integer.toString(iin));
			// The plane is stored as its ordinal, and loadAms_legacy_imp indexes MPRPLANE.values()
			// with it. Reordering MPRPLANE therefore changes the meaning of files already written.
			eam.setAttribute("pln", Integer.toString(pln.ordinal()));
			for (IAmObj amo : am.getAmObjs()) {
				if (amo.fromIView()) {
					continue;
				}
				
				Element eamo = doc.createElement("AmObj");
				
				AM_SHAPE shape = amo.getShapeType();
				// The shape attribute holds the enum name, which loadAms_legacy_imp switches on to
				// pick a parser.
				eamo.setAttribute("shape", shape.name());
				
				switch (shape) {
				case POINT:
				{
					AmPoint ampt = (AmPoint) amo;
					AM_POINT_STYLE ptstyle = ampt.getPointStyle();
					Color c = ampt.getColor();
					
					eamo.setAttribute("ptstyle", ptstyle.name());
					// JavaFX Color.toString writes a 0x-prefixed hex form.
					// loadAms_legacy_imp_attributes rewrites 0x to # before parsing it.
					eamo.setAttribute("color", c.toString());
					
					Pt p = ampt.getSorcPt();
					Element esx = doc.createElement("sx");
					Element esy = doc.createElement("sy");
					// Source coordinates are written with two decimals, so 12.346 is stored as
					// 12.35 and finer precision is lost on reload.
					esx.appendChild(doc.createTextNode(String.format("%.02f", p.x)));
					esy.appendChild(doc.createTextNode(String.format("%.02f", p.y)));
					eamo.appendChild(esx);
					eamo.appendChild(esy);
					
					break;
				}
				case LINE:
				{
					AmLine amln = (AmLine) amo;
					AM_POINT_STYLE ptstyle = amln.getPointStyle();
					AM_LINE_STYLE lnstyle = amln.getLineStyle();
					double lw = amln.getLineWidth();
					Color c = amln.getColor();
					
					eamo.setAttribute("ptstyle", ptstyle.name());
					eamo.setAttribute("lnstyle", lnstyle.name());
					eamo.setAttribute("lnwidth", Double.toString(lw));
					eamo.setAttribute("color", c.toString());
					
					Pt p1 = amln.getSorcPt1();
					Pt p2 = amln.getSorcPt2();
					
					Element esx1 = doc.createElement("sx1");
					Element esy1 = doc.createElement("sy1");
					Element esx2 = doc.createElement("sx2");
					Element esy2 = doc.createElement("sy2");
					esx1.appendChild(doc.createTextNode(String.format("%.02f", p1.x)));
					esy1.appendChild(doc.createTextNode(String.format("%.02f", p1.y)));
					esx2.appendChild(doc.createTextNode(String.format("%.02f", p2.x)));
					esy2.appendChild(doc.createTextNode(String.format("%.02f", p2.y)));
					eamo.appendChild(esx1);
					eamo.appendChild(esy1);
					eamo.appendChild(esx2);
					eamo.appendChild(esy2);
					
					break;
				}
				case LINE4SEG3D:
				{
					// LINE4SEG3D is read through the AmLine accessors and written with the same
					// element names as LINE. On load both map to a plain AmLine.
					AmLine amln = (AmLine) amo;
					AM_POINT_STYLE ptstyle = amln.getPointStyle();
					AM_LINE_STYLE lnstyle = amln.getLineStyle();
					double lw = amln.getLineWidth();
					Color c = amln.getColor();
					
					eamo.setAttribute("ptstyle", ptstyle.name());
					eamo.setAttribute("lnstyle", lnstyle.name());
					eamo.setAttribute("lnwidth", Double.toString(lw));
					eamo.setAttribute("color", c.toString());
					
					Pt p1 = amln.getSorcPt1();
					Pt p2 = amln.getSorcPt2();
					
					Element esx1 = doc.createElement("sx1");
					Element esy1 = doc.createElement("sy1");
					Element esx2 = doc.createElement("sx2");
					Element esy2 = doc.createElement("sy2");
					esx1.appendChild(doc.createTextNode(String.format("%.02f", p1.x)));
					esy1.appendChild(doc.createTextNode(String.format("%.02f", p1.y)));
					esx2.appendChild(doc.createTextNode(String.format("%.02f", p2.x)));
					esy2.appendChild(doc.createTextNode(String.format("%.02f", p2.y)));
					eamo.appendChild(esx1);
					eamo.appendChild(esy1);
					eamo.appendChild(esx2);
					eamo.appendChild(esy2);
					
					break;
				}
				case ARROW:
				{
					AmArrow amarw = (AmArrow) amo;
					AM_LINE_STYLE lnstyle = amarw.getLineStyle();
					double lw = amarw.getLineWidth();
					Color c = amarw.getColor();
					
					eamo.setAttribute("lnstyle", lnstyle.name());
					eamo.setAttribute("lnwidth", Double.toString(lw));
					eamo.setAttribute("color", c.toString());
					
					Pt p1 = amarw.getSorcPt1();
					Pt p2 = amarw.getSorcPt2();
					
					Element esx1 = doc.createElement("sx1");
					Element esy1 = doc.createElement("sy1");
					Element esx2 = doc.createElement("sx2");
					Element esy2 = doc.createElement("sy2");
					esx1.appendChild(doc.createTextNode(String.format("%.02f", p1.x)));
					esy1.appendChild(doc.createTextNode(String.format("%.02f", p1.y)));
					esx2.appendChild(doc.createTextNode(String.format("%.02f", p2.x)));
					esy2.appendChild(doc.createTextNode(String.format("%.02f", p2.y)));
					eamo.appendChild(esx1);
					eamo.appendChild(esy1);
					eamo.appendChild(esx2);
					eamo.appendChild(esy2);
					
					break;
				}
				case RECT:
				{
					AmRect amrc = (AmRect) amo;
					AM_LINE_STYLE lnstyle = amrc.getLineStyle();
					double lw = amrc.getLineWidth();
					Color c = amrc.getColor();
					
					eamo.setAttribute("lnstyle", lnstyle.name());
					eamo.setAttribute("lnwidth", Double.toString(lw));
					eamo.setAttribute("color", c.toString());
					
					Pt p1 = amrc.getSorcLtPt();
					Pt p2 = amrc.getSorcRbPt();
					
					Element esx1 = doc.createElement("sx1");
					Element esy1 = doc.createElement("sy1");
					Element esx2 = doc.createElement("sx2");
					Element esy2 = doc.createElement("sy2");
					esx1.appendChild(doc.createTextNode(String.format("%.02f", p1.x)));
					esy1.appendChild(doc.createTextNode(String.format("%.02f", p1.y)));
					esx2.appendChild(doc.createTextNode(String.format("%.02f", p2.x)));
					esy2.appendChild(doc.createTextNode(String.format("%.02f", p2.y)));
					eamo.appendChild(esx1);
					eamo.appendChild(esy1);
					eamo.appendChild(esx2);
					eamo.appendChild(esy2);
					
					break;
				}
				case CIRCLE:
				{
					AmCircle amccl = (AmCircle) amo;
					AM_LINE_STYLE lnstyle = amccl.getLineStyle();
					double lw = amccl.getLineWidth();
					Color c = amccl.getColor();
					
					eamo.setAttribute("lnstyle", lnstyle.name());
					eamo.setAttribute("lnwidth", Double.toString(lw));
					eamo.setAttribute("color", c.toString());
					
					Pt p = amccl.getSorcCenterPt();
					// A circle stores its centre and radius rather than the two corner points used
					// by RECT.
					double r = amccl.getSorcRadius();
					
					Element escx = doc.createElement("scx");
					Element escy = doc.createElement("scy");
					Element esr = doc.createElement("r");
					escx.appendChild(doc.createTextNode(String.format("%.02f", p.x)));
					escy.appendChild(doc.createTextNode(String.format("%.02f", p.y)));
					esr.appendChild(doc.createTextNode(String.format("%.02f", r)));
					eamo.appendChild(escx);
					eamo.appendChild(escy);
					eamo.appendChild(esr);
					
					break;
				}
				case ELLIPSE:
				{
					AmEllipse amels = (AmEllipse) amo;
					AM_LINE_STYLE lnstyle = amels.getLineStyle();
					double lw = amels.getLineWidth();
					Color c = amels.getColor();
					
					eamo.setAttribute("lnstyle", lnstyle.name());
					eamo.setAttribute("lnwidth", Double.toString(lw));
					eamo.setAttribute("color", c.toString());
					
					Pt p = amels.getSorcCenterPt();
					double srx = amels.getSorcRadiusX();
					double sry = amels.getSorcRadiusY();
					
					Element escx = doc.createElement("scx");
					Element escy = doc.createElement("scy");
					Element esrx = doc.createElement("srx");
					Element esry = doc.createElement("sry");
					escx.appendChild(doc.createTextNode(String.format("%.02f", p.x)));
					escy.appendChild(doc.createTextNode(String.format("%.02f", p.y)));
					esrx.appendChild(doc.createTextNode(String.format("%.02f", srx)));
					esry.appendChild(doc.createTextNode(String.format("%.02f", sry)));
					eamo.appendChild(escx);
					eamo.appendChild(escy);
					eamo.appendChild(esrx);
					eamo.appendChild(esry);
					
					break;
				}
				case POLYLINE:
				{
					AmPolyline ampll = (AmPolyline) amo;
					AM_LINE_STYLE lnstyle = ampll.getLineStyle();
					double lw = ampll.getLineWidth();
					Color c = ampll.getColor();
					
					eamo.setAttribute("lnstyle", lnstyle.name());
					eamo.setAttribute("lnwidth", Double.toString(lw));
					eamo.setAttribute("color", c.toString());
					
					// Each vertex becomes a pt element with x and y attributes, in list order. The
					// polyline and polygon loaders read them back in the same order.
					List<Pt> ps = ampll.getSorcPoints();
					for (Pt p : ps) {
						Element ep = doc.createElement("pt");
						ep.setAttribute("x", String.format("%.02f", p.x));
						ep.setAttribute("y", String.format("%.02f", p.y));
						eamo.appendChild(ep);
					}

					break;
				}
				case POLYGON:
				{
					AmPolygon amplg = (AmPolygon) amo;
					AM_LINE_STYLE lnstyle = amplg.getLineStyle();
					double lw = amplg.getLineWidth();
					Color c = amplg.getColor();
					
					eamo.setAttribute("lnstyle", lnstyle.name());
					eamo.setAttribute("lnwidth", String.format("%.02f", lw));
					eamo.setAttribute("color", c.toString());
					
					List<Pt> ps = amplg.getSorcPoints();
					for (Pt p : ps) {
						Element ep = doc.createElement("pt");
						ep.setAttribute("x", String.format("%.02f", p.x));
						ep.setAttribute("y", String.format("%.02f", p.y));
						eamo.appendChild(ep);
					}
					
					break;
				}
				case ANG:
				{
					AmArc amarc = (AmArc) amo;
					AM_LINE_STYLE lnstyle = amarc.getLineStyle();
					AM_POINT_STYLE ptstyle = amarc.getPointStyle();
					double lw = amarc.getLineWidth();
					Color c = amarc.getColor();
					
					eamo.setAttribute("ptstyle", ptstyle.name());
					eamo.setAttribute("lnstyle", lnstyle.name());
					eamo.setAttribute("lnwidth", Double.toString(lw));
					eamo.setAttribute("color", c.toString());
					
					// An angle is stored as its vertex plus the far ends of its two legs.
					// loadAms_legacy_imp_arc passes them to setSorcData in this order.
					Pt p = amarc.getSorcArcCenterPt();
					Pt le1 = amarc.getSorcLine1EndPt();
					Pt le2 = amarc.getSorcLine2EndPt();
					
					Element escx = doc.createElement("scx");
					Element escy = doc.createElement("scy");
					Element eslx1 = doc.createElement("slx1");
					Element esly1 = doc.createElement("sly1");
					Element eslx2 = doc.createElement("slx2");
					Element esly2 = doc.createElement("sly2");
					escx.appendChild(doc.createTextNode(String.format("%.02f", p.x)));
					escy.appendChild(doc.createTextNode(String.format("%.02f", p.y)));
					eslx1.appendChild(doc.createTextNode(String.format("%.02f", le1.x)));
					esly1.appendChild(doc.createTextNode(String.format("%.02f", le1.y)));
					eslx2.appendChild(doc.createTextNode(String.format("%.02f", le2.x)));
					esly2.appendChild(doc.createTextNode(String.format("%.02f", le2.y)));
					eamo.appendChild(escx);
					eamo.appendChild(escy);
					eamo.appendChild(eslx1);
					eamo.appendChild(esly1);
					eamo.appendChild(eslx2);
					eamo.appendChild(esly2);
										
					break;
				}
				case TEXT:
				{
					AmText amtx = (AmText) amo;
					String fmly = amtx.getFontFamily();
					double tszratio = amtx.getTextSizeRatio();
					// Both the ratio and an absolute size (ratio times 800) are written, so ratio
					// 0.0375 is stored with txsize 30. The loader prefers txsizeratio and divides
					// txsize by 800 only when the ratio is absent.
					double tsz = 800. * tszratio;
					
					Color c = amtx.getColor();
					
					eamo.setAttribute("font", fmly);
					eamo.setAttribute("txsizeratio", Double.toString(tszratio));
					eamo.setAttribute("txsize", Double.toString(tsz));
					eamo.setAttribute("color", c.toString());
					
					Pt p = amtx.getSorcPt();
					String s = amtx.getText();
					
					Element esx = doc.createElement("sx");
					Element esy = doc.createElement("sy");
					Element etxt = doc.createElement("text");
					esx.appendChild(doc.createTextNode(String.format("%.02f", p.x)));
					esy.appendChild(doc.createTextNode(String.format("%.02f", p.y)));
					etxt.appendChild(doc.createTextNode(s));					
					eamo.appendChild(esx);
					eamo.appendChild(esy);
					eamo.appendChild(etxt);
					
					break;
				}
				default:
				{
					break;
				}
				}	// eofswitch
				
				eam.appendChild(eamo);
			}
			root.appendChild(eam);
		}

		// MPR_ worklists get the worklist appended to the file name, while other worklists share
		// AM_<uid>.xml. Paths are joined with backslashes and passed through
		// SysUtil.validPathname.
		if (wkl.startsWith("MPR_")) {
			return XmlUtil.xmlSave(SysUtil.validPathname(savedir + "\\AM_" + stdinstuid + "_" + wkl + ".xml"), doc);
		}
		else {
			return XmlUtil.xmlSave(SysUtil.validPathname(savedir + "\\AM_" + stdinstuid + ".xml"), doc);
		}
	}
	
	/**
	 * -- server --
	 * 서버 AIM 데이터를 먼저 찾아서 리턴한다.
	 * 서버 AIM 데이터가 없는 경우 IVIEW/MVIEW worklist를 바꾸어 한 번 더 요청한다.
	 * 서버에 데이터가 없는 경우 로컬 cache의 XML을 참고한다.
	 */
	public static List<AnnMea> loadAms(UserModel user, StudyModel smo, String wkl, String stdinstuid) {
		
		List<AnnMea> result;
		
		// -- server --
		String sessionid = (user != null) ? user.getSessionId() : "";
		// loadAms_imp returns null for no reply, an empty result array, a non-object result or any
		// parse error. Each of these leads to the fallbacks below.
		result = loadAms_imp(sessionid, wkl, stdinstuid);
		// The other viewer's worklist is tried only when nothing came back. A worklist other than
		// IVIEW or MVIEW gets no second request.
		if (result == null) {
			if (wkl.equalsIgnoreCase("IVIEW")) {
				result = loadAms_imp(sessionid, "MVIEW", stdinstuid);	// iView에서 MVIEW 데이터 가져오기
			}
			else if (wkl.equalsIgnoreCase("MVIEW")) {
				result = loadAms_imp(sessionid, "IVIEW", stdinstuid);	// mView에서 IVIEW 데이터 가져오기
			}
		}
		// An empty list from the server, for example when fromJson accepts no image, also falls
		// through to the local file.
		if (result != null && result.isEmpty() == false) {
			return result;
		}
		
		// local file (legacy)
		return loadAms_legacy(user, smo, wkl, stdinstuid);
	}
	/**
	 * Asks the load endpoint for one worklist of a study and hands the result object to fromJson.
	 * Every failure returns null instead of throwing, and the catch also covers errors raised
	 * inside fromJson.
	 */
	private static List<AnnMea> loadAms_imp(String sessionid, String wkl, String stdinstuid) {
		// -- server --
		String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect", "http://203.0.113.10:7393"));
		HttpPostMessenger postReport = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/v1/annotation/load-annotation");
		JsonObject jsonReq = new JsonObject();

		jsonReq.addProperty("sessionId", sessionid);
		jsonReq.addProperty("StudyInstanceUID", stdinstuid);
		jsonReq.addProperty("worklist", wkl);

		JsonObject jsonResp = postReport.requestPost(jsonReq).getResultAsJsonObject();
		if (jsonResp == null) {
			log.trace("loadAms failed. response is null");
			return null;
		}

		try {
			// {"result":[]}
			if (! jsonResp.has("result")) { return null; }
			
			JsonElement jseAsmData = jsonResp.get("result");
			// An empty result array is treated the same as a missing result.
			if (jseAsmData.isJsonArray() && jseAsmData.getAsJsonArray().isEmpty()) {
				return null;
			}
			
			if (! jseAsmData.isJsonObject()) { return null; }
			JsonObject jsoAsmData = jseAsmData.getAsJsonObject();
			return fromJson(jsoAsmData);
		}
		catch (Exception e) {
			log.trace("loadAms failed.", e);
			return null;
		}
	}
	
	/**
	 * 로컬 캐시 방식 AIM 데이터를 읽는다.
	 * 로컬 캐시 방식 AIM 데이터가 있으면 서버 전송 후 로컬 AIM 파일을 삭제한다.
	 */
	@Deprecated
	protected static List<AnnMea> loadAms_legacy(UserModel user, StudyModel smo, String wkl, String stdinstuid) {
		// Local files live in an ams subfolder of the configured cache folder, with a built-in
		// default when the key is absent.
		String samdir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata") + "\\ams";
		List<AnnMea> result = loadAms_legacy_imp(wkl, stdinstuid, samdir);
		if (result != null && result.isEmpty() == false) {
			// Files are deleted only after the upload succeeds, so a failed upload leaves them in
			// place for the next load. Both the plain and the worklist-suffixed names are removed,
			// since loadAms_legacy_imp may have read either.
			if (saveAms(user, smo, result)) {
				String amPath = samdir + "\\AM_" + stdinstuid + ".xml";
				if (wkl.startsWith("MPR_")) { amPath = samdir + "\\AM_" + stdinstuid + "_" + wkl + ".xml"; }
				File amf = new File(amPath);
				amf.delete();
				
				amPath = samdir + "\\AM_" + stdinstuid + "_" + wkl + ".xml";
				File amf2 = new File(amPath);
				amf2.delete();
				
				amPath = samdir + "\\AM_" + stdinstuid + ".xml";
				File amf3 = new File(amPath);
				amf3.delete();
			}
		}
		return result;
	}
	
	/**
	 * Reads the sx and sy child elements into a new AmPoint, parsing them with
	 * NumberUtil.safeCastDouble. A missing child leaves that coordinate at 0.
	 */
	@Deprecated
	protected static AmPoint loadAms_legacy_imp_point(Node elObj) {
		AmPoint amPoint = new AmPoint();
		double x = 0., y = 0.;
		NodeList elSvals = elObj.getChildNodes();
		for (int n = 0; n < elSvals.getLength(); n++) {
			Node el = elSvals.item(n);
			if (el.getNodeName().equals("sx")) { x = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sy")) { y = NumberUtil.safeCastDouble(el.getTextContent()); }
		}
		amPoint.setSorcData(x, y);
		return amPoint;
	}
	
	/**
	 * Reads the sx1, sy1, sx2 and sy2 children in any order, with 0 for any that are missing. If a
	 * name repeats, its last value wins.
	 */
	@Deprecated
	protected static AmLine loadAms_legacy_imp_line(Node elObj) {
		AmLine amLine = new AmLine();
		double x1 = 0., y1 = 0., x2 = 0., y2 = 0.;
		NodeList elSvals = elObj.getChildNodes();
		for (int n = 0; n < elSvals.getLength(); n++) {
			Node el = elSvals.item(n);
			if (el.getNodeName().equals("sx1")) { x1 = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sy1")) { y1 = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sx2")) { x2 = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sy2")) { y2 = NumberUtil.safeCastDouble(el.getTextContent()); }
		}
		amLine.setSorcData(x1, y1, x2, y2);
		return amLine;
	}
	
	/**
	 * Reads the same four children as the line parser into an AmArrow.
	 */
	@Deprecated
	protected static AmArrow loadAms_legacy_imp_arrow(Node elObj) {
		AmArrow amArrow = new AmArrow();
		double x1 = 0., y1 = 0., x2 = 0., y2 = 0.;
		NodeList elSvals = elObj.getChildNodes();
		for (int n = 0; n < elSvals.getLength(); n++) {
			Node el = elSvals.item(n);
			if (el.getNodeName().equals("sx1")) { x1 = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sy1")) { y1 = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sx2")) { x2 = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sy2")) { y2 = NumberUtil.safeCastDouble(el.getTextContent()); }
		}
		amArrow.setSorcData(x1, y1, x2, y2);
		return amArrow;
	}
	
	/**
	 * Reads the same four children into an AmRect. These are the two corner points saveAms_legacy
	 * wrote from getSorcLtPt and getSorcRbPt.
	 */
	@Deprecated
	protected static AmRect loadAms_legacy_imp_rect(Node elObj) {
		AmRect amRect = new AmRect();
		double x1 = 0., y1 = 0., x2 = 0., y2 = 0.;
		NodeList elSvals = elObj.getChildNodes();
		for (int n = 0; n < elSvals.getLength(); n++) {
			Node el = elSvals.item(n);
			if (el.getNodeName().equals("sx1")) { x1 = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sy1")) { y1 = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sx2")) { x2 = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sy2")) { y2 = NumberUtil.safeCastDouble(el.getTextContent()); }
		}
		amRect.setSorcData(x1, y1, x2, y2);
		return amRect;
	}
	
	/**
	 * Reads the centre scx and scy and the radius r, the names saveAms_legacy writes for CIRCLE.
	 * Missing values default to 0.
	 */
	@Deprecated
	protected static AmCircle loadAms_legacy_imp_circle(Node elObj) {
		AmCircle amCircle = new AmCircle();
		double cx = 0., cy = 0., r = 0.;
		NodeList elSvals = elObj.getChildNodes();
		for (int n = 0; n < elSvals.getLength(); n++) {
			Node el = elSvals.item(n);
			if (el.getNodeName().equals("scx")) { cx = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("scy")) { cy = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("r")) { r = NumberUtil.safeCastDouble(el.getTextContent()); }
		}
		amCircle.setSorcData(cx, cy, r);
		return amCircle;
	}
	
	/**
	 * Reads the centre scx and scy and the radii srx and sry. Missing values default to 0.
	 */
	@Deprecated
	protected static AmEllipse loadAms_legacy_imp_ellipse(Node elObj) {
		AmEllipse amElls = new AmEllipse();
		double cx = 0., cy = 0., rx = 0., ry = 0.;
		NodeList elSvals = elObj.getChildNodes();
		for (int n = 0; n < elSvals.getLength(); n++) {
			Node el = elSvals.item(n);
			if (el.getNodeName().equals("scx")) { cx = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("scy")) { cy = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("srx")) { rx = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sry")) { ry = NumberUtil.safeCastDouble(el.getTextContent()); }
		}
		amElls.setSorcData(cx, cy, rx, ry);
		return amElls;
	}
	
	/**
	 * Collects pt children in document order. A pt missing either attribute is skipped rather than
	 * defaulting to 0, and other child nodes such as whitespace text are ignored.
	 */
	@Deprecated
	protected static AmPolyline loadAms_legacy_imp_polyline(Node elObj) {
		AmPolyline amPolyl = new AmPolyline();
		List<Pt> pts = new ArrayList<>();
		NodeList elSvals = elObj.getChildNodes();
		for (int n = 0; n < elSvals.getLength(); n++) {
			Node el = elSvals.item(n);
			if (el.getNodeName().equals("pt") == false) { continue; }
			double x = 0.d, y = 0.d;
			NamedNodeMap elAttrs = el.getAttributes();
			Node elx = elAttrs.getNamedItem("x");
			Node ely = elAttrs.getNamedItem("y");
			if (elx == null || ely == null) { continue; }
			x = NumberUtil.safeCastDouble(elx.getNodeValue());
			y = NumberUtil.safeCastDouble(ely.getNodeValue());
			pts.add(new Pt(x, y));
		}
		amPolyl.setSorcData(pts);
		return amPolyl;
	}
	
	/**
	 * Same parsing as the polyline loader, producing an AmPolygon.
	 */
	@Deprecated
	protected static AmPolygon loadAms_legacy_imp_polygon(Node elObj) {
		AmPolygon amPolyg = new AmPolygon();
		List<Pt> pts = new ArrayList<>();
		NodeList elSvals = elObj.getChildNodes();
		for (int n = 0; n < elSvals.getLength(); n++) {
			Node el = elSvals.item(n);
			if (el.getNodeName().equals("pt") == false) { continue; }
			double x = 0.d, y = 0.d;
			NamedNodeMap elAttrs = el.getAttributes();
			Node elx = elAttrs.getNamedItem("x");
			Node ely = elAttrs.getNamedItem("y");
			if (elx == null || ely == null) { continue; }
			x = NumberUtil.safeCastDouble(elx.getNodeValue());
			y = NumberUtil.safeCastDouble(ely.getNodeValue());
			pts.add(new Pt(x, y));
		}
		amPolyg.setSorcData(pts);
		return amPolyg;
	}
	
	/**
	 * Reads the vertex scx and scy and the leg ends slx1, sly1, slx2 and sly2. Missing values
	 * default to 0.
	 */
	@Deprecated
	protected static AmArc loadAms_legacy_imp_arc(Node elObj) {
		AmArc amArc = new AmArc();
		double cx = 0., cy = 0., x1 = 0., y1 = 0., x2 = 0., y2 = 0.;
		NodeList elSvals = elObj.getChildNodes();
		for (int n = 0; n < elSvals.getLength(); n++) {
			Node el = elSvals.item(n);
			if (el.getNodeName().equals("scx")) { cx = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("scy")) { cy = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("slx1")) { x1 = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sly1")) { y1 = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("slx2")) { x2 = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sly2")) { y2 = NumberUtil.safeCastDouble(el.getTextContent()); }
		}
		amArc.setSorcData(cx, cy, x1, y1, x2, y2);
		return amArc;
	}
	
	/**
	 * Reads the text and anchor from child elements, then the font family and size from the AmObj
	 * element's own attributes.
	 */
	@Deprecated
	protected static AmText loadAms_legacy_imp_text(Node elObj) {
		NamedNodeMap elObjAttrs = elObj.getAttributes();
		AmText amTxt = new AmText();
		String s = "";
		double x = 0., y = 0.;
		NodeList elSvals = elObj.getChildNodes();
		for (int n = 0; n < elSvals.getLength(); n++) {
			Node el = elSvals.item(n);
			if (el.getNodeName().equals("text")) { s = el.getTextContent(); }
			if (el.getNodeName().equals("sx")) { x = NumberUtil.safeCastDouble(el.getTextContent()); }
			if (el.getNodeName().equals("sy")) { y = NumberUtil.safeCastDouble(el.getTextContent()); }
		}
		amTxt.setSorcData(s, x, y);
		
		Node elFont = elObjAttrs.getNamedItem("font");
		if (elFont != null) { amTxt.setFontFamily(elFont.getNodeValue()); }
		Node elTxszratio = elObjAttrs.getNamedItem("txsizeratio");
		// txsizeratio wins. Only files without it fall back to txsize / 800, so txsize 30 gives
		// 0.0375. With neither attribute, the AmText keeps its own default.
		if (elTxszratio != null) {
			double d = NumberUtil.safeCastDouble(elTxszratio.getNodeValue());
			amTxt.setTextSizeRatio(d);
		}
		else {
			Node elTxsz = elObjAttrs.getNamedItem("txsize");
			if (elTxsz != null) {
				double dSize = NumberUtil.safeCastDouble(elTxsz.getNodeValue());
				double dTextSizeRatio = (double) dSize / 800.;
				amTxt.setTextSizeRatio(dTextSizeRatio);
			}
		}
		return amTxt;
	}
	
	/**
	 * Applies the shared style attributes to any parsed object. ptstyle and lnstyle names that
	 * match no constant are ignored through the caught IllegalArgumentException, and a missing
	 * lnwidth becomes 1. The only value returned is true.
	 */
	@Deprecated
	protected static boolean loadAms_legacy_imp_attributes(IAmObj amo, Node elObj) {
		NamedNodeMap elObjAttrs = elObj.getAttributes();
		Node elPtstyle = elObjAttrs.getNamedItem("ptstyle");
		Node elLnwidth = elObjAttrs.getNamedItem("lnwidth");
		Node elLnstyle = elObjAttrs.getNamedItem("lnstyle");
		Node elColor = elObjAttrs.getNamedItem("color");
		double lnwidth = NumberUtil.safeCastDouble((elLnwidth != null) ? elLnwidth.getNodeValue() : "1.");
		String sptstyle = (elPtstyle != null) ? elPtstyle.getNodeValue() : "";
		String slnstyle = (elLnstyle != null) ? elLnstyle.getNodeValue() : "";
		String scolor = (elColor != null) ? elColor.getNodeValue() : "";
		// Rewrites the 0x prefix that Color.toString produced on save into # form before parsing.
		if (scolor.isEmpty() == false) scolor = scolor.replace("0x", "#");
		
		if (scolor.isEmpty() == false) {
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if (color != null) { amo.setColor(color); }
		}
		if (sptstyle.isEmpty() == false) {
			try {
				AM_POINT_STYLE ptstyle = AM_POINT_STYLE.valueOf(sptstyle);
				if (ptstyle != null) { amo.setPointStyle(ptstyle); }
			} catch (IllegalArgumentException e) {}
		}
		if (slnstyle.isEmpty() == false) {
			try {
				AM_LINE_STYLE lnstyle = AM_LINE_STYLE.valueOf(slnstyle);
				if (lnstyle != null) { amo.setLineStyle(lnstyle); }
			} catch (IllegalArgumentException e) {}
		}
		// The width is set even when the attribute is missing, which resets it to 1.
		amo.setLineWidth(lnwidth);
		return true;
	}
	
	/**
	 * Parses a local XML file into AnnMea entries for the given study. Each AnnMea element with
	 * srn and iin becomes an entry, and each AmObj child is parsed by its shape attribute and then
	 * styled. Entries left with no objects are dropped. Creates lamdir if absent, and returns an
	 * empty list when no file is found or the root's stdinstuid differs.
	 */
	@Deprecated
	public static List<AnnMea> loadAms_legacy_imp(String wkl, String stdinstuid, String lamdir) {
		List<AnnMea> ams = new ArrayList<>();	// result
		
		File amd = new File(lamdir);
		if (! amd.exists()) { amd.mkdirs(); }
		
		Document doc = null;
		// Tries the plain per-study name first, then the worklist-suffixed name that
		// saveAms_legacy uses for MPR_ worklists.
		String amPath = lamdir + "\\AM_" + stdinstuid + ".xml";
		if (new File(amPath).exists()) { doc = XmlUtil.xmlLoad(amPath); }
		if (doc == null) {
			amPath = lamdir + "\\AM_" + stdinstuid + "_" + wkl + ".xml";
			if (new File(amPath).exists()) { doc = XmlUtil.xmlLoad(amPath); } 
		}
		if (doc == null) { return ams; }
		
		NodeList root = doc.getElementsByTagName("AnnMeaList");
		if (root == null) { return ams; }
		if (root.getLength() < 1) { return ams; }
		
		Node rootNode = root.item(0);
		Node attStdinstuid = rootNode.getAttributes().getNamedItem("stdinstuid");
		String valStdinstuid = attStdinstuid.getNodeValue();
		// A file whose stdinstuid attribute differs from the requested study yields an empty list.
		if (stdinstuid.equals(valStdinstuid)) {
			
			NodeList elAms = rootNode.getChildNodes();
			
			for (int i = 0; i < elAms.getLength(); i++) {
				Node elAm = rootNode.getChildNodes().item(i);
				if (elAm == null) { continue; }
				// Whitespace text nodes between elements have no children, so this check skips
				// them along with empty AnnMea elements.
				if (elAm.hasChildNodes() == false) { continue; }
				
				Node elSrn = elAm.getAttributes().getNamedItem("srn");
				Node elIin = elAm.getAttributes().getNamedItem("iin");
				Node elPln = elAm.getAttributes().getNamedItem("pln");
				Node elSegKey = elAm.getAttributes().getNamedItem("segKey");
				// Entries without srn or iin are skipped.
				if (elSrn == null || elIin == null) { continue; }
				
				int srn = NumberUtil.safeCastInt(elSrn.getNodeValue());
				int iin = NumberUtil.safeCastInt(elIin.getNodeValue());
				// saveAms_legacy does not write segKey
				SegKey segKey = (elSegKey != null) ? SegKey.str2key(elSegKey.getNodeValue()) : null;
				// Undefined remains the plane if reading the attribute raises a DOMException.
				// Otherwise the stored ordinal indexes MPRPLANE.values().
				ViewportMpr.MPRPLANE pln =  ViewportMpr.MPRPLANE.Undefined;
				try {
					pln = ViewportMpr.MPRPLANE.values()[NumberUtil.safeCastInt(elPln.getNodeValue())];
				}catch(DOMException e){
					log.error("MPRPLANE parsing : ",e);
				}
				AnnMea am = new AnnMea(wkl, stdinstuid, srn, iin, pln, segKey);
				
				NodeList elObjs = elAm.getChildNodes();
				for (int j = 0; j < elObjs.getLength(); j++) {
				
					Node elObj = elObjs.item(j);
					if (elObj == null) { continue; }
					// Text nodes carry no attributes, so this keeps only element children.
					if (elObj.hasAttributes() == false) { continue; }
					Node elShape = elObj.getAttributes().getNamedItem("shape");
					
					String shape = elShape.getNodeValue();
					IAmObj amo = null;
					
					switch (shape) {
					case "POINT":
						amo = loadAms_legacy_imp_point(elObj);
						break;
					case "LINE":
					// LINEDIM and LINESEG are accepted alongside LINE and LINE4SEG3D, and all are
					// read as a plain AmLine. LINEANG and any unmatched name leave amo null, so
					// the object is dropped.
					case "LINE4SEG3D":
					case "LINEDIM":
					case "LINESEG":
						amo = loadAms_legacy_imp_line(elObj);
						break;
					case "ARROW":
						amo = loadAms_legacy_imp_arrow(elObj);
						break;
					case "RECT":
						amo = loadAms_legacy_imp_rect(elObj);
						break;
					case "CIRCLE":
						amo = loadAms_legacy_imp_circle(elObj);
						break;
					case "ELLIPSE":
						amo = loadAms_legacy_imp_ellipse(elObj);
						break;
					case "POLYLINE":
						amo = loadAms_legacy_imp_polyline(elObj);
						break;
					case "POLYGON":
						amo = loadAms_legacy_imp_polygon(elObj);
						break;
					case "ANG":
						amo = loadAms_legacy_imp_arc(elObj);
						break;
					case "TEXT":
						amo = loadAms_legacy_imp_text(elObj);
						break;
					case "LINEANG":
						break;
					}
					
					if (amo != null) {
						// set attributes
						loadAms_legacy_imp_attributes(amo, elObj);

						am.addAmObj(amo);
					}	// oef amo != null
					
				}	// eof iter elObjs
				
				// An AnnMea whose objects were all dropped is not returned.
				if (am.getHasItemCnt() > 0) {
					ams.add(am);
				}
				
			}	// eof iter elAms
			
		}
		
		// Every entry is deselected before return, so loaded objects start unselected.
		for (AnnMea am : ams) {
			am.deselect();
		}
		
		return ams;
	}
	

	
	
	
	/**
	 * Reads one text record of little-endian ints; reverseBytes is needed because DataInputStream
	 * reads big-endian. The record holds x and y, four skipped bytes, a second y, a byte length,
	 * the text bytes, and four more skipped bytes. The text is decoded as EUC-KR.
	 */
	protected static AmText loadIViewAms_text(DataInputStream dis, Color iviewColor, String amFontFamily) throws IOException {
		int x = Integer.reverseBytes(dis.readInt());
		int y = Integer.reverseBytes(dis.readInt());
		dis.skipNBytes(4);
		int y2 = Integer.reverseBytes(dis.readInt());
		int char_size = Integer.reverseBytes(dis.readInt());
		byte[] byteText = dis.readNBytes(char_size);
		String strText = new String(byteText, "euc-kr");
		dis.skipNBytes(4);
		// Splitting with limit -1 keeps trailing empty strings, so text ending in a line break
		// counts one more line.
		String[] strTexts = strText.split("\\R", -1);
		
		// The box height is shared among the lines, divided by 1.5 and turned into a ratio of 800.
		// For example, y 100, y2 190 and two lines give 90 / 2 / 1.5 = 30 and a ratio of 0.0375.
		double height = (double) (y2 - y) / Math.max(1, (strTexts.length)) / 1.5;
		double textsizeratio = height / 800.;
		
		log.trace("Zoom(height) = {} ({})", height, strText);
		
		AmText amTxt = new AmText();
		amTxt.setFromIView(true);
		amTxt.setSorcData(strText, x, y);
		amTxt.setFontFamily(amFontFamily);
		amTxt.setFontWeight(FontWeight.NORMAL);
		amTxt.setColor(iviewColor);
		amTxt.setTextSizeRatio(textsizeratio);
		amTxt.deselect();
		
		return amTxt;
	}
	
	/**
	 * Reads four little-endian ints as two corners and builds an AmRect with the caller's colour
	 * and width. It is marked fromIView, so saveAms_legacy leaves it out.
	 */
	protected static AmRect loadIViewAms_rect(DataInputStream dis, Color iviewColor, double lineWidth) throws IOException {
		int x = Integer.reverseBytes(dis.readInt());
		int y = Integer.reverseBytes(dis.readInt());
		int x2 = Integer.reverseBytes(dis.readInt());
		int y2 = Integer.reverseBytes(dis.readInt());
		
		AmRect amRect = new AmRect();
		amRect.setFromIView(true);
		amRect.setSorcData(x, y, x2, y2);
		amRect.setColor(iviewColor);
		amRect.setLineWidth(lineWidth);
		amRect.deselect();

		return amRect;
	}
	
	/**
	 * Uses the same four-int layout as the rectangle. The line gets no end-point markers.
	 */
	protected static AmLine loadIViewAms_line(DataInputStream dis, Color iviewColor, double lineWidth) throws IOException {
		int x = Integer.reverseBytes(dis.readInt());
		int y = Integer.reverseBytes(dis.readInt());
		int x2 = Integer.reverseBytes(dis.readInt());
		int y2 = Integer.reverseBytes(dis.readInt());
		
		AmLine amLine = new AmLine();
		amLine.setFromIView(true);
		amLine.setSorcData(x, y, x2, y2);
		amLine.setPointStyle(AM_POINT_STYLE.NONE);
		amLine.setColor(iviewColor);
		amLine.setLineWidth(lineWidth);
		amLine.deselect();
		
		return amLine;
	}
	
	/**
	 * Converts the stored bounding box to a centre and radii. Corners (10,40) and (30,20) give
	 * centre (20,30) and radii 10 and 10.
	 */
	protected static AmEllipse loadIViewAms_ellipse(DataInputStream dis, Color iviewColor, double lineWidth) throws IOException {
		int x = Integer.reverseBytes(dis.readInt());
		int y = Integer.reverseBytes(dis.readInt());
		int x2 = Integer.reverseBytes(dis.readInt());
		int y2 = Integer.reverseBytes(dis.readInt());
		
		AmEllipse amElls = new AmEllipse();
		amElls.setFromIView(true);
		amElls.setSorcData((double) ((double) (x + x2) / 2.), (double) ((double) (y + y2) / 2.)
				, (double) ((double) Math.abs(x2 - x) / 2.), (double) ((double) Math.abs(y2 - y) / 2.));
		amElls.setColor(iviewColor);
		amElls.setLineWidth(lineWidth);
		amElls.deselect();

		return amElls;
	}
	
	/**
	 * Reads a little-endian point count followed by that many x,y pairs. A count of zero or less
	 * yields an empty point list.
	 */
	protected static AmPolygon loadIViewAms_polygon(DataInputStream dis, Color iviewColor, double lineWidth) throws IOException {
		int pointCount = Integer.reverseBytes(dis.readInt());
		List<Pt> pts = new ArrayList<>();
		for (int p = 0; p < pointCount; p++) {
			int x = Integer.reverseBytes(dis.readInt());
			int y = Integer.reverseBytes(dis.readInt());
			pts.add(new Pt(x, y));
		}
		
		AmPolygon amPolyg = new AmPolygon();
		amPolyg.setFromIView(true);
		amPolyg.setSorcData(pts);
		amPolyg.setColor(iviewColor);
		amPolyg.setLineWidth(lineWidth);
		amPolyg.deselect();
		
		return amPolyg;
	}
	
	protected static AmArrow loadIViewAms_arrow(DataInputStream dis, Color iviewColor, double lineWidth) throws IOException {
		int x = Integer.reverseBytes(dis.readInt());
		int y = Integer.reverseBytes(dis.readInt());
		int x2 = Integer.reverseBytes(dis.readInt());
		int y2 = Integer.reverseBytes(dis.readInt());
		
		AmArrow amArrow = new AmArrow();
		amArrow.setFromIView(true);
		amArrow.setSorcData(x, y, x2, y2);
		amArrow.setColor(iviewColor);
		amArrow.setLineWidth(lineWidth);
		amArrow.deselect();

		return amArrow;
	}
	
	/**
	 * Same layout as the polygon record, producing an AmPolyline.
	 */
	protected static AmPolyline loadIViewAms_polyline(DataInputStream dis, Color iviewColor, double lineWidth) throws IOException {
		int pointCount = Integer.reverseBytes(dis.readInt());
		List<Pt> pts = new ArrayList<>();
		for (int p = 0; p < pointCount; p++) {
			int x = Integer.reverseBytes(dis.readInt());
			int y = Integer.reverseBytes(dis.readInt());
			pts.add(new Pt(x, y));
		}
		
		AmPolyline amPolyl = new AmPolyline();
		amPolyl.setFromIView(true);
		amPolyl.setSorcData(pts);
		amPolyl.setColor(iviewColor);
		amPolyl.setLineWidth(lineWidth);
		amPolyl.deselect();
		
		return amPolyl;
	}
	
	/**
	 * All points are read before the count check, so the stream stays aligned with the next
	 * record. Only exactly three points, used as vertex and two leg ends, produce an AmArc;
	 * otherwise null is returned.
	 */
	protected static AmArc loadIViewAms_arc(DataInputStream dis, Color iviewColor, double lineWidth) throws IOException {
		int pointCount = Integer.reverseBytes(dis.readInt());
		List<Pt> pts = new ArrayList<>();
		for (int p = 0; p < pointCount; p++) {
			int x = Integer.reverseBytes(dis.readInt());
			int y = Integer.reverseBytes(dis.readInt());
			pts.add(new Pt(x, y));
		}
		
		if (pointCount == 3) {
			AmArc amArc = new AmArc();
			amArc.setFromIView(true);
			amArc.setSorcData(pts.get(0).x, pts.get(0).y, pts.get(1).x, pts.get(1).y, pts.get(2).x, pts.get(2).y);
			amArc.setColor(iviewColor);
			amArc.setLineWidth(lineWidth);
			amArc.deselect();

			return amArc;
		}
		
		return null;
	}
	
	/**
	 * Load AIM data from file that exported by iView.
	 * 
	 * @param localPaths		iView의 AIM 데이터 파일 경로
	 * @param amFontFamily		텍스트 폰트 맵핑을 위해 사용
	 * @return 읽은 AIM 객체 목록
	 */
	public static List<IAmObj> loadIViewAms(String localPaths, String amFontFamily) {
		// Maps record type numbers in the file to constants. The numbers are not contiguous, so
		// getType looks each one up and throws for any value not listed.
		enum TYPE {
			Text(0), Rect(1), Line(2), Ellipse(5), Polygon(6), Arrow(7)
			, Ployline(8), Length(9), Angle(10), CobbAngle(11), PelvicXA(12), IntersectionAngle(13), MiddleLine(14)
			, Unknown(255);
			
			/**
			 * Insertion-ordered map from type number to constant, filled once by the static block.
			 */
			public static final LinkedHashMap<Integer, TYPE> typeMapping;
			private final int _value;

			static {
				typeMapping = new LinkedHashMap<>();
				
				typeMapping.put(Text.getValue(), Text);
				typeMapping.put(Rect.getValue(), Rect);
				typeMapping.put(Line.getValue(), Line);
				typeMapping.put(Ellipse.getValue(), Ellipse);
				typeMapping.put(Polygon.getValue(), Polygon);
				typeMapping.put(Arrow.getValue(), Arrow);
				typeMapping.put(Ployline.getValue(), Ployline);
				typeMapping.put(Length.getValue(), Length);
				typeMapping.put(Angle.getValue(), Angle);
				typeMapping.put(CobbAngle.getValue(), CobbAngle);
				typeMapping.put(PelvicXA.getValue(), PelvicXA);
				typeMapping.put(IntersectionAngle.getValue(), IntersectionAngle);
				typeMapping.put(MiddleLine.getValue(), MiddleLine);				
				typeMapping.put(Unknown.getValue(), Unknown);
			}

			TYPE(int value) {
				_value = value;
			}

			/**
			 * Searches the map values linearly; the keys are not used for the lookup.
			 */
			public static TYPE getType(int value) {
				for (TYPE enumvalue : typeMapping.values()) {
					if (enumvalue.getValue() == value)  return enumvalue;
				}
				throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
			}

			public int getValue() {
				return _value;
			}
		}
		
		// A null or blank family falls back to Arial for imported text.
		if (amFontFamily == null || amFontFamily.isBlank()) { amFontFamily = "Arial"; }
		
		List<IAmObj> amObjs = new ArrayList<>();
		// A missing file gives an empty list rather than an error.
		if (FileUtil.fileExists(localPaths) == false) { return amObjs; }
		
		// All imported shapes share one fixed colour and a line width of 3.
		final Color iviewColor = Color.LIGHTGREEN;
		final double iviewLineWidth = 3;
		
		// File layout: a little-endian record count, then for each record a little-endian type
		// number followed by a body that the matching loader consumes. Any exception ends reading,
		// and the objects already read are kept.
		try (FileInputStream read = new FileInputStream(new File(localPaths)); DataInputStream dis = new DataInputStream(read)) {
			// In-file annotation count
			int count = Integer.reverseBytes(dis.readInt());
			
			readLoop:
			for (int n = 0; n < count; n++) {
				TYPE type = TYPE.Unknown; 
				try { 
					// A read or lookup failure is logged and leaves type as Unknown, which stops
					// reading below.
					int readType = Integer.reverseBytes(dis.readInt());
					type = TYPE.getType(readType);
				} catch (Exception e) { log.error("loadAms : ",e); }				
				
				switch (type) {
				case Text: {
					amObjs.add(loadIViewAms_text(dis, iviewColor, amFontFamily));	
					break;
				}
				case Rect: {
					amObjs.add(loadIViewAms_rect(dis, iviewColor, iviewLineWidth));
					break;
				}
				// Length records use the same body as Line and are shown as plain lines.
				case Line:
				case Length: {
					amObjs.add(loadIViewAms_line(dis, iviewColor, iviewLineWidth));
					break;
				}
				case Ellipse: {
					amObjs.add(loadIViewAms_ellipse(dis, iviewColor, iviewLineWidth));
					break;
				}
				case Polygon: {
					amObjs.add(loadIViewAms_polygon(dis, iviewColor, iviewLineWidth));
					break;
				}
				case Arrow: {
					amObjs.add(loadIViewAms_arrow(dis, iviewColor, iviewLineWidth));
					break;
				}
				case Ployline: {
					amObjs.add(loadIViewAms_polyline(dis, iviewColor, iviewLineWidth));
					break;
				}
				// An angle record with other than three points is consumed but not added.
				case Angle: {
					AmArc amArc = loadIViewAms_arc(dis, iviewColor, iviewLineWidth);
					if (amArc != null) { amObjs.add(amArc); }
					break;
				}
				// This type is not displayed; its body is skipped by a fixed byte count to reach
				// the next record.
				case CobbAngle: {
					dis.readNBytes(52);
					break;
				}
				// These three types share one fixed body size and are skipped together.
				case PelvicXA:
				case IntersectionAngle:
				case MiddleLine: {
					dis.readNBytes(36);
					break;
				}
				case Unknown: {
					log.warn("AmGlobal.loadIViewAms failed. Unknown annotation type no longer allows you to read files.");
					// the record size is unknown, so the rest of the file cannot be read
					break readLoop;
				}
				}	// eof switch
			}	// eof iter file annotations
		}	catch (Exception e) {
			log.error("loadAms : ",e);
		}
		
		return amObjs;
	}

	
	/**
	 * Builds AnnMea entries from a JSON object holding StudyInstanceUID, worklist and an Image
	 * array. Each array object becomes an entry that starts with -1, -1, Undefined and no SegKey
	 * before AnnMea.fromJson reads it, and it is kept only when that call returns true. Missing
	 * keys give empty strings or an empty list. The method shares the class lock with toJson.
	 */
	public static synchronized List<AnnMea> fromJson(JsonObject data) {
		List<AnnMea> ams = new ArrayList<>();
		if (data == null) { return ams; }
		
		// Study-Key
		String stdinstuid = "";
		if (data.has("StudyInstanceUID")) { stdinstuid = data.get("StudyInstanceUID").getAsString(); }
		
		// worklist
		String wkl = "";
		if (data.has("worklist")) { wkl = data.get("worklist").getAsString(); }

		// Image array
		if (data.has("Image") == false) { return ams; }
		JsonArray jsoArray = data.get("Image").getAsJsonArray();		
		for (JsonElement jseObj : jsoArray) {
			if (jseObj == null || jseObj.isJsonObject() == false) { continue; }
			JsonObject jsoObj = jseObj.getAsJsonObject();
			
			// Create & Append AIMs
			AnnMea am = new AnnMea(wkl, stdinstuid, -1, -1, ViewportMpr.MPRPLANE.Undefined, null);
			if (am.fromJson(jsoObj)) { ams.add(am); }
		}

		return ams;
	}
	
	/**
	 * Inverse of fromJson. Returns null for a null or empty list. Otherwise returns an object with
	 * the first entry's study UID and worklist and one Image element per entry from AnnMea.toJson,
	 * in list order.
	 */
	public static synchronized JsonObject toJson(List<AnnMea> ams) {
		if (ams == null || ams.isEmpty()) { return null; }
		
		String wkl = ams.getFirst().getWkl();
		String stdinstuid = ams.getFirst().getStdinstuid();
		JsonObject object = new JsonObject();
		object.addProperty("StudyInstanceUID", stdinstuid);
		object.addProperty("worklist", wkl);
		
		JsonArray jsoArray = new JsonArray();
		for (AnnMea am : ams) {
			jsoArray.add(am.toJson());
		}
		
		object.add("Image", jsoArray);
		return object;
	}
	
	
	
	
	/**
	 * Whether length and angle labels are shown while drawing; read through isMeasuresVisible.
	 */
	public boolean bShowMeasures = true;
	/**
	 * For POLYLINE and POLYGON, selects drag drawing (true) over click-by-click drawing with the
	 * templine guide (false); see isDrawPolygonDrag.
	 */
	public boolean bDrawPolygonDrag = true;
	protected AM_SHAPE amShape = AM_SHAPE.NONE;
	protected AM_POINT_STYLE amPointStyle = AM_POINT_STYLE.WHITE_SQUARE;
	protected AM_LINE_STYLE amLineStyle = AM_LINE_STYLE.SOLID;
	protected double amLineWidth = AM_LINE_W1;
	protected Color amColor = Color.CYAN;
	protected Color colorLine4Seg3D = Color.ORANGE;
	protected String amFontFamily = "Arial";
	protected FontWeight amFontWeight = FontWeight.NORMAL;
	protected double amTextSizeRatio = AM_FONTRATIO1;
	/**
	 * Set by setAmPointStyle and read through IsAmPointRandom.
	 */
	protected boolean bRandomPoint = false;
	
	/**
	 * The pane that received the preview in preCreateObjDrawBeg. preCreateObjClear and the tempObj
	 * methods remove nodes from it, so it must be set before they run.
	 */
	protected Pane tmpPn = null;
	/**
	 * The preview shape in progress, or null when there is none. Its runtime type selects the
	 * branch in preCreateObjDrawEnd.
	 */
	protected Shape preCreateObj = null;
	/**
	 * Single shared preview nodes: templine guides click-by-click drawing, subline1 and subline2
	 * are the angle tool's legs, and subtext is the measurement label. A JavaFX node has one
	 * parent, so each is removed from the pane when a drawing ends or is cleared.
	 */
	protected Line templine = new Line();
	protected Line subline1 = new Line();
	protected Line subline2 = new Line();
	protected Text subtext = new Text();
	/**
	 * Starting point of the current preview, set in preCreateObjDrawBeg and used as the fixed
	 * corner for rectangle, circle and ellipse.
	 */
	protected double tx1 = 0.;
	protected double ty1 = 0.;
	/**
	 * Dash pattern of 1 on and 5 off, applied to every preview stroke except LINE4SEG3D.
	 */
	List<Double> preObjDashArr = new ArrayList<>();
	
	
	
	/**
	 * Gives the shared preview nodes an unfilled, 1-wide dashed look and the label a 13-point
	 * Arial font once. Each drawing then only sets their position and colour.
	 */
	protected AmGlobal() {
		preObjDashArr.add(1.0);
		preObjDashArr.add(5.0);
		
		templine.setFill(null);
		templine.setStrokeWidth(1);
		templine.getStrokeDashArray().addAll(preObjDashArr);
		subline1.setFill(null);
		subline1.setStrokeWidth(1);
		subline1.getStrokeDashArray().addAll(preObjDashArr);
		subline2.setFill(null);
		subline2.setStrokeWidth(1);
		subline2.getStrokeDashArray().addAll(preObjDashArr);
		subtext.setFont(Font.font("Arial", FontWeight.NORMAL, 13));
	}
	
	public boolean isMeasuresVisible() {
		return bShowMeasures;
	}
	
	public void setMeasuresVisible(boolean b) {
		bShowMeasures = b;
	}
	
	/**
	 * POINT, TEXT and every fixed-size shape always count as drag drawing. Only POLYLINE, POLYGON
	 * and NONE follow the bDrawPolygonDrag flag, so templine only appears for those tools.
	 */
	public boolean isDrawPolygonDrag() {
		AM_SHAPE shape = getAmShape();
		if (shape == AM_SHAPE.POINT || shape == AM_SHAPE.LINE || shape == AM_SHAPE.LINE4SEG3D || shape == AM_SHAPE.ARROW
         || shape == AM_SHAPE.RECT  || shape == AM_SHAPE.CIRCLE || shape == AM_SHAPE.ELLIPSE || shape == AM_SHAPE.ANG
         || shape == AM_SHAPE.TEXT) {
			return true;
		}
		return bDrawPolygonDrag;
	}
	
	/**
	 * tempObjClear runs before the flag changes because it only removes templine while click
	 * drawing is active. Swapping the order would leave the guide line on the pane.
	 */
	public void setDrawPolygonDrag(boolean b) {
		if (bDrawPolygonDrag != b) {
			tempObjClear();
			bDrawPolygonDrag = b;
			
			preCreateObjClear();
		}
	}

	public AM_SHAPE getAmShape() {
		return amShape;
	}

	public void setAmShape(AM_SHAPE shape) {
		amShape = shape;
	}
	
	public AM_POINT_STYLE getAmPointStyle() {
		return amPointStyle;
	}
	
	public AM_LINE_STYLE getAmLineStyle() {
		return amLineStyle;
	}

	public void setAmLineStyle(AM_LINE_STYLE lineStyle) {
		amLineStyle = lineStyle;
	}

	public double getAmLineWidth() {
		return amLineWidth;
	}

	public void setAmLineWidth(double d) {
		amLineWidth = d;
	}

	public Color getAmColor() {
		return amColor;
	}

	public void setAmColor(Color color) {
		amColor = color;
	}
	
	/**
	 * Colour used only for LINE4SEG3D previews; this class has no setter for it.
	 */
	public Color getAmColor4Seg3D() {
		return colorLine4Seg3D;
	}
	
	public String getAmFontFamily() {
		return amFontFamily;
	}

	public void setAmFontFamily(String s) {
		amFontFamily = s;
	}
	
	public FontWeight getAmFontWeight() {
		return amFontWeight;
	}

	public void setAmFontWeight(FontWeight fw) {
		amFontWeight = fw;
	}

	public double getAmTextSizeRatio() {
		return amTextSizeRatio;
	}
	
	public void setAmTextSizeRatio(double d) {
		amTextSizeRatio = d;
	}
	
	/**
	 * Font size is areaHeight times the text ratio times zoom, clamped to 20..60. For example, 800
	 * * 0.0375 * 1 = 30 stays 30, while at zoom 0.5 it becomes 15 and is raised to 20.
	 */
	public Font getAmFont(double areaHeight, double zoomRatio) {
		double txSize = areaHeight * getAmTextSizeRatio();
		String fs = getAmFontFamily();
		FontWeight fw = getAmFontWeight();
		return Font.font(fs, fw, Math.max(20., Math.min(60, txSize * zoomRatio)));
	}
	
	public void setAmPointStyle(AM_POINT_STYLE pointStyle, boolean bRandom) {
		amPointStyle = pointStyle;
		bRandomPoint = bRandom;
	}
	public boolean IsAmPointRandom() {
		return bRandomPoint;
	}
	
	public Shape getCurPreCreateObj() {
		return preCreateObj;
	}
	
	/**
	 * True while a preview exists. After the angle tool's first phase it stays true until
	 * preCreateObjDrawEnd2 or preCreateObjClear.
	 */
	public boolean isDrawingPreCreateObj() {
		return (preCreateObj != null);
	}
	
	/**
	 * Starts a preview at (x, y). Stores the shape, start point and pane, adds a zero-size shape
	 * of the matching kind in the current colour, then applies the dashed preview style. POINT and
	 * TEXT create nothing, so preCreateObj keeps whatever value it had.
	 */
	public void preCreateObjDrawBeg(AM_SHAPE shape, Pane pn, double x, double y) {
		amShape = shape;
		tx1 = x;
		ty1 = y;
		
		tmpPn = pn;
		
		boolean bCreateCustom = false;
		switch (shape) {
		case LINE:
		{
			Line line = new Line();
			pn.getChildren().add(line);
			// The label is added only when measurements are shown. preCreateObjClear removes it
			// either way, which does nothing when it is absent.
			if (isMeasuresVisible()) { pn.getChildren().add(subtext); }
			line.setStroke(amColor);
			
			line.setStartX(tx1);
			line.setStartY(ty1);
			line.setEndX(tx1);
			line.setEndY(ty1);
			preCreateObj = line;
			
			if (isMeasuresVisible()) {
				double x2 = line.getEndX();
				double y2 = line.getEndY();
				// The label sits below-right of the end point when the line heads right and down,
				// and above-left otherwise. At the start x2 equals x, so it begins 20 to the left
				// and 10 above.
				double ox = (x2 > x) ? 10 : -20;
				double oy = (y2 > y) ? 20 : -10;
				subtext.setLayoutX(x2 + ox);
				subtext.setLayoutY(y2 + oy);
				subtext.setText("0.0 mm");
			}
			
			break;
		}
		case LINE4SEG3D:
		{
			Line line = new Line();
			pn.getChildren().add(line);
			if (isMeasuresVisible()) { pn.getChildren().add(subtext); }
			
			line.setStartX(tx1);
			line.setStartY(ty1);
			line.setEndX(tx1);
			line.setEndY(ty1);
			// bCreateCustom keeps this line's solid, 2-wide orange stroke from being replaced by
			// the default preview style at the end.
			bCreateCustom = true;
			
			line.setStroke(colorLine4Seg3D);
			line.setStrokeWidth(2.0);
			line.getStrokeDashArray().clear();
			preCreateObj = line;
			
			if (isMeasuresVisible()) {
				double x2 = line.getEndX();
				double y2 = line.getEndY();
				double ox = (x2 > x) ? 10 : -20;
				double oy = (y2 > y) ? 20 : -10;
				subtext.setLayoutX(x2 + ox);
				subtext.setLayoutY(y2 + oy);
				subtext.setText("0.0 mm");
			}
			
			break;
		}
		case ARROW:
		{
			Line line = new Line();
			pn.getChildren().add(line);
			line.setStroke(amColor);
			
			line.setStartX(tx1);
			line.setStartY(ty1);
			line.setEndX(tx1);
			line.setEndY(ty1);
			preCreateObj = line;
			
			break;
		}
		case RECT:
		{
			Rectangle rect = new Rectangle();
			pn.getChildren().add(rect);
			rect.setStroke(amColor);

			rect.setX(tx1);
			rect.setY(ty1);
			rect.setWidth(0.);
			rect.setHeight(0.);
			preCreateObj = rect;
			
			break;
		}
		case CIRCLE:
		{
			Circle ccl = new Circle();
			pn.getChildren().add(ccl);
			ccl.setStroke(amColor);

			ccl.setCenterX(tx1);
			ccl.setCenterY(ty1);
			ccl.setRadius(0.);
			preCreateObj = ccl;
			
			break;
		}
		case ELLIPSE:
		{
			Ellipse ells = new Ellipse();
			pn.getChildren().add(ells);
			ells.setStroke(amColor);
			
			ells.setCenterX(tx1);
			ells.setCenterY(ty1);
			ells.setRadiusX(0.);
			ells.setRadiusY(0.);
			preCreateObj = ells;
			
			break;
		}
		case POLYLINE:
		{
			Polyline polyl = new Polyline();
			pn.getChildren().add(polyl);
			polyl.setStroke(amColor);
			
			preCreateObj = polyl;
			polyl.getPoints().addAll(x, y);
			
			break;
		}
		case POLYGON:
		{
			Polygon polyg = new Polygon();
			pn.getChildren().add(polyg);
			polyg.setStroke(amColor);
			
			preCreateObj = polyg;
			polyg.getPoints().addAll(x, y);
			
			break;
		}
		case ANG:
		{
			Arc arc = new Arc();
			pn.getChildren().add(arc);
			arc.setStroke(amColor);
			
			arc.setCenterX(tx1);
			arc.setCenterY(ty1);
			arc.setStartAngle(0);	// Cartesian coordinate system
			arc.setLength(0);
			// The angle preview starts as an empty arc of fixed radius at the vertex, with both
			// legs collapsed onto the start point.
			arc.setRadiusX(AM_ARC_RADIUS);
			arc.setRadiusY(AM_ARC_RADIUS);
			preCreateObj = arc;
			
			pn.getChildren().add(subline1);
			subline1.setStroke(amColor);
			
			subline1.setStartX(tx1);
			subline1.setStartY(ty1);
			subline1.setEndX(tx1);
			subline1.setEndY(ty1);
			
			pn.getChildren().add(subline2);
			subline2.setStroke(amColor);
			
			subline2.setStartX(tx1);
			subline2.setStartY(ty1);
			subline2.setEndX(tx1);
			subline2.setEndY(ty1);
			
			// Unlike LINE, the label node is always added for ANG; only its text and position
			// depend on measurement visibility.
			pn.getChildren().add(subtext);
			subtext.setStroke(amColor);
			if (isMeasuresVisible()) {
				subtext.setLayoutX(tx1 + 10.);
				subtext.setLayoutY(ty1 + 20.);
				subtext.setText("0 °");
			}
			
			break;
		}
		case TEXT:
			break;
		default:
			break;
		}
		
		// Starts the click-drawing guide when applicable. It needs tmpPn, which is set above.
		tempObjCreate(x, y);
		
		// global properties for preCreateObj default
		if (preCreateObj != null && bCreateCustom == false) {
			preCreateObj.setFill(null);
			preCreateObj.setStrokeWidth(1);
			preCreateObj.getStrokeDashArray().addAll(preObjDashArr);
		}
	}
	
	/**
	 * Moves the preview to the pointer for the shape chosen at preCreateObjDrawBeg. Zoom, pixel
	 * spacing and aspect ratio only feed the length label. For ANG this drives only the first leg.
	 */
	public void preCreateObjDrawing(double x, double y, double zoomRate, double pixelSpace, double aspectRatio) {
		if (preCreateObj != null) {
			switch (amShape) {
			case LINE:
			case LINE4SEG3D:
			case ARROW:
				drawTmpLine(x, y, zoomRate, pixelSpace, aspectRatio);
				break;
			case RECT:
				drawTmpRect(x, y);
				break;
			case CIRCLE:
				drawTmpCircle(x, y, zoomRate, pixelSpace, aspectRatio);
				break;
			case ELLIPSE:
				drawTmpEllipse(x, y);
				break;
			case POLYLINE:
				drawTmpPolyline(x, y);
				break;
			case POLYGON:
				drawTmpPolygon(x, y);
				break;
			case ANG:
				drawTmpArc1(x, y);
				break;
			case POINT:
			case TEXT:
			case NONE:
			default:
				break;
			}
		}
	}
	
	/**
	 * Places templine as a zero-length line at (x, y). It is added to tmpPn only once, since
	 * adding the same node twice to one children list throws.
	 */
	public void tempObjCreate(double x, double y) {
		if (isDrawPolygonDrag() == false) {			
			if (tmpPn.getChildren().contains(templine) == false) {
				tmpPn.getChildren().add(templine);
				templine.setStroke(amColor);
			}
	
			templine.setStartX(x);
			templine.setStartY(y);
			templine.setEndX(x);
			templine.setEndY(y);
		}
	}
	
	public void tempObjDrawing(double x, double y) {
		if (isDrawPolygonDrag() == false) {			
			templine.setEndX(x);
			templine.setEndY(y);
		}
	}
	
	public void tempObjClear() {
		if (isDrawPolygonDrag() == false) {
			if (tmpPn != null) {
				tmpPn.getChildren().remove(templine);
			}
		}
	}
	
	/**
	 * Moves the line's end to (x, y). With measurements shown, it relabels the line with the
	 * scaledDistance from the start point in mm, with two decimals.
	 */
	protected void drawTmpLine(double x, double y, double zoomRate, double pixelSpaceScale, double aspectRatio) {
		if (preCreateObj instanceof Line) {
			Line line = (Line) preCreateObj;
			line.setEndX(x);
			line.setEndY(y);
			
			if (isMeasuresVisible()) {
				double x1 = line.getStartX();
				double y1 = line.getStartY();
				double x2 = line.getEndX();
				double y2 = line.getEndY();
				double ox = (x2 > x) ? 10 : -20;
				double oy = (y2 > y) ? 20 : -10;
				subtext.setLayoutX(x2 + ox);
				subtext.setLayoutY(y2 + oy);
				double dim = scaledDistance(x1, y1, x, y, zoomRate, pixelSpaceScale, aspectRatio);
				subtext.setText(String.format("%.02f mm", dim));
			}
		}
	}
	
	protected void drawTmpRect(double x, double y) {
		if (preCreateObj instanceof Rectangle) {
			Rectangle rect = (Rectangle)preCreateObj;
			Rc rc = get2pointToRc(tx1, ty1, x, y);
			rect.setX(rc.x);
			rect.setY(rc.y);
			rect.setWidth(rc.w);
			rect.setHeight(rc.h);
		}
	}
	
	/**
	 * Fits a circle inside the box spanned by the start point and the pointer. Dragging from (0,0)
	 * to (40,20) gives centre (20,10) and radius min(20,10) = 10.
	 */
	protected void drawTmpCircle(double x, double y, double zoomRate, double pixelSpaceScale, double aspectRatio) {
		if (preCreateObj instanceof Circle) {
			Circle ccl = (Circle) preCreateObj;
			double rhor = Math.abs(x - tx1);
			double rver = Math.abs(y - ty1);
			double sx = Math.min(tx1, x);
			double sy = Math.min(ty1, y);
			ccl.setCenterX(sx + rhor/2.0);
			ccl.setCenterY(sy + rver/2.0);
			ccl.setRadius(Math.min(rhor/2.0, rver/2.0));
		}
	}
	
	/**
	 * Spans the ellipse over the dragged box. Dragging from (0,0) to (40,20) gives centre (20,10)
	 * with radii 20 and 10.
	 */
	protected void drawTmpEllipse(double x, double y) {
		if (preCreateObj instanceof Ellipse) {
			Ellipse ells = (Ellipse)preCreateObj;
			double rhor = Math.abs(x - tx1);
			double rver = Math.abs(y - ty1);
			double sx = Math.min(tx1, x);
			double sy = Math.min(ty1, y);
			
			ells.setCenterX(sx + rhor/2.0);
			ells.setCenterY(sy + rver/2.0);
			ells.setRadiusX(rhor/2.0);
			ells.setRadiusY(rver/2.0);
		}
	}
	
	/**
	 * First phase of the angle tool: both legs end at the pointer, so they overlap until
	 * preCreateObjDrawEnd fixes the first one.
	 */
	protected void drawTmpArc1(double x, double y) {
		if (preCreateObj != null && preCreateObj instanceof Arc) {
			subline1.setEndX(x);
			subline1.setEndY(y);
			subline2.setEndX(x);
			subline2.setEndY(y);
			
			double x21=subline2.getStartX();
			double y21=subline2.getStartY();
			double x22=subline2.getEndX();
			double y22=subline2.getEndY();
			double ox = (x21 > x22) ? 10 : -20;
			double oy = (y21 > y22) ? 20 : -10;
			subtext.setLayoutX(x21 + ox);
			subtext.setLayoutY(y21 + oy);
		}
	}
	
	/**
	 * Second phase: only the second leg follows the pointer. The arc sweep is the signed
	 * difference between the two leg directions, taken the short way round.
	 */
	protected void drawTmpArc2(double x, double y) {
		if (preCreateObj != null && preCreateObj instanceof Arc) {
			Arc arc = (Arc)preCreateObj;
			subline2.setEndX(x);
			subline2.setEndY(y);
			
			double x11 = subline1.getStartX();
			double y11 = subline1.getStartY();
			double x12 = subline1.getEndX();
			double y12 = subline1.getEndY();
			// The y values are negated so that angles grow counterclockwise on the y-down screen,
			// matching the start angle set in preCreateObjDrawEnd.
			double deg1 = slope2degree(x11, -y11, x12, -y12);
			
			double x21 = subline2.getStartX();
			double y21 = subline2.getStartY();
			double x22 = subline2.getEndX();
			double y22 = subline2.getEndY();
			double deg2 = slope2degree(x21, -y21, x22, -y22);
			
			double degCandi1 = deg2 - deg1;
			double degCandi2 = 360. - Math.abs(degCandi1);
			double deg = 0.;
			// Picks the smaller sweep. Legs at 170° and -170° give candidates -340 and 20, so deg
			// = 20 * (-1 * -1) = 20. When both legs point the same way candidate 1 is 0 and is
			// taken, which avoids dividing by zero in the else branch.
			if (Math.abs(degCandi1) < degCandi2) {
				deg = degCandi1;
			}
			else {
				deg = degCandi2 * ((degCandi1 / Math.abs(degCandi1)) * -1.);
			}
			arc.setLength(deg);
			
			if (isMeasuresVisible()) {
				double ox = (x21 > x22) ? 10 : -20;
				double oy = (y21 > y22) ? 20 : -10;
				subtext.setLayoutX(x21 + ox);
				subtext.setLayoutY(y21 + oy);
				// The label shows the sweep in whole degrees and is never negative.
				subtext.setText(String.format("%d °", Math.abs(Math.round(deg))));
			}
		}
	}
	
	/**
	 * Appends the pointer position as a new vertex on each call, so drag drawing records every
	 * move event.
	 */
	protected void drawTmpPolyline(double x, double y) {
		if (preCreateObj != null && preCreateObj instanceof Polyline) {
			Polyline polyl = (Polyline) preCreateObj;			
			polyl.getPoints().addAll(x, y);
		}
	}
	
	protected void drawTmpPolygon(double x, double y) {
		if (preCreateObj != null && preCreateObj instanceof Polygon) {
			Polygon polyg = (Polygon) preCreateObj;
			polyg.getPoints().addAll(x, y);
		}
	}
	
	// mouse release or mouse click
	public IAmObj preCreateObjDrawEnd(Pane opn, double zoomRate, double pixelSpaceScale, double aspectRatio, double stackedImagePos) {
		// Finishes the first phase. For the angle tool it fixes the first leg and returns null,
		// keeping the preview for phase two. For other shapes it turns the preview into an IAmObj
		// attached to opn and removes the preview. Previews below the size limits are discarded
		// and null is returned.
		IAmObj amo = null;
		if (preCreateObj != null) {
			if (preCreateObj instanceof Arc) {
				Arc a = (Arc) preCreateObj;
				
				double x11 = subline1.getStartX();
				double y11 = subline1.getStartY();
				double x12 = subline1.getEndX();
				double y12 = subline1.getEndY();
				double dist = scaledDistance(x11, y11, x12, y12, zoomRate, pixelSpaceScale, aspectRatio);
				// A first leg shorter than 10 scaled units cancels the angle tool entirely.
				if (dist < 10.) {
					preCreateObjClear();
					return null;
				}
				
				// Fixes the vertex at the first leg's start and anchors the second leg there, so
				// drawTmpArc2 measures both legs from the same point.
				a.setCenterX(x11);
				a.setCenterY(y11);
				subline2.setStartX(x11);
				subline2.setStartY(y11);
						
				double deg = slope2degree(x11, -y11, x12, -y12);
				a.setStartAngle(deg);
				a.setLength(0);
			}
			else {
				switch (preCreateObj) {
				case Line line -> {
					double x1 = line.getStartX();
					double y1 = line.getStartY();
					double x2 = line.getEndX();
					double y2 = line.getEndY();
					
					double dist = scaledDistance(x1, y1, x2, y2, zoomRate, pixelSpaceScale, aspectRatio);
					// Lines under 3 scaled units are dropped. For example, a 5-pixel drag at zoom
					// 2 and spacing 0.5 measures 1.25 and is discarded.
					if (dist < 3.) {
						preCreateObjClear();
						return null;
					}
					
					// The shape chosen at drag start decides what a Line preview becomes. Only the
					// two line types receive the scale values.
					if (amShape.equals(AM_SHAPE.ARROW)) {
						AmArrow amArrow = new AmArrow();
						amArrow.attach(opn, x1, y1, x2, y2);
						amo = amArrow;
					}
					else if (amShape.equals(AM_SHAPE.LINE4SEG3D)) {
						AmLine4Seg3D amLine = new AmLine4Seg3D(true);
						amLine.setZoomRate(zoomRate);
						amLine.setPixelSpaceScale(pixelSpaceScale);
						amLine.setAspectRatio(aspectRatio);
						amLine.attach(opn, x1, y1, x2, y2);
						amo = amLine;
					}
					else {
						AmLine amLine = new AmLine();
						amLine.setZoomRate(zoomRate);
						amLine.setPixelSpaceScale(pixelSpaceScale);
						amLine.setAspectRatio(aspectRatio);
						amLine.attach(opn, x1, y1, x2, y2);
						amo = amLine;
					}
					// Removes the label from tmpPn. The loop breaks right after the removal, so
					// the iterator is not advanced over the changed list.
					for (Iterator<javafx.scene.Node> it = tmpPn.getChildren().iterator(); it.hasNext();) {
						javafx.scene.Node node = it.next();
						if (node.equals(subtext)) {
							tmpPn.getChildren().remove(subtext);
							break;
						}
					}
				}
				case Rectangle rect -> {
					double x = rect.getX();
					double y = rect.getY();
					double w = rect.getWidth();
					double h = rect.getHeight();
					// The rectangle, circle and ellipse limits are in pane pixels, not scaled
					// units.
					if (w < 3. || h < 3.d) {
						preCreateObjClear();
						return null;
					}
					
					AmRect amRect = new AmRect();
					amRect.attach(opn, x, y, w, h);
					amo = amRect;
				}
				case Circle ccl -> {
					double cx = ccl.getCenterX();
					double cy = ccl.getCenterY();
					double r = ccl.getRadius();
					if (r < 3.) {
						preCreateObjClear();
						return null;
					}
					AmCircle amCircle = new AmCircle();
					amCircle.attach(opn, cx, cy, r);
					amo = amCircle;
				}
				case Ellipse ells -> {
					double cx = ells.getCenterX();
					double cy = ells.getCenterY();
					double rx = ells.getRadiusX();
					double ry = ells.getRadiusY();
					if (rx < 3. || ry < 3.d) {
						preCreateObjClear();
						return null;
					}

					AmEllipse amElls = new AmEllipse();
					amElls.attach(opn, cx, cy, rx, ry);
					amo = amElls;
				}
				case Polyline polyl -> {
					List<Double> ps = polyl.getPoints();
					int t = ps.size();
					// More than 8 coordinates means at least five vertices. A four-point polyline
					// (8 values) yields null, while its preview is still cleared below.
					if (t > 8) {
						AmPolyline amPolyl = new AmPolyline();
						amPolyl.attach(opn, ps);
						amo = amPolyl;
					}
				}
				case Polygon polyg -> {
					List<Double> ps = polyg.getPoints();
					int t = ps.size();
					if (t > 8) {
						AmPolygon amPolyg = new AmPolygon();
						amPolyg.attach(opn, ps);
						amo = amPolyg;
					}
				}
				default -> {
				}
				}	// eofswitch
				
				// Runs for every non-arc preview, including accepted ones, so only the newly
				// attached object remains from this drawing.
				preCreateObjClear();
			}
		}
		
		return amo;
	}
	
	// mouse move
	public void preCreateObjDrawing2(double x, double y) {
		// Moves are ignored unless the angle preview is active.
		if (preCreateObj != null && preCreateObj instanceof Arc) {
			drawTmpArc2(x, y);
		}
	}
	
	// mouse click or mouse release
	public IAmObj preCreateObjDrawEnd2() {
		// Finishes the angle tool by building an AmArc on tmpPn from the vertex and both leg ends,
		// then removes every preview node. A non-arc preview is removed without producing an
		// object.
		IAmObj amo = null;
		
		if (preCreateObj != null && tmpPn != null) {
			if (preCreateObj instanceof Arc) {
				Arc a = (Arc)preCreateObj;
				double cx = a.getCenterX();
				double cy = a.getCenterY();
				double x12 = subline1.getEndX();
				double y12 = subline1.getEndY();
				double x22 = subline2.getEndX();
				double y22 = subline2.getEndY();
				
				AmArc amArc = new AmArc();
				amArc.attach(tmpPn, cx, cy, x12, y12, x22, y22);
				amo = amArc;
			}
			
			tmpPn.getChildren().remove(preCreateObj);
			tmpPn.getChildren().remove(subline1);
			tmpPn.getChildren().remove(subline2);
			tmpPn.getChildren().remove(subtext);
			preCreateObj = null;
		}
		
		return amo;
	}
	
	/**
	 * Discards any preview and its helper nodes. tmpPn must be non-null whenever preCreateObj is,
	 * which preCreateObjDrawBeg ensures. templine is left for tempObjClear.
	 */
	public void preCreateObjClear() {
		if (preCreateObj != null) {
			tmpPn.getChildren().remove(subline1);
			tmpPn.getChildren().remove(subline2);
			tmpPn.getChildren().remove(subtext);
			tmpPn.getChildren().remove(preCreateObj);
			preCreateObj = null;
		}
	}
	
	/**
	 * 현재 AnnMea에서 사용되지 않은 포인트 스타일 중 하나를 무작위로 선택한다.
	 */
	public boolean ChangeRandomAmPoint(AnnMea am) {
		// With NONE selected, no random style is chosen.
		if (getAmPointStyle() == AM_POINT_STYLE.NONE) return false;
		
		// Candidates start as every style except NONE. Each style already used by a point in am is
		// removed, and once all eight have been used the list is refilled and removal continues.
		// Example: points using PLUS_SIGN and MULT_X leave six candidates.
		List<AM_POINT_STYLE> pointStyles = new ArrayList<AM_POINT_STYLE>(EnumSet.allOf(AM_POINT_STYLE.class));
		pointStyles.remove(AM_POINT_STYLE.NONE);
		
		if (am != null) {
			for (IAmObj amo : am.getAmObjs()) {
				if (amo.getShapeType() != AM_SHAPE.POINT) continue;
				
				AmPoint amp = (AmPoint) amo;
				if (amp != null && pointStyles.contains(amp.getPointStyle())) {
					pointStyles.remove(amp.getPointStyle());
					if (pointStyles.isEmpty()) {
						pointStyles.addAll(new ArrayList<AM_POINT_STYLE>(EnumSet.allOf(AM_POINT_STYLE.class)));
						pointStyles.remove(AM_POINT_STYLE.NONE);
					}
				}
			}	// eof IAmObj
		}
		
		if (pointStyles.isEmpty()) return false;
		
		Random rand = new Random();
		int randomIndex = rand.nextInt(pointStyles.size());
		AM_POINT_STYLE selectedPStyle = pointStyles.get(randomIndex);
		// Drawing the current style counts as no change and returns false, so callers can see
		// false even when other candidates remain.
		if (selectedPStyle == getAmPointStyle()) return false;
		setAmPointStyle(selectedPStyle, IsAmPointRandom());
		return true;
	}
}
