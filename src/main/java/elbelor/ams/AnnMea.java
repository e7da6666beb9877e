/*
 * Holds the annotation objects drawn on one image view, identified by wkl, stdinstuid, srn, iin,
 * the MPR plane and a segment key. It passes selection, movement, visibility and attach or detach
 * calls on to each IAmObj in its list. It keeps a Viewport so that screen edits are written back
 * to source coordinates through resetSorc, and zoom or pan changes are redrawn through
 * resetDestByZoomPan and resetDest. toJson and fromJson save and rebuild the list as a Measures
 * array of Shape and Data pairs, with AmGlobal.createFactory making each object.
 */
package elbelor.ams;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javafx.scene.layout.Pane;

import elbelor.cmn.SegKey;
import elbelor.cmn.Viewport;
import elbelor.vm.ViewportMpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * annotation기능(measurement) object모음을 가지고 있는 요소
 * */
public class AnnMea {
	/** logger */
	protected static Logger log = LoggerFactory.getLogger(AnnMea.class);

	protected String wkl = null;
	protected String stdinstuid = null; 
	protected int srn = -1;
	protected int iin = -1;
	protected ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined;
	protected Pane attachedPane = null;
	protected SegKey segKey = null;
	protected Viewport vp = null;
	
	protected List<IAmObj> 		amObjs	 	= Collections.synchronizedList(new ArrayList<IAmObj>()); // amObj 목록
	/**
	 * Object chosen by the select methods, or null; they leave at most one object selected.
	 */
	protected IAmObj 			amObjSel	= null;
    
	boolean bVisible = true;
	
	public AnnMea(String wkl, String stdinstuid, int srn, int iin, ViewportMpr.MPRPLANE pln, SegKey segKey) {
		this.wkl = wkl; 
		this.stdinstuid = stdinstuid; 
		this.srn = srn;
		this.iin = iin;
		this.pln = pln;
		this.segKey = segKey;
	}

	public String getWkl() {
		return wkl;
	}
	
	public String getStdinstuid() {
		return stdinstuid;
	}

	public int getSrn() {
		return srn;
	}

	public int getIin() {
		return iin;
	}

	public ViewportMpr.MPRPLANE getPln() {
		return pln;
	}
	
	public Pane getAttachedPane() {
		return attachedPane;
	}
	
	public SegKey getSegKey() {
		return segKey;
	}
	
	public void setSegKey(SegKey segKey) {
		this.segKey = segKey;
	}
	
	public Viewport getViewport() {
		return vp;
	}

	/**
	 * A new viewport redraws every object at once with its pixel spacing; null only clears the
	 * reference.
	 */
	public void setViewport(Viewport vp) {
		this.vp = vp;
		if(vp != null) {
			resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
		}
	}
	
	public List<IAmObj> getAmObjs() {
		return amObjs;
	}
	
	public IAmObj getSelectedAmObj() {
		return amObjSel;
	}	
	
	public int getHasItemCnt() {
		return amObjs.size();
		
	}
	
	public boolean isbVisible() {
		return bVisible;
	}
	
	public void setbVisible(boolean bVisible) {
		this.bVisible = bVisible;
		// 여기서 기존 모두 보이거나 안보이게 하는 코드
		if(bVisible) {
			for(IAmObj amo : amObjs) {
				amo.show();
			}
		}
		else {
			for(IAmObj amo : amObjs) {
				amo.hide();
			}
		}
		
	}
	// for loading
	public void addAmObj(IAmObj amo) {
		// A duplicate is not added again, but its source coordinates are still recomputed from its
		// screen position when a viewport is set.
		if(amObjs.contains(amo) == false) {
			amObjs.add(amo);
		}
    	// vp가 있으면 화면 좌표로부터 원본 좌표를 다시 계산한다.
		if(vp != null) { 
			amo.resetSorc(vp);
		}
	}

