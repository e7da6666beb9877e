/*
 * Holds the descriptors of one mass finding as JavaFX properties and archives them to and from a
 * Gson JsonObject. The descriptors are plane, nature, size and position text (each kept as a raw
 * and an edited string), a modifiable and a plain category, ten descriptor enums, a
 * surrounding-tissue flag set, a comment, a malignancy value and per-descriptor column flags.
 * Every constructor, set(MassBaseModel) and both loaders route through the protected set(...),
 * which fills the fields in a fixed order. In that order setMalignancy can replace the category
 * with C3, and a category parsed from the position text can replace the modifiable category. The
 * tissue set keeps an EMPTY placeholder only when it holds no other flag, and its getter and
 * setter restore that rule in place on the stored set. The column flags are read back by loadJson
 * but are never touched by set(...).
 */
package elbelor.rpt;

import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import elbelor.cmn.Enums;
import elbelor.cmn.IJsonArchive;
import elbelor.etc.Pair;
import elbelor.ocr.OCRParsingUtil;
import elbelor.util.core.NumberUtil;

import static elbelor.cmn.Enums.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mass base
 */
public class MassBaseModel implements IJsonArchive
{
	/**
	 * Built from the runtime class, so a subclass logs under its own name.
	 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());


	/**
	 * Size and position are each kept twice, as a raw and an edited string, and saved under
	 * separate keys; the loaders fill a missing or unreadable raw value from the edited one.
	 */
	protected StringProperty RawSize = new SimpleStringProperty("");
	protected StringProperty RawPosition = new SimpleStringProperty("");
	protected StringProperty Size = new SimpleStringProperty("");
	protected StringProperty Position = new SimpleStringProperty("");

	/**
	 * Column flags are saved under the ...ColumnCheck keys and default to true; the loaders also
	 * fall back to true for any key they cannot read.
	 */
	protected BooleanProperty Echo_pattern_B = new SimpleBooleanProperty(true);
	protected BooleanProperty Shape_B = new SimpleBooleanProperty(true);
	protected BooleanProperty Orientation_B = new SimpleBooleanProperty(true);
	protected BooleanProperty Margin_B = new SimpleBooleanProperty(true);
	protected BooleanProperty Lesion_boundary_B = new SimpleBooleanProperty(true);
	protected BooleanProperty Acoustic_posterior_B = new SimpleBooleanProperty(true);
	protected BooleanProperty Surrounding_tissue_B = new SimpleBooleanProperty(true);
	protected BooleanProperty Calcifications_B = new SimpleBooleanProperty(true);
	protected BooleanProperty Lymph_nodes_B = new SimpleBooleanProperty(true);
	protected BooleanProperty Vascularity_B = new SimpleBooleanProperty(true);
	/**
	 * These two start false, and saveJson writes neither of them.
	 */
	protected BooleanProperty SAArea_B = new SimpleBooleanProperty(false);
	protected BooleanProperty AXArea_B = new SimpleBooleanProperty(false);

	/**
	 * Checked is neither written by saveJson nor read by the loaders, so a load leaves it at
	 * whatever value it already had.
	 */
	protected BooleanProperty Checked = new SimpleBooleanProperty(false);

	protected StringProperty SegmentComment = new SimpleStringProperty("");

	
	/**
	 * These defaults match the no-argument constructor; the ...Property getters hand out these
	 * same objects so views can bind to them.
	 */
	protected ObjectProperty<AnatomicalPlane> AnatomicalPlane_2 = new SimpleObjectProperty<>(AnatomicalPlane.AXIAL);	
	protected ObjectProperty<Nature> Nature_2 = new SimpleObjectProperty<>(Nature.MASS);


	protected ObjectProperty<EchoPattern> EchoPattern_2 = new SimpleObjectProperty<>(EchoPattern.EMPTY);
	protected ObjectProperty<Shape> Shape_2 = new SimpleObjectProperty<>(Shape.EMPTY);
	protected ObjectProperty<Orientation> Orientation_2 = new SimpleObjectProperty<>(Orientation.EMPTY);
	protected ObjectProperty<Margin> Margin_2 = new SimpleObjectProperty<>(Margin.EMPTY);
	protected ObjectProperty<LesionBoundary> LesionBoundary_2 = new SimpleObjectProperty<>(LesionBoundary.EMPTY);
	protected ObjectProperty<AcousticPosterior> AcousticPosterior_2 = new SimpleObjectProperty<>(AcousticPosterior.EMPTY);
	/**
	 * Starts empty without the EMPTY placeholder; the first getSurroundingTissueFlags call adds
	 * it.
	 */
	protected ObjectProperty<EnumSet<SurroundingTissue>> SurroundingTissue_flags = new SimpleObjectProperty<>(EnumSet.noneOf(SurroundingTissue.class));;
	protected ObjectProperty<Calcification> Calcifications = new SimpleObjectProperty<>(Calcification.EMPTY);
	protected ObjectProperty<LymphNode> LymphNodes = new SimpleObjectProperty<>(LymphNode.EMPTY);
	protected ObjectProperty<Vascularity> Vascularity_2 = new SimpleObjectProperty<>(Vascularity.EMPTY);

	/**
	 * getMergedCategory prints ModifiableCategory first and Category_2 in parentheses; only
	 * ModifiableCategory can be overridden by the position parse in set(...).
	 */
	protected ObjectProperty<Category> ModifiableCategory = new SimpleObjectProperty<>(Category.C0);
	protected ObjectProperty<Category> Category_2 = new SimpleObjectProperty<>(Category.C0);

	
	/**
	 * A plain double, not a property, so nothing can listen to it; storing 0.0 through
	 * setMalignancy also rewrites Category_2.
	 */
	private double malignancy = 0;


