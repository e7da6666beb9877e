/*
 * Holds one process-wide set of viewer input modes: the current StageMode and, for the left,
 * middle and right mouse buttons and the wheel, a map from held modifier keys to the mode to use.
 * setStageMode copies the four maps of a StageMode constant into observable properties. Each
 * property's invalidation listener passes the no-modifier entry to the one registered
 * IModeChangeListener. Event handlers turn a JavaFX MouseEvent or ScrollEvent into a modifier set
 * with Modifier(...) and pass it to the matching getter. That getter falls back to the no-modifier
 * entry and then to a fixed default.
 */
package elbelor.vm;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/** for whole viewer mode
 *  between StageMode, MouseMode, WheelMode, EnumSet<Modifier>
 */
public class StageModeMgr {
	/**
	 * Each constant carries its left, middle, right and wheel maps in that order. All four
	 * constants are declared with the same maps, so switching between them changes only the stage
	 * mode that is reported.
	 */
	public enum StageMode{
		SEL(
				Map.of(EnumSet.noneOf(Modifier.class), MouseMode.DFT),
				Map.of(EnumSet.noneOf(Modifier.class), MouseMode.PAN),
				Map.of(EnumSet.noneOf(Modifier.class), MouseMode.BRT, EnumSet.of(Modifier.SHIFT), MouseMode.PAN),
				Map.of(EnumSet.noneOf(Modifier.class), WheelMode.SCROLL, EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM)),
		AMS(
				Map.of(EnumSet.noneOf(Modifier.class), MouseMode.DFT),
				Map.of(EnumSet.noneOf(Modifier.class), MouseMode.PAN),
				Map.of(EnumSet.noneOf(Modifier.class), MouseMode.BRT, EnumSet.of(Modifier.SHIFT), MouseMode.PAN),
				Map.of(EnumSet.noneOf(Modifier.class), WheelMode.SCROLL, EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM)),
		SGA(
				Map.of(EnumSet.noneOf(Modifier.class), MouseMode.DFT),
				Map.of(EnumSet.noneOf(Modifier.class), MouseMode.PAN),
				Map.of(EnumSet.noneOf(Modifier.class), MouseMode.BRT, EnumSet.of(Modifier.SHIFT), MouseMode.PAN),
				Map.of(EnumSet.noneOf(Modifier.class), WheelMode.SCROLL, EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM)),
		SGE(
				Map.of(EnumSet.noneOf(Modifier.class), MouseMode.DFT),
				Map.of(EnumSet.noneOf(Modifier.class), MouseMode.PAN),
				Map.of(EnumSet.noneOf(Modifier.class), MouseMode.BRT, EnumSet.of(Modifier.SHIFT), MouseMode.PAN),
				Map.of(EnumSet.noneOf(Modifier.class), WheelMode.SCROLL, EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM));
		
		/**
		 * These HashMap initializers run before the constructor body, which replaces them. Each
		 * constant therefore ends up holding the immutable Map.of maps it was declared with.
		 */
		Map<EnumSet<Modifier>,MouseMode> lbmode = new HashMap<>();
		Map<EnumSet<Modifier>,MouseMode> mbmode = new HashMap<>();
		Map<EnumSet<Modifier>,MouseMode> rbmode = new HashMap<>();
		Map<EnumSet<Modifier>, WheelMode>whlmode = new HashMap<>();
		
		StageMode(
				Map<EnumSet<Modifier>,MouseMode> lm,
				Map<EnumSet<Modifier>,MouseMode> mm,
				Map<EnumSet<Modifier>,MouseMode> rm,
				Map<EnumSet<Modifier>, WheelMode> wheel) {
			this.lbmode = lm;
			this.mbmode = mm;
			this.rbmode = rm;
			this.whlmode = wheel;}
	};
	
	
	/**
	 * Alt has no member here, so Modifier(...) turns an Alt-only press into the empty set.
	 */
	public enum Modifier{SHIFT, CONTROL, META}
	public enum MouseMode{ 
		DFT,		
		ZOOM,
		PAN,
		BRT,
		MAG,
		SLP, SRL}
	public enum WheelMode{
		SCROLL,
		ZOOM}	

	
	/**
	 * The instance is built eagerly through the private constructor, so getInstance always returns
	 * this one object with its property listeners already attached.
	 */
	private final static StageModeMgr instance = new StageModeMgr();
	
	public static StageModeMgr getInstance() {
		return instance;
	}
	
