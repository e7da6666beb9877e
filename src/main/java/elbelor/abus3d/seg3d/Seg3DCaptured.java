/*
 * Holds one captured segment image together with its name, comments, capture origin and an
 * inserted flag, and converts it to and from a JSON object. toJson writes five properties,
 * encoding the image as a string through ImgProc. fromJson reads the same keys back and leaves any
 * field whose key is absent unchanged. The report maker checks the inserted flag when choosing
 * which captures go into a report.
 */
package elbelor.abus3d.seg3d;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;

import elbelor.img.ImgProc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Seg3DCaptured {
  protected Logger log = LoggerFactory.getLogger(this.getClass()); 
  protected CaptureType type; 
  protected BufferedImage captured;
  protected String name; 
  protected String comments; 
  /**
   * New captures start out not inserted, so they stay out of reports until this flag is set.
   */
  protected boolean inserted = false; 
  public enum CaptureType {
    automatic, userappended; 
  }

  public CaptureType getType() {
    return type;
  }

  public void setType(CaptureType type) {
    this.type = type;
  }

  public BufferedImage getCaptured() {
    return captured;
  }

  public void setCaptured(BufferedImage captured) {
    this.captured = captured;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getComments() {
    return comments;
  }

  public void setComments(String comments) {
    this.comments = comments;
  }

  public boolean isInserted() {
    return inserted;
  }

  public void setInserted(boolean inserted) {
    this.inserted = inserted;
  }
  
  public JsonObject toJson() {
    JsonObject  object = new JsonObject();
    object.addProperty("Name", getName());
    // The type is written by its enum name, so a capture needs a type before it is serialized;
    // fromJson maps the name back through valueOf.
    object.addProperty("Type", getType().toString());
    object.addProperty("Captured", ImgProc.bi2str(getCaptured()));
    object.addProperty("Comments", getComments());
    object.addProperty("Inserted", isInserted());
    return object; 
  }
  
  /**
   * Returns false only for a null object and true for every other input, though a malformed value
   * under a present key throws instead.
   */
  public boolean fromJson(JsonObject data) {
    if(data == null) {
      log.trace("Seg3DCaptured fromJson : JsonObject is null");
      return false;
    }
    
    if(data.has("Name"))
      setName(data.get("Name").isJsonNull() ? null : data.get("Name").getAsString());
    
    if(data.has("Type")) {
      // Quote characters are removed so that a quoted name still matches; a name other than
      // automatic or userappended makes valueOf throw IllegalArgumentException.
      CaptureType capturetype = CaptureType.valueOf(data.get("Type").getAsString().replace("\"", ""));
      setType(capturetype);
    }
    
    if(data.has("Captured")) {
      String biData = data.get("Captured").getAsString();
      // One leading and one trailing quote are stripped before decoding, which covers image
      // strings that were stored with their JSON quotes.
      if(biData.startsWith("\"")) biData = biData.substring(1);
      if(biData.endsWith("\"")) biData = biData.substring(0,biData.length() - 1);
      BufferedImage bi = ImgProc.str2bi(biData);
      setCaptured(bi);
    }
    
    if(data.has("Comments"))
      setComments(data.get("Comments").isJsonNull() ? null : data.get("Comments").getAsString());
    
    if(data.has("Inserted"))
      setInserted(data.get("Inserted").getAsBoolean());
    return true; 
  }
}