	/**
	 * All field assignment happens in set(...), so its ordering rules apply to construction as
	 * well.
	 */
	public MassBaseModel(AnatomicalPlane anatomicalPlane, String rawsize, String size, Nature nature, String rawposition, String position, Category modifiableCategory, Category category,
			EchoPattern echo_pattern, Shape shape, Orientation orientation, Margin margin, LesionBoundary lesion_boundary, AcousticPosterior acoustic_posterior, 
			EnumSet<SurroundingTissue> surrounding_tissue_flags, Calcification calcifications, LymphNode lymph_nodes, Vascularity vascularity, String comment, double malignancy)
	{		
		set(anatomicalPlane, rawsize, size, nature, rawposition, position, modifiableCategory, category, echo_pattern, shape, orientation, margin, lesion_boundary,
				acoustic_posterior, surrounding_tissue_flags, calcifications, lymph_nodes, vascularity, comment, malignancy);
	}


	/**
	 * The column flags and Checked are not copied, so the new model starts with their defaults.
	 * getSurroundingTissueFlags normalises the source's set in place and passes that same EnumSet
	 * on; setSurroundingTissueFlags stores it without copying, so both models share one set.
	 */
	public MassBaseModel(MassBaseModel model)
	{
		this(model.getAnatomicalPlane(), model.getRawSize().get(), model.getSizeAsMm_UserDefined().get(), model.getNature(), model.getRawPosition().get(), model.getPosition().get(), model.getModifiableCategory(), model.getCategory(), 
				model.getEchoPattern(), model.getShape(), model.getOrientation(), model.getMargin(), model.getLesionBoundary(), model.getAcousticPosterior(), 
				model.getSurroundingTissueFlags(), model.getCalcifications(), model.getLymphNodes(), model.getVascularity(), model.getSegmentComment(), model.getMalignancy().doubleValue());
	}


	/**
	 * The null tissue set becomes an empty set. Because malignancy is 0.0, set(...) ends with
	 * category C3, not the C0 passed here.
	 */
	public MassBaseModel()
	{
		this(AnatomicalPlane.AXIAL, "", "", Nature.MASS, "", "", Category.C0, Category.C0, EchoPattern.EMPTY, Shape.EMPTY, Orientation.EMPTY, Margin.EMPTY,
				LesionBoundary.EMPTY, AcousticPosterior.EMPTY, null, Calcification.EMPTY, LymphNode.EMPTY, Vascularity.EMPTY, "", 0.0);
	}


	/**
	 * Order matters here. setMalignancy must follow setCategory, and the position parse must
	 * follow setModifiableCategory, because each later step can overwrite the earlier one.
	 */
	protected void set(AnatomicalPlane anatomicalPlane, String rawsize, String size, Nature nature, String rawposition, String position, Category modifiableCategory, Category category,
			EchoPattern echo_pattern, Shape shape, Orientation orientation, Margin margin, LesionBoundary lesion_boundary, AcousticPosterior acoustic_posterior, 
			EnumSet<SurroundingTissue> surrounding_tissue_flag, Calcification calcifications, LymphNode lymph_nodes, Vascularity vascularity, String comment, double malignancy)
	{
		setAnatomicalPlane(anatomicalPlane);		
		// Writes the property directly because setSizeAsMm_UserDefined expects a StringProperty
		// rather than a String.
		getSizeAsMm_UserDefined().set(size);
		setRawSize(rawsize);
		
		setNature(nature);
		setRawPosition(rawposition);
		// The wrapper exists only to fit setPosition's StringProperty parameter; only its value is
		// copied into Position.
		setPosition(new SimpleStringProperty(position));

		setModifiableCategory(modifiableCategory);
		setCategory(category);
		setEchoPattern(echo_pattern);
		setShape(shape);
		setOrientation(orientation);
		setMargin(margin);
		setLesionBoundary(lesion_boundary);
		setAcousticPosterior(acoustic_posterior);
		setSurroundingTissueFlags(surrounding_tissue_flag);

		setCalcifications(calcifications);
		setLymphNodes(lymph_nodes);
		setVascularity(vascularity);
		setSegmentComment(comment);
		// Runs after setCategory. With 0.0 it replaces the category just stored: category C4 with
		// malignancy 0.0 ends as C3, while 0.2 keeps C4.
		setMalignancy(malignancy);
		
		// a category parsed from the position overrides the modifiable category
		Pair<String, Enums.Category> result = OCRParsingUtil.Position(position);
		// Only a non-C0 result replaces the modifiable category, so position text that yields C0
		// keeps the value passed in. OCRParsingUtil.Position must return a non-null pair here.
		if(result.getV() != Category.C0){
			setModifiableCategory(result.getV());
		}
	}
	
	
	
	/**
	 * Overwrites this model in place, so its own property objects and any bindings stay attached.
	 * Column flags and Checked keep their current values, and the tissue EnumSet instance becomes
	 * shared with the source.
	 */
	public void set(MassBaseModel model)
	{
		set(model.getAnatomicalPlane(), model.getRawSize().get(), model.getSizeAsMm_UserDefined().get(), model.getNature(), model.getRawPosition().get(), model.getPosition().get(), model.getModifiableCategory(), model.getCategory(), 
				model.getEchoPattern(), model.getShape(), model.getOrientation(), model.getMargin(), model.getLesionBoundary(), model.getAcousticPosterior(), 
				model.getSurroundingTissueFlags(), model.getCalcifications(), model.getLymphNodes(), model.getVascularity(), model.getSegmentComment(), model.getMalignancy().doubleValue());
	}
	
	
	/**
	 * Returns the live property, not a snapshot, so callers can bind to it or listen on it.
	 */
	public BooleanProperty getEcho_pattern_B()
	{
		return Echo_pattern_B;
	}


