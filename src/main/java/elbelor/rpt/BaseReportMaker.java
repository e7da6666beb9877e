/*
 * Builds an ultrasound breast report as a tree of RMItem nodes and renders that one tree three
 * ways. It lays it out as fixed-size JavaFX VBox pages for on-screen preview, writes it as an A4
 * PDF through the com.lowagie PDF library, and copies it as plain text to the system clipboard.
 * makeReport assembles a header container and a body container from reportdata and study, while
 * subclasses supply AnalyzeData and MakeBreastImage to fill the mass description lists and the
 * overview image. Each output path walks the tree recursively and dispatches on the item type. The
 * screen path shares paging state through pages and currentpos, which Publish resets before every
 * run, and constructor listeners push later changes of showBound, editable and
 * showBreastComposition onto pages or items that already exist.
 */
package elbelor.rpt;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.fx.MyFxGui;
import elbelor.mod.StudyModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base for report makers. breastimg, reportdata and study start as null, and reportdata
 * must be assigned before makeReport runs, because MakeHeader, FillText, MakeFinding, MakeComment
 * and MakeSignature dereference it without a null check.
 */
public abstract class BaseReportMaker {
	protected static Logger log = LoggerFactory.getLogger (BaseReportMaker.class);
	/**
	 * One indent level is five pixels on screen. For example, indent 4 gives 20 px of left
	 * padding. PDF output uses the same unit as points.
	 */
	protected final int INDENT_PIXEL=5;		// 들여쓰기 pixel size
	/**
	 * Target width for the overview image. On screen it is the ImageView fit width, and in PDF it
	 * sets the scale: a 544 px wide bitmap is scaled to 272/544*100 = 50 percent.
	 */
	protected final int BREASTIMAGE_WIDTH=272;
	/**
	 * Target width for per-finding DICOM images, applied the same way as BREASTIMAGE_WIDTH.
	 */
	protected final int DICOM_WIDTH=272;
	/**
	 * Added to each page padding to form the PDF margins, so a left padding of 10 gives a 30 pt
	 * margin. The footer also uses it to inset the border rectangle and to place the footer table.
	 */
	protected final int PDF_BORDER_GAP=20;
	/**
	 * These four JavaFX fonts are used for screen layout and height measurement. convertFont maps
	 * them to PDF fonts at the same size and style.
	 */
	protected final Font TitleFont=Font.font("Arial", FontWeight.BOLD, 16);
	protected final Font LargeFont=Font.font("Arial", FontWeight.NORMAL, 13);
	protected final Font MidFont=Font.font("Arial", FontWeight.NORMAL, 11);
	protected final Font SmallFont=Font.font("Arial", FontWeight.NORMAL, 9);
	
	/**
	 * Screen page size in pixels. Every VBox page is pinned to exactly this width and height, and
	 * the printable width is pagewidth minus the left and right padding (540-10-10 = 520 by
	 * default).
	 */
	public IntegerProperty pagewidth=new SimpleIntegerProperty (540);
	public IntegerProperty pageheight=new SimpleIntegerProperty (855);
	/**
	 * The top inset is where currentpos restarts on each new page, and the bottom inset sets the
	 * page-break threshold in addtopage (855-15 = 840 by default). The PDF margins also add these
	 * insets to PDF_BORDER_GAP.
	 */
	public ObjectProperty <Insets> pagepadding=new SimpleObjectProperty<> (new Insets (5, 10, 15, 10));// top/right/bottom/left
	public BooleanProperty showBound=new SimpleBooleanProperty (false);	// 페이지 경계를 표시하는지 여부
	public BooleanProperty showImage=new SimpleBooleanProperty (false);	// 진단 이미지 삽입 여부
	public BooleanProperty showBreastComposition=new SimpleBooleanProperty (false);	// 유선 조직 을 별개 항목으로 분리 표시
	/**
	 * Passed to every isValid and addValidChild call, so it decides whether items holding only
	 * empty strings take part in layout, PDF and clipboard output.
	 */
	public BooleanProperty showEmptystring=new SimpleBooleanProperty (false);	// 빈(empty) 문자열이 할당된 항목을 나타낼 것인가 말 것인가.
	public BooleanProperty needUpdate=new SimpleBooleanProperty (false);	//  내부 정보 변경으로 재조회가 필요한지
	public BooleanProperty editable=new SimpleBooleanProperty (false);	//  내용 변경이 가능한지?
	public BooleanProperty showWatermark=new SimpleBooleanProperty (true);	//  PDF생성 시 워터마크 표시 여부
	/**
	 * Vertical offset in pixels of the next free spot on the last screen page. addtopage advances
	 * it by each region's height, and it resets to the top padding on every new page and at the
	 * start of Publish.
	 */
	protected DoubleProperty currentpos=new SimpleDoubleProperty (0);	// 현재 위치
	protected BooleanProperty showDebug=new SimpleBooleanProperty (false);	//  Debugging 용
	
	/**
	 * Root of the report tree. makeReport appends header and body under it, Clear empties it, and
	 * every publish method starts from it or from its "body" child.
	 */
	protected RMItem report=new RMItem (RMItem.Type.CONTAINER, "rootReport");
	/**
	 * Screen pages in creation order. The last entry is the page being filled, and getPages hands
	 * out this live list.
	 */
	protected ObservableList <VBox> pages=FXCollections.observableArrayList ();
	protected BufferedImage breastimg=null;
	/**
	 * Font built from the bundled TrueType resource. When it is null, convertFont falls back to a
	 * FontFactory lookup by family name.
	 */
	protected BaseFont baseFont=null;
	protected BaseReportData reportdata=null;
	protected StudyModel study=null;
	/**
	 * Per-side finding items, rebuilt by each FillFinding call and then copied as children into
	 * the matching finding containers by MakeFinding.
	 */
	protected ObservableList <RMItem> mass_desc_left=FXCollections.observableArrayList ();
	protected ObservableList <RMItem> mass_desc_right=FXCollections.observableArrayList ();
	protected ObservableList <RMItem> mass_desc_ax_left=FXCollections.observableArrayList ();
	protected ObservableList <RMItem> mass_desc_ax_right=FXCollections.observableArrayList ();
	protected ObservableList <RMItem> mass_desc_error=FXCollections.observableArrayList ();

	/**
	 * Loads the PDF font first, then registers listeners. The listeners only touch pages or items
	 * that already exist. Pages created later read the current showBound value in addtopage and
	 * lastpage, and the current editable value when each EditableArea is built.
	 */
	public BaseReportMaker () {
		baseFont=getBaseFont ();

		// 페이지 외곽 라인 표시 여부를 변경에 따라 자동 반영한다.
		showBound.addListener ((ObservableValue<? extends Boolean> ov, Boolean prevVisible, Boolean curVisible) -> {
			// Re-borders every existing page when the flag flips, so a preview already shown does
			// not need to be published again.
			for (int i=0; i<pages.size (); i++) {
				if (curVisible)
					pages.get (i).setBorder (new Border (new BorderStroke (Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS)));
				else
					pages.get (i).setBorder (Border.EMPTY);
			}
		});
		
		// Walks each page recursively, because EditableArea nodes can sit inside GridPane tables
		// and AnchorPanes rather than directly in the page VBox.
		editable.addListener ((ObservableValue<? extends Boolean> ov, Boolean prevEditable, Boolean curEditable) -> {
			for (int i=0; i<pages.size (); i++)
				setEditable (pages.get (i), curEditable);
		});
		
		showBreastComposition.addListener ((ObservableValue<? extends Boolean> ov, Boolean prevVisible, Boolean curVisible) -> {
			// Looks the container up by the name MakeFinding gives it. If no report has been built
			// yet, find returns null and the change is ignored. Only the item's visible flag
			// changes here, and pages already laid out are not touched.
			RMItem item=report.find ("breastcompositions");
			if (item != null)
				item.visible.set (curVisible);
		});

		// Debug 시 내부 정보 변경을 반영함
		currentpos.addListener ((o, oldVal, newVal) -> {
			// Logs every position change only while showDebug is on, which traces how the page
			// fills up during layout.
			if (showDebug.get ())
				log.trace ("Current pos : " 
					+ String.valueOf (oldVal) 
					+ " to " 
					+ String.valueOf (newVal) 
					+ " / " 
					+ pageheight.get ()
				);
		});
	}
		
