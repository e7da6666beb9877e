/*
 * Row model for the 3D mass table, extending the MassBaseModel lesion fields with a segmentation
 * key, a segment ID held as a string property, an inserted flag and an observable list of captured
 * images. Every constructor goes through the protected set, which stores the three own fields and
 * then forwards the rest to super.set with 0.0 as the last argument. Models sort by segment ID and
 * are equal when they have the same SegKey instance and segment ID. toJson writes the base fields
 * via saveJson and then adds SegKey, Inserted and Captureds; fromJson reads them back and replaces
 * the capture list.
 */
package elbelor.abus3d.seg3d;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.EnumSet;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import elbelor.cmn.Enums;
import elbelor.cmn.IJsonArchive;
import elbelor.cmn.SegKey;
import elbelor.rpt.MassBaseModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * *{@code Abus3D Table의 머리글를 표현하는 모델}*
 * 
 */
public class Mass3DModel extends MassBaseModel implements Comparable<Mass3DModel>, IJsonArchive {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	//
	// empty일 때의 default 값 !!!
	//

	protected StringProperty SegID = new SimpleStringProperty("");
	protected SegKey key = SegKey.EMPTY;
	/**
	 * The capture list is populated only through addCapture and fromJson; constructors and set
	 * never copy it.
	 */
	protected ObservableList<Seg3DCaptured> captureds = FXCollections.observableArrayList();
	protected boolean inserted = false;

	public Mass3DModel(
			SegKey key,
			int segID,
			boolean inserted,

			Enums.AnatomicalPlane anatomicalPlane,
			String rawsize,
			String size,
			Enums.Nature nature,
			String rawposition,
			String position,
			Enums.Category modifiableCategory,

			Enums.Category category,
			Enums.EchoPattern echo_pattern,
			Enums.Shape shape,
			Enums.Orientation orientation,
			Enums.Margin margin,

			Enums.LesionBoundary lesion_boundary,
			Enums.AcousticPosterior acoustic_posterior,
			EnumSet<Enums.SurroundingTissue> surrounding_tissue_flags,
			Enums.Calcification calcifications,
			Enums.LymphNode lymph_nodes,
			Enums.Vascularity vascularity,

			String comment)
	{
		set(key, segID, inserted, anatomicalPlane, rawsize, size, nature, rawposition, position, modifiableCategory, category, echo_pattern, shape, orientation, margin, lesion_boundary, acoustic_posterior, surrounding_tissue_flags, calcifications, lymph_nodes, vascularity, comment);

	}

	/**
	 * Copies values through the source's getters, but the _B check flags and the capture list are
	 * not carried over; the new model starts with an empty capture list.
	 */
	public Mass3DModel(Mass3DModel model) {
		this(model.getSegKey(),
				model.getSegID(),
				model.isInserted(),

				model.getAnatomicalPlane(),
				model.getRawSize().get(),
				model.getSizeAsMm_UserDefined().get(),
				model.getNature(),
				model.getRawPosition().get(),
				model.getPosition().get(),
				model.getModifiableCategory(),

				model.getCategory(),
				model.getEchoPattern(),
				model.getShape(),
				model.getOrientation(),
				model.getMargin(),

				model.getLesionBoundary(),
				model.getAcousticPosterior(),
				model.getSurroundingTissueFlags(),
				model.getCalcifications(),
				model.getLymphNodes(),
				model.getVascularity(),

				model.getSegmentComment());
	}

	/**
	 * The defaults are an empty key, ID 0, not inserted, AXIAL plane, MASS, C0 for both
	 * categories, null surrounding-tissue flags and EMPTY for the other enums.
	 */
	public Mass3DModel() {
		this(SegKey.EMPTY, 0, false,
				Enums.AnatomicalPlane.AXIAL,
				"",
				"",
				Enums.Nature.MASS,
				"",
				"",
				Enums.Category.C0,

				Enums.Category.C0,
				Enums.EchoPattern.EMPTY,
				Enums.Shape.EMPTY,
				Enums.Orientation.EMPTY,
				Enums.Margin.EMPTY,

				Enums.LesionBoundary.EMPTY,
				Enums.AcousticPosterior.EMPTY,
				null,
				Enums.Calcification.EMPTY,
				Enums.LymphNode.EMPTY,
				Enums.Vascularity.EMPTY,
				"");
	}