	/**
	 * Copies only the value, so the field keeps its property object and its listeners; a null
	 * argument throws.
	 */
	public void setEcho_pattern_B(BooleanProperty echo_pattern_B)
	{
		this.Echo_pattern_B.set(echo_pattern_B.get());
	}


	public BooleanProperty getShape_B()
	{
		return Shape_B;
	}


	public void setShape_B(BooleanProperty shape_B)
	{
		this.Shape_B.set(shape_B.get());
	}


	public BooleanProperty getOrientation_B()
	{
		return Orientation_B;
	}


	public void setOrientation_B(BooleanProperty orientation_B)
	{
		this.Orientation_B.set(orientation_B.get());
	}


	public BooleanProperty getMargin_B()
	{
		return Margin_B;
	}


	public void setMargin_B(BooleanProperty margin_B)
	{
		this.Margin_B.set(margin_B.get());
	}


	public BooleanProperty getLesion_boundary_B()
	{
		return Lesion_boundary_B;
	}


	public void setLesion_boundary_B(BooleanProperty lesion_boundary_B)
	{
		this.Lesion_boundary_B.set(lesion_boundary_B.get());
	}


	public BooleanProperty getAcoustic_posterior_B()
	{
		return Acoustic_posterior_B;
	}


	public void setAcoustic_posterior_B(BooleanProperty acoustic_posterior_B)
	{
		this.Acoustic_posterior_B.set(acoustic_posterior_B.get());
	}


	public BooleanProperty getSurrounding_tissue_B()
	{
		return Surrounding_tissue_B;
	}


	public void setSurrounding_tissue_B(BooleanProperty surrounding_tissue_B)
	{
		this.Surrounding_tissue_B.set(surrounding_tissue_B.get());
	}


	public BooleanProperty getCalcifications_B()
	{
		return Calcifications_B;
	}


	public void setCalcifications_B(BooleanProperty calcifications_B)
	{
		this.Calcifications_B.set(calcifications_B.get());
	}


	public BooleanProperty getLymph_nodes_B()
	{
		return Lymph_nodes_B;
	}


	public void setLymph_nodes_B(BooleanProperty lymph_nodes_B)
	{
		this.Lymph_nodes_B.set(lymph_nodes_B.get());
	}


	public BooleanProperty getSAArea_B()
	{
		return SAArea_B;
	}


	/**
	 * Copies the value like the other flag setters; the passed property is not retained.
	 */
	public void setSAArea_B(BooleanProperty aSArea_B)
	{
		this.SAArea_B.set(aSArea_B.get());
	}


	public BooleanProperty getVascularity_B()
	{
		return Vascularity_B;
	}


	public void setVascularity_B(BooleanProperty vascularity_B)
	{
		this.Vascularity_B.set(vascularity_B.get());
	}


	public BooleanProperty getAXArea_B()
	{
		return AXArea_B;
	}


	public void setAXArea_B(BooleanProperty aXArea_B)
	{
		AXArea_B = aXArea_B;
	}


	public String getSegmentComment()
	{
		return SegmentComment.getValue();
	}


	public void setSegmentComment(String comment)
	{
		this.SegmentComment.set(comment);
	}


	public AnatomicalPlane getAnatomicalPlane()
	{
		return AnatomicalPlane_2.get();
	}


	public void setAnatomicalPlane(AnatomicalPlane anatomical_Plane)
	{
		AnatomicalPlane_2.set(anatomical_Plane);
	}


	/**
	 * Returns the live property; setRawSize writes through this same getter.
	 */
	public StringProperty getRawSize()
	{
		return RawSize;
	}

	
	public void setRawSize(String rawsize)
	{
		getRawSize().set(rawsize);
	}
	
	
	/**
	 * Returns the edited size property itself; the setter below copies a value into it rather than
	 * replacing it.
	 */
	public StringProperty getSizeAsMm_UserDefined()
	{
		return Size;
	}


	public void setSizeAsMm_UserDefined(StringProperty size)
	{
		Size.set(size.get());
	}
	
	
	public Nature getNature()
	{
		return Nature_2.get();
	}

	
	public void setNature(Nature nature)
	{
		Nature_2.set(nature);
	}
	
	
	public ObjectProperty<Nature> getNatureProperty()
	{
		return Nature_2;
	}

	
	public StringProperty getRawPosition()
	{
		return RawPosition;
	}

	
	public void setRawPosition(String rawposition)
	{
		getRawPosition().set(rawposition);
	}
	
	
	public StringProperty getPosition()
	{
		return Position;
	}
	
	
	/**
	 * Copies the value only. Unlike set(...), this does not re-run the position parse, so the
	 * modifiable category is not updated from the new text.
	 */
	public void setPosition(StringProperty position)
	{
		Position.set(position.get());
	}
	
	
	public Category getModifiableCategory()
	{
		return ModifiableCategory.get();
	}

	
	/**
	 * Stores the value as given; no parsing or cross-field update happens here.
	 */
	public void setModifiableCategory(Category modifiableCategory)
	{
		ModifiableCategory.set(modifiableCategory);
	}
	
	
	public ObjectProperty<Category> getModifiableCategoryProperty()
	{
		return ModifiableCategory;
	}
	
	/**
	 * Return modifiable(user modified) category followed by the category in parentheses
	 */
	public String getMergedCategory() {
		return getModifiableCategory().toString() + " (" + getCategory().toString() + ")";
	}

	
	public Category getCategory()
	{
		return Category_2.get();
	}


	public void setCategory(Category category)
	{
		Category_2.set(category);
	}