	/**
	 * Puts every object onto pane pn and, when a viewport is set, redraws it at zoom z.
	 */
	public void attach(Pane pn, double z) {
		this.attachedPane = pn;
		for(IAmObj amo : amObjs) {
			amo.reattach(pn);
			if(vp != null) {
				amo.resetDest(vp, z);
			}
		}
	}
	
	public void detach() {
		for(IAmObj amo : amObjs) {
			amo.detach();
		}
		attachedPane = null;
	}
	/**
	 * The selection is cleared even when another object was selected or amo is null.
	 */
	public void delAmObj(IAmObj amo) {
		if(amo != null) {
			amo.detach();
			amObjs.remove(amo);
		}
		amObjSel = null;
	}
	
	public void delAll() {
		for(IAmObj amo : amObjs) {
			amo.detach();
		}
		amObjs.clear();
		amObjSel = null;
	}
	
	public boolean select(final IAmObj obj) {
		boolean bSelected = false;
		amObjSel = null;
		// Every object gets updateSelection, so the previous selection loses its effect and the
		// new one gains it.
		for(IAmObj amo : amObjs) {
			if(amo == obj) {
				amObjSel = amo;
				amo.select();
				bSelected = true;
			}
			else {
				amo.deselect();
			}
			amo.updateSelection(); 
		}
		return bSelected;
	}	
	
	public IAmObj select(double dx, double dy) { // 하나만 선택되어야 하므로 클릭된 amObj가 선택되었다고 해도 해당 TYPE에 선택된것은 하나만 있어야 함.
		amObjSel = null;
		
		Iterator<IAmObj> itr = amObjs.iterator(); 
		
		boolean bFoundSelect = false;
		// Only the first object whose hit test succeeds is selected; once one is found the
		// short-circuit skips the hit test for the rest, which are deselected even if the point
		// lies inside them.
		while(itr.hasNext()) {
			IAmObj amo = itr.next();
			if(bFoundSelect == false && amo.select(dx, dy)) {
				amObjSel = amo;
				bFoundSelect = true;
			}
			else {
				amo.deselect();
			} 
			amo.updateSelection();
		}
		return amObjSel;
	}

	public void deselect() {
		amObjSel = null;
		for(IAmObj amo : amObjs) {
			amo.deselect();
			amo.updateSelection();
		}		
	}	
	
	/**
	 * The selected object is moved on screen, then its source coordinates are recomputed so that
	 * saving and redrawing use the new place.
	 */
	public void move(double x,double y) {
		if(vp == null) return;
		
		if(amObjSel != null) {
			amObjSel.move(x, y);
			amObjSel.resetSorc(vp);
		}
	}

    // 배율이 바뀌면(~Dest) 적용해야 한다.
    public void resetDestByZoomPan(double pixelSpacingRow, double pixelSpacingCol) { // apply dst >> layers object moving/zooming
    	if(vp == null) return;
    	
    	double aspectRatio = 0;
    	double pixelSpacing = 0;
    	// An even number of quarter turns keeps rows and columns in place; an odd number swaps
    	// them. Example: row spacing 0.5 and column spacing 0.25 give aspect 2 and spacing 0.25
    	// unrotated, but aspect 0.5 and spacing 0.5 after one turn.
    	if( vp.getRotate90Count() % 2 == 0) {
    		aspectRatio = pixelSpacingRow/pixelSpacingCol;
    		pixelSpacing = pixelSpacingCol;
    	}
    	else {
    		aspectRatio = pixelSpacingCol / pixelSpacingRow;
    		pixelSpacing = pixelSpacingRow;
    	}
    	
    	for(IAmObj amo : amObjs) {
    		amo.setZoomRate(vp.getZoomRate());
    		amo.setPixelSpaceScale(pixelSpacing);
    		amo.setAspectRatio(aspectRatio);
    		// -1 is passed as z; AmText.resetDest takes its zoom from the viewport instead.
    		amo.resetDest(vp, -1);
    	}    	
    }
    