	public int getSegID() {
		// A blank ID returns 0; any other text goes to Integer.parseInt, so non-numeric text
		// stored through setSegID(String) throws NumberFormatException here.
		if (SegID.get().isBlank()) {
			return 0;
		}

		return Integer.parseInt(SegID.get());
	}

	public void setSegID(int segID) {
		SegID.set(Integer.toString(segID));
	}

	public void setSegID(String segID) {
		// Null or blank input is ignored and the previous ID is kept.
		if (segID == null || segID.isBlank()) {
			return;
		}
		SegID.set(segID);
	}

	public String getSegIDString() {
		return SegID.get();
	}

	public SegKey getSegKey() {
		return key;
	}

	public void setSegKey(SegKey key) {
		this.key = key;
	}

	public ObservableList<Seg3DCaptured> getCaptured() {
		return captureds;
	}

	public boolean isInserted() {
		return inserted;
	}

	public void setInserted(boolean inserted) {
		this.inserted = inserted;
	}

	protected void set(
			SegKey key,
			int segID,
			boolean inserted,

			Enums.AnatomicalPlane anatomicalPlane,
			String rawsize,
			String size,
			Enums.Nature nature,
			String rawposition,
			String position,
			Enums.Category modifiableCategory,

			Enums.Category category,
			Enums.EchoPattern echo_pattern,
			Enums.Shape shape,
			Enums.Orientation orientation,
			Enums.Margin margin,

			Enums.LesionBoundary lesion_boundary,
			Enums.AcousticPosterior acoustic_posterior,
			EnumSet<Enums.SurroundingTissue> surrounding_tissue_flags,
			Enums.Calcification calcifications,
			Enums.LymphNode lymph_nodes,
			Enums.Vascularity vascularity,

			String comment)
	{
		// The own fields are set before the base fields, and the base size field receives the
		// user-defined size value passed in.
		setSegID(segID);
		setSegKey(key);
		setInserted(inserted);
		super.set(anatomicalPlane, rawsize, size, nature, rawposition, position, modifiableCategory,
				category, echo_pattern, shape, orientation, margin, lesion_boundary, acoustic_posterior, surrounding_tissue_flags,
				calcifications, lymph_nodes, vascularity, comment, 0.0);

	}

	/**
	 * The ten _B check flags are copied only when bCopyChecked is true; captures are never copied.
	 */
	public void set(Mass3DModel model, boolean bCopyChecked) {
		set(model.getSegKey(),
				model.getSegID(),
				model.isInserted(),

				model.getAnatomicalPlane(),
				model.getRawSize().get(),
				model.getSizeAsMm_UserDefined().get(),
				model.getNature(),
				model.getRawPosition().get(),
				model.getPosition().get(),
				model.getModifiableCategory(),

				model.getCategory(),
				model.getEchoPattern(),
				model.getShape(),
				model.getOrientation(),
				model.getMargin(),

				model.getLesionBoundary(),
				model.getAcousticPosterior(),
				model.getSurroundingTissueFlags(),
				model.getCalcifications(),
				model.getLymphNodes(),
				model.getVascularity(),
				model.getSegmentComment());

		if (bCopyChecked) {
			this.setEcho_pattern_B(model.getEcho_pattern_B());
			this.setShape_B(model.getShape_B());
			this.setOrientation_B(model.getOrientation_B());
			this.setMargin_B(model.getMargin_B());
			this.setLesion_boundary_B(model.getLesion_boundary_B());
			this.setCalcifications_B(model.getCalcifications_B());
			this.setAcoustic_posterior_B(model.getAcoustic_posterior_B());
			this.setSurrounding_tissue_B(model.getSurrounding_tissue_B());
			this.setLymph_nodes_B(model.getLymph_nodes_B());
			this.setVascularity_B(model.getVascularity_B());
		}
	}