	/**
	 * Boxes the field on each call; copy code unboxes it again with doubleValue().
	 */
	public Double getMalignancy()
	{
		return malignancy;
	}


	/**
	 * A value of exactly 0.0 forces the category to C3 before storing; any other value leaves the
	 * category alone. A null argument throws when it is unboxed for the comparison.
	 */
	public void setMalignancy(Double malignancy)
	{
		if (malignancy == 0.0)
		{
			setCategory(Category.C3);
		}

		this.malignancy = malignancy;
	}


	public EchoPattern getEchoPattern()
	{
		return EchoPattern_2.get();
	}


	public void setEchoPattern(EchoPattern echo_pattern)
	{
		EchoPattern_2.set(echo_pattern);
	}

	
	public ObjectProperty<EchoPattern> getEchoPatternProperty()
	{
		return EchoPattern_2;
	}
	
	
	public Shape getShape()
	{
		return Shape_2.get();
	}


	public void setShape(Shape shape)
	{
		Shape_2.set(shape);
	}

	
	public ObjectProperty<Shape> getShapeProperty()
	{
		return Shape_2;
	}
	
	
	public Orientation getOrientation()
	{
		return Orientation_2.get();
	}


	public void setOrientation(Orientation orientation)
	{
		Orientation_2.set(orientation);
	}

	
	public ObjectProperty<Orientation> getOrientationProperty()
	{
		return Orientation_2;
	}
	
	
	public Margin getMargin()
	{
		return Margin_2.get();
	}


	public void setMargin(Margin margin)
	{
		Margin_2.set(margin);
	}

	
	public ObjectProperty<Margin> getMarginProperty()
	{
		return Margin_2;
	}
	
	
	public LesionBoundary getLesionBoundary()
	{
		return LesionBoundary_2.get();
	}


	public void setLesionBoundary(LesionBoundary lesion_boundary)
	{
		LesionBoundary_2.set(lesion_boundary);
	}

	
	public ObjectProperty<LesionBoundary> getLesionBoundaryProperty()
	{
		return LesionBoundary_2;
	}
	
	
	public AcousticPosterior getAcousticPosterior()
	{
		return AcousticPosterior_2.get();
	}


	public void setAcousticPosterior(AcousticPosterior acoustic_posterior)
	{
		AcousticPosterior_2.set(acoustic_posterior);
	}

	
	public ObjectProperty<AcousticPosterior> getAcousticPosteriorProperty()
	{
		return AcousticPosterior_2;
	}
	
	
	public EnumSet<SurroundingTissue> getSurroundingTissueFlags()
	{
		// Normalises the stored set in place: {EMPTY, X} becomes {X}, and an empty set becomes
		// {EMPTY}. The returned object is the stored set itself, so changes the caller makes to it
		// change the model.
		SurroundingTissue_flags.get().remove(SurroundingTissue.EMPTY);
		if (SurroundingTissue_flags.get().isEmpty())
		{
			SurroundingTissue_flags.get().add(SurroundingTissue.EMPTY);			
		}
		
		return SurroundingTissue_flags.get();
	}


	public void setSurroundingTissueFlags(EnumSet<SurroundingTissue> surrounding_tissue_flag)
	{
		// null stores a fresh empty set without the placeholder; the getter adds EMPTY on the next
		// read.
		if (surrounding_tissue_flag == null) {
			SurroundingTissue_flags.set(EnumSet.noneOf(SurroundingTissue.class));
			return;
		}
		
		// Mutates the caller's set and then stores that same object, so the caller and the model
		// share it afterwards.
		surrounding_tissue_flag.remove(Enums.SurroundingTissue.EMPTY);
		if (surrounding_tissue_flag.size() == 0)
		{
			surrounding_tissue_flag.add(SurroundingTissue.EMPTY);			
		}
		
		SurroundingTissue_flags.set(surrounding_tissue_flag);
	}

	
	/**
	 * The property exposes the set as stored, which lacks the EMPTY placeholder until the getter
	 * next runs.
	 */
	public ObjectProperty<EnumSet<SurroundingTissue>> getSurroundingTissueProperty()
	{
		return SurroundingTissue_flags;
	}
	
	
	public String getSurroundingTissueString()
	{
		// This call returns the stored set, so the removal below also strips EMPTY from the
		// model's own set until the getter runs again.
		EnumSet<SurroundingTissue> tissueFlags = getSurroundingTissueFlags();
		if (tissueFlags == null) return EMPTYSTRING;
		
		tissueFlags.remove(SurroundingTissue.EMPTY);
		// A set that held only EMPTY yields EMPTYSTRING; otherwise the short names are joined with
		// commas in EnumSet order (declaration order), with no spaces.
		if (tissueFlags.isEmpty())
		{
			return EMPTYSTRING;
		}

		StringJoiner sj = new StringJoiner(",");
		for ( SurroundingTissue tissue : tissueFlags) {					
			sj.add(tissue.toStringShort());
		}
		
		return sj.toString();
	}
	
	
	public void setSurroundingTissueString(String tissue_value)
	{
		if (tissue_value != null && !tissue_value.isEmpty()) {

			// Parts are not trimmed before lookup. Any part whose getType throws is logged and
			// skipped; if every part fails, the setter turns the empty result into {EMPTY}.
			String[] values = tissue_value.split(",");
			
			EnumSet<SurroundingTissue> temp_flags = EnumSet.noneOf(SurroundingTissue.class);

			for (int i=0; i<values.length; i++) {
				try {
					temp_flags.add(SurroundingTissue.getType(values[i]));
				}
				catch (Exception e) {
					log.trace("setSurroundingTissueString : " + e.getMessage());
					e.printStackTrace();
				}
			}

			setSurroundingTissueFlags(temp_flags);					
		}
		else {
			// null or empty input gives the same {EMPTY} result as a set with no valid parts.
			EnumSet<SurroundingTissue> empty_flags = EnumSet.noneOf(SurroundingTissue.class);
			setSurroundingTissueFlags(empty_flags);
		}
	}
	
	
	public Calcification getCalcifications()
	{
		return Calcifications.get();
	}


