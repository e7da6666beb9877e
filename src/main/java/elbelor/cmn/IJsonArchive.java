package elbelor.cmn;

import com.google.gson.JsonObject;

/**
 * A model that writes itself into, and reads itself back from, a JSON object.
 */
public interface IJsonArchive {
	/**
	 * Releases what the model holds; no checked exception.
	 */
	void close();

	/**
	 * Adds the model's properties to the given object. False when nothing was written.
	 */
	boolean saveJson(JsonObject obj);

	/**
	 * Sets the model from the given object. False when nothing was read.
	 */
	boolean loadJson(JsonObject obj);

	/**
	 * A new object filled by saveJson.
	 */
	default JsonObject toJson() {
		JsonObject obj = new JsonObject();
		saveJson(obj);
		return obj;
	}

	default boolean fromJson(JsonObject obj) {
		return loadJson(obj);
	}
}