	@Override
	public int compareTo(Mass3DModel other) {
		// Orders by ascending ID, e.g. ID 3 against ID 7 gives -4, so 3 sorts first.
		return this.getSegID() - other.getSegID();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj instanceof Mass3DModel model) {
			// Keys are compared by reference, so two distinct SegKey objects make the models
			// unequal even when the IDs match.
			if (getSegKey() != model.getSegKey()) {
				return false;
			}

			return getSegID() == model.getSegID();
		}

		return false;
	}

	/**
	 * Keeps the key, ID, inserted flag, raw and user sizes, positions and comment. It resets the
	 * modifiable category to C3, the category to C0 and the descriptors to EMPTY, and clears all
	 * ten _B flags.
	 */
	public void setDefault() {
		set(getSegKey(), getSegID(), inserted, Enums.AnatomicalPlane.AXIAL, RawSize.get(), Size.get(), Enums.Nature.MASS, RawPosition.get(), Position.get(), Enums.Category.C3,
				Enums.Category.C0, Enums.EchoPattern.EMPTY, Enums.Shape.EMPTY, Enums.Orientation.EMPTY, Enums.Margin.EMPTY, Enums.LesionBoundary.EMPTY, Enums.AcousticPosterior.EMPTY, null, Enums.Calcification.EMPTY, Enums.LymphNode.EMPTY,
				Enums.Vascularity.EMPTY, getSegmentComment());

		Echo_pattern_B.set(false);
		Shape_B.set(false);
		Orientation_B.set(false);
		Margin_B.set(false);
		Lesion_boundary_B.set(false);
		Calcifications_B.set(false);
		Acoustic_posterior_B.set(false);
		Surrounding_tissue_B.set(false);
		Lymph_nodes_B.set(false);
		Vascularity_B.set(false);
	}

	/**
	 * Appends without checking name or type, so repeated calls add duplicate entries.
	 */
	public void addCapture(String name, BufferedImage bi, Seg3DCaptured.CaptureType type) {
		Seg3DCaptured cap = new Seg3DCaptured();
		cap.setCaptured(bi);
		cap.setType(type);
		cap.setName(name);
		captureds.add(cap);
	}

	public void clearCapture(Seg3DCaptured.CaptureType type) {
		// Removes every capture of the given type and leaves other types untouched.
		captureds.removeIf(x -> {
			return x.getType() == type;
		});
	}

	@Override
	public JsonObject toJson() {
		JsonObject object = new JsonObject();

		this.saveJson(object);

		object.addProperty("SegKey", this.getSegKey().toString());
		object.addProperty("Inserted", this.isInserted());

		JsonArray array = new JsonArray();
		for (int n = 0; n < captureds.size(); n++) {
			Seg3DCaptured cap = captureds.get(n);
			JsonObject capobj = cap.toJson();
			// A capture whose toJson returns null is left out of the array.
			if (capobj != null) {
				array.add(capobj);
			}
		}

		object.add("Captureds", array);

		return object;
	}

	@Override
	public boolean fromJson(JsonObject data) {
		if (data == null) {
			log.trace("Mass3DModel fromJson : JsonObject is null");
			return false;
		}

		// Returns false before touching the key, flag or captures if the base fields fail to load.
		if (this.loadJson(data) == false) {
			return false;
		}

		if (data.has("SegKey")) {
			// Quote characters are stripped before SegKey.str2key parses the value. A missing key
			// leaves the current value unchanged.
			this.setSegKey(SegKey.str2key(data.get("SegKey").getAsString().replace("\"", "")));
		}

		if (data.has("Inserted")) {
			this.setInserted(data.get("Inserted").getAsBoolean());
		}

		// The list is cleared even when the data has no Captureds entry, so loading such data
		// leaves the model with no captures.
		captureds.clear();
		if (data.has("Captureds")) {
			JsonArray array = data.get("Captureds").getAsJsonArray();
			for (int n = 0; n < array.size(); n++) {
				Seg3DCaptured cap = new Seg3DCaptured();
				cap.fromJson(array.get(n).getAsJsonObject());
				captureds.add(cap);
			}
		}

		return true;
	}

}