	/**
	 * Builds the modifier set used for wheel lookups. EnumSet compares by content, so the result
	 * matches map keys built elsewhere: Shift alone gives {SHIFT}, which selects ZOOM in every
	 * declared wheel map.
	 */
	public static EnumSet<Modifier> Modifier(ScrollEvent e){
		EnumSet<Modifier> modifier=EnumSet.noneOf(Modifier.class);
		if(e.isShiftDown())
			modifier.add(Modifier.SHIFT);
		if(e.isControlDown())
			modifier.add(Modifier.CONTROL);
		if(e.isMetaDown())
			modifier.add(Modifier.META);
		return modifier;
	}
	/**
	 * Mouse-event version of the method above. With Shift and Control held it returns {SHIFT,
	 * CONTROL}, a key that no declared map has, so the getters fall back to the no-modifier entry.
	 */
	public static EnumSet<Modifier> Modifier(MouseEvent e){
		EnumSet<Modifier> modifier=EnumSet.noneOf(Modifier.class);
		if(e.isShiftDown())
			modifier.add(Modifier.SHIFT);
		if(e.isControlDown())
			modifier.add(Modifier.CONTROL);
		if(e.isMetaDown())
			modifier.add(Modifier.META);
		return modifier;
	}	
	
	/**
	 * The initial left, middle and wheel maps match those of SEL. The right-button map starts
	 * without SEL's Shift-to-PAN entry until setStageMode is first called.
	 */
	ObjectProperty<StageMode> stageMode = new SimpleObjectProperty<>(StageMode.SEL);
	ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> leftMouseMode = new SimpleObjectProperty<>(
			Map.of(EnumSet.noneOf(Modifier.class), MouseMode.DFT));
	ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> middleMouseMode = new SimpleObjectProperty<>(
			Map.of(EnumSet.noneOf(Modifier.class), MouseMode.PAN));
	ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> rightMouseMode = new SimpleObjectProperty<>( 
			Map.of(EnumSet.noneOf(Modifier.class), MouseMode.BRT));
	ObjectProperty<Map<EnumSet<Modifier>, WheelMode>> wheelMode = new SimpleObjectProperty<>(
			Map.of( EnumSet.noneOf(Modifier.class), WheelMode.SCROLL,
					EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM));

	private StageModeMgr(){
		// These are invalidation listeners, which fire when a setter stores a different map or
		// mode. Calling get() inside the listener re-validates the property, so the next set fires
		// again. Only the no-modifier entry is reported, and nothing is sent while no listener is
		// set.
		stageMode.addListener(observable -> {
			ObjectProperty<StageMode> sm = (ObjectProperty<StageMode>)observable;
			if(sm != null && lsnr != null)
				lsnr.onStageModeChanged(sm.get());
		});
		leftMouseMode.addListener(observable -> {
			ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> mm = 
					(ObjectProperty<Map<EnumSet<Modifier>, MouseMode>>)observable;
			if(mm != null && lsnr != null)
				lsnr.onLeftMouseModeChanged(mm.get().get(EnumSet.noneOf(Modifier.class)));
		});
		middleMouseMode.addListener(observable -> {
			ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> mm = 
					(ObjectProperty<Map<EnumSet<Modifier>, MouseMode>>)observable;
			if(mm != null && lsnr != null)
				lsnr.onMiddleMouseModeChanged(mm.get().get(EnumSet.noneOf(Modifier.class)));
		});
		rightMouseMode.addListener(observable -> {
			ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> mm = 
					(ObjectProperty<Map<EnumSet<Modifier>, MouseMode>>)observable;
			if(mm != null && lsnr != null)
				lsnr.onRightMouseModeChanged(mm.get().get(EnumSet.noneOf(Modifier.class)));
		});
		wheelMode.addListener(observable -> {
			ObjectProperty<Map<EnumSet<Modifier>, WheelMode>> wm = 
					(ObjectProperty<Map<EnumSet<Modifier>, WheelMode>>)observable;
			if(wm != null && lsnr != null)
				lsnr.onMouseWheelModeChanged(wm.get().get(EnumSet.noneOf(Modifier.class)));
		});
	}
	
	public StageMode getStageMode() {
		return stageMode.get();
	}
	/**
	 * stageMode must be non-null, because its maps are read directly. The stage-mode notification
	 * fires before the button and wheel ones, so a listener sees the new stage first.
	 */
	public void setStageMode(StageMode stageMode) {
		// Left, middle, right and wheel maps are reapplied on every call, even when the stage mode is
		// unchanged.
		if(getStageMode() != stageMode)
			this.stageMode.set(stageMode);
		
		setLeftMouseMode(stageMode.lbmode);
		setMiddleMouseMode(stageMode.mbmode);
		setRightMouseMode(stageMode.rbmode);
		setWheelMode(stageMode.whlmode);
	}
	
	/**
	 * Tries the exact modifier set, then the no-modifier entry, then DFT. Under SEL, the left
	 * button with {SHIFT} has no entry of its own and falls back to DFT.
	 */
	public MouseMode getLeftMouseMode(EnumSet<Modifier> modifier) {
		if(leftMouseMode.get().containsKey(modifier))
			return leftMouseMode.get().get(modifier);
		if(leftMouseMode.get().containsKey(EnumSet.noneOf(Modifier.class)))
			return leftMouseMode.get().get(EnumSet.noneOf(Modifier.class));
		return MouseMode.DFT;
	}
	/**
	 * Wraps the mode as the only entry, keyed by the empty set, so every modifier combination
	 * resolves to it in getLeftMouseMode. A null mode is ignored.
	 */
	public void setLeftMouseMode(MouseMode leftMouseMode) {
		if(leftMouseMode == null) return;
		setLeftMouseMode(Map.of(EnumSet.noneOf(Modifier.class), leftMouseMode));
	}
	/**
	 * Compares by reference. Reapplying the same map object leaves the property untouched and
	 * sends no notification.
	 */
	public void setLeftMouseMode(Map<EnumSet<Modifier>, MouseMode> leftMouseMode) {
		if(this.leftMouseMode.get() != leftMouseMode)
			this.leftMouseMode.set(leftMouseMode);
	}
	
