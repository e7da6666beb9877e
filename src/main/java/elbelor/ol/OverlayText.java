/*
 * Keeps, per modality name, an ordered list of overlay items for annotating image viewports,
 * seeded with built-in sets for Default, CT, MR and MPR. Editors read and change these lists in
 * place through getOverlays, and they reorder items among siblings that share a screen position.
 * getOverlayString turns a modality's list into one newline-joined string per position. The whole
 * map round-trips through JSON text or a file; each load first calls clear(), which reinstalls the
 * built-in sets, so loaded modalities replace those lists while built-in ones absent from the data
 * survive.
 */
package elbelor.ol;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Pos;

import elbelor.cmn.Viewport;
import elbelor.util.core.JsonUtil;
import elbelor.vm.ViewportMpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayText {
	/**
	 * Key of the fallback set; getOverlays returns it for a modality without its own entry, and
	 * getOverlayModalities lists it first.
	 */
	static final String DEFAULT="Default";
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Modality name to its item list. The lists are handed out live, so callers such as
	 * OverlayVBox add items to them directly, and list order is display order within each
	 * position.
	 */
	Map<String,List<OverlayItem>> overlayset=new HashMap<>();

	/**
	 * When false, getOverlayString returns an empty map, hiding the overlays without touching the
	 * stored sets.
	 */
	boolean bVisible=true;
	public boolean isbVisible() {return bVisible;}
	public void setbVisible(boolean bVisible) {this.bVisible = bVisible;}

    public static enum OverlayType
    {
    	Tag,
    	Key,
    	Text,
    }

 	public OverlayText()
 	{
 		setDefault();
 	}

 	/**
 	 * Empties the map and then restores the built-in sets, so fromJsonString, Load and fromJson
 	 * all start from the defaults.
 	 */
 	void clear()
 	{
 		overlayset.clear();
 		setDefault();
 	}

 	public boolean contains(String modality)
 	{
 		if(modality==null || modality.isBlank())return false;

 		return overlayset.containsKey(modality);
 	}
 	/**
 	 * Matches through OverlayItem.equals against the set stored for exactly this modality; the
 	 * Default fallback is not searched for unknown names.
 	 */
 	public boolean contains(String modality, OverlayItem itemFind)
 	{
 		if(modality==null || modality.isBlank())return false;
 		if(itemFind==null)return false;
 		if(!overlayset.containsKey(modality))return false;

 		List<OverlayItem> overlays= this.getOverlays(modality);
 		for(OverlayItem item:overlays)
 			if(itemFind.equals(item))return true;
 		return false;
 	}



 	/**
 	 * Each block asks defaultOverlays for a fresh list, so no two sets share a list instance and
 	 * editing CT cannot alter MR or Default. CT and MR add four orientation keys at the edge
 	 * centres, while MPR adds image size and anatomical marks instead.
 	 */
 	void setDefault()
 	{
 		{
 			List<OverlayItem> overlays=defaultOverlays();
 			overlayset.put(DEFAULT, overlays);
 		}
 		{
 			List<OverlayItem> overlays=defaultOverlays();
 			overlays.add(new OverlayItem("Orientation(Left)", OverlayType.Key, "Orientation(Left)", "","", Pos.CENTER_LEFT));
 			overlays.add(new OverlayItem("Orientation(Right)", OverlayType.Key, "Orientation(Right)", "","", Pos.CENTER_RIGHT));
 			overlays.add(new OverlayItem("Orientation(Top)", OverlayType.Key, "Orientation(Top)", "","", Pos.TOP_CENTER));
 			overlays.add(new OverlayItem("Orientation(Bottom)", OverlayType.Key, "Orientation(Bottom)", "","", Pos.BOTTOM_CENTER));
 			overlayset.put("CT", overlays);
 		}
 		{
 			List<OverlayItem> overlays=defaultOverlays();
 			overlays.add(new OverlayItem("Orientation(Left)", OverlayType.Key, "Orientation(Left)", "","", Pos.CENTER_LEFT));
 			overlays.add(new OverlayItem("Orientation(Right)", OverlayType.Key, "Orientation(Right)", "","", Pos.CENTER_RIGHT));
 			overlays.add(new OverlayItem("Orientation(Top)", OverlayType.Key, "Orientation(Top)", "","", Pos.TOP_CENTER));
 			overlays.add(new OverlayItem("Orientation(Bottom)", OverlayType.Key, "Orientation(Bottom)", "","", Pos.BOTTOM_CENTER));
 			overlayset.put("MR", overlays);
 		}
 		{
 			List<OverlayItem> overlays=defaultOverlays();
 			overlays.add(new OverlayItem("Image Size", OverlayType.Key, "Image Size", "Size : "," px", Pos.BOTTOM_RIGHT));

 			overlays.add(new OverlayItem("Anatomical Mark(Left)", OverlayType.Key, "Anatomical Mark(Left)", "","", Pos.CENTER_LEFT));
 			overlays.add(new OverlayItem("Anatomical Mark(Right)", OverlayType.Key, "Anatomical Mark(Right)", "","", Pos.CENTER_RIGHT));
 			overlays.add(new OverlayItem("Anatomical Mark(Top)", OverlayType.Key, "Anatomical Mark(Top)", "","", Pos.TOP_CENTER));
 			overlays.add(new OverlayItem("Anatomical Mark(Bottom)", OverlayType.Key, "Anatomical Mark(Bottom)", "","", Pos.BOTTOM_CENTER));

 			overlayset.put("MPR", overlays);
 		}
 	}

 	/**
 	 * Builds a new mutable list on each call, holding the common patient, study and display items
 	 * grouped by corner; setDefault appends modality-specific items to it.
 	 */
 	public List<OverlayItem> defaultOverlays()
 	{
		List<OverlayItem> overlays=new ArrayList<>();
		overlays.add(new OverlayItem("Series No", OverlayType.Key, "Series No", "Series : ", "",Pos.TOP_LEFT));
		overlays.add(new OverlayItem("Instance No", OverlayType.Key, "Instance No", "Instance : ", "",Pos.TOP_LEFT));

	 	overlays.add(new OverlayItem("Institution Name", OverlayType.Key, "Institution Name", "","",Pos.TOP_RIGHT));
		overlays.add(new OverlayItem("Manufacturer", OverlayType.Tag, "Manufacturer", "", "",Pos.TOP_RIGHT));
		overlays.add(new OverlayItem("Patient ID", OverlayType.Key, "Patient ID", "","",Pos.TOP_RIGHT));
		overlays.add(new OverlayItem("Patient Name", OverlayType.Key, "Patient Name", "", "",Pos.TOP_RIGHT));
		overlays.add(new OverlayItem("Patient Gender + Age", OverlayType.Key, "Patient Gender + Age", "", "",Pos.TOP_RIGHT));

		overlays.add(new OverlayItem("Mammo Position", OverlayType.Key, "Mammo Position", "","",Pos.BOTTOM_LEFT));
		overlays.add(new OverlayItem("Referring Physician Name", OverlayType.Key, "Referring Physician Name", "", "",Pos.BOTTOM_LEFT));
		overlays.add(new OverlayItem("Operators Name", OverlayType.Key, "Operators Name", "","",Pos.BOTTOM_LEFT));

		overlays.add(new OverlayItem("Series Description", OverlayType.Key, "Series Description", "", "",Pos.BOTTOM_LEFT));
		overlays.add(new OverlayItem("Study Date Time", OverlayType.Key, "Study Date Time", "","",Pos.BOTTOM_LEFT));
		overlays.add(new OverlayItem("StudyModality", OverlayType.Key, "Modality", "","",Pos.BOTTOM_LEFT));

		overlays.add(new OverlayItem("Brightness", OverlayType.Key, "Brightness", "Brightness : ", "%",Pos.BOTTOM_RIGHT));
		overlays.add(new OverlayItem("Contrast", OverlayType.Key, "Contrast", "Contrast : ","%", Pos.BOTTOM_RIGHT));
		overlays.add(new OverlayItem("Zoom Rate", OverlayType.Key, "Zoom Rate", "Zoom Rate : ","%", Pos.BOTTOM_RIGHT));
 		return overlays;
 	}

 	/**
 	 * Returns a snapshot of the keys. When Default exists, the other names are sorted and Default
 	 * is placed first, e.g. {MR, Default, CT} becomes [Default, CT, MR]; without Default, the
 	 * order is whatever the HashMap yields.
 	 */
 	public String[] getOverlayModalities()
 	{
 		List<String> keys=new ArrayList<>(overlayset.keySet());
 		if(keys.remove(DEFAULT)) {
 			Collections.sort(keys);
 			keys.addFirst(DEFAULT);
 		}

		return keys.toArray(new String[0]);

 	}

 	/**
 	 * Falls back to the Default list for a null or unknown modality, so edits made through the
 	 * returned list land in Default in that case.
 	 */
 	public List<OverlayItem> getOverlays(String modality)
 	{
 		if(overlayset.containsKey(modality))
 			return overlayset.get(modality);

 		return overlayset.get(DEFAULT);
 	}
  	/**
  	 * Stores the given list itself, replacing any existing set for that name.
  	 */
  	public void setOverlays(String modality,List<OverlayItem> overlays)
 	{
  	    overlayset.put(modality, overlays);
 	}
  	public void deleteOverlays(String modality)
 	{
  		overlayset.remove(modality);
 	}

  	/**
  	 * Removes only the first equal item; returning right after remove means the for-each loop
  	 * never advances over the modified list.
  	 */
  	public boolean deleteOverlay(String modality, OverlayItem item)
 	{
 		if(modality==null || modality.isBlank())return false;
 		if(item==null)return false;
 		if(!overlayset.containsKey(modality))return false;

 		List<OverlayItem> overlays= this.getOverlays(modality);
		for(OverlayItem iter:overlays)
		{
			if(iter.equals(item))
			{
				overlays.remove(iter);
				return true;
			}
		}
 		return false;
 	}


 	/**
 	 * Moves the item to the index of the nearest earlier item with the same position, shifting
 	 * that sibling and anything between down by one. Example: [A(TOP_LEFT), B(TOP_RIGHT),
 	 * C(TOP_LEFT)] with C gives prev 0 and find 2, and the list becomes [C, A, B].
 	 */
 	public boolean moveUpOverlay(String modality, OverlayItem item)
 	{
 		if(!overlayset.containsKey(modality))return false;

 		List<OverlayItem> overlays= this.getOverlays(modality);

 		int prev=-1;
 		int find=-1;
 		for (int n=0;n<overlays.size();n++) {
 			if(overlays.get(n).equals(item))
 			{
 				find=n;
 				break;
 			}
 			else if(overlays.get(n).position==item.position)
 			{
 				prev=n;
 			}
 		}
 		if(find==-1)return false;
 		if(prev==-1)return false;
 		assert(prev<find);
 		item=overlays.get(find);
 		overlays.remove(find);
 		overlays.add(prev, item);
 		return true;
  	}
 	/**
 	 * Moves the item just past the next later item with the same position. Example: [A(TOP_LEFT),
 	 * B(TOP_RIGHT), C(TOP_LEFT)] with A gives find 0 and next 2; removing A shifts C to index 1,
 	 * so inserting at 2 yields [B, C, A].
 	 */
 	public boolean moveDownOverlay(String modality, OverlayItem item)
 	{
 		if(!overlayset.containsKey(modality))return false;

 		List<OverlayItem> overlays= this.getOverlays(modality);

 		int next=-1;
 		int find=-1;
 		for (int n=0;n<overlays.size();n++) {
 			if(find!=-1 && overlays.get(n).position==item.position) {
 				next=n;
 				break;
 			}
 			else if(overlays.get(n).equals(item))
 			{
 				find=n;
 			}
 		}
 		if(find==-1)return false;
 		if(next==-1)return false;

 		assert(find<next);

 		item=overlays.get(find);
 		overlays.remove(find);
 		overlays.add(next, item);
 		return true;
 	}

 	/**
 	 * Runs the same scan as moveUpOverlay without changing the list.
 	 */
 	public boolean CanMoveUpOverlay(String modality, OverlayItem item)
 	{
 		if(!overlayset.containsKey(modality))return false;

 		List<OverlayItem> overlays= this.getOverlays(modality);

 		int prev=-1;
 		int find=-1;
 		for (int n=0;n<overlays.size();n++) {
 			if(overlays.get(n).equals(item))
 			{
 				find=n;
 				break;
 			}
 			else if(overlays.get(n).position==item.position)
 			{
 				prev=n;
 			}
 		}
 		if(find==-1)return false;
 		if(prev==-1)return false;
 		assert(prev<find);
 		return true;
  	}
 	/**
 	 * Runs the same scan as moveDownOverlay without changing the list.
 	 */
 	public boolean CanMoveDownOverlay(String modality, OverlayItem item)
 	{
 		if(!overlayset.containsKey(modality))return false;

 		List<OverlayItem> overlays= this.getOverlays(modality);

 		int next=-1;
 		int find=-1;
 		for (int n=0;n<overlays.size();n++) {
 			if(find!=-1 && overlays.get(n).position==item.position) {
 				next=n;
 				break;
 			}
 			else if(overlays.get(n).equals(item))
 			{
 				find=n;
 			}
 		}
 		if(find==-1)return false;
 		if(next==-1)return false;

 		assert(find<next);
 		return true;
 	}

 	/**
 	 * Groups each item's rendered text by its position name, keeping list order within a group.
 	 * Example: two TOP_LEFT items rendering "Series : 3" and "Instance : 12" give TOP_LEFT ->
 	 * "Series : 3\r\nInstance : 12". Null or blank renderings are skipped, so a position with
 	 * nothing to show has no key.
 	 */
 	public Map<String, String> getOverlayString(String modality, Viewport vp,ViewportMpr.MPRPLANE plane)
    {
    	Map<String,String> result=new HashMap<>();
    	if(!isbVisible())return result;
 		List<OverlayItem> overlays=getOverlays(modality);
 		for(OverlayItem overlay:overlays)
 		{
 			String overlayText=overlay.getOverlayString(vp,plane);
 			if(overlayText==null || overlayText.isBlank())continue;

 			String strPos=overlay.getPosition().toString();
 			if(result.containsKey(strPos)) {
 				String resulttext=result.get(strPos);
 				if(!resulttext.isBlank()) {
 					resulttext+= "\r\n"+overlayText;
 					result.put(strPos, resulttext);
 				}
 			}
 			else
 				result.put(strPos, overlayText);
 		}
    	return result;

    }

 	public String toJsonString()
 	{
		Gson gson = JsonUtil.createGson();
		JsonObject jsonObj = toJson();
		if(jsonObj.isJsonNull())
		{
			setDefault();
			jsonObj = toJson();
			if(jsonObj.isJsonNull()) {
				log.trace("OverlayText.toJsonString : data is empty." );
				return "";
			}
		}

		return gson.toJson(jsonObj);
 	}

 	/**
 	 * Resets to the built-in sets first, so a blank or unparsable string leaves the defaults in
 	 * place and returns false. Text that parses to something other than an object fails the cast
 	 * and is handled like a parse error.
 	 */
 	public boolean fromJsonString(String jsonData)
 	{
 		clear();
 		if(jsonData==null || jsonData.isBlank()) {
 			log.trace("OverlayText.fromJsonString : data is null or empty." );
 			return false;
 		}

		JsonObject jsonobject=null;

 		try {

 			jsonobject = (JsonObject)JsonParser.parseString(jsonData);
 		}
 		catch(Exception e) {
 			log.trace("response  is not JSON format : {}",e.getMessage(),e);
		}

 		if(jsonobject==null || jsonobject.isJsonNull()) {
			log.warn("OverlayText.fromJsonString : String is not JSON format");
		}

		return fromJson(jsonobject);
 	}

	/**
	 * Creates missing parent folders and deletes an existing file before writing; a deletion or
	 * write error is logged and returns false.
	 */
	public boolean Save(String jsonfile)
	{
		if(jsonfile==null || jsonfile.isBlank()) {
			log.trace("OverlayText.Save : path is null or empty." );
			return false;
		}

		Gson gson =JsonUtil.createGson();

		JsonObject jsonObj=toJson();
		if(jsonObj.isJsonNull())
		{
			log.trace("OverlayText.Save : data is empty." );
			return false;
		}
		String strJson = gson.toJson(jsonObj);

		File fileJson=new File(jsonfile);

		File parentDir=fileJson.getParentFile();
		if(parentDir!=null && !parentDir.exists())
			parentDir.mkdirs();
		if(fileJson.exists())
		{
			try {
				Files.delete(Paths.get(fileJson.getPath()));
			} catch (IOException e) {
	            log.trace("Seg3DSet.Save : {}", e.getMessage(),e );
				return false;
			}

		}

		try(PrintWriter out = new PrintWriter(new FileWriter (jsonfile));)
		{

		    out.write(strJson);
		}
		catch(Exception e)
		{
            log.trace("Seg3DSet.Save : {}", e.getMessage(),e );
			return false;
		}

		return true;
	}

	/**
	 * A missing file or bad JSON leaves only the built-in sets and returns false; otherwise the
	 * file's sets are laid over the built-in ones.
	 */
	public boolean Load(String jsonfile)
	{
		clear();

		if(jsonfile==null || jsonfile.isBlank()) {
			log.trace("Seg3DSet.Load : path is null or empty." );
			return false;
		}

		JsonObject jsonobject=null;
		try {
			String textJson=Files.readString(Paths.get(jsonfile));
			jsonobject = (JsonObject)JsonParser.parseString(textJson);
		} catch (Exception e) {
            log.trace("Seg3DSet.Load : {}", e.getMessage(),e );
            setDefault();
            return false;
		}
		if(jsonobject==null || jsonobject.isJsonNull()) {
			log.warn("OverlayText.Load :  Loaded string is not JSON format");
			return false;
		}
		return fromJson(jsonobject);

	}
 	/**
 	 * Produces {"OverlaySets": [{"Modality": name, "items": [...]}]} with one entry per map key in
 	 * HashMap order, each item written by OverlayItem.toJson.
 	 */
 	JsonObject toJson()
 	{
		JsonObject object = new JsonObject();

		JsonArray array=new JsonArray();

		for (Map.Entry<String, List<OverlayItem>> entry : overlayset.entrySet())
		{
			JsonObject objOverlayset=new JsonObject();
			objOverlayset.addProperty("Modality", entry.getKey());

			JsonArray objOverlayitems = new JsonArray();
			for(OverlayItem item:entry.getValue())
				objOverlayitems.add(item.toJson());
			objOverlayset.add("items", objOverlayitems);
			array.add(objOverlayset);
		}
		object.add("OverlaySets", array);
		return object;
 	}

 	/**
 	 * Reads the layout that toJson writes. Entries that are not objects are skipped, an entry
 	 * without Modality is named from its index (the fourth becomes "Unknown 03"), and items
 	 * rejected by OverlayItem.fromJson are dropped. Any non-null object returns true, even one
 	 * with no usable sets.
 	 */
 	boolean fromJson(JsonObject data)
 	{
 		clear();

 		if(data==null)
 		{
 			log.trace("OverlayText fromJson : JsonObject is null");
 			return false;
 		}

		if(data.has("OverlaySets"))
		{
			JsonArray array=data.get("OverlaySets").getAsJsonArray();
			for(int n=0;n<array.size();n++)
			{
				JsonObject objOverlayset=null;
				try {
					objOverlayset=array.get(n).getAsJsonObject();
				}
				catch(Exception e){continue;}

				String itemmodality=String.format("Unknown %02d", n);

				List<OverlayItem> items=new ArrayList<>();

				if(objOverlayset.has("Modality")) {
					itemmodality=objOverlayset.get("Modality").getAsString();
				}

				if(objOverlayset.has("items")) {
					JsonArray itemDatas=objOverlayset.get("items").getAsJsonArray();
					for(int m=0;m<itemDatas.size();m++)
					{
						OverlayItem item=new OverlayItem();
						JsonObject itemData;
						try {
							itemData=itemDatas.get(m).getAsJsonObject();
						}
						catch(Exception e) {
							continue;
						}

						if(item.fromJson(itemData))
						{
							items.add(item);
						}
					}
				}
				// An entry with no usable items does not overwrite, so the built-in set of that
				// name survives.
				if(!items.isEmpty())
					this.setOverlays(itemmodality, items);
			}

		}

		return true;
 	}
}
