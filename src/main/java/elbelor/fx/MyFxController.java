/*
 * Base for FXML-backed controllers: create() loads an FXML file, takes the controller it declares
 * and hands it the loaded root, the stage and an owning controller. Each construction records the
 * latest instance number in a map keyed by class name and shared by all subclasses, so the numbers
 * count up from 1 for each concrete class. Subclasses supply initialize, which FXML loading calls,
 * and afterInit for work once root, stage and owner are set.
 */
package elbelor.fx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MyFxController implements Initializable {
	public final static int _TAP_HIDE_OFFSET = 35;
	protected static Logger log = LoggerFactory.getLogger(MyFxController.class);

	protected static Map<String,Integer> instances = Collections.synchronizedMap(new HashMap<String,Integer>());
	protected Parent root = null;
	protected Stage stg = null;
	protected Initializable ownerctr = null;
	protected int instanceNo = 0;
	
	public MyFxController(){
		String className = this.getClass().getName();
		instanceNo = getNextInstanceNo();
		instances.put(className, (int)instanceNo);
	}

	/**
	 * Returns null when the FXML cannot be read. The controller named in the FXML must be a
	 * MyFxController subclass, or the cast throws.
	 */
	public static MyFxController create(URL fxml, Stage stg, Initializable ownerctr){
		MyFxController ctr = null;
		Parent root = null;

		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(fxml);
		loader.setBuilderFactory(new JavaFXBuilderFactory());
		try (InputStream in = fxml.openStream()) {
			root = (Parent) loader.load(in);
		} catch (IOException e) {
			log.error("MyFxController create failed.",e);
		}

		if(root != null){
			ctr = (MyFxController)loader.getController();
			ctr.setRoot(root);
			ctr.setStage(stg);
			ctr.setOwnerController(ownerctr);
		}else{
			log.warn("create : Parent is empty(null)");
		}
		return ctr;
	}

	public Parent getRoot(){ return root; }
	public void setRoot(Parent prt){ root = prt; }
	public Stage getStage(){ return stg; }
	public void setStage(Stage stg){ this.stg = stg; }
	public Initializable getOwnerController(){ return ownerctr; }
	public void setOwnerController(Initializable ctr){ ownerctr = ctr; }
	public int getInstanceNo(){ return instanceNo; }
	
	@Override public abstract void initialize(URL location, ResourceBundle resources);
	public abstract void afterInit();
	
	/**
	 * The map holds at most one entry per class name, so the loop finds that class's last number,
	 * or 0 when there is none; the first instance gets 1, the next 2.
	 */
	protected int getNextInstanceNo(){
		int n = 0;
		for(Map.Entry<String,Integer> et : instances.entrySet()){
			if(et.getKey().equals(this.getClass().getName())){
				int tmp = (int)et.getValue();
				if(tmp > n) n = tmp;
			}
		}
		return n + 1;
	}
	
	/**
	 * Returns the highest number handed out so far for this class, which counts instances created,
	 * not those still in use.
	 */
	public int getInstanceCnt(){
		int n = 0;
		for(Map.Entry<String,Integer> et : instances.entrySet()){
			if(et.getKey().equals(this.getClass().getName())) n = et.getValue();
		}
		return n;
	}
}