	// for file loading
    // json을 통해 amObjs 리스트를 생성한다.
    public synchronized boolean fromJson(JsonObject data) {
    	if(data == null){
			return false;
		}
		
    	if(data.has("srn") == false){
			return false;
		}
		// srn and iin are stored as soon as they are read, so a missing later key returns false
		// after they have already changed.
		srn = data.get("srn").getAsNumber().intValue();
		
		if(data.has("iin") == false){
			return false;
		}
		iin = data.get("iin").getAsNumber().intValue();
		
		if(data.has("pln") == false){
			return false;
		}
				
		// segKey 없이 저장된 데이터도 읽을 수 있어야 한다.
		if(data.has("segKey") == false){
			this.segKey = null;
		}
		else {			
			String segKeyString = data.get("segKey").toString(); 
			this.segKey = SegKey.str2key(segKeyString);
		}
		
		try {
			// An unknown plane name only logs and keeps the previous pln.
			pln = ViewportMpr.MPRPLANE.valueOf(data.get("pln").getAsString());
		}
		catch (Exception e) {
			log.trace("Can not read MPRPLANE.", e);
		}
		
		// Without Measures the current objects stay as they are; with it the list is cleared and
		// rebuilt.
		if(data.has("Measures") == false){
			return true; //measurement가 없을 수도 있으니 true이어야 한다.
		}
		
		delAll();
		JsonArray jsoArray = data.get("Measures").getAsJsonArray();
		
		for(JsonElement jseObj : jsoArray) {
			if( jseObj == null || ! jseObj.isJsonObject() ) {
				continue;
			}
			JsonObject jsoObj = jseObj.getAsJsonObject();
			if(jsoObj.has("Shape") == false) {
				// Measure must have Shape Type info.
				continue;
			}
			// A shape name that fails to parse falls back to NONE and still goes to the factory.
			AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.NONE;
			try {
			shape = AmGlobal.AM_SHAPE.valueOf(jsoObj.get("Shape").getAsString());
			} catch (Exception e) { log.trace("AM_SHAPE parsing failed", e); }
			
			
			if(jsoObj.has("Data") == false) {
				// Empty Data... so, we ignore this Measure info.
				continue;
			}
			JsonObject jsoAmObj = jsoObj.get("Data").getAsJsonObject();
			
    		// Objects are added directly, not through addAmObj, so their saved source coordinates
    		// are not recomputed from the screen; a null factory result or a failed fromJson drops
    		// the entry.
    		IAmObj amo = AmGlobal.createFactory(shape); 
    		if( amo != null && amo.fromJson(jsoAmObj) ) {
    			amo.deselect();
    			amObjs.add(amo);
    		}
		}
    	
        return true;
    }
    
    // amObjs 리스트를 json형태로 저장한다.
    public synchronized JsonObject toJson() { // 모든 amObj들은 Measures라는 하나의 배열안에 "Shape"와 shape별로 다른 정보("Data")를 저장한다.
		JsonObject object = new JsonObject();	//data

		object.addProperty("srn", 	getSrn());
		object.addProperty("iin", 	getIin());
		object.addProperty("pln", 	getPln().toString());
		
		if(getSegKey() != null) {
		  object.addProperty("segKey",	getSegKey().toString());
		  System.out.println("save, toJson, segKey : " + getSegKey().toString());
		}
					
		//측정 정보 입력
		JsonArray jsoArray = new JsonArray();		
		for(IAmObj amo : amObjs) {
			JsonObject objAmo = new JsonObject();
			AmGlobal.AM_SHAPE shape = amo.getShapeType();
			objAmo.addProperty("Shape", shape.toString());
			objAmo.add("Data", amo.toJson());
			jsoArray.add(objAmo);
		}		
		// Measures is left out when the list is empty; wkl and stdinstuid are not written.
		if(jsoArray.isEmpty() == false)
			object.add("Measures", jsoArray);
		
		return object;
    	
    }        



}