	public MouseMode getMiddleMouseMode(EnumSet<Modifier> modifier) {
		if(middleMouseMode.get().containsKey(modifier))
			return middleMouseMode.get().get(modifier);
		if(middleMouseMode.get().containsKey(EnumSet.noneOf(Modifier.class)))
			return middleMouseMode.get().get(EnumSet.noneOf(Modifier.class));
		return MouseMode.DFT;
	}
	public void setMiddleMouseMode(MouseMode middleMouseMode) {
		if(middleMouseMode == null) return;
		setMiddleMouseMode(Map.of(EnumSet.noneOf(Modifier.class), middleMouseMode));
	}
	public void setMiddleMouseMode(Map<EnumSet<Modifier>, MouseMode> middleMouseMode) {
		if(this.middleMouseMode.get() != middleMouseMode)
			this.middleMouseMode.set(middleMouseMode);
	}
	
	/**
	 * Unlike the left and middle getters, the last fallback here is BRT. Under SEL, {SHIFT} gives
	 * PAN and {SHIFT, CONTROL} falls back to BRT.
	 */
	public MouseMode getRightMouseMode(EnumSet<Modifier> modifier) {
		if(rightMouseMode.get().containsKey(modifier))
			return rightMouseMode.get().get(modifier);
		if(rightMouseMode.get().containsKey(EnumSet.noneOf(Modifier.class)))
			return rightMouseMode.get().get(EnumSet.noneOf(Modifier.class));
		return MouseMode.BRT;
	}
	public void setRightMouseMode(MouseMode rightMouseMode) {
		if(rightMouseMode == null) return;
		setRightMouseMode(Map.of(EnumSet.noneOf(Modifier.class), rightMouseMode));
	}
	public void setRightMouseMode(Map<EnumSet<Modifier>, MouseMode> rightMouseMode) {
		if(this.rightMouseMode.get() != rightMouseMode)
			this.rightMouseMode.set(rightMouseMode);
	}
	
	/**
	 * The last fallback is SCROLL, used when the map has neither the exact set nor a no-modifier
	 * entry.
	 */
	public WheelMode getWheelMode(EnumSet<Modifier> modifier) {
		if(wheelMode.get().containsKey(modifier))
			return wheelMode.get().get(modifier);
		if(wheelMode.get().containsKey(EnumSet.noneOf(Modifier.class)))
			return wheelMode.get().get(EnumSet.noneOf(Modifier.class));
		return WheelMode.SCROLL;
	}
	public void setWheelMode(Map<EnumSet<Modifier>, WheelMode> wheelMode) {
		if(this.wheelMode.get() != wheelMode)
			this.wheelMode.set(wheelMode);
	}
	
	/**
	 * The button and wheel parts print the property objects themselves, not only their map values.
	 */
	@Override
	public String toString() {
		StringJoiner sj=new StringJoiner(", ");
		sj.add("Stage : " +getStageMode().toString());
		sj.add("Left Mouse : "+leftMouseMode.toString());
		sj.add("Middle Mouse : "+middleMouseMode.toString());
		sj.add("Right Mouse : "+rightMouseMode.toString());
		sj.add("Mouse Wheel : "+wheelMode.toString());
		return sj.toString();
	}

	//listener for mode change
	private IModeChangeListener lsnr=null;
	/**
	 * Holds a single listener. A new call replaces the previous one, and null stops all
	 * notifications.
	 */
	public void setListener(IModeChangeListener n) {
		lsnr = n;
	}
	/**
	 * Each mouse and wheel callback receives only the no-modifier mode. That mode is null if the
	 * new map has no empty-set key.
	 */
	public interface IModeChangeListener{
		public void onStageModeChanged(StageMode mode);
		public void onLeftMouseModeChanged(MouseMode mode);
		public void onMiddleMouseModeChanged(MouseMode mode);
		public void onRightMouseModeChanged(MouseMode mode);
		public void onMouseWheelModeChanged(WheelMode mode);
	}
	
	/**
	 * True only when stage is the current stage mode and the left button with no modifiers
	 * resolves to DFT. For example, with SEL active and its declared maps, SEL gives true and AMS
	 * gives false.
	 */
	public boolean IsLeftMouseDefault(StageMode stage) {
        return  stage == getStageMode() && getLeftMouseMode(EnumSet.noneOf(Modifier.class)) == MouseMode.DFT;
    }
	
}
