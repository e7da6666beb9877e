/*
 * Holds one study's displayable fields as JavaFX properties and normalizes input in its setters.
 * Most string setters trim and turn null into "", the date and time setters reformat their input
 * and keep a combined date-time string in step, and setBirthday derives either a birthdate with an
 * age or an age alone. At construction a display-name property is bound to pnm and modifiedName,
 * so it follows both. Two static helpers install table cell factories that draw EnumSet columns as
 * rows of small icons with tooltips. Equality compares modality, body part, stdinstuid, date and
 * time ignoring case, while the hash uses stdinstuid alone.
 */
package elbelor.mod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import elbelor.cmn.Enums.ContentType;
import elbelor.cmn.Enums.ReportType;
import elbelor.rpt.LoadedReport;
import elbelor.util.core.DateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyModel {

	/**
	 * Used only for trace-level logging of failed icon loads, time parsing and birthday parsing.
	 */
	protected  static Logger log = LoggerFactory.getLogger(StudyModel.class);
	
    private final StringProperty acsno = new SimpleStringProperty("");
    private final StringProperty stdinstuid = new SimpleStringProperty("");
    private final StringProperty stddt = new SimpleStringProperty("");
    private final StringProperty stdtm = new SimpleStringProperty("");
    /**
     * The constructor never sets this directly. It is rebuilt as stddt + " " + stdtm whenever
     * setStddt or setStdtm runs, then trimmed, so an empty time leaves just the date.
     */
    private final StringProperty stddttm = new SimpleStringProperty("");
	private final StringProperty pid = new SimpleStringProperty("");
	private final StringProperty pnm = new SimpleStringProperty("");
	private final StringProperty sex = new SimpleStringProperty("");
	private final StringProperty age = new SimpleStringProperty("");
	private final StringProperty birthdate = new SimpleStringProperty("");
	private final StringProperty modality = new SimpleStringProperty("");
	private final StringProperty bodypart = new SimpleStringProperty("");
	private final IntegerProperty imgcnt = new SimpleIntegerProperty(0);
	private final StringProperty stdkey = new SimpleStringProperty("");
	private final StringProperty refPhysicianName  = new SimpleStringProperty("");
	private final StringProperty operatorName  = new SimpleStringProperty("");
	private final StringProperty studyDescription  = new SimpleStringProperty("");
	private final StringProperty seriesDescription  = new SimpleStringProperty("");
	
	/**
	 * Each model starts with its own empty mutable set. The add, remove and clear methods change
	 * the set held inside the property rather than replacing it, so property listeners are not
	 * notified by those calls. If a null set is stored, the has, add, remove and clear methods
	 * throw NullPointerException.
	 */
	private final ObjectProperty<EnumSet<ContentType>> contentTypes =
		    new SimpleObjectProperty<>(EnumSet.noneOf(ContentType.class));

	private final ObjectProperty<EnumSet<ReportType>> reportTypes =
		    new SimpleObjectProperty<>(EnumSet.noneOf(ReportType.class));
	
	private final StringProperty institutionName  = new SimpleStringProperty("");
	private final StringProperty manufacturer  = new SimpleStringProperty("");
	private final StringProperty manufacturerModelName  = new SimpleStringProperty("");
	private final StringProperty modifiedName  = new SimpleStringProperty("");
	/**
	 * Bound in bindFullName, so its value changes only through pnm and modifiedName, and calling
	 * set on it would throw.
	 */
	private final StringProperty fullPatientName = new SimpleStringProperty("");

	/**
	 * Final lists that the getters return directly, so callers fill them in place; clearLocalPaths
	 * empties the local list without replacing it.
	 */
	private final List<String> remotePaths = new ArrayList<>();
	private final List<String> localPaths = new ArrayList<>();
	
	/**
	 * Stays null until setUserReportShow is called, so getUserReportShow can return null.
	 */
	private List<LoadedReport> _mapUserReportShow = null;
	private String iViewReportKey = "";
	
	/**
	 * clearImages replaces this instance, so a reference obtained earlier from getSis keeps
	 * pointing at the old, cleared object.
	 */
	private SeriesImages sis = new SeriesImages();
	private List<SeriesImageModel> seriesImageModels = new ArrayList<>();

    /**
     * All strings start as "" and imgcnt as 0. The name binding is still needed so
     * getFullPatientName works.
     */
    public StudyModel() {
    	//no parameter creator 
		bindFullName();
    }

    public StudyModel(
    		String acsno
    		,String stdinstuid
    		,String stddt
    		,String stdtm
    		,String pid
    		,String pnm
    		,String sex
    		,String birthdate
    		,String age
    		,String modality
    		,String bodypart
    		,int imgcnt
    		,String stdkey
    		,String refPhysicianName
    		,String operatorName
    		,String studyDescription
    		,String seriesDescription
    		,EnumSet<ContentType> contentTypes
    		,String institutionName
    		,String manufacturer
    		,String manufacturerModelname
    		) {
    	
        // Most fields are set directly here, bypassing the trimming setters, so values are stored
        // exactly as passed, null included. Only the date and time go through setters so they are
        // reformatted and stddttm is computed.
        this.acsno.set(acsno);
        this.stdinstuid.set(stdinstuid);
        // setStddt runs while stdtm is still "", giving a date-only stddttm; setStdtm then
        // rebuilds it with both parts, for example "yyyy-MM-dd HH:mm".
        setStddt(stddt);
        setStdtm(stdtm);
    	this.pid.set(pid);
    	this.pnm.set(pnm);
    	this.sex.set(sex);
    	this.birthdate.set(birthdate);
    	this.age.set(age);
    	this.modality.set(modality);
    	this.bodypart.set(bodypart);
    	this.imgcnt.set(imgcnt);
    	this.stdkey.set(stdkey);
    	this.refPhysicianName.set(refPhysicianName);
    	this.operatorName.set(operatorName);
    	this.studyDescription.set(studyDescription);
    	this.seriesDescription.set(seriesDescription);
    	// The caller's set itself is stored, so later add or remove calls on this model change
    	// that same set.
    	this.contentTypes.set(contentTypes);
    	this.institutionName.set(institutionName);
    	this.manufacturer.set(manufacturer);
    	this.manufacturerModelName.set(manufacturerModelname);

		// Bound last, after pnm has been filled, so the first value it reports already reflects
		// the passed name.
		bindFullName();
}
    

    /**
     * Returns false and leaves the column untouched when it is null; otherwise it installs a
     * factory that creates a new cell for every call.
     */
    public static boolean setupContentTypeIcon(TableColumn<StudyModel, EnumSet<ContentType>> tc) {
    	if ( tc == null) return false;
    	
    	tc.setCellFactory(tableCell -> {
    	    TableCell<StudyModel, EnumSet<ContentType>> cell = 
    	            new TableCell<StudyModel, EnumSet<ContentType>>() {

    	        @Override
    	        protected void updateItem(EnumSet<ContentType> item, boolean empty) {
    	        	
    	            // TableCell needs this call first so it records the new item and empty state;
    	            // without it, a reused cell keeps stale state.
    	            super.updateItem(item, empty);
    	            // An empty set still gets a container, just with no icons, whereas a null item
    	            // or empty row clears the cell.
    	            if (item != null && !empty) {
    	                HBox iconContainer = new HBox();
    	                iconContainer.setSpacing(5);
    	                iconContainer.setAlignment(Pos.CENTER);
    	                
    	                // ContentType별 아이콘 추가
    	                item.forEach(type -> {
    	                	// Each icon is loaded in its own try, so a missing resource makes
    	                	// requireNonNull throw for that type only; the failure is logged and
    	                	// the other icons still appear.
    	                	try {
        	                	 // getClass() here is the anonymous cell class, so a resource path
        	                	 // without a leading slash resolves against this package.
        	                	 ImageView imageView = new ImageView(
        	                		        new Image(Objects.requireNonNull(getClass().getResource(type.getIconResource())).toString())
        	                		 );
    	                         imageView.setPreserveRatio(true);
    	                         // With the ratio preserved, a fixed 16-pixel width scales the
    	                         // height to match, for example 32x24 becomes 16x12.
    	                         imageView.setFitWidth(16);
    	                         if (type.isIconInverse()) {
	                                 ColorAdjust ca = new ColorAdjust();
	                                 // Of the four settings, only brightness departs from
	                                 // ColorAdjust's neutral 0, so inverse-flagged icons are
	                                 // lightened and otherwise unchanged.
	                                 ca.setBrightness(0.9);   // -1.0 ~ 1.0 범위
	                                 ca.setContrast(0.0);
	                                 ca.setHue(0.0);
	                                 ca.setSaturation(0.0);
	                                 imageView.setEffect(ca);
	                             }
    	                        
    	                         Tooltip.install(imageView, new Tooltip(type.toString()));
    	                         iconContainer.getChildren().add(imageView);
        	        		 } catch (Exception e) {
        	        			 log.trace("setupContentTypeIcon {} icon failed.",type , e);
        	        		 }
    	                });

    	                setAlignment(Pos.CENTER);
    	                setGraphic(iconContainer);
    	            } else {
    	                // Table cells are reused across rows, so clearing text and graphic stops a
    	                // blank row from showing the previous row's icons.
    	                setText(null);
    	                setGraphic(null);
    	            }
    	        }
    	    };
    	    return cell;
    	});
    	
    	return true;
    }

    /**
     * Same layout as the content-type column but without a per-icon try, so a missing icon
     * resource throws out of updateItem for the whole cell.
     */
    public static boolean setupReportTypeIcon(TableColumn<StudyModel, EnumSet<ReportType>> tc) {
    	if ( tc == null) return false;
    	
    	tc.setCellFactory(tableCell -> {
    	    TableCell<StudyModel, EnumSet<ReportType>> cell = 
    	            new TableCell<StudyModel, EnumSet<ReportType>>() {

    	        @Override
    	        protected void updateItem(EnumSet<ReportType> item, boolean empty) {
    	        	
    	            super.updateItem(item, empty);
    	            if (item != null && !empty) {
    	                HBox iconContainer = new HBox();
    	                iconContainer.setSpacing(5);
    	                iconContainer.setAlignment(Pos.CENTER);
    	                
    	                // ReportType별 아이콘 추가
    	                item.forEach(type -> {
	                		 ImageView imageView = new ImageView(
	                		        new Image(Objects.requireNonNull(getClass().getResource(type.getIconResource())).toString())
	                		 );
                             imageView.setPreserveRatio(true);
                             imageView.setFitWidth(16);
                           
                             Tooltip.install(imageView, new Tooltip(type.toString()));
                             iconContainer.getChildren().add(imageView);
        		          });

    	                setAlignment(Pos.CENTER);
    	                setGraphic(iconContainer);
    	            } else {
    	                setText(null);
    	                setGraphic(null);
    	            }
    	        }
    	    };
    	    return cell;
    	});
    	
    	return true;
    }


    
	/*
	 * strDate to "0000-00-00"
	 */
	public static String translateDateFormat(String strDate) {
		// Null or blank input returns "" before any indexing.
		if ( strDate == null || strDate.isBlank()) return "";

		// Anything longer than ten characters is cut to its first ten, which keeps the date part
		// of a "yyyy-MM-dd..." string.
		strDate = (strDate != null && strDate.length() > 10) ? strDate.substring(0,10) : strDate; 
		// Only input of at least eight characters with no dash at index 4 is rebuilt, so
		// "yyyyMMdd" becomes "yyyy-MM-dd". Shorter or already dashed input passes through
		// unchanged, and the characters are not checked to be digits.
		if (strDate.length() >= 8 && strDate.charAt(4) != '-') {
			strDate = strDate.substring(0,4) + "-" + strDate.substring(4,6) + "-" + strDate.substring(6,8);
		}
		return strDate;
	}
	
	/**
	 * Tries HH:mm:ss, then HH:mm, then HHmmss, always producing HH:mm. For example, "13:30:25.5"
	 * becomes "13:30" and "133025" fails the first two patterns and becomes "13:30".
	 * SimpleDateFormat is lenient by default, so "25:10:00" rolls over to "01:10".
	 */
	public static String translateTimeFormat(String strSecond) {
		if ( strSecond ==null) return "";
		
		// HH:mm:ss.s 형식일 때 s이하를 삭제
		int dot_index = strSecond.indexOf(".");
		// Dropping the fraction first lets "HH:mm:ss.s" match the HH:mm:ss pattern.
		String strSecond2 = (dot_index >=0) ? strSecond.substring(0,dot_index) : strSecond;
		
		//그리고 나서 분으로 만들기.
		try {//HH:mm:ss 로 넘어옴
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			Date date = sdf.parse(strSecond2);
			return new SimpleDateFormat("HH:mm").format(date);
		} catch (ParseException e) {
	        // 두 번째 포맷 시도: HH:mm may 13:30
	        try {
	            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	            Date date = sdf.parse(strSecond2);
	            return new SimpleDateFormat("HH:mm").format(date);
	        } catch (ParseException e1) {
	            // 세 번째 포맷 시도: HHmmss may 133025
	            try {
	                SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
	                Date date = sdf.parse(strSecond2);
	                return new SimpleDateFormat("HH:mm").format(date);
	            } catch (ParseException e2) {
	                log.trace("time format translate : {}" , e2.getMessage() );
	                // 시분초만 표시 하 시분만 표시
	                return (strSecond2.length() > 4) ? strSecond2.substring(0,5) : strSecond2;
	            }
	        }
		} 
	}

	public String getAcsno() {
		return acsno.get();
	}

	public void setAcsno(String s) {
		acsno.set(s != null? s.trim() : "");
	}

	public String getStdinstuid() {
		return stdinstuid.get();
	}

	public void setStdinstuid(String s) {
		stdinstuid.set(s != null? s.trim() : "");
	}

	public String getStddt() {
		return stddt.get();
	}

	public void setStddt(String s) {
		s = (s != null) ? s.trim() : "";
		this.stddt.set(translateDateFormat(s));
		// The combined value is recomputed after every date change so stddttm never lags behind
		// stddt.
		setStddttm(getStddt() +" " + getStdtm());
	}

	public String getStdtm() {
		return stdtm.get();
	}

	public void setStdtm(String s) {
		s = (s != null) ? s.trim() : "";
		this.stdtm.set(translateTimeFormat(s));
		setStddttm(getStddt() +" " + getStdtm());
	}

	public String getStddttm() {
		return stddttm.get();
	}

	public void setStddttm(String s) {
		stddttm.set(s != null? s.trim() : "");
	}

	public String getPid() {
		return pid.get();
	}

	public void setPid(String s) {
		pid.set(s != null? s.trim() : "");
	}

	public String getPnm() {
		return pnm.get();
	}

	public void setPnm(String s) {
		pnm.set(s != null? s.trim() : "");
	}

	/**
	 * No setter exists; the value comes from the binding set up in bindFullName.
	 */
	public String getFullPatientName() {
		return fullPatientName.get();
	}

	public String getSex() {
		return sex.get();
	}

	public void setSex(String s) {
		sex.set(s != null? s.trim() : "");
	}

	/**
	 * birthdate is written only by setBirthday, which also decides the age.
	 */
	public String getBirthdate() {
		return birthdate.get();
	}

	public String getAge() {
		return age.get();
	}

	public void setAge(String s) {
		age.set(s != null? s.trim() : "");
	}

	public String getModality() {
		return modality.get();
	}

	public void setModality(String s) {
		modality.set(s != null? s.trim() : "");
	}

	public String getBodypart() {
		return bodypart.get();
	}

	public void setBodypart(String s) {
		bodypart.set(s != null? s.trim() : "");
	}

	public int getImgcnt() {
		return imgcnt.get();
	}

	public void setImgcnt(int n) {
		imgcnt.set(n);
	}

	public String getStdkey() {
		return stdkey.get();
	}

	public void setStdkey(String s) {
		stdkey.set(s != null? s.trim() : "");
	}

	public String getRefPhysicianName() {
		return refPhysicianName.get();
	}

	/**
	 * This setter and the description, operator and institution setters replace null with "" but
	 * keep surrounding spaces, unlike the trimming setters above.
	 */
	public void setRefPhysicianName(String s) {
		refPhysicianName.set(s != null? s : "");
	}

	public String getOperatorName() {
		return operatorName.get();
	}

	public void setOperatorName(String s) {
		operatorName.set(s != null? s : "");
	}

	public String getStudyDescription() {
		return studyDescription.get();
	}

	public void setStudyDescription(String s) {
		studyDescription.set(s != null? s : "");
	}

	public String getSeriesDescription() {
		return seriesDescription.get();
	}

	public void setSeriesDescription(String s) {
		seriesDescription.set(s != null? s : "");
	}

	// ===== EnumSet Getter/Setter/Contains =====
	public EnumSet<ContentType> getContentTypes() {
        return contentTypes.get();
    }

	public void setContentTypes(EnumSet<ContentType> types) {
        contentTypes.set(types);
    }

	public boolean hasContentType(ContentType type) {
        return contentTypes.get().contains(type);
    }

	/**
	 * Returns true on the first type found in both sets, so an empty argument returns false.
	 */
	public boolean hasContentType(EnumSet<ContentType> types) {
        for (ContentType type : types) {
            if (contentTypes.get().contains(type)) {
                return true;
            }
        }
        return false;
    }

	// EnumSet Property
    public EnumSet<ReportType> getReportTypes() {
        return reportTypes.get();
    }

    public void setReportTypes(EnumSet<ReportType> types) {
        reportTypes.set(types);
    }

    /**
     * Throws NullPointerException if a null report set was stored.
     */
    public boolean hasReportType(ReportType type) {
        return reportTypes.get().contains(type);
    }	

    public boolean hasReportType(EnumSet<ReportType> types) {
        for (ReportType type : types) {
            if (reportTypes.get().contains(type)) {
                return true;
            }
        }
        return false;
    }
	
	public String getInstitutionName() {
		return institutionName.get();
	}

	public void setInstitutionName(String s) {
		institutionName.set(s != null? s : "");
	}

	public String getManufacturer() {
		return manufacturer.get();
	}

	/**
	 * Stored as given, with no trimming and no null replacement; setManufacturerModelName behaves
	 * the same way.
	 */
	public void setManufacturer(String manufacturer) {
		this.manufacturer.set(manufacturer);
	}

	public String getManufacturerModelname() {
		return manufacturerModelName.get();
	}

	public List<LoadedReport> getUserReportShow(){
		return _mapUserReportShow;
	}

	public void setUserReportShow(List<LoadedReport> mapUserReportShow) {
		this._mapUserReportShow = mapUserReportShow;
	}

	public String getModifiedName() {
		return modifiedName.get();
	}

	public void setModifiedName(String s) {
		modifiedName.set(s != null? s.trim() : "");
	}

	/**
	 * Only an exact, case-insensitive match of the whole body part string returns true; a blank
	 * body part returns false.
	 */
	public Boolean isMammousN() {
		if (bodypart.get() == null || bodypart.get().isBlank()) return false;
		return bodypart.get().compareToIgnoreCase("BREAST-MAMMOUS")==0;
	}
	
	/**
	 * Returns true at the first entry with a non-blank external path, and false when the
	 * collection is empty or every path is null or blank.
	 */
	public boolean hasExternalPath() {
		if (sis == null) return false;
		
		for (SeriesImageModel si : sis.getSims()) {
			if (si.getExternalPath() == null || si.getExternalPath().isBlank()) {
				continue;
			} else {
				return true;
			}
		}
		return false;
	}


	/*
	 * input age/birthday
	 * normalize input format to yyyyMMdd and then set on birthdate then set on age in this.setAge()
	 */
	/** Matches a year count followed by "y", e.g. "7 y", "72Y" (case-insensitive). */
	private static final Pattern AGE_YEARS = Pattern.compile(
	        "\\b(\\d{1,3})\\s*y\\b", Pattern.CASE_INSENSITIVE
	);
	
	/**
	 * Put the birthday (or age) and set age.
	 * @param s value to put as birthdate
	 */
	public void setBirthday(String s) {
	    // Blank input clears both birthdate and age so no stale pair survives.
	    if (s == null || s.isBlank()) {
	        this.birthdate.set("");
	        setAge("");
	        return;
	    }
	    String input = s.trim();

	    // 1) Try normalization to yyyyMMdd via DateUtil
	    try {
	        // When DateUtil yields a normalized date, it is stored and the age is derived from it;
	        // an absent age leaves age as "".
	        Optional<String> normYmdOpt = DateUtil.normalizeToYyyyMMdd(input);
	        if (normYmdOpt.isPresent()) {
	            String normYmd = normYmdOpt.get();
	            this.birthdate.set(normYmd);
	            Optional<Integer> ageOpt = DateUtil.calculateAge(normYmd);
	            if ( ageOpt.isPresent() ) setAge(Integer.toString(ageOpt.get()));
	            else setAge("");
	            return;
	        }
	    } catch (Exception ex) {
	        log.trace("setBirthday: normalize/age parse failed for input='{}'", input, ex);
	    }

	    // 2) If looks like age-only (e.g., "12 y", "5", "72Y"), accept raw years directly
	    try {
	        // find() searches inside the text, so "age 72Y" yields 72. Word boundaries reject
	        // digit runs longer than three, so "1234y" does not match.
	        Matcher m = AGE_YEARS.matcher(input);
	        if (m.find()) {
	            String years = m.group(1);
	            this.birthdate.set("");
	            setAge(years);
	            return;
	        }

	        // Also accept a bare integer
	        if (input.matches("\\d{1,3}")) {
	            this.birthdate.set("");
	            setAge(input);
	            return;
	        }
	    } catch (Exception ex) {
	        log.trace("setBirthday: age-only parse failed for input='{}'", input, ex);
	    }

	    // 3) Fallback: store the raw input as birthdate and clear age (to avoid wrong conversion)
	    this.birthdate.set(input);
	    this.setAge("");
	}

	/**
	 * This and the following add, remove and clear methods mutate the current set in place.
	 */
	public void addContentType(ContentType type) {
        contentTypes.get().add(type);
    }

    public void removeContentType(ContentType type) {
        contentTypes.get().remove(type);
    }

    public void clearContentType() {
        contentTypes.get().clear();
    }

    public void addReportType(ReportType type) {
        reportTypes.get().add(type);
    }

    public void removeReportType(ReportType type) {
        reportTypes.get().remove(type);
    }

    public void clearReportType() {
        reportTypes.get().clear();
    }

	public void setManufacturerModelName(String setManufacturerModelName) {
		this.manufacturerModelName.set(setManufacturerModelName);
	}

	public String getiViewReportKey() {
		return iViewReportKey;
	}

	public void setiViewReportKey(String iViewReportKey) {
		this.iViewReportKey = iViewReportKey;
	}

	public SeriesImages getSis() {
		return sis;
	}

	public List<String> getRemotePaths() {
		return remotePaths;
	}

	public List<String> getLocalPaths() {
		return localPaths;
	}

	/**
	 * The old instance is cleared before being replaced, so anyone still holding it sees it
	 * emptied.
	 */
	public void clearImages() {
		sis.clearImages();
		sis = new SeriesImages();
	}
	public void clearLocalPaths() {
		localPaths.clear();
	}

	public List<SeriesImageModel> getSeriesImageModels() {
		return seriesImageModels;
	}

	/**
	 * Stores the caller's list itself, replacing the initial empty list.
	 */
	public void setSeriesImageModels(List<SeriesImageModel> sims) {
		this.seriesImageModels = sims;
	}
	
	/**
	 * If modifiedName is non-blank and differs from pnm ignoring case, the name is "modified
	 * (pnm)", for example "Other (ABC)"; otherwise it is pnm alone, so "Abc" over "ABC" gives
	 * "ABC".
	 */
	private void bindFullName() {
		fullPatientName.bind(Bindings.createStringBinding(() -> {
			return (!modifiedName.get().isBlank() && !pnm.get().equalsIgnoreCase(modifiedName.get()))
		            ? modifiedName.get() + " (" + pnm.get() + ")"
		            : pnm.get();
	    }, pnm, modifiedName));
		
	}
	
	@Override
	public int hashCode() {
	    // The hash depends only on stdinstuid.
	    return Objects.hash(getStdinstuid());
	}
	

	@Override
	public boolean equals(Object o) {
	    if (this == o) return true;
	    // null/타입 가드
	    if (!(o instanceof StudyModel smo)) return false;

	    // Patient id and name are not compared; two studies match only when these five fields
	    // agree ignoring case.
	    if (getModality().compareToIgnoreCase(smo.getModality()) != 0 ) return false;
	    
	    if (getBodypart().compareToIgnoreCase(smo.getBodypart()) != 0 ) return false;

	    if (getStdinstuid().compareToIgnoreCase(smo.getStdinstuid()) != 0 ) return false;
	    
	    if (getStddt().compareToIgnoreCase(smo.getStddt()) != 0 ) return false;
	    
	    return (getStdtm().compareToIgnoreCase(smo.getStdtm()) == 0 );
	}
	
	@Override
	public String toString() {
		// The date and time are joined with ", " inside one entry, so commas in the output do not
		// separate fields one-to-one.
		StringJoiner sj = new StringJoiner(",");
		sj.add("Name:" + getFullPatientName());
		sj.add("Patient ID:" + getPid());
		sj.add("Modality:" + getModality());
		sj.add("BodyParts:" + getBodypart());
		sj.add("Study Date Time:" + getStddt() + ", "+ getStdtm());
		sj.add("Study Instance UID:" + getStdinstuid());
		return sj.toString();
	}
}