	/**
	 * Copies a file in 1 KB chunks until read reports end of stream. Both streams are closed in
	 * finally, so an exception while opening the destination still closes the source stream that
	 * was opened before it.
	 */
	protected static void copyFileUsingStream (File source, File dest) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream (source);
			os = new FileOutputStream (dest);
			byte[] buffer=new byte [1024];
			int length;
			// The loop ends when read returns -1 at end of file. An existing destination file is
			// overwritten from the start.
			while ((length = is.read (buffer)) > 0)
				os.write (buffer, 0, length);
		} finally {
			if (is != null)
				is.close ();
			if (os != null)
				os.close ();
		}
	}
	
	/**
	 * Public entry for callers that have only a size string. It wraps the call to getBiRadsTerm so
	 * that the size text comes from strSizeAsMm rather than from three measured dimensions.
	 */
	public static String getBiRadsDescription (int iLR, double dMassDirectionClock, double dMassDistance, String strSizeAsMm,
		Enums.Nature nature,
		Enums.Category category,
		Enums.EchoPattern echoPattern,
		Enums.Shape shape,
		Enums.Orientation orientation,
		Enums.Margin margin,
		Enums.LesionBoundary lesionBoundary,
		Enums.AcousticPosterior acoustic,
		Enums.Vascularity vascularity,
		Enums.Calcification calcification,
		Enums.LymphNode lymphNode,
		List <Enums.SurroundingTissue> listTissue,
		boolean saArea, boolean axArea,
		boolean scar
	) {

		// A one-element array makes getBiRadsTerm take its else branch, so the sentence starts
		// with strSizeAsMm followed by " cm". For example, "1.2" becomes "1.2 cm".
		double arrDepthLengthWidth[]={0.0};	// 3개가 아니므로 strSizeAsMm 을 사용
		return getBiRadsTerm (iLR, dMassDirectionClock, dMassDistance, arrDepthLengthWidth, strSizeAsMm,
							  nature,
							  category,
							  echoPattern,
							  shape,
							  orientation,
							  margin,
							  lesionBoundary,
							  acoustic,
							  vascularity,
							  calcification,
							  lymphNode,
							  listTissue,
							  saArea, axArea,
							  scar
		);
	}

	/**
	 * 초음파 판독 BI-RADS용어를 취득하기
	 *
	 * @param iLR                L/R 방향
	 * @param dMassDirectionClock 종괴 위치, 방향(시간 값)
	 * @param dMassDistance      종괴 위치, 거리(cm)
	 * @param arrDepthLengthWidth   깊이, 길이, 넓이 (cm). 3개가 아니면 strSizeAsMm 사용
	 * @param strSizeAsMm        크기 문자열
	 * @param nature             양/악성?
	 * @param echoPattern        형태
	 * @param orientation        방향
	 * @param margin             margin 정보
	 * @param acoustic           후방 음영
	 * @return strResult           출력 문장
	 */
	private static String getBiRadsTerm (int iLR, double dMassDirectionClock, double dMassDistance,
         double arrDepthLengthWidth[], String strSizeAsMm,
         Enums.Nature nature,
         Enums.Category category,
         Enums.EchoPattern echoPattern,
         Enums.Shape shape,
         Enums.Orientation orientation,
         Enums.Margin margin,
         Enums.LesionBoundary lesionBoundary,
         Enums.AcousticPosterior acoustic,
         Enums.Vascularity vascularity,
         Enums.Calcification calcification,
         Enums.LymphNode lymphNode,
         List <Enums.SurroundingTissue> listTissue,
         boolean saArea, boolean axArea,
         boolean scar
			) {
 		// The sentence is built by appending fragments in a fixed order: size, echo pattern,
 		// shape, orientation, margin, nature or scar, position, distance, posterior acoustics,
 		// halo, calcification, lymph node, vascularity, tissues, category, then a final period.
 		// For example, size "1.2", only the shape set, clock 10, distance 3 and no area flags give
 		// "1.2 cm, <shape>, <nature> at the 10 o'clock, 3cm from nipple, <category>."
 		String strResult="";
		
		// With exactly three values, the order is depth, length, width, but the text prints
		// length, then width, then depth, skipping any value not greater than zero. For example,
		// {0.8, 1.234, 0} gives " 1.2cm, 0.8cm", with a leading space. All zeros produce no size
		// text at all.
		if (arrDepthLengthWidth.length == 3) {
			double dDepth=arrDepthLengthWidth[0];
			double dLength=arrDepthLengthWidth[1];
			double dWidth=arrDepthLengthWidth[2];
			int dimCount=0;

			if (dLength > 0.) {
				String strLength=String.format ("%.01f", dLength);
				strResult+=" " + strLength + "cm";
				dimCount++;
			}
			if (dWidth > 0.) {
				String strWidth=String.format ("%.01f", dWidth);
				// A comma is placed only between printed dimensions, so a missing length does not
				// leave a dangling comma before the width.
				if (dimCount > 0)
					strResult+=",";
				strResult+=" " + strWidth + "cm";
				dimCount++;
			}
			// Depth is the last dimension printed, so nothing reads dimCount after this and it is
			// not incremented.
			if (dDepth > 0.) {
				String strDepth=String.format ("%.01f", dDepth);
				if (dimCount > 0)
					strResult+=",";
				strResult+=" " + strDepth + "cm";
			}
		} else
			strResult+=strSizeAsMm + " cm";
		// Math.round rounds half up, so 2.5 becomes 3. A value such as -0.4 rounds to 0 and still
		// passes the later >= 0 checks, while -0.6 rounds to -1 and suppresses the position or
		// distance.
		int iMassDirection=(int)Math.round (dMassDirectionClock);
		int iMassDistance=(int)Math.round (dMassDistance);

		// Each optional attribute is skipped when it is EMPTY. Otherwise the enum's toString in
		// lower case is appended, so the enum's toString decides the exact wording.
		if (echoPattern != Enums.EchoPattern.EMPTY)
			strResult+=", " + echoPattern.toString ().toLowerCase ();
		if (shape != Enums.Shape.EMPTY)
			strResult+=", " + shape.toString ().toLowerCase ();
		if (orientation != Enums.Orientation.EMPTY)
			strResult+=", " + orientation.toString ().toLowerCase ();
		if (margin != Enums.Margin.EMPTY)
			strResult+=", " + margin.toString ().toLowerCase ();
		// A scar replaces the nature word entirely, so nature is only dereferenced, and must then
		// be non-null, when scar is false.
		if (scar)
			strResult+=" Op(Bx.) scar without recurrence";
		else
			strResult+=" " + nature.toString ().toLowerCase ();

		// position
		if (iMassDirection >= 0) {
			// saArea takes precedence over axArea. The axillary case appends nothing, so an
			// axillary finding gets no clock position.
			if (saArea)
				strResult+=" at subareolar area";
			else if (axArea)
				strResult+="";
			else
				strResult+=" at the " + iMassDirection + " o'clock";
		}

		// Distance is printed only for a non-negative rounded distance and when neither area flag
		// is set. For example, 2.6 becomes ", 3cm from nipple".
		if ((iMassDistance >= 0) && ((saArea == false) && (axArea == false)))
			strResult+=", " + iMassDistance + "cm from nipple";
		if (acoustic != Enums.AcousticPosterior.EMPTY)
			strResult+=", " + acoustic.toString ().toLowerCase ();
		// Only the ECHOGENIC_HALO boundary is written. Every other boundary value adds nothing.
		if (lesionBoundary == Enums.LesionBoundary.ECHOGENIC_HALO)
			strResult+=", " + lesionBoundary.toString ().toLowerCase ();
		if (calcification != Enums.Calcification.EMPTY)
			strResult+=", " + calcification.toString ().toLowerCase ();
		if (lymphNode != Enums.LymphNode.EMPTY)
			strResult+=", " + lymphNode.toString ().toLowerCase ();
		if (vascularity != Enums.Vascularity.EMPTY)
			strResult+=", " + vascularity.toString ().toLowerCase ();
		// A null or empty tissue list adds nothing, and EMPTY entries are skipped. Duplicate
		// entries are each printed, so the list's order and multiplicity carry straight into the
		// text.
		if (listTissue != null && (listTissue.size () >= 1)) {
			for (int i=0; i<listTissue.size (); i++) {
				Enums.SurroundingTissue tissue=listTissue.get (i);
				if (tissue == Enums.SurroundingTissue.EMPTY)
					continue;
				else
					strResult+=", " + tissue.toString ().toLowerCase ();
			}
		}
		// category is dereferenced without a null check and must be non-null. An empty description
		// adds no trailing clause.
		String strCategory=category.getDescription ().toLowerCase ();
		if (strCategory.isEmpty () == false) {
			strResult+=", " + strCategory;
		}
		strResult+=".";
		return strResult;
	}
	
	/**
	 * Returns the live list, so callers see pages added or cleared by later Publish calls.
	 */
	public ObservableList <VBox> getPages () { return pages; }
	
	/**
	 * Reads the TrueType file from the classpath into memory and builds an embedded Identity-H
	 * font, which allows text beyond a single-byte code page. A missing resource or any exception
	 * gives null, which is logged only at trace level.
	 */
	protected BaseFont getBaseFont () {
		// NanumGothic 파일을 resource로 부터 읽어 들여
		// font 생성
		try {
			// try-with-resources closes the resource stream whether or not font creation succeeds.
			try (InputStream fontStream=getClass ().getResourceAsStream ("/font/NanumGothic.ttf")) {
				if (fontStream != null) {
					// The name argument only labels the font. The glyph data comes from the byte
					// array read from the stream, and the boolean asks the library to cache the
					// font.
					BaseFont baseFont=BaseFont.createFont ("NanumGothic.ttf", BaseFont.IDENTITY_H , BaseFont.EMBEDDED
																		  , true, fontStream.readAllBytes (), null
					);
					return baseFont;
				}
			}
		} catch (Exception e) {
			log.trace ("getBaseFont() failed.", e);
		}
		return null;
	}

	public ObservableList <RMItem> get_Mass_desc_left () { return mass_desc_left; }

	/**
	 * Delegates collection of the additional texts to the report tree. The null result is
	 * reachable only when report has been set to null.
	 */
	public HashMap <String, String> getAdditionalText () {
		if (report != null)
			return report.getAdditionalText ();
		return null;
	}

	/**
	 * Applies each map entry by item name. Entries whose name matches no item are ignored
	 * silently, because the Boolean from UpdateAdditionalText is discarded.
	 */
	public void setAdditionalText (HashMap <String, String> additonal) {
		if ((report == null) || (additonal == null))
			return;

		additonal.forEach ((String strName, String strAdditional) -> {
			UpdateAdditionalText (strName, strAdditional);
		});
	}

	/**
	 * 전체 내용 지우기
	 * @return 지울 항목이 있는지 여부
	 */
	public Boolean Clear () {
		// The return value is captured before clearing, so it reports whether there was anything
		// to remove. Pages built earlier stay in pages until the next Publish.
		Boolean result=report.hasChild ();
		report.children.clear ();
		
		return result;
	}

	public RMItem Find (String item_name) {
		if (report == null)
			return null;
		// Delegates the name lookup to RMItem.find and returns null when nothing matches.
		RMItem found=report.find (item_name);
		return found;
	}
	
	/**
	 * 주어진 이름의 추가 문구 내용 갱신
	 *
	 * @param item_name report item name
	 * @param text      추가 문구 내용
	 * @return 성공 여부
	 */
	public Boolean UpdateAdditionalText (String item_name, String text) {
		RMItem found=Find (item_name);
		if (found != null) {
			// Only the item's additional_text property changes. Screen pages, PDF and clipboard
			// reflect it the next time they are published.
			found.additional_text.set (text);
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the screen pages from scratch. Old pages are emptied and dropped, the container is
	 * cleared, the layout cursor is reset, and the tree is laid out again. The container receives
	 * the new pages only when layout succeeds, so on failure it is left empty.
	 */
	public Boolean Publish (VBox container) {
		for (int i=0; i<pages.size (); i++)
			pages.get (i).getChildren ().clear ();
		pages.clear ();
		if (container != null)
			container.getChildren ().clear ();
		// Without this reset the first page would start at the offset where the previous run
		// ended, and it could break early.
		currentpos.set (pagepadding.get ().getTop ());

		// An invalid root publishes nothing and returns false, with pages and container already
		// cleared.
		if (report.isValid (showEmptystring.get ()) == false)
			return false;

		// Publish_imp creates pages on demand through addtopage and lastpage, so pages is filled
		// by the time this returns.
		Boolean result=Publish_imp (report);
		if (result && (container != null))
			container.getChildren ().addAll (pages);

		return result;
	}
	
	/**
	 * 레포트 내용을 출력/인쇄를 위해 PDF파일로 저장한다.
	 *
	 * @param filePath             저장할 파일 경로
	 * @param certification        전자서명처리 여부 및 결과
	 * @return 성공 여부
	 */
	public Boolean PublishPDF (String filePath, Enums.DigitalCertification certification) {
		// Writes the report to an A4 PDF whose margins are PDF_BORDER_GAP plus the screen padding.
		// With the defaults that is 25 pt top, 30 pt on the left and right, and 35 pt bottom. Any
		// exception is logged and gives false, and the document is closed in every case.
		Boolean result=false;
		Document doc=null;
		
		// The path names the target file. Only its missing parent directories are created, and a
		// bare file name with no parent creates nothing.
		File isExistedFolder=new File (filePath); 
		if (isExistedFolder.exists () == false && isExistedFolder.getParentFile () != null)
			isExistedFolder.getParentFile ().mkdirs ();
		
		try {
			doc=new Document (
				 PageSize.A4
				, (float)(PDF_BORDER_GAP+pagepadding.get ().getLeft ())
				, (float)(PDF_BORDER_GAP+pagepadding.get ().getRight ())
				, (float)(PDF_BORDER_GAP+pagepadding.get ().getTop ())
				, (float)(PDF_BORDER_GAP+pagepadding.get ().getBottom ())
				);
			PdfWriter writer=PdfWriter.getInstance (doc, new FileOutputStream (filePath));
			// Strict image sequence keeps images in the order they are added relative to the
			// surrounding paragraphs, instead of letting the library place later text before an
			// image that does not fit.
			writer.setStrictImageSequence (true);
			doc.open ();
			// Footer
			PDFPageDeco event=new PDFPageDeco (); 	// page number
			// Binding keeps the footer decorator in step with this maker's flags for as long as
			// the document is being written.
			event.showBound.bind (showBound);		// binding with showBound
			event.showWatermark.bind (showWatermark);

			event.setCertification (certification);
			// The document is already open before the event is registered, so the page-total
			// template is created here by calling the hook directly. Otherwise onEndPage would
			// wrap a null template.
			event.onOpenDocument (writer, doc);
			writer.setPageEvent (event);

			// An invalid report still yields a PDF file with the footer decoration, but the method
			// returns false.
			if (report.isValid (showEmptystring.get ()))
				result=PublishPDF_imp (doc, report);
			else
				log.trace ("report is invalid");
		} catch (Exception ex) {
			log.trace ("PublishPDF failed", ex);
			// Returning from the catch still runs the finally block, so a partly written document
			// is closed.
			return result;
		} finally {
			if (doc != null)
				doc.close ();
		}
		return result;
	}
	
	/**
	 * 레포트 내용을 클립보드에 복사한다.
	 *
	 * @return 성공 여부
	 */
	public Boolean PublishClipboard () {
		// Copies only the "body" subtree, so header fields such as patient data are not copied.
		// Lines are joined with the platform line separator. JavaFX requires system clipboard
		// access on the FX application thread.
		StringJoiner sj=new StringJoiner (System.lineSeparator ());

		RMItem body=report.find ("body");
		if (body == null)
			return false;

		Boolean result=PublishClipboard_imp (sj, body);
		// The clipboard content is replaced only when the body rendered successfully, so a failed
		// run leaves the previous clipboard content in place.
		if (result) {
			Clipboard clipboard=Clipboard.getSystemClipboard ();
			ClipboardContent content=new ClipboardContent ();
			content.putString (sj.toString ());
			clipboard.setContent (content);
		}

		return result;
	}

	/**
	 * 레포트 본문 작성
	 */
	protected void makeReport () {
		// Appends a header container and a body container to the root, keeping only children that
		// pass addValidChild. The root is not cleared here, so rebuilding without Clear leaves a
		// second header and body after the first.
		RMItem header=new RMItem (RMItem.Type.CONTAINER, "header");
		header.addValidChild (MakeHeader (), showEmptystring.get ());
		report.addValidChild (header, showEmptystring.get ());

		RMItem body=new RMItem (RMItem.Type.CONTAINER, "body");
		// The body order here is the order of every output: overview image, findings, comment,
		// then signature.
		body.addValidChild (MakeBreastImage (), showEmptystring.get ());	// Breast 전체 이미지 생성 본체는 각 클래스에서 구현
		body.addValidChild (MakeFinding (), showEmptystring.get ());
		body.addValidChild (MakeComment (), showEmptystring.get ());
		body.addValidChild (MakeSignature (), showEmptystring.get ());
		report.addValidChild (body, showEmptystring.get ());

		// Each pass removes at most one trailing BLANK leaf, so the loop repeats until the last
		// leaf is something else. For example, when the signature is not added, the BLANK that
		// ends the comment block is removed.
		while (removeLastBlank (report)) {
		}
	}
	
	/**
	 * VBox Children 중 EditableArea 항목의 editable속성을 재귀적으로 설정
	 *
	 * @param node     VBox에 속한 항목
	 * @param editable 편집 가능 여부
	 */
	protected void setEditable (Node node, Boolean editable) {
		// Sets the flag on any EditableArea found, then descends into each Region's unmodifiable
		// children. This reaches areas nested inside GridPane tables and AnchorPanes.
		if (node instanceof EditableArea area)
			area.setEditable (editable);

		if (node instanceof Region rgn) {
			for (int n=0; n<rgn.getChildrenUnmodifiable ().size (); n++)
				setEditable (rgn.getChildrenUnmodifiable ().get (n), editable);
		}
	}
		
	/**
	 * InPut 채우기
	 */
 	protected void FillFinding () {
 		// Clearing first keeps repeated calls, such as from a second MakeFinding, from duplicating
 		// items.
 		mass_desc_left.clear ();
 		mass_desc_right.clear ();
 		mass_desc_ax_left.clear ();
 		mass_desc_ax_right.clear ();
 		mass_desc_error.clear ();
		
		// The order matters. AnalyzeData produces the findings, FillText appends free text after
		// them, and FillEmpty then adds default wording only to lists that are still empty.
		AnalyzeData ();
		FillText ();
		FillEmpty ();
	}

	/**
	 * 각 판독 항목별 데이터 분석 및 lexicon 생성
	 */
	protected abstract void AnalyzeData ();

	/*
	 * Text area 채우기
	 */ 
	protected void FillText () {

		// Each of the four sides follows the same pattern. When its free text is non-empty, a
		// BLANK separator is added only if the list already holds a valid item, and then the text
		// becomes an indent-4 small-font CONTEXT. For example, [mass] becomes [mass, BLANK, text],
		// while an empty list becomes just [text]. The getter results must be non-null because
		// isEmpty is called on them.
		if (reportdata.getRightBreastTextArea ().isEmpty () == false) {
			Boolean bvalid=false;
			for (RMItem ri : mass_desc_right) {
				if (ri.isValid (showEmptystring.get ())) {
					bvalid=true;
					break;
				}
			}
			if (bvalid)
				mass_desc_right.add (new RMItem (RMItem.Type.BLANK, ""));

			RMItem item=new RMItem (RMItem.Type.CONTEXT, "brright");
			item.text.set (reportdata.getRightBreastTextArea ());
			item.font.set (SmallFont);
			item.indent.set (4);
			mass_desc_right.add (item);
		}

		if (reportdata.getRightAxillaTextArea ().isEmpty () == false) {
			Boolean bvalid=false;
			for (RMItem ri : mass_desc_ax_right) {
				if (ri.isValid (showEmptystring.get ())) {
					bvalid=true;
					break;
				}
			}
			if (bvalid)
				mass_desc_ax_right.add (new RMItem (RMItem.Type.BLANK, ""));

			RMItem item=new RMItem (RMItem.Type.CONTEXT, "axright");
			item.text.set (reportdata.getRightAxillaTextArea ());
			item.font.set (SmallFont);
			item.indent.set (4);
			mass_desc_ax_right.add (item);
		}

		if (reportdata.getLeftBreastTextArea ().isEmpty () == false) {
			Boolean bvalid=false;
			for (RMItem ri : mass_desc_left) {
				if (ri.isValid (showEmptystring.get ())) {
					bvalid=true;
					break;
				}
			}
			if (bvalid)
				mass_desc_left.add (new RMItem (RMItem.Type.BLANK, ""));

			RMItem item=new RMItem (RMItem.Type.CONTEXT, "brleft");
			item.text.set (reportdata.getLeftBreastTextArea ());
			item.font.set (SmallFont);
			item.indent.set (4);
			mass_desc_left.add (item);
		}

		if (reportdata.getLeftAxillaTextArea ().isEmpty () == false) {
			Boolean bvalid=false;
			for (RMItem ri : mass_desc_ax_left) {
				if (ri.isValid (showEmptystring.get ())) {
					bvalid=true;
					break;
				}
			}
			if (bvalid)
				mass_desc_ax_left.add (new RMItem (RMItem.Type.BLANK, ""));

			RMItem item=new RMItem (RMItem.Type.CONTEXT, "axleft");
			item.text.set (reportdata.getLeftAxillaTextArea ());
			item.font.set (SmallFont);
			item.indent.set (4);
			mass_desc_ax_left.add (item);
		}
	}

	/*
	 * Text area 채우기 - 유효한 항목이 있지 않는 경우 기본 문구 추가
	 */
	protected void FillEmpty () {
		// Checks the list size, not validity, so a list that holds only invalid items gets no
		// default sentence. The default goes into the empty property instead of text, which leaves
		// how it is shown to RMItem. Item names match those used for the free text of the same
		// side.
		if (mass_desc_right.size () == 0) {
			RMItem item=new RMItem (RMItem.Type.CONTEXT, "brright");
			item.empty.set ("No mass or abnormality.");
			item.font.set (SmallFont);
			item.indent.set (4);
			mass_desc_right.add (item);
		}
		if (mass_desc_ax_right.size () == 0) {
			RMItem item=new RMItem (RMItem.Type.CONTEXT, "axright");
			item.empty.set ("No mass or enlarged lymph node.");
			item.font.set (SmallFont);
			item.indent.set (4);
			mass_desc_ax_right.add (item);
		}
		if (mass_desc_left.size () == 0) {
			RMItem item=new RMItem (RMItem.Type.CONTEXT, "brleft");
			item.empty.set ("No mass or abnormality.");
			item.font.set (SmallFont);
			item.indent.set (4);
			mass_desc_left.add (item);
		}
		if (mass_desc_ax_left.size () == 0) {
			RMItem item=new RMItem (RMItem.Type.CONTEXT, "axleft");
			item.empty.set ("No mass or enlarged lymph node.");
			item.font.set (SmallFont);
			item.indent.set (4);
			mass_desc_ax_left.add (item);
		}
	}
	
	protected RMItem MakeHeader () {
		// Builds the title, a blank line, and a TABLE_COL4 of seven label/value pairs: patient,
		// report date, modality, study date, body part, physician and purpose.
		RMItem header=new RMItem (RMItem.Type.CONTAINER, "headercontainer");

		// Header
		RMItem title=new RMItem (RMItem.Type.LABEL, "title");
		title.text.set ("Ultrasound Examination Report");
		title.font.set (TitleFont);
		title.align.set (Pos.CENTER);
		header.addChild (title);	
		
		header.addChild (new RMItem (RMItem.Type.BLANK, ""));	// 한줄 띄우기

		// The fourteen children fill rows of two pairs each, so the layout has three full rows and
		// one last row holding only the purpose pair. The PDF renderer pads that last row with an
		// empty cell spanning the remaining columns.
		RMItem patientinfo=new RMItem (RMItem.Type.TABLE_COL4, "patientinfo");
		RMItem namelabel=new RMItem (RMItem.Type.LABEL, "namelabel");
		namelabel.text.set ("Patient : ");
		namelabel.font.set (MidFont);
		patientinfo.addChild (namelabel);
		RMItem patientname=new RMItem (RMItem.Type.CONTEXT, "patientname");
		// Placeholder used when no study is attached. The modality, study date, body part and
		// physician values are left unset in that case.
		patientname.text.set ("Unknown ( Unknown )");
		if (study != null)
			patientname.text.set (study.getFullPatientName () + " (" + study.getPid () + ")");
		patientname.font.set (MidFont);
		patientinfo.addChild (patientname);
		RMItem reportdatelabel=new RMItem (RMItem.Type.LABEL, "reportdatelabel");
		reportdatelabel.text.set ("Report Date : ");
		reportdatelabel.font.set (MidFont);
		patientinfo.addChild (reportdatelabel);
		RMItem reportdate=new RMItem (RMItem.Type.CONTEXT, "reportdate");
		reportdate.text.set (reportdata.getReportDate ());
		reportdate.font.set (MidFont);
		patientinfo.addChild (reportdate);

		RMItem modalitylabel=new RMItem (RMItem.Type.LABEL, "modalitylabel");
		modalitylabel.text.set ("Modality : ");
		modalitylabel.font.set (MidFont);
		patientinfo.addChild (modalitylabel);
		RMItem modality=new RMItem (RMItem.Type.CONTEXT, "modality");
		if (study != null)
			modality.text.set (study.getModality ());
		modality.font.set (MidFont);
		patientinfo.addChild (modality);
		RMItem studydatelabel=new RMItem (RMItem.Type.LABEL, "studydatelabel");
		studydatelabel.text.set ("Study Date : ");
		studydatelabel.font.set (MidFont);
		patientinfo.addChild (studydatelabel);
		RMItem studydate=new RMItem (RMItem.Type.CONTEXT, "studydate");
		if (study != null)
			studydate.text.set (study.getStddt ());
		studydate.font.set (MidFont);
		patientinfo.addChild (studydate);

		RMItem bodypartlabel=new RMItem (RMItem.Type.LABEL, "bodypartlabel");
		bodypartlabel.text.set ("Body Part : ");
		bodypartlabel.font.set (MidFont);
		patientinfo.addChild (bodypartlabel);
		RMItem bodypart=new RMItem (RMItem.Type.CONTEXT, "bodypart");
		if (study != null)
			bodypart.text.set (study.getBodypart ());
		bodypart.font.set (MidFont);
		patientinfo.addChild (bodypart);
		RMItem physicianlabel=new RMItem (RMItem.Type.LABEL, "physicianlabel");
		physicianlabel.text.set ("Physician : ");
		physicianlabel.font.set (MidFont);
		patientinfo.addChild (physicianlabel);
		RMItem physician=new RMItem (RMItem.Type.CONTEXT, "physician");
		if (study != null)
			physician.text.set (study.getRefPhysicianName ());
		physician.font.set (MidFont);
		patientinfo.addChild (physician);
		RMItem purposelabel=new RMItem (RMItem.Type.LABEL, "purposelabel");
		purposelabel.text.set ("Purpose of study : ");
		purposelabel.font.set (MidFont);
		patientinfo.addChild (purposelabel);
		RMItem purpose=new RMItem (RMItem.Type.CONTEXT, "purpose");
		// The purpose value from reportdata is dereferenced directly and must be non-null.
		purpose.text.set (reportdata.getProposeOfStudy ().toString ());
		purpose.font.set (MidFont);
		patientinfo.addChild (purpose);

		header.addChild (patientinfo);
		
		return header;
	}
	
	// Breast 전체 이미지 생성 본체는 각 클래스에서 구현
	protected abstract RMItem MakeBreastImage ();		
	
	protected RMItem MakeFinding () {
		// Findings are recomputed on every call, so each report build reflects the current
		// reportdata.
		FillFinding ();
		RMItem finding=new RMItem (RMItem.Type.CONTAINER, "finding");
		RMItem findingLabel=new RMItem (RMItem.Type.LABEL, "findinglabel");
		findingLabel.text.set ("Finding");
		findingLabel.font.set (LargeFont);
		finding.addChild (findingLabel);	
		
		// The container name is looked up by the showBreastComposition listener; a rebuilt report
		// starts with the current setting.
		RMItem compositions=new RMItem (RMItem.Type.CONTAINER, "breastcompositions");
		compositions.visible.set (showBreastComposition.get ());
		RMItem composition=new RMItem (RMItem.Type.CONTEXT, "breastcomposition");
		composition.text.set ("Breast Composition : " + reportdata.getBreastCompositionString ());
		composition.indent.set (4);
		composition.font.set (MidFont);
		compositions.addChild (composition);
		finding.addChild (compositions);
		
		RMItem dilatrations=new RMItem (RMItem.Type.CONTAINER, "ductdilatrations");
		RMItem dilatration=new RMItem (RMItem.Type.CONTEXT, "ductdilatration");
		dilatration.text.set ("Duct Dilatration : " + reportdata.getDuctDilatrationString ());
		dilatration.indent.set (4);
		dilatration.font.set (MidFont);
		dilatrations.addChild (dilatration);
		finding.addChild (dilatrations);

		// Each side becomes a container headed by an indent-2 label, followed by that side's
		// items. After FillEmpty, each list has at least one entry.
		RMItem rbreast=new RMItem (RMItem.Type.CONTAINER, "rightbreast");
		RMItem rbreastLabel=new RMItem (RMItem.Type.LABEL, "rightbreastlabel");
		rbreastLabel.text.set ("Right breast");
		rbreastLabel.font.set (MidFont);
		rbreastLabel.indent.set (2);
		rbreast.addChild (rbreastLabel);

		for (RMItem ri : mass_desc_right)
			rbreast.addChild (ri);
		finding.addChild (rbreast);

		RMItem raxilla=new RMItem (RMItem.Type.CONTAINER, "rightaxilla");
		RMItem raxillaLabel=new RMItem (RMItem.Type.LABEL, "rightaxillalabel");
		raxillaLabel.text.set ("Right axilla");
		raxillaLabel.font.set (MidFont);
		raxillaLabel.indent.set (2);
		raxilla.addChild (raxillaLabel);

		for (RMItem ri : mass_desc_ax_right)
			raxilla.addChild (ri);
		finding.addChild (raxilla);

		RMItem lbreast=new RMItem (RMItem.Type.CONTAINER, "leftbreast");
		RMItem lbreastLabel=new RMItem (RMItem.Type.LABEL, "leftbreastlabel");
		lbreastLabel.text.set ("Left breast");
		lbreastLabel.font.set (MidFont);
		lbreastLabel.indent.set (2);
		lbreast.addChild (lbreastLabel);

		for (RMItem ri : mass_desc_left)
			lbreast.addChild (ri);
		finding.addChild (lbreast);

		RMItem laxilla=new RMItem (RMItem.Type.CONTAINER, "leftaxilla");
		RMItem laxillaLabel=new RMItem (RMItem.Type.LABEL, "leftaxillalabel");
		laxillaLabel.text.set ("Left axilla");
		laxillaLabel.font.set (MidFont);
		laxillaLabel.indent.set (2);
		laxilla.addChild (laxillaLabel);

		for (RMItem ri : mass_desc_ax_left)
			laxilla.addChild (ri);
		finding.addChild (laxilla);

		// The trailing blank separates the findings from the comment block that follows in
		// makeReport.
		finding.addChild (new RMItem (RMItem.Type.BLANK, ""));

		return finding;
	}

	protected RMItem MakeComment () {
		RMItem comments=new RMItem (RMItem.Type.CONTAINER, "comments");
		RMItem commentlabel=new RMItem (RMItem.Type.LABEL, "commentlabel");
		commentlabel.text.set ("Comment");
		commentlabel.font.set (LargeFont);
		comments.addChild (commentlabel);	

		RMItem comment=new RMItem (RMItem.Type.CONTEXT, "comment");
		comment.text.set (reportdata.getComment ());
		comment.indent.set (2);
		comment.font.set (MidFont);
		comments.addChild (comment);

		comments.addChild (new RMItem (RMItem.Type.BLANK, ""));

		return comments;
	}

	protected RMItem MakeSignature () {
		// Right-aligned CONTEXT, so it is skipped like other CONTEXT items when its text is not
		// valid.
		RMItem signature=new RMItem (RMItem.Type.CONTEXT, "signature");
		signature.text.set (reportdata.getSignatureText ());
		signature.font.set (MidFont);
		signature.align.set (Pos.CENTER_RIGHT);		
		return signature;
	}
	
	protected void addtopage (Region rgn, double height) {
		if (showDebug.get ()) {
			if (rgn instanceof Label lbl)
				log.trace ("addtopage : '" + lbl.getText () + "', height : " + height);
			else if (rgn instanceof EditableArea lbl)
				log.trace ("addtopage : '" + lbl.getText () + "', height : " + height);
			else
				log.trace ("addtopage : Node , height : " + height);
		}
		
		// A new page starts when the region would reach or pass the bottom padding line. With the
		// defaults the limit is 855-15 = 840, so currentpos 820 plus height 20 breaks, and the
		// region is placed at 5 on the new page, moving currentpos to 25. A region taller than a
		// page is still placed whole on the new page and is never split.
		if ((pageheight.get () - pagepadding.get ().getBottom ()) <= (currentpos.get () + height)) {
			VBox nextpage=new VBox ();
			// New pages get the same fixed size, padding, border and white background as the first
			// page from lastpage, so every page looks the same.
			nextpage.setMinSize (pagewidth.get (), pageheight.get ());
			nextpage.setMaxSize (pagewidth.get (), pageheight.get ());
			nextpage.setPadding (pagepadding.get ());

			if (showBound.get ())
				nextpage.setBorder (new Border (new BorderStroke (Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS)));
			else
				nextpage.setBorder (Border.EMPTY);
			MyFxGui.SetBackground (nextpage, Color.WHITE);
			pages.add (nextpage);
			currentpos.set (pagepadding.get ().getTop ());

			if (showDebug.get ())
				log.trace ("addtopage : next page..... total pages : " + pages.size ());
		}

		VBox page=lastpage ();
		try {
			// Pinning the region to the measured height keeps the VBox layout in agreement with
			// the height used for paging decisions.
			rgn.setMinHeight (height);
			rgn.setMaxHeight (height);
			
			page.getChildren ().add (rgn);
			currentpos.set (currentpos.get () + height);
		} catch (Exception e) {
			log.trace ("addtopage : ", e);
		}
	}

	protected VBox lastpage () {
		// Creates the first page lazily, so a report with nothing to lay out produces no pages.
		if (pages.size () == 0) {
			VBox page=new VBox ();
			page.setMinSize (pagewidth.get (), pageheight.get ());
			page.setMaxSize (pagewidth.get (), pageheight.get ());
			page.setPadding (pagepadding.get ());

			if (showBound.get ())
				page.setBorder (new Border (new BorderStroke (Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS)));
			else
				page.setBorder (Border.EMPTY);
			MyFxGui.SetBackground (page, Color.WHITE);
			pages.add (page);
		}
		return pages.get (pages.size () - 1);
	}

	protected double calcHeight (RMItem item, double maxWidth) {
		// The assert is checked only when assertions are enabled. The height comes from wrapping
		// the item's text in its font at the given width.
		assert ((item.itemType.get () == RMItem.Type.LABEL) || (item.itemType.get () == RMItem.Type.CONTEXT) || (item.itemType.get () == RMItem.Type.BLANK));

		double height=MyFxGui.calcHeight (item.getText (), item.font.get (), maxWidth, true);
		return height;
	}

	/**
	 * Maps a JavaFX font to a PDF font of the same size. A style name containing "Bold" or
	 * "Italic" sets the library's BOLD (1) and ITALIC (2) bits, so "Bold Italic" gives 3. When the
	 * embedded font is available, the family is ignored and all text uses that one font.
	 */
	protected com.lowagie.text.Font convertFont (Font javafxfont) {
		String fontFamily=javafxfont.getFamily ();
		float fontSize=(float)javafxfont.getSize ();
		int fontStyle=0; // NORMAL

		// JavaFX 폰트의 스타일 설정
		if (javafxfont.getStyle ().contains ("Bold"))
			fontStyle|=1; // BOLD
		if (javafxfont.getStyle ().contains ("Italic"))
			fontStyle|=2; // ITALIC

		if (baseFont != null) 
			return new com.lowagie.text.Font (baseFont, fontSize, fontStyle);

		// Fallback when no embedded font loaded: FontFactory resolves the family name, using its
		// own default when that family is not registered.
		com.lowagie.text.Font resultFont=FontFactory.getFont (fontFamily, fontSize, fontStyle);
		return resultFont;
	}

	/*
	 * 마지막 공백 줄 삭제
	 */ 
	protected boolean removeLastBlank (RMItem root) {
		// Follows the last child at every level down to a leaf. That leaf is removed only if it is
		// a BLANK with a parent, and true tells makeReport to try again. A trailing empty
		// container is a non-BLANK leaf, so it stops the search even if earlier siblings end in a
		// blank.
		if (root.hasChild () == false) {
			if (root.itemType.get () == RMItem.Type.BLANK) {
				// Blank 삭제
				if (root.parent != null) {
					root.parent.children.remove (root);
					return true;
				}
			}
			return false;
		}
		// Only the very last branch is examined, so blanks that are not at the end of the tree are
		// never removed.
		return removeLastBlank (root.children.get (root.children.size () - 1));
	}
	
	protected boolean Publish_imp (RMItem item) {
		// LABEL, BLANK, IMAGE and BREASTIMAGE are rendered without a validity check. CONTEXT,
		// CONTAINER and both table types render only when isValid passes for the current
		// showEmptystring setting.
		RMItem.Type type=item.itemType.get ();
		switch (type) {
			case BREASTIMAGE:
				return _publish_imp_breastimage (item);
			case IMAGE:
				return _publish_imp_image (item);
			case LABEL:
				return _publish_imp_label (item);
			case CONTEXT:
				if (item.isValid (showEmptystring.get ()))
					return _publish_imp_context (item);
				break;
			case BLANK:
				return _publish_imp_blank (item);
			case CONTAINER:
				if (item.isValid (showEmptystring.get ())) {
					// Child results are ignored, so a valid container reports success even if some
					// children rendered nothing.
					for (RMItem ri : item.children)
						Publish_imp (ri);
					return true;
				}
				break;
	        case TABLE_COL4:
				if (item.isValid (showEmptystring.get ()))
					return _publish_imp_tablecol4 (item);
				break;
	        case COLUMN_2:
				if (item.isValid (showEmptystring.get ()))
					return _publish_imp_column2 (item);
				break;
		}
		return false;
	}
	
    // Publish 실제 수행 메소드 - breastimage
	protected boolean _publish_imp_breastimage (RMItem item) {
		// The image is scaled to BREASTIMAGE_WIDTH with its aspect ratio kept, for example 800x600
		// becomes 272x204. The height used for paging comes from a Viewport fitted to the same box
		// rather than from calcHeight. study must be set here because its first data set is read.
		if (breastimg != null) {
			AnchorPane pane4Padding=new AnchorPane ();
			// The AnchorPane supplies the indent as left padding, while the inner Pane keeps the
			// image at its computed size.
			pane4Padding.setPadding (new Insets (0, 0, 0, item.indent.get () * INDENT_PIXEL));

			Pane pane=new Pane ();
			ImageView ivw=new ImageView (SwingFXUtils.toFXImage (breastimg, null));
			ivw.setPreserveRatio (true);
			ivw.setFitWidth (BREASTIMAGE_WIDTH);
			pane.getChildren ().add (ivw);
			pane.setMaxWidth (ivw.getFitWidth ());
			pane.setPrefWidth (ivw.getFitWidth ());
			double calcHeight=ivw.getFitWidth () * breastimg.getHeight () / breastimg.getWidth ();
			pane.setMinHeight (calcHeight);
			pane.setPrefHeight (calcHeight);

			pane.setUserData ("breast_image");
			DcmDataSet ds=study.getSis ().get1stDs ();
			Viewport vp=new Viewport (study, ivw.getFitWidth (), calcHeight);
			vp.setDcmImg (new DicomImage (breastimg, ds, null), true);
			vp.fit (false);
			pane4Padding.getChildren ().add (pane);
			MyFxGui.setAnchor (pane, 0d);
			addtopage (pane4Padding, vp.getDstH ());

			if (showDebug.get ())
				pane4Padding.setStyle ("-fx-border-color: yellow;");
			return true;
		} else
			return false;
	}

    // Publish 실제 수행 메소드 - label
	protected boolean _publish_imp_label (RMItem item) {
		// The label spans the full printable width, but its height is measured at that width minus
		// the indent of the item and its ancestors. For example, 520 - 2*5 = 510. Its own padding
		// uses only its own indent level. Child items are laid out after it.
		Label label=new Label (item.getText ());
		label.getStyleClass ().add ("report-label");
		label.setPadding (new Insets (0, 0, 0, item.indent.get () * INDENT_PIXEL));
		label.setFont (item.font.get ());

		double maxWidth=(pagewidth.get () - pagepadding.get ().getLeft () - pagepadding.get ().getRight ());
		double maxTextWidth=maxWidth - item.totalIndent () * INDENT_PIXEL;

		label.setMaxWidth (maxWidth);
		label.setMinWidth (maxWidth);
		label.setWrapText (true);
		label.setAlignment (item.align.get ());
		label.setUserData (item.item_name.get ());
		double height=calcHeight (item, maxTextWidth);

		addtopage (label, height);

		if (item.hasChild ()) {
			for (RMItem ri : item.children)
				Publish_imp (ri);
		}
		return true;
	}

    // Publish 실제 수행 메소드 - context
	protected boolean _publish_imp_context (RMItem item) {
		if (showDebug.get ())
			log.trace ("ReportItem indent : " + item.indent.get ());

		// With showImage on, the finding's DICOM images are placed above its text.
		if (showImage.get ())		
			if ((item.getImages () != null) && (item.getImages ().size () > 0))
				_publish_imp_dicomimg (item);

		// Text goes into an EditableArea that knows this maker and starts with the current
		// editable state. The editable listener can change that state later.
		EditableArea area=new EditableArea ();
		area.setPadding (new Insets (0, 0, 0, item.indent.get () * INDENT_PIXEL));
		area.setReportMaker (this);
		area.setFont (item.font.get ());
		area.setEditable (editable.get ());

		double maxWidth=(pagewidth.get () - pagepadding.get ().getLeft () - pagepadding.get ().getRight ());
		double maxTextWidth=maxWidth - item.totalIndent () * INDENT_PIXEL;

		area.setMaxWidth (maxWidth);
		area.setAlignment (item.align.get ());
		area.setOriginalText (item.getText ());
		area.setUserData (item.item_name.get ());
		double height=calcHeight (item, maxTextWidth);

		if (showDebug.get ())
			area.setStyle ("-fx-border-color: black;");

		addtopage (area, height);

		if (item.hasChild ()) {
			for (RMItem ri : item.children)
				Publish_imp (ri);
		}
		return true;
	}

	/**
	 * 화면에 이미지 생성 (원본 크기)
	 *
	 * @param item 내용을 만들 ReportItem
	 * @return boolean 성공 여부
	 */
    // Publish 실제 수행 메소드 - image
	protected boolean _publish_imp_image (RMItem item) {
		
		// Shows each image at its bitmap size. The user data of each pane gets a running suffix,
		// such as "<name>_image0" then "<name>_image1", and the height for paging comes from the
		// fitted Viewport. Images are placed one by one, so a page break can fall between them.
		List<DicomImage> images=item.getImages ();
		int count=0;
		for (DicomImage image : images) {
			Pane pane=new Pane ();
			ImageView ivw=new ImageView (SwingFXUtils.toFXImage (image.getBi (), null));
			ivw.setPreserveRatio (true);
			ivw.setFitWidth (image.getBi ().getWidth ());
			ivw.setFitHeight (image.getBi ().getHeight ());

			pane.getChildren ().add (ivw);

			pane.setUserData (item.item_name.get () + "_image" + count++);
			AnchorPane pane4Padding=new AnchorPane ();
			pane4Padding.setPadding (new Insets (0, 0, 0, item.indent.get () * INDENT_PIXEL));
			Viewport vp=new Viewport (null, ivw.getFitWidth (), ivw.getFitHeight ());
			vp.setDcmImg (image, true);
			vp.fit (false);
			if (showDebug.get ())
				log.trace ("DICOM image pane : " + vp);
			pane4Padding.getChildren ().add (pane);
			MyFxGui.setAnchor (pane, 0d);
			addtopage (pane4Padding, vp.getDstH ());
		}

		return true;
	}
	
	/**
	 * 화면에 이미지 생성 - DICOM_WIDTH 넓이로 맞춘 이미지
	 *
	 * @param item 내용을 만들 ReportItem
	 * @return boolean 성공 여부
	 */
    // Publish 실제 수행 메소드 - dicomimg
	protected boolean _publish_imp_dicomimg (RMItem item) {
		
		// Scales each image to DICOM_WIDTH with its aspect ratio kept, for example 1024x768
		// becomes 272x204. The pane is pinned to that size in every dimension.
		List<DicomImage> images=item.getImages ();
		int count=0;
		for (DicomImage image : images) {
			Pane pane=new Pane ();
			ImageView ivw=new ImageView (SwingFXUtils.toFXImage (image.getBi (), null));
			
			ivw.setPreserveRatio (true);
			ivw.setFitWidth (DICOM_WIDTH);

			pane.getChildren ().add (ivw);
			pane.setMaxWidth (ivw.getFitWidth ());
			pane.setPrefWidth (ivw.getFitWidth ());
			pane.setMinWidth (ivw.getFitWidth ());
			double calcHeight=ivw.getFitWidth () * image.getBi ().getHeight () / image.getBi ().getWidth ();
			pane.setMinHeight (calcHeight);
			pane.setPrefHeight (calcHeight);
			pane.setMaxHeight (calcHeight);

			pane.setUserData (item.item_name.get () + "_image" + count++);
			AnchorPane pane4Padding=new AnchorPane ();
			pane4Padding.setPadding (new Insets (0, 0, 0, item.indent.get () * INDENT_PIXEL));
			Viewport vp=new Viewport (null, ivw.getFitWidth (), calcHeight);
			vp.setDcmImg (image, true);
			vp.fit (false);

			if (showDebug.get ())
				log.trace ("DICOM image pane : " + vp);
			pane4Padding.getChildren ().add (pane);
			MyFxGui.setAnchor (pane, 0d);

			addtopage (pane4Padding, vp.getDstH ());
		}

		return true;
	}

    // Publish 실제 수행 메소드 - blank
	protected boolean _publish_imp_blank (RMItem item) {
		// An empty label whose height is measured from the item's text and font, so a blank line
		// is as tall as one line of its font.
		Label blank=new Label ("");
		blank.setFont (item.font.get ());

		if (showDebug.get ())
			blank.setStyle ("-fx-border-color: green;");

		double maxWidth=(pagewidth.get () - pagepadding.get ().getLeft () - pagepadding.get ().getRight ());
		double maxTextWidth=maxWidth - item.totalIndent () * INDENT_PIXEL;

		double height=calcHeight (item, maxTextWidth);

		addtopage (blank, height);

		if (item.hasChild ()) {
			for (RMItem ri : item.children)
				Publish_imp (ri);
		}
		return true;
	}
	
    // Publish 실제 수행 메소드 - column4
	protected boolean _publish_imp_tablecol4 (RMItem item) {
		if (item.hasChild () == false)
			return false;

		// The screen grid counts six units per row: each label spans 1 and each value spans 2.
		// With 520 px printable, a label is measured at about 86.7 px and a value at about 173.3
		// px. Only LABEL and CONTEXT children occupy cells, and other types are skipped without
		// moving the column.
		final int LABELSPAN=1;
		final int CONTEXTSPAN=2;
		final int COL=LABELSPAN * 2 + CONTEXTSPAN * 2;

		double maxWidth=pagewidth.get () - pagepadding.get ().getLeft () - pagepadding.get ().getRight ();
		double height=0d;
		double totalheight=0d;
		GridPane table=new GridPane ();

		int row=0, column=0;
		for (int i=0; i<item.children.size (); i++) {
			RMItem child=item.children.get (i);
			if (child.itemType.get () == RMItem.Type.LABEL) {
				Label label=new Label (child.getText ());
				label.getStyleClass ().add ("report-label");
				label.setPadding (new Insets (0, 0, 0, child.indent.get () * INDENT_PIXEL));
				label.setFont (child.font.get ());
				label.setAlignment (child.align.get ());
				label.setUserData (child.item_name.get ());
				table.add (label, column, row);
				GridPane.setHgrow (label, Priority.NEVER);
				GridPane.setVgrow (label, Priority.NEVER);
				double maxChildWidth=(pagewidth.get () - pagepadding.get ().getLeft () - pagepadding.get ().getRight ()) * (LABELSPAN * 1d) / (COL * 1d);
				height=Math.max (height, calcHeight (child, maxChildWidth));
				column++;
			} else if (child.itemType.get () == RMItem.Type.CONTEXT) {
				EditableArea area=new EditableArea ();
				area.setPadding (new Insets (0, 0, 0, child.indent.get () * INDENT_PIXEL));
				area.setReportMaker (this);
				area.setFont (child.font.get ());
				area.setEditable (editable.get ());

				double maxChildWidth=(pagewidth.get () - pagepadding.get ().getLeft () - pagepadding.get ().getRight ()) * (CONTEXTSPAN * 1d) / (COL * 1d);
				// The indent subtracted here is the table item's accumulated indent, not the
				// child's, while the child's own indent becomes padding.
				double maxChildTextWidth=maxChildWidth - item.totalIndent () * INDENT_PIXEL;

				area.setMaxWidth (maxChildWidth);
				area.setAlignment (child.align.get ());
				area.setOriginalText (child.getText ());
				area.setUserData (child.item_name.get ());
				double childHeight=calcHeight (child, maxChildTextWidth);
				height=Math.max (height, childHeight);

				table.add (area, column, row);
				GridPane.setHgrow (area, Priority.SOMETIMES);
				GridPane.setVgrow (area, Priority.NEVER);
				column++;
			}

			// label, context 2쌍이 채워지면 다음 행
			if (column >= 4) {
				row++;
				column=0;
				totalheight=totalheight + height;
				height=0;
			}
		}
		// Adds the height of a partly filled last row, such as the single purpose pair in the
		// header. The whole table goes to addtopage as one region, so it is never split across
		// pages.
		totalheight=totalheight + height;
		addtopage (table, totalheight);
		return true;
	}
	
    // Publish 실제 수행 메소드 - column2
	protected boolean _publish_imp_column2 (RMItem item) {
		if (item.hasChild () == false)
			return false;

		// One label/value pair per grid row: the label is measured at a third of the width and the
		// value at two thirds. Here row counts the cells of the current pair and serves as the
		// grid column index, while column counts completed pairs and serves as the grid row index.
		final int LABELSPAN=1;
		final int CONTEXTSPAN=2;
		final int COL=LABELSPAN + CONTEXTSPAN;

		double maxWidth=pagewidth.get () - pagepadding.get ().getLeft () - pagepadding.get ().getRight ();
		double height=0d;
		GridPane table=new GridPane ();

		double rowheight=0d;
		int row=0, column=0;
		for (int i=0; i<item.children.size (); i++) {
			RMItem child=item.children.get (i);
			if (row == 0)
				rowheight=0d;
			if (child.itemType.get () == RMItem.Type.LABEL) {
				Label label=new Label (child.getText ());
				label.setPadding (new Insets (0, 0, 0, child.indent.get () * INDENT_PIXEL));
				label.setFont (child.font.get ());
				label.setAlignment (child.align.get ());
				label.setUserData (child.item_name.get ());
				table.add (label, row, column);
				rowheight=Math.max (rowheight, calcHeight (child, maxWidth * LABELSPAN / COL));
				GridPane.setHgrow (label, Priority.NEVER);
				GridPane.setVgrow (label, Priority.NEVER);
				row++;
			} else if (child.itemType.get () == RMItem.Type.CONTEXT) {
				EditableArea area=new EditableArea ();
				area.setPadding (new Insets (0, 0, 0, child.indent.get () * INDENT_PIXEL));
				area.setReportMaker (this);
				area.setFont (child.font.get ());
				area.setEditable (editable.get ());

				double maxChildWidth=(pagewidth.get () - pagepadding.get ().getLeft () - pagepadding.get ().getRight ()) * (CONTEXTSPAN * 1d) / (COL * 1d);
				double maxChildTextWidth=maxChildWidth - item.totalIndent () * INDENT_PIXEL;

				area.setMaxWidth (maxChildWidth);
				area.setAlignment (child.align.get ());
				area.setOriginalText (child.getText ());
				area.setUserData (child.item_name.get ());
				double childHeight=calcHeight (child, maxChildTextWidth);
				rowheight=Math.max (rowheight, childHeight);
				table.add (area, row, column);
				GridPane.setHgrow (area, Priority.SOMETIMES);
				GridPane.setVgrow (area, Priority.NEVER);
				row++;
			}

			// After each pair, the taller of its two cells is added to the height and the next
			// pair goes on a new grid row.
			if (row >= 2) {
				height+=rowheight;
				column++;
				row=0;
			}
		}
		// Counts a trailing label that has no value.
		if (row > 0)
			height+=rowheight;
		addtopage (table, height);
		return true;
	}

	/**
	 * PDF 문서에 항목 출력
	 *
	 * @param doc  출력할 PDF 문서
	 * @param item 생성할 ReportItem
	 * @return boolean 성공 여부
	 */
	protected boolean PublishPDF_imp (Document doc, RMItem item) {
		// Same dispatch as the screen path, with these differences. Both table types render
		// without a validity check, and a container also needs at least one child. A null document
		// or item returns false.
		if (doc == null)
			return false;

		if (item == null)
			return false;
		RMItem.Type type=item.itemType.get ();
		switch (type) {
			case BREASTIMAGE:
				return _publishpdf_imp_breastimage (doc, item);
			case IMAGE:
				return _publishpdf_imp_image (doc, item);
			case LABEL:
				return _publishpdf_imp_label (doc, item);
			case CONTEXT:
				if (item.isValid (showEmptystring.get ()))
					return _publishpdf_imp_context (doc, item);
				break;
			case BLANK:
				return _publishpdf_imp_blank (doc, item);
			case CONTAINER:
				if (item.isValid (showEmptystring.get ()) && item.hasChild ()) {
					for (RMItem ri : item.children)
						PublishPDF_imp (doc, ri);
					return true;
				}
				break;
	        case TABLE_COL4:
				return _publishpdf_imp_tablecol4 (doc, item);
	        case COLUMN_2:
				return _publishpdf_imp_column2 (doc, item);
		}
		return false;
	}	

    // Publish 실제 수행 메소드 - breastimage
	protected boolean _publishpdf_imp_breastimage (Document doc, RMItem item) {
		if (breastimg == null)
			return false;

		try {
			Image image=Image.getInstance (breastimg, null, false);
	
			// Scales the overview image to BREASTIMAGE_WIDTH points. For example, a width of 1088
			// px gives 272/1088*100 = 25 percent.
			float scaleRatio=(float)BREASTIMAGE_WIDTH / (float)image.getWidth () * 100;
	
			image.scalePercent (scaleRatio);
			doc.add (image);

			return true;
		} catch (Exception e) {
			log.trace ("_publishpdf_imp_breastimage : ", e);
		}
			
		return false;
	}	
	
    // Publish 실제 수행 메소드 - label
	protected boolean _publishpdf_imp_label (Document doc, RMItem item) {
		try {
			Paragraph label=new Paragraph (item.getText (), convertFont (item.font.get ()));
			// Hanging indent: the left indent is (indent+1)*5 and the first line moves back by 5.
			// With indent 2, the first line starts at 10 pt and wrapped lines at 15 pt.
			label.setFirstLineIndent (-INDENT_PIXEL);
			label.setIndentationLeft ((item.indent.get () + 1) * INDENT_PIXEL);
		
			// CENTER_RIGHT, BOTTOM_RIGHT and TOP_RIGHT all right-align, and CENTER centres. Any
			// position without its own case, such as CENTER_LEFT or TOP_CENTER, is left-aligned.
			switch (item.align.get ()) {
				case BOTTOM_LEFT:
					label.setAlignment (Paragraph.ALIGN_TOP);
					break;
				case TOP_LEFT:
					label.setAlignment (Paragraph.ALIGN_BOTTOM);
					break;
				case CENTER_RIGHT:
					label.setAlignment (Paragraph.ALIGN_RIGHT);
					break;
				case BOTTOM_RIGHT:
					label.setAlignment (Paragraph.ALIGN_RIGHT);
					break;
				case TOP_RIGHT:
					label.setAlignment (Paragraph.ALIGN_RIGHT);
					break;
				case CENTER:
					label.setAlignment (Paragraph.ALIGN_CENTER);
					break;
				default:
					label.setAlignment (Paragraph.ALIGN_LEFT);
					break;
			}
			doc.add (label);

			if (item.hasChild ()) {
				for (RMItem ri : item.children)
					PublishPDF_imp (doc, ri);
			}
			return true;
		} catch (Exception e) {
			log.trace ("_publishpdf_imp_label : ", e);
		}
			
		return false;
	}
	
    // Publish 실제 수행 메소드 - context
	protected boolean _publishpdf_imp_context (Document doc, RMItem item) {
		// When images are enabled, they are written before the paragraph, matching the screen
		// layout.
		if (showImage.get ())		
			if ((item.getImages () != null) && (item.getImages ().size () > 0))
				_publishpdf_imp_dicomimg (doc, item);
		
		try {
			// Uses the same hanging indent and alignment mapping as labels, so labels and values
			// line up in the PDF.
			Paragraph area=new Paragraph (item.getText (), convertFont (item.font.get ()));
			area.setFirstLineIndent (-INDENT_PIXEL);
			area.setIndentationLeft ((item.indent.get () + 1) * INDENT_PIXEL);
		
			switch (item.align.get ()) {
				case BOTTOM_LEFT:
					area.setAlignment (Paragraph.ALIGN_TOP);
					break;
				case TOP_LEFT:
					area.setAlignment (Paragraph.ALIGN_BOTTOM);
					break;
				case CENTER_RIGHT:
					area.setAlignment (Paragraph.ALIGN_RIGHT);
					break;
				case BOTTOM_RIGHT:
					area.setAlignment (Paragraph.ALIGN_RIGHT);
					break;
				case TOP_RIGHT:
					area.setAlignment (Paragraph.ALIGN_RIGHT);
					break;
				case CENTER:
					area.setAlignment (Paragraph.ALIGN_CENTER);
					break;
				default:
					area.setAlignment (Paragraph.ALIGN_LEFT);
					break;
			}
			
			doc.add (area);
	
			if (item.hasChild ()) {
				for (RMItem ri : item.children)
					PublishPDF_imp (doc, ri);
			}
			return true;
		} catch (Exception e) {
			log.trace ("_publishpdf_imp_context : ", e);
		}
		
		return false;
	}		
	
    // Publish 실제 수행 메소드 - image
	protected boolean _publishpdf_imp_image (Document doc, RMItem item) {
    	// Each image is written at 100 percent. A failing image is logged and skipped while the
    	// rest continue, and the method returns true either way.
    	List<DicomImage> images=item.getImages ();
		for (DicomImage image : images) {
			try {
				Image pdfimage=Image.getInstance (image.getBi (), null, false);
				pdfimage.scalePercent (100f);
				pdfimage.setIndentationLeft (item.indent.get () * INDENT_PIXEL);

				doc.add (pdfimage);
			} catch (Exception e) {
				log.trace ("_publishpdf_imp_image : ", e);
			}
		}
		return true;
	}		

    // Publish 실제 수행 메소드 - dicomimg (2장 이상이면 2열 테이블로 출력)
	protected boolean _publishpdf_imp_dicomimg (Document doc, RMItem item) {
        // Two or more images go into a two-column table, and a single image is written on its own
        // at DICOM_WIDTH.
        if (item.getImages ().size () > 1)
            return _publishpdf_imp_dicomimg_col2 (doc, item);

        return _publishpdf_imp_dicomimg_col1 (doc, item);
	}

    // Publish 실제 수행 메소드 - dicomimg
	protected boolean _publishpdf_imp_dicomimg_col1 (Document doc, RMItem item) {
    	List<DicomImage> images=item.getImages ();
		for (DicomImage image : images) {
			try {
				Image pdfimage=Image.getInstance (image.getBi (), null, false);
				// Same scale rule as the overview image, but based on DICOM_WIDTH.
				float scaleRatio=(float)DICOM_WIDTH / (float)image.getBi ().getWidth () * 100;
				pdfimage.scalePercent (scaleRatio);
				pdfimage.setIndentationLeft (item.indent.get () * INDENT_PIXEL);

				doc.add (pdfimage);
			} catch (Exception e) {
				log.trace ("_publishpdf_imp_img : ", e);
			}
		}
		return true;
	}		

    // Publish 실제 수행 메소드 - dicomimg
	protected boolean _publishpdf_imp_dicomimg_col2 (Document doc, RMItem item) {
    	List<DicomImage> images=item.getImages ();
		
		try {
			// Each image takes one cell. column alternates between 0 and 1, so it ends at 1
			// exactly when the image count is odd.
			PdfPTable infoTable=new PdfPTable (2);  // 2개의 열로 구성된 테이블 생성			

			int column=0;
			for (DicomImage image : images) {
				com.lowagie.text.Image pdfimage=com.lowagie.text.Image.getInstance (image.getBi (), null, false);
				float scaleRatio=(float)DICOM_WIDTH / (float)image.getBi ().getWidth () * 100;
				pdfimage.scalePercent (scaleRatio);
				pdfimage.setIndentationLeft (item.indent.get () * INDENT_PIXEL);
				pdfimage.setIndentationRight (item.indent.get () * INDENT_PIXEL);

				infoTable.addCell (pdfimage);

				if (++column >= 2)
					column=0;
			}
			
			// An odd count, for example three images, leaves the second cell of the last row open.
			// This borderless empty cell completes that row.
			if (column > 0) {
				PdfPCell label_cell=new PdfPCell ();
				label_cell.setBorder (0);
				label_cell.setNoWrap (false);
				label_cell.setPadding (0);

				infoTable.addCell (label_cell);
			}

			infoTable.setWidthPercentage (100f);  // 테이블의 가로 너비 지정
			infoTable.setSpacingBefore (7f);      // 테이블 위의 여백 지정

			doc.add (infoTable);		
			
			return true;
		} catch (Exception e) {
			log.trace ("_publishpdf_imp_dicomimg_col2 : ", e);
		}
		
		return false;
	}

    // Publish 실제 수행 메소드 - blank
	protected boolean _publishpdf_imp_blank (Document doc, RMItem item) {
		try {
			// A paragraph containing only a line break in the item's font produces one line of
			// vertical space of that size.
			Paragraph blank=new Paragraph ("\r\n", convertFont (item.font.get ()));

			doc.add (blank);
		} catch (Exception e) {
			log.trace ("_publishpdf_imp_blank - new Paragraph : ", e);
			return false;
		}

		if (item.hasChild ()) {
			for (RMItem ri : item.children)
				PublishPDF_imp (doc, ri);			
		}
		return true;
	}
	
    // Publish 실제 수행 메소드 - column4
	protected boolean _publishpdf_imp_tablecol4 (Document doc, RMItem item) {
		if (item.hasChild () == false)
			return false;

		// The PDF grid has 22 columns: each label spans 4 and each value spans 7, so one row holds
		// two pairs (4+7+4+7). After the seven header pairs, column stands at 11, so an empty cell
		// spanning 11 closes the last row.
		final int LABELSPAN=4;
		final int CONTEXTSPAN=7;
		final int COL=LABELSPAN * 2 + CONTEXTSPAN * 2;

		try {
			// PDF 테이블 생성
			PdfPTable infoTable=new PdfPTable (COL);  // 프린트는 22개의 열로 구성된 테이블 생성			

			int column=0;
			for (int i=0; i<item.children.size (); i++) {
				RMItem child=item.children.get (i);
				if (child.itemType.get () == RMItem.Type.LABEL) {
					Paragraph label=new Paragraph (child.getText (), convertFont (child.font.get ()));
					label.setIndentationLeft (child.indent.get () * INDENT_PIXEL);

					PdfPCell label_cell=new PdfPCell (label);
					label_cell.setBorder (0);
					label_cell.setNoWrap (false);
					// Labels have zero padding, while value cells keep the library's default
					// padding.
					label_cell.setPadding (0);
					label_cell.setColspan (LABELSPAN);

					infoTable.addCell (label_cell);

					column+=LABELSPAN;
				} else if (child.itemType.get () == RMItem.Type.CONTEXT) {
					Paragraph label=new Paragraph (child.getText (), convertFont (child.font.get ()));
					label.setIndentationLeft (child.indent.get () * INDENT_PIXEL);

					PdfPCell label_cell=new PdfPCell (label);
					label_cell.setBorder (0);
					label_cell.setNoWrap (false);
					label_cell.setColspan (CONTEXTSPAN);

					infoTable.addCell (label_cell);

					column+=CONTEXTSPAN;
				}

				// 한 행이 채워지면 새로운 행을 시작
				if (column >= COL)
					column=0;
			}

			if (column > 0) {
				PdfPCell label_cell=new PdfPCell ();
				label_cell.setBorder (0);
				label_cell.setNoWrap (false);
				label_cell.setPadding (0);
				label_cell.setColspan (COL - column);

				infoTable.addCell (label_cell);
			}
			
			infoTable.setWidthPercentage (100f);  // 테이블의 가로 너비 지정
			doc.add (infoTable);		

			return true;
		} catch (Exception e) {
			log.trace ("_publishpdf_imp_tablecol4", e);
		}
			
		return false;
	}
	
    // Publish 실제 수행 메소드 - column2
	protected boolean _publishpdf_imp_column2 (Document doc, RMItem item) {
		// Eleven columns with one label (4) and one value (7) per row. The indent is applied to
		// the cell here, unlike the four-column table, which indents the paragraph. There is no
		// empty-children check, and with no children the table gets no cells.
		final int LABELSPAN=4;
		final int CONTEXTSPAN=7;
		final int COL=LABELSPAN + CONTEXTSPAN;

		try {
			// PDF 테이블 생성
			PdfPTable infoTable=new PdfPTable (COL);  // 프린터용은 11개의 열로 구성된 테이블 생성			

			int column=0;
			for (int i=0; i<item.children.size (); i++) {
				RMItem child=item.children.get (i);
				if (child.itemType.get () == RMItem.Type.LABEL) {
					Paragraph label=new Paragraph (child.getText (), convertFont (child.font.get ()));

					PdfPCell label_cell=new PdfPCell (label);
					label_cell.setBorder (0);
					label_cell.setNoWrap (false);
					label_cell.setColspan (LABELSPAN);
					label_cell.setPadding (0);
					label_cell.setIndent (child.indent.get () * INDENT_PIXEL);

					infoTable.addCell (label_cell);

					column+=LABELSPAN;
				} else if (child.itemType.get () == RMItem.Type.CONTEXT) {
					Paragraph label=new Paragraph (child.getText (), convertFont (child.font.get ()));

					PdfPCell label_cell=new PdfPCell (label);
					label_cell.setBorder (0);
					label_cell.setNoWrap (false);
					label_cell.setColspan (CONTEXTSPAN);
					label_cell.setIndent (child.indent.get () * INDENT_PIXEL);

					infoTable.addCell (label_cell);

					column+=CONTEXTSPAN;
				}

				// 한 행이 채워지면 새로운 행을 시작
				if (column >= COL)
					column=0;
			}

			// A label without a following value leaves column at 4, so a span-7 empty cell
			// completes the row.
			if (column > 0) {
				PdfPCell label_cell=new PdfPCell ();
				label_cell.setBorder (0);
				label_cell.setNoWrap (false);
				label_cell.setPadding (0);
				label_cell.setColspan (COL - column);

				infoTable.addCell (label_cell);
			}
			
			infoTable.setWidthPercentage (100f);  // 테이블의 가로 너비 지정
			doc.add (infoTable);		
			
			return true;
		} catch (Exception e) {
			log.trace ("_publishpdf_imp_column2 : ", e);
		}
		
		return false;
	}
		
	protected boolean PublishClipboard_imp (StringJoiner sj, RMItem item) {
		// Images contribute no text but count as success. BLANK writes no empty line itself and
		// only visits its children. The validity rules match the screen dispatch.
		RMItem.Type type=item.itemType.get ();
		switch (type) {
			case BREASTIMAGE:
				return true;
			case IMAGE:
				return true;
			case LABEL:
				return _publishclipboard_imp_text (sj, item);
			case CONTEXT:
				if (item.isValid (showEmptystring.get ()))
					return _publishclipboard_imp_text (sj, item);
				break;
			case BLANK:
				return _publishclipboard_imp_blank (sj, item);
			case CONTAINER:
				if (item.isValid (showEmptystring.get ())) {
					for (RMItem ri : item.children)
						PublishClipboard_imp (sj, ri);
					return true;
				}
				break;
	        case TABLE_COL4:
				if (item.isValid (showEmptystring.get ()))
					return _publishclipboard_imp_tablecol4 (sj, item);
				break;
	        case COLUMN_2:
				if (item.isValid (showEmptystring.get ()))
					return _publishclipboard_imp_column2 (sj, item);
				break;
		}
		return false;
	}
	
	protected boolean _publishclipboard_imp_text (StringJoiner sj, RMItem item) {
		// Uses one space per indent level, not INDENT_PIXEL, so indent 4 becomes four spaces.
		String strIndex="";
		for (int indent=0; indent < item.indent.get (); indent++)
			strIndex+=" ";
		
		sj.add (strIndex + item.getText ());
	
		if (item.hasChild ()) {
			for (RMItem ri : item.children)
				PublishClipboard_imp (sj, ri);
		}
		return true;
	}

	protected boolean _publishclipboard_imp_blank (StringJoiner sj, RMItem item) {
		if (item.hasChild ()) {
			for (RMItem ri : item.children)
				PublishClipboard_imp (sj, ri);
		}
		return true;
	}
	
	protected boolean _publishclipboard_imp_tablecol4 (StringJoiner sj, RMItem item) {
		if (item.hasChild () == false)
			return false;

		// Joins up to four label and value texts with single spaces into one line per table row.
		// The indent prefix comes from the table item, not the child. The header's seven pairs
		// give four lines, and the last holds only the purpose pair.
		int row=0;
		StringJoiner sjinner=new StringJoiner (" ");
		for (int i=0; i<item.children.size (); i++) {
			RMItem child=item.children.get (i);
			if ((child.itemType.get () == RMItem.Type.LABEL) || (child.itemType.get () == RMItem.Type.CONTEXT)) {
				String strIndex="";
				for (int indent=0; indent < item.indent.get (); indent++)
					strIndex+=" ";
				
				sjinner.add (strIndex + child.getText ());
				row++;
			}

			if (row >= 4) {
				// An empty StringJoiner returns an empty string by default, so a row with no LABEL
				// or CONTEXT cells adds no line.
				if (sjinner.toString ().isEmpty () == false)
					sj.add (sjinner.toString ());
				sjinner=new StringJoiner (" ");
				row=0;
			}
		}
		if (sjinner.toString ().isEmpty () == false)
			sj.add (sjinner.toString ());
		
		return true;
	}
	
	protected boolean _publishclipboard_imp_column2 (StringJoiner sj, RMItem item) {
		if (item.hasChild () == false)
			return false;

		// Each label and its value are concatenated with no separator, each prefixed by its own
		// indent spaces, giving one line per pair.
		int column=0;
		StringJoiner sjinner=new StringJoiner ("");
		for (int i=0; i<item.children.size (); i++) {
			RMItem child=item.children.get (i);
			if ((child.itemType.get () == RMItem.Type.LABEL) || (child.itemType.get () == RMItem.Type.CONTEXT)) {
				String strIndex="";
				for (int indent=0; indent < child.indent.get (); indent++)
					strIndex+=" ";
				
				sjinner.add (strIndex + child.getText ());
				column++;
			}

			if (column >= 2) {
				if (sjinner.toString ().isEmpty () == false)
					sj.add (sjinner.toString ());
				sjinner=new StringJoiner ("");
				column=0;
			}
		}
		if (sjinner.toString ().isEmpty () == false)
			sj.add (sjinner.toString ());
		
		return true;
	}
	
	/**
	 * 추가 Comment 항목의 조합 처리 (PDF, 임상의 전달용)
	 *
	 * @param comments 단일 문장 문자열. "|"으로 구분하여 다수의 문장을 한개 판독에 추가 가능
	 * @return 전달 문장 문자열
	 */
	protected String GetSegmentComment (String comments) {
    	// Splits on "|", keeping trailing pieces (limit -1), and skips blank pieces. Each kept
    	// piece is ended with a period if it lacks one, the pieces are joined with single spaces,
    	// and one leading space is added when anything remains. comments must be non-null.
    	String cmt=comments.trim ();
		// Only the whole string is trimmed, not each piece. For example, "a|b.||c" gives " a. b.
		// c.", while "a | b" gives " a .  b.".
		String[] cmts=cmt.split ("\\|", -1);

        StringBuffer sb=new StringBuffer ();
        for (String onecmt : cmts) {
			if (onecmt.isBlank ())
				continue;

			if (sb.isEmpty () == false)
	            sb.append (" ");
			sb.append (onecmt);

			if (onecmt.endsWith (".") == false)
				sb.append (".");
		}

		if (sb.isEmpty () == false)
        	sb.insert (0, " ");

		return sb.toString ();
    }

	/**
	 *	PDF 푸터 표시용 class.
	 *  pdf 파일 영역을 기반으로 footer를 출력한다.
	 */
	public class PDFPageDeco extends PdfPageEventHelper {
		/**
		 * Height in points of the page-total template, of every footer cell, and of the offset
		 * used to place the footer.
		 */
		final int FOOTER_HEIGHT=15;
		/**
		 * Distance in points of the watermark from the right page edge and its height above the
		 * bottom edge.
		 */
		final int WATERMARK_GAP=35;		//  Watermark 간격
		/**
		 * Fill opacity applied to both the watermark image and its text.
		 */
		final float OPACITY = (float) 0.25;		//  Watermark Opacity
		/**
		 * These fields hide the outer flags of the same names, so inside this class they refer to
		 * the copies that PublishPDF binds to the outer ones.
		 */
		public BooleanProperty showWatermark=new SimpleBooleanProperty (false);	// 워터마크 여부
		public BooleanProperty showBound=new SimpleBooleanProperty (false);	// 페이지 경계를 표시하는지 여부
		/**
		 * Text for the first footer cell on every page, which setHeader can replace.
		 */
		String header="Sample Diagnostics Ltd.";
		String certified="This document is digitally signed.";
		String doctored="Verify digital signature failed.";
		/**
		 * JavaFX resolves these scheme-less paths against the classpath when the decorator is
		 * constructed. The setters can swap the images before pages are written.
		 */
		javafx.scene.image.Image watermarkCertified=new javafx.scene.image.Image ("/img/signature.png");
		javafx.scene.image.Image watermarkDoctored=new javafx.scene.image.Image ("/img/signature_invalid.png");
		java.awt.Color colorCertified=new java.awt.Color (0x00, 0xFF, 0x00);
		java.awt.Color colorDoctored=new java.awt.Color (0xFF, 0x00, 0x00);

		/**
		 * Left uncertified, the footer shows neither a watermark nor a status text.
		 */
		Enums.DigitalCertification certification=Enums.DigitalCertification.uncertified;
		/**
		 * Placeholder in every footer that receives the final page count only in onCloseDocument.
		 */
		PdfTemplate total;
	
		public void setHeader (String header) { this.header=header; }

		public void setVerified (String verified) { this.certified=verified; }

		public void setVerifiedWatermark (javafx.scene.image.Image img) { this.watermarkCertified=img; }

		public void setDoctored (String failed) { this.doctored=failed; }

		public void setDoctoredWatermark (javafx.scene.image.Image img) { this.watermarkDoctored=img; }

		public void setCertification (Enums.DigitalCertification certification) { this.certification=certification; }

		public boolean isShowWatermark () { return this.showWatermark.get (); }

		// we override the onOpenDocument method to create a template of 30x15 and save it to the object total (PdfTemplate).
		@Override
		public void onOpenDocument (PdfWriter writer, Document document) {
			// A 30 x FOOTER_HEIGHT template on the direct content, later drawn into each footer's
			// last cell.
			total=writer.getDirectContent ().createTemplate (30, FOOTER_HEIGHT);
		}

		protected void certificationTable (PdfPTable table) {
			// Each branch adds exactly two cells, an icon (or an empty phrase when the icon fails)
			// and a status text. This keeps the five-column footer row aligned so the page-number
			// cells stay in columns 3 and 4.
			if (certification==Enums.DigitalCertification.verified) {
				java.awt.image.BufferedImage certifiedIconImage=SwingFXUtils.fromFXImage (new javafx.scene.image.Image ("/ico/green.png"), null);
				try {
					com.lowagie.text.Image certifiedIcon=com.lowagie.text.Image.getInstance (certifiedIconImage, null, false);
					table.addCell (certifiedIcon);
				} catch (Exception e) {
					log.trace ("footer image load failed.", e);
					table.addCell (new Phrase ("", convertFont (Font.font ("NanumGothic", FontWeight.NORMAL, 8))));
				}

				// The default-cell alignment set here applies to cells added afterwards, so the
				// status text is left-aligned and vertically centred.
				table.getDefaultCell ().setHorizontalAlignment (com.lowagie.text.Element.ALIGN_LEFT);
				table.getDefaultCell ().setVerticalAlignment (com.lowagie.text.Element.ALIGN_MIDDLE);

				com.lowagie.text.Font fontCertified=convertFont (Font.font ("NanumGothic", FontWeight.NORMAL, 8));
				fontCertified.setColor (new java.awt.Color (0x00, 0xFF, 0x00));
				table.addCell (new Phrase (certified, fontCertified));
			} else if (certification==Enums.DigitalCertification.doctored) {
				java.awt.image.BufferedImage certifiedIconImage=SwingFXUtils.fromFXImage (new javafx.scene.image.Image ("/ico/red.png"), null);
				try {
					com.lowagie.text.Image doctoredIcon=com.lowagie.text.Image.getInstance (certifiedIconImage, null, false);
					table.addCell (doctoredIcon);
				} catch (Exception e) {
					log.trace ("footer image load failed.", e);
					table.addCell (new Phrase ("", convertFont (Font.font ("NanumGothic", FontWeight.NORMAL, 8))));
				}

				table.getDefaultCell ().setHorizontalAlignment (com.lowagie.text.Element.ALIGN_LEFT);
				table.getDefaultCell ().setVerticalAlignment (com.lowagie.text.Element.ALIGN_MIDDLE);

				com.lowagie.text.Font fontDoctored=convertFont (Font.font ("NanumGothic", FontWeight.NORMAL, 8));
				fontDoctored.setColor (new java.awt.Color (0xFF, 0x00, 0x00));
				table.addCell (new Phrase (doctored, fontDoctored));
			} else {
				table.addCell (new Phrase ("", convertFont (Font.font ("NanumGothic", FontWeight.NORMAL, 8))));
				table.addCell (new Phrase ("", convertFont (Font.font ("NanumGothic", FontWeight.NORMAL, 8))));
			}
		}
		
		protected void certificationWatermark (PdfWriter writer, Document document, String text, javafx.scene.image.Image img, java.awt.Color textColor) {
			try {
				PdfGState gs1=new PdfGState ();
				gs1.setFillOpacity (OPACITY);
				PdfContentByte over=writer.getDirectContent ();
				Rectangle pageSize=document.getPageSize ();
				double w=img.getWidth ();
				// Places the image against the right side and the text 150 pt further left. On A4
				// (595 pt wide) with a 100 px wide image, the image sits at x = 595-100-35 = 460
				// and the text is centred at 310, both at y = 35. The bitmap's pixel width is used
				// as its width in points.
				float xText=(float)(pageSize.getLeft ()+pageSize.getRight ()-w-WATERMARK_GAP-150);
				float xImg=(float)(pageSize.getLeft ()+pageSize.getRight ()-w-WATERMARK_GAP);
				float yCmn=WATERMARK_GAP;

				java.awt.image.BufferedImage certifiedIconImage=SwingFXUtils.fromFXImage (img, null);
				com.lowagie.text.Image certifiedIcon=com.lowagie.text.Image.getInstance (certifiedIconImage, null, false);
				certifiedIcon.setAbsolutePosition (xImg, yCmn);

				// The graphics state is saved and restored around the image, so the reduced
				// opacity does not carry over to later drawing on the page.
				over.saveState ();
				over.setGState (gs1);
				over.addImage (certifiedIcon);
				over.restoreState ();

				BaseFont baseFont=BaseFont.createFont ("Helvetica", "Cp1252", BaseFont.EMBEDDED);

				over.beginText ();
				over.setColorFill (textColor);
				over.setFontAndSize (baseFont, 20f);
				over.saveState ();
				over.setGState (gs1);
				// The text is drawn at the same opacity and in the given colour, centred on xText.
				over.showTextAligned (com.lowagie.text.Element.ALIGN_CENTER, text, xText, yCmn, 0f);

				// The fill is reset before the state is restored, so later content drawn on this
				// page does not inherit the status colour.
				over.setColorFill (java.awt.Color.black);
				over.endText ();
				over.restoreState ();
			} catch (Exception e) {
				log.warn ("certificationWatermark failed", e);
			}
		}
		
		/**
		 * we override the onEndPage method to add the page X of Y
		 * with a line above the footer
		 */
		@Override
		public void onEndPage (PdfWriter writer, Document document) {
			// Runs after each page's content. It draws the optional border, then writes a
			// five-cell footer row: header text, status icon, status text, "Page N of", and the
			// shared total template.
			PdfContentByte canvas=writer.getDirectContent ();
			Rectangle rectPage=document.getPageSize ();
			Rectangle rect=new Rectangle (rectPage);
			// Insets the page box by PDF_BORDER_GAP on all sides. On A4 that is 20..575 by
			// 20..822, a 555 pt wide box.
			rect.normalize ();
			rect.setLeft (rect.getLeft () + PDF_BORDER_GAP);
			rect.setRight (rect.getRight () - PDF_BORDER_GAP);
			rect.setTop (rect.getTop () - PDF_BORDER_GAP);
			rect.setBottom (rect.getBottom () + PDF_BORDER_GAP);
			rect.normalize ();
			rect.setBorder (Rectangle.BOX);		
			rect.setBorderWidth (1);
			rect.setBorderColor (java.awt.Color.black);
			rect.setUseVariableBorders (true);

			if (showBound.get ())
				canvas.rectangle (rect);

			PdfPTable table=new PdfPTable (5);		// <header> <인증 아이콘> <인증 문구> <page#> <total page>
			try {
				// Relative widths 27:2:27:15:1 across 555 - 40 = 515 pt give cells of about 193,
				// 14, 193, 107 and 7 pt.
				table.setWidths (new int[] {27, 2, 27, 15, 1});
				table.setTotalWidth (rect.getWidth () - PDF_BORDER_GAP * 2);
				table.setLockedWidth (true);
				table.getDefaultCell ().setFixedHeight (FOOTER_HEIGHT);
				table.getDefaultCell ().setBorder (Rectangle.TOP);

				com.lowagie.text.Font fontNormal=convertFont (Font.font ("NanumGothic", FontWeight.NORMAL, 8));
				fontNormal.setColor (java.awt.Color.black);

				// Added before the alignment changes, so the header text keeps the default-cell
				// alignment it had before them.
				table.addCell (new Phrase (header, fontNormal));	// 0
                table.getDefaultCell ().setHorizontalAlignment (com.lowagie.text.Element.ALIGN_CENTER);
				table.getDefaultCell ().setVerticalAlignment (com.lowagie.text.Element.ALIGN_MIDDLE);

				// In watermark mode, the two status cells stay empty and the status is drawn as a
				// translucent stamp instead. An uncertified document gets two empty cells and no
				// stamp.
				if (isShowWatermark ()) {
					table.addCell (new Phrase ("", fontNormal));	// 1
					table.addCell (new Phrase ("", fontNormal));	// 2
					if (certification==Enums.DigitalCertification.verified) {
						certificationWatermark (writer, document, certified, watermarkCertified, colorCertified);
					} else if (certification==Enums.DigitalCertification.doctored) {
						certificationWatermark (writer, document, doctored, watermarkDoctored, colorDoctored);
					}
				} else {
					certificationTable (table);	// 1..2
				}
				
				// Right alignment makes "Page N of" end next to the total cell.
				table.getDefaultCell ().setHorizontalAlignment (com.lowagie.text.Element.ALIGN_RIGHT);
				table.getDefaultCell ().setVerticalAlignment (com.lowagie.text.Element.ALIGN_MIDDLE);

				table.addCell (new Phrase (String.format ("Page %d of", document.getPageNumber ()), fontNormal));	// 3
				// Every page embeds the same template, so the count written at close appears on
				// all pages.
				PdfPCell cell=new PdfPCell (com.lowagie.text.Image.getInstance (total));
				cell.setBorder (Rectangle.TOP);
				table.addCell (cell);	// 4
				// Writes every row with its top-left corner at (40, 35), inside the bottom margin.
				table.writeSelectedRows (0, -1, PDF_BORDER_GAP*2, PDF_BORDER_GAP+FOOTER_HEIGHT, writer.getDirectContent ());
			} catch (DocumentException de) {
				log.trace ("onEndPage : ", de);
			}
		}

		/**
		 * we override the onCloseDocument method to show the total number of pages.
		 */
		@Override
		public void onCloseDocument (PdfWriter writer, Document document) {
			// By close time the writer's page counter is one past the last written page, hence the
			// minus one. The count is written left-aligned at (0, 4.5) inside the template, which
			// fills in the number on every footer at once.
			ColumnText.showTextAligned (total, com.lowagie.text.Element.ALIGN_LEFT
										, new Phrase (String.valueOf (writer.getPageNumber () - 1), convertFont (Font.font ("NanumGothic", FontWeight.NORMAL, 8)))
										, 0.0f, 4.5f, 0f
			);
		}
	}
}