	public void setCalcifications(Calcification calcifications)
	{
		Calcifications.set(calcifications);
	}

	
	public ObjectProperty<Calcification> getCalcificationsProperty()
	{
		return Calcifications;
	}
	
	
	public LymphNode getLymphNodes()
	{
		return LymphNodes.get();
	}


	public void setLymphNodes(LymphNode lymph_nodes)
	{
		LymphNodes.set(lymph_nodes);
	}

	
	public ObjectProperty<LymphNode> getLymphNodesProperty()
	{
		return LymphNodes;
	}
	
	
	public Vascularity getVascularity()
	{
		return Vascularity_2.get();
	}


	public void setVascularity(Vascularity vascularity)
	{
		Vascularity_2.set(vascularity);
	}

	
	public ObjectProperty<Vascularity> getVascularityProperty()
	{
		return Vascularity_2;
	}
	
	
	public BooleanProperty getChecked()
	{
		return Checked;
	}
	
	
	public void setChecked(BooleanProperty checked)
	{
		this.Checked = checked;
	}
	

	/**
	 * Nothing to close
	 */
	@Override
	public void close() {
		
	}

	
	/**
	 * Returns false only for a null target. The key names must match those the loaders read.
	 */
	@Override
	public boolean saveJson(JsonObject modelObj) {
		
		if (modelObj == null) return false;

		
		// The loaders read each enum back through Integer.parseInt and getType(int), so a round
		// trip depends on these getValue results reading as integers.
		modelObj.addProperty("anatomical_plane", getAnatomicalPlane().getValue());
		
		modelObj.addProperty("size", getSizeAsMm_UserDefined().get());
		modelObj.addProperty("rawsize", getRawSize().get());
		modelObj.addProperty("position", getPosition().get());
		modelObj.addProperty("rawposition", getRawPosition().get());		
		modelObj.addProperty("nature", getNature().getValue());
		modelObj.addProperty("modifiableCategory", getModifiableCategory().getValue());
		modelObj.addProperty("category", getCategory().getValue());
		modelObj.addProperty("echo_pattern", getEchoPattern().getValue());
		modelObj.addProperty("shape", getShape().getValue());
		modelObj.addProperty("orientation", getOrientation().getValue());
		modelObj.addProperty("margin", getMargin().getValue());
		modelObj.addProperty("lesion_boundary", getLesionBoundary().getValue());
		modelObj.addProperty("acoustic_posterior", getAcousticPosterior().getValue());
		// Calls the getter, which normalises the stored set first; loadJson strips parentheses
		// from this text before converting it back.
		modelObj.addProperty("tissue", convertSurroundingTissue(getSurroundingTissueFlags()));
		modelObj.addProperty("calcifications", getCalcifications().getValue());
		modelObj.addProperty("lymph_nodes", getLymphNodes().getValue());
		modelObj.addProperty("vascularity", getVascularity().getValue());
		// Written as a number; loadJson reads it with getAsString, which accepts either a number
		// or a string.
		modelObj.addProperty("malignancy", getMalignancy());
		modelObj.addProperty("echopatternColumnCheck", getEcho_pattern_B().get());
		modelObj.addProperty("shapeColumnCheck", getShape_B().get());
		modelObj.addProperty("orientationColumnCheck", getOrientation_B().get());
		modelObj.addProperty("marginColumnCheck", getMargin_B().get());
		modelObj.addProperty("lesionBoundaryColumnCheck", getLesion_boundary_B().get());
		modelObj.addProperty("acousticPosteriorColumnCheck", getAcoustic_posterior_B().get());
		modelObj.addProperty("surroundingTissueColumnCheck", getSurrounding_tissue_B().get());
		modelObj.addProperty("calcificationsColumnCheck", getCalcifications_B().get());
		modelObj.addProperty("lymphNodesColumnCheck", getLymph_nodes_B().get());
		modelObj.addProperty("vascularityColumnCheck", getVascularity_B().get());
		
		modelObj.addProperty("segmentComment", getSegmentComment());

		return true;
	}

	
	/**
	 * The keys read without a has() check are required: JsonObject.get returns null for a missing
	 * key, and the next call then throws. Nothing on the model changes until all values have been
	 * parsed, so a throw before set(...) leaves the model as it was.
	 */
	@Override
	public boolean loadJson(JsonObject modelObj) {

		if (modelObj == null) return false;
	
		// mass
		String strAnatomicalPlane = modelObj.get("anatomical_plane").toString().replace("\"", "");
		
		String strSize = modelObj.get("size").getAsString().replace("\"", "");
		// Falls back to the edited size when rawsize is absent or unreadable.
		String strRawSize = strSize;
		
		try {
			if (modelObj.has("rawsize")) {
				strRawSize = modelObj.get("rawsize").getAsString().replace("\"", "");
			}
		} catch (Exception ex) {
			log.trace("read rawsize failed", ex);
		}
		
		String strPosition = modelObj.get("position").getAsString().replace("\"", "");
		
		String strRawPosition = strPosition;
		try {
			if (modelObj.has("rawposition")) {
				strRawPosition = modelObj.get("rawposition").getAsString().replace("\"", "");
			}
		} catch (Exception ex) {
			log.trace("read rawposition failed", ex);
		}		
		
		String strNature = modelObj.get("nature").getAsString().replace("\"", "");
		
		// try the category as a number first, then as a string
		Category category = Category.C0;
		try {
			// getAsInt throws for text that is not a number, which sends the value to the string
			// lookup; if that also fails, the category stays C0.
			int nCategory = modelObj.get("category").getAsInt();
			category = Category.getType(nCategory);
		} catch (Exception e) {
			log.trace("read category int failed", e);
			
			try {
				String sCategory = modelObj.get("category").getAsString();
				category = Category.getType(sCategory);
			} catch (Exception ex) {
				log.trace("read category string failed", ex);
			}
		}
		// A blank value or "0" yields C0 without a warning. The key must exist, because this check
		// reads it without a guard.
		if (category == Category.C0 && !modelObj.get("category").getAsString().isBlank()) {
			if (!modelObj.get("category").getAsString().equals("0"))
				log.warn("Read Category failed : {}", modelObj.get("category").getAsString());
		}

		
		Category modifiableCategory = Category.C0;
		try {
			int nCategory = modelObj.get("modifiableCategory").getAsInt();
			modifiableCategory = Category.getType(nCategory);
		} catch (Exception e) {
			log.trace("read modifiableCategory int failed", e);
			
			try {
				String sCategory = modelObj.get("modifiableCategory").getAsString();
				modifiableCategory = Category.getType(sCategory);
			} catch (Exception ex) {
				log.trace("read modifiableCategory string failed", ex);
			}
		}
		// Warns whenever the result is C0, including a stored "0"; this line also requires the key
		// to exist.
		if (modifiableCategory == Category.C0) {
			log.warn("Read modifiableCategory failed : {}", modelObj.get("modifiableCategory").getAsString());
		}
		
		
		String strEchoPattern = modelObj.get("echo_pattern").getAsString().replace("\"", "");
		String strShape = modelObj.get("shape").getAsString().replace("\"", "");
		String strOrientation = modelObj.get("orientation").getAsString().replace("\"", "");
		String strMargin = modelObj.get("margin").getAsString().replace("\"", "");
		String strLesionBoundary = modelObj.get("lesion_boundary").getAsString().replace("\"", "");
		String strAcousticPosterior = modelObj.get("acoustic_posterior").getAsString().replace("\"", "");
		// The tissue text is cleaned of parentheses below, before conversion.
		String strTissue = modelObj.get("tissue").getAsString().replace("\"", "");
		String strCalcifications = modelObj.get("calcifications").getAsString().replace("\"", "");
		String strLymphNodes = modelObj.get("lymph_nodes").getAsString().replace("\"", "");
		String strVascularity = modelObj.get("vascularity").getAsString().replace("\"", "");
		
		// segmentComment is optional
		String strSegmentComment = "";
		if (modelObj.has("segmentComment")) {
			strSegmentComment = modelObj.get("segmentComment").getAsString().replace("\"", "");
		}
		
		
		// Each parseInt throws NumberFormatException on non-integer text, and nothing here catches
		// it, so loadJson throws instead of returning false.
		AnatomicalPlane anatomicalPlane = AnatomicalPlane.getType(Integer.parseInt(strAnatomicalPlane));
		Nature nature = Nature.getType(Integer.parseInt(strNature));		
		EchoPattern echoPattern = EchoPattern.getType(Integer.parseInt(strEchoPattern));
		Shape shape = Shape.getType(Integer.parseInt(strShape));
		Orientation orientation = Orientation.getType(Integer.parseInt(strOrientation));
		Margin margin = Margin.getType(Integer.parseInt(strMargin));
		LesionBoundary lesionBoundary = LesionBoundary.getType(Integer.parseInt(strLesionBoundary));
		AcousticPosterior acousticPosterior = AcousticPosterior.getType(Integer.parseInt(strAcousticPosterior));
		Calcification calcification = Calcification.getType(Integer.parseInt(strCalcifications));
		LymphNode lymphNode = LymphNode.getType(Integer.parseInt(strLymphNodes));
		Vascularity vascularity = Vascularity.getType(Integer.parseInt(strVascularity));
		
		// Resets the field so a JSON without a malignancy key loads as 0.0. The C3 that this call
		// stores is overwritten by setCategory inside set(...), and set(...) then re-applies the
		// malignancy rule.
		setMalignancy(0.0);
		if(modelObj.has("malignancy")){
			String strMalignancy = modelObj.get("malignancy").getAsString().replace("\"", "");
			// NumberUtil.safeCastDouble is given 0.0 as the fallback, so unreadable text ends up
			// as 0.0.
			setMalignancy(NumberUtil.safeCastDouble(strMalignancy, 0.0));
		}

		boolean echopatternChk = true;
		boolean shapeChk = true;
		boolean orientationChk = true;
		boolean marginChk = true;
		boolean lesionBoundaryChk = true;
		boolean acousticPosteriorChk = true;
		boolean surroundingTissueChk = true;
		boolean calcificationsChk = true;		
		boolean lymphNodesChk = true;
		boolean vascularityChk = true;

		// All keys are read in one try block, so the first key that throws leaves that key and
		// every later one at true.
		try {			
			if (modelObj.has("echopatternColumnCheck"))
				echopatternChk = modelObj.get("echopatternColumnCheck").getAsBoolean();

			if (modelObj.has("shapeColumnCheck"))
				shapeChk = modelObj.get("shapeColumnCheck").getAsBoolean();			

			if (modelObj.has("orientationColumnCheck"))
				orientationChk = modelObj.get("orientationColumnCheck").getAsBoolean();			

			if (modelObj.has("marginColumnCheck"))
				marginChk = modelObj.get("marginColumnCheck").getAsBoolean();			

			if (modelObj.has("lesionBoundaryColumnCheck"))
				lesionBoundaryChk = modelObj.get("lesionBoundaryColumnCheck").getAsBoolean();

			if (modelObj.has("acousticPosteriorColumnCheck"))
				acousticPosteriorChk = modelObj.get("acousticPosteriorColumnCheck").getAsBoolean();
			
			if (modelObj.has("surroundingTissueColumnCheck"))
				surroundingTissueChk = modelObj.get("surroundingTissueColumnCheck").getAsBoolean();
			
			if (modelObj.has("calcificationsColumnCheck"))
				calcificationsChk = modelObj.get("calcificationsColumnCheck").getAsBoolean();
			
			if (modelObj.has("lymphNodesColumnCheck"))
				lymphNodesChk = modelObj.get("lymphNodesColumnCheck").getAsBoolean();

			if (modelObj.has("vascularityColumnCheck"))
				vascularityChk = modelObj.get("vascularityColumnCheck").getAsBoolean();
			
		}
		catch (Exception ex) {
			log.trace("get checks : " + ex.getMessage());
			ex.printStackTrace();
		}

		// Strips parentheses and outer whitespace before the text goes to
		// convertSurroundingTissue.
		String newText = strTissue.replace("(", "").replace(")", "").trim();

		// set(...) below receives the malignancy field just loaded, and its position parse may
		// still override the modifiable category read above.
		EnumSet<SurroundingTissue> tissue_flags = convertSurroundingTissue(newText);

		set(anatomicalPlane, strRawSize, strSize, nature, strRawPosition, strPosition, modifiableCategory, category, echoPattern, shape, orientation, margin,
				lesionBoundary, acousticPosterior, tissue_flags, calcification, lymphNode, vascularity, strSegmentComment, malignancy);

		// Applied after set(...), because set(...) does not touch the column flags.
		setEcho_pattern_B(new SimpleBooleanProperty(echopatternChk));
		setShape_B(new SimpleBooleanProperty(shapeChk));
		setOrientation_B(new SimpleBooleanProperty(orientationChk));
		setMargin_B(new SimpleBooleanProperty(marginChk));
		setLesion_boundary_B(new SimpleBooleanProperty(lesionBoundaryChk));
		setAcoustic_posterior_B(new SimpleBooleanProperty(acousticPosteriorChk));
		setSurrounding_tissue_B(new SimpleBooleanProperty(surroundingTissueChk));
		setCalcifications_B(new SimpleBooleanProperty(calcificationsChk));
		setLymph_nodes_B(new SimpleBooleanProperty(lymphNodesChk));
		setVascularity_B(new SimpleBooleanProperty(vascularityChk));


		return true;
	}
	
	
	/**
	 * Differs from loadJson in three ways. The category is read only as a string. A missing
	 * modifiableCategory copies the category. Malignancy is never read, so set(...) re-applies
	 * whatever value the field already held.
	 */
	@Deprecated
	public boolean loadJson_legacy(JsonObject modelObj) 
	{		
		if (modelObj == null) return false;
		
		String strAnatomicalPlane = modelObj.get("anatomical_plane").toString().replace("\"", "");
		
		String strSize = modelObj.get("size").getAsString().replace("\"", "");
		String strRawSize = strSize;
		
		try {
			if (modelObj.has("rawsize")) {
				strRawSize = modelObj.get("rawsize").getAsString().replace("\"", "");
			}
		} catch (Exception ex) {
			log.trace("read rawsize failed", ex);
		}
		
		String strPosition = modelObj.get("position").getAsString().replace("\"", "");
		
		String strRawPosition = strPosition;
		try {
			if (modelObj.has("rawposition")) {
				strRawPosition = modelObj.get("rawposition").getAsString().replace("\"", "");
			}
		} catch (Exception ex) {
			log.trace("read rawposition failed", ex);
		}		
		
		String strNature = modelObj.get("nature").getAsString().replace("\"", "");
		
		// Category are only imported from Category.getType(String)
		Category category = Category.C0;
		try {
			// A missing category key throws inside this try and is logged, but the check below
			// then reads the key unguarded, so the key is still required.
			String sCategory = modelObj.get("category").getAsString();
			category = Category.getType(sCategory);
		} catch (Exception e) {
			log.trace("read category string failed", e);
		}
		if (category == Category.C0 && !modelObj.get("category").getAsString().isBlank()) {
			if (!modelObj.get("category").getAsString().equals("0"))
				log.warn("Read Category failed : {}", modelObj.get("category").getAsString());
		}


		Category modifiableCategory = Category.C0;
		try {
			if (modelObj.has("modifiableCategory")) {
				String sCategory = modelObj.get("modifiableCategory").getAsString();
				modifiableCategory = Category.getType(sCategory);
			}
			else {
				// without a modifiableCategory, fall back to the category
				modifiableCategory = category;				
			}
		} catch (Exception e) {
			log.trace("read modifiableCategory string failed", e);
			
			// Reached only when the key exists but its string lookup threw; this retries the value
			// as a number.
			try {
				int nCategory = modelObj.get("modifiableCategory").getAsInt();
				modifiableCategory = Category.getType(nCategory);
			} catch (Exception ex) {
				log.trace("read modifiableCategory int failed", ex);
			}
		}
		if (modifiableCategory == Category.C0) {
			// Guarded with has(), so a missing key logs an empty value instead of throwing.
			log.warn("Read modifiableCategory failed : {}", modelObj.has("modifiableCategory") ? modelObj.get("modifiableCategory").getAsString() : "");
		}
		
		String strEchoPattern = modelObj.get("echo_pattern").getAsString().replace("\"", "");		
		String strShape = modelObj.get("shape").getAsString().replace("\"", "");
		String strOrientation = modelObj.get("orientation").getAsString().replace("\"", "");
		String strMargin = modelObj.get("margin").getAsString().replace("\"", "");
		String strLesionBoundary = modelObj.get("lesion_boundary").getAsString().replace("\"", "");
		String strAcousticPosterior = modelObj.get("acoustic_posterior").getAsString().replace("\"", "");
		
		String strTissue = modelObj.get("tissue").getAsString().replace("\"", "");
		String strCalcifications = modelObj.get("calcifications").getAsString().replace("\"", "");
		String strLymphNodes = modelObj.get("lymph_nodes").getAsString().replace("\"", "");
		String strVascularity = modelObj.get("vascularity").getAsString().replace("\"", "");

		// segmentComment is optional
		String strSegmentComment = "";
		if (modelObj.has("segmentComment")) {
			strSegmentComment = modelObj.get("segmentComment").getAsString().replace("\"", "");
		}
		
		
		// As in loadJson, non-integer text throws here, before any field has changed.
		AnatomicalPlane anatomicalPlane = AnatomicalPlane.getType(Integer.parseInt(strAnatomicalPlane));
		Nature nature = Nature.getType(Integer.parseInt(strNature));		
		EchoPattern echoPattern = EchoPattern.getType(Integer.parseInt(strEchoPattern));
		Shape shape = Shape.getType(Integer.parseInt(strShape));
		Orientation orientation = Orientation.getType(Integer.parseInt(strOrientation));
		Margin margin = Margin.getType(Integer.parseInt(strMargin));
		LesionBoundary lesionBoundary = LesionBoundary.getType(Integer.parseInt(strLesionBoundary));
		AcousticPosterior acousticPosterior = AcousticPosterior.getType(Integer.parseInt(strAcousticPosterior));
		Calcification calcification = Calcification.getType(Integer.parseInt(strCalcifications));
		LymphNode lymphNode = LymphNode.getType(Integer.parseInt(strLymphNodes));
		Vascularity vascularity = Vascularity.getType(Integer.parseInt(strVascularity));

		boolean echopatternChk = true;
		boolean shapeChk = true;
		boolean orientationChk = true;
		boolean marginChk = true;
		boolean lesionBoundaryChk = true;
		boolean acousticPosteriorChk = true;
		boolean surroundingTissueChk = true;
		boolean calcificationsChk = true;		
		boolean lymphNodesChk = true;
		boolean vascularityChk = true;

		// One try block for all keys, so the first failure leaves that key and the rest at true.
		try {
			
			if (modelObj.has("echopatternColumnCheck"))
				echopatternChk = modelObj.get("echopatternColumnCheck").getAsBoolean();


			if (modelObj.has("shapeColumnCheck"))
				shapeChk = modelObj.get("shapeColumnCheck").getAsBoolean();			


			if (modelObj.has("orientationColumnCheck"))
				orientationChk = modelObj.get("orientationColumnCheck").getAsBoolean();			


			if (modelObj.has("marginColumnCheck"))
				marginChk = modelObj.get("marginColumnCheck").getAsBoolean();			


			if (modelObj.has("lesionBoundaryColumnCheck"))
				lesionBoundaryChk = modelObj.get("lesionBoundaryColumnCheck").getAsBoolean();


			if (modelObj.has("acousticPosteriorColumnCheck"))
				acousticPosteriorChk = modelObj.get("acousticPosteriorColumnCheck").getAsBoolean();

			
			if (modelObj.has("surroundingTissueColumnCheck"))
				surroundingTissueChk = modelObj.get("surroundingTissueColumnCheck").getAsBoolean();
			
			if (modelObj.has("calcificationsColumnCheck"))
				calcificationsChk = modelObj.get("calcificationsColumnCheck").getAsBoolean();
			
			if (modelObj.has("lymphNodesColumnCheck"))
				lymphNodesChk = modelObj.get("lymphNodesColumnCheck").getAsBoolean();

			if (modelObj.has("vascularityColumnCheck"))
				vascularityChk = modelObj.get("vascularityColumnCheck").getAsBoolean();
			
		}
		catch (Exception ex) {
			log.trace("get checks : " + ex.getMessage());
			ex.printStackTrace();
		}

		// Same parenthesis stripping as loadJson before conversion.
		String newText = strTissue.replace("(", "").replace(")", "").trim();

		// The malignancy passed to set(...) below is the field's existing value; with 0.0 the
		// category becomes C3.
		EnumSet<SurroundingTissue> tissue_flags = convertSurroundingTissue(newText);

		set(anatomicalPlane, strRawSize, strSize, nature, strRawPosition, strPosition, modifiableCategory, category, echoPattern, shape, orientation, margin,
				lesionBoundary, acousticPosterior, tissue_flags, calcification, lymphNode, vascularity, strSegmentComment, malignancy);
		
		// Set after set(...), which leaves these flags untouched.
		setEcho_pattern_B(new SimpleBooleanProperty(echopatternChk));
		setShape_B(new SimpleBooleanProperty(shapeChk));
		setOrientation_B(new SimpleBooleanProperty(orientationChk));
		setMargin_B(new SimpleBooleanProperty(marginChk));
		setLesion_boundary_B(new SimpleBooleanProperty(lesionBoundaryChk));
		setAcoustic_posterior_B(new SimpleBooleanProperty(acousticPosteriorChk));
		setSurrounding_tissue_B(new SimpleBooleanProperty(surroundingTissueChk));
		setCalcifications_B(new SimpleBooleanProperty(calcificationsChk));
		setLymph_nodes_B(new SimpleBooleanProperty(lymphNodesChk));
		setVascularity_B(new SimpleBooleanProperty(vascularityChk));

		return true;
	}

}
