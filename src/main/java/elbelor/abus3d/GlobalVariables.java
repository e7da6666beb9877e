/*
 * Holds process-wide state in an eagerly created singleton whose one OverlayText is shared by
 * every caller of getInstance.
 */
package elbelor.abus3d;

import elbelor.ol.OverlayText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalVariables {
	private final static GlobalVariables instance = new GlobalVariables();

	//**********************************
	//	Global 변수들을 여기에 넣자  
	//**********************************
	private final OverlayText overlayText = new OverlayText();				//	overlay text
	
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Private, so the static instance is the only object.
	 */
	private GlobalVariables() {
	}
	
	public static GlobalVariables getInstance() {
		return instance;
	}
	
	public OverlayText getOverlayText() { return this.overlayText; }
}
