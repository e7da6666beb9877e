/*
 * Static JavaFX helpers shared by the UI. They build buttons and labels with an image graphic and
 * a chosen content layout, anchor and centre nodes in an AnchorPane, and paint text twice: a
 * drop-shadowed copy in the background colour, then a plain copy in the foreground colour, either
 * on a canvas or as Text nodes. They also estimate the height of wrapped text. Table helpers copy
 * rows to the system clipboard as comma-separated text and save or restore column order, width and
 * sort as Gson JSON. Two dialog builders make an information Alert from Config values and a modal,
 * borderless, draggable user card from a UserModel; no instance state is kept, only the colour
 * palette and the logger are shared.
 */
package elbelor.fx;

import com.google.gson.Gson;

import java.awt.Image;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.etc.Pair;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.img.ImgProc;
import elbelor.mod.UserModel;
import elbelor.net.ServerChecker;
import elbelor.util.security.BarcodeUtil;
import elbelor.util.ui.JavaFXUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFxGui {

    /**
     * Minimum window width in pixels; the next constant holds the matching height of 480.
     */
    public static final int WIN_WIDTH_MIN = 640;
    public static final int WIM_HEIGHT_MIN = 480;

    /**
     * Twenty fixed colours handed out in turn by getColor; adding or removing entries changes
     * which colour every order number maps to, because the index is taken modulo the array length.
     */
    private static final Color[] KELLY_COLORS = {
        Color.web("0xFF6800"), Color.web("0x007D34"), Color.web("0xCEA262"), Color.web("0xA6BDD7"), Color.web("0x7F180D"),
        Color.web("0x93AA00"), Color.web("0xC10020"), Color.web("0x817066"), Color.web("0x803E75"), Color.web("0xF6768E"),
        Color.web("0x00538A"), Color.web("0xFF7A5C"), Color.web("0x53377A"), Color.web("0xFF8E00"), Color.web("0xB32851"),
        Color.web("0xF4C800"), Color.web("0x593315"), Color.web("0xF13A13"), Color.web("0x232C16"), Color.web("0xFFB300")
    };

    /**
     * Shared by every static helper here; every log call in this class is at trace level, mostly
     * when a text helper skips its work or the word count raises a line estimate.
     */
    protected static Logger log = LoggerFactory.getLogger(MyFxGui.class);

    /**
     * Swaps the scene while keeping the window's outer size. Width and height are read before
     * setScene, sizeToScene lets the stage adopt the new scene, and the saved size is then written
     * back so the window does not jump to the new root's preferred size. Example: a 1024x768 stage
     * stays 1024x768 even if the new root prefers 640x480.
     */
    public static void sceneChange(Stage stg, Scene scn) {
        double old_stg_w = stg.getWidth();
        double old_stg_h = stg.getHeight();

        stg.setScene(scn);
        stg.sizeToScene();

        stg.setWidth(old_stg_w);
        stg.setHeight(old_stg_h);
    }

    /**
     * The optional image shares the centre with the text (ContentDisplay.CENTER) and is stretched
     * freely because ratio preservation is off. Mnemonic parsing is off so an underscore in the
     * text is shown literally instead of marking an access key; with a null URL the label is text
     * only.
     */
    public static Label makeLabel(URL imgurl, String text) {
    	Label lbl = new Label(text);
		lbl.setMnemonicParsing(false);
		lbl.setContentDisplay(ContentDisplay.CENTER);
		if (imgurl != null) {
	     	ImageView iv = new ImageView(imgurl.toString());
	     	iv.setPreserveRatio(false);
	        iv.setPickOnBounds(true);
			lbl.setGraphic(iv);
		}
	    return lbl;
    }

    /**
     * The image goes above the text by default; when the image is missing or the text is null or
     * empty, content is centred instead so the single remaining element sits in the middle.
     * Example: makeButton(null, "OK", 80, 30) gives a centred text button, makeButton(url, "", 48,
     * 48) a centred icon. The image keeps its aspect ratio and is picked on its whole bounds, so
     * clicks on transparent pixels still reach the button.
     */
    public static Button makeButton(URL imgurl, String text, double w, double h) {
    	Button btn = new Button(text);

    	btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setMnemonicParsing(false);
		btn.setContentDisplay(ContentDisplay.TOP);
		if (imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
		}
		if (imgurl != null) {
	     	ImageView iv = new ImageView(imgurl.toString());
	     	iv.setPreserveRatio(true);
	        iv.setPickOnBounds(true);
			btn.setGraphic(iv);
		}
	    return btn;
    }

    /**
     * Same image and layout rules as makeButton, applied to a toggle button; mnemonic parsing is
     * left at its default here.
     */
    public static ToggleButton makeToggleButton(URL imgurl, String text, double w, double h) {
    	ToggleButton btn = new ToggleButton(text);

    	btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setContentDisplay(ContentDisplay.TOP);
		if (imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
		}
		if (imgurl != null) {
	     	ImageView iv = new ImageView(imgurl.toString());
	     	iv.setPreserveRatio(true);
	        iv.setPickOnBounds(true);
			btn.setGraphic(iv);
		}
	    return btn;
    }

    /**
     * Same image and layout rules applied to the project's toggle split menu button; the text is
     * set through setText because the button is made with the no-argument constructor, and content
     * alignment is forced to centre.
     */
    public static MyFxToggleSplitMenuButton makeToggleSplitMenuButton(URL imgurl, String text, double w, double h) {
    	MyFxToggleSplitMenuButton btn = new MyFxToggleSplitMenuButton();
    	btn.setText(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setAlignment(Pos.CENTER);
		btn.setContentDisplay(ContentDisplay.TOP);
		if (imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
		}
		if (imgurl != null) {
	     	ImageView iv = new ImageView(imgurl.toString());
	     	iv.setPreserveRatio(true);
	        iv.setPickOnBounds(true);
			btn.setGraphic(iv);
		}
	    return btn;
    }

    /**
     * Reconfigures an existing button with the image left of the text, falling back to centred
     * content when image or text is missing. The image is scaled to exactly imagewidth by
     * imageheight because ratio preservation is off. A null button is ignored, and the graphic
     * changes only when a URL is given, so with a null URL any earlier graphic stays.
     */
    public static void setHButton(Button btn, URL imgurl, String text, double w, double h, double imagewidth, double imageheight) {
    	if (btn == null) return;

    	btn.setText(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setMnemonicParsing(false);
		btn.setAlignment(Pos.CENTER);
		btn.setContentDisplay(ContentDisplay.LEFT);
    	if (imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
    	}
    	if (imgurl != null){
	     	ImageView iv = new ImageView(imgurl.toString());
	     	iv.setPreserveRatio(false);
	     	iv.setPickOnBounds(true);
	    	iv.setFitWidth(imagewidth);
	    	iv.setFitHeight(imageheight);
	    	btn.setGraphic(iv);
    	}
    }

    /**
     * Vertical form of setHButton: image above text, scaled to the given size regardless of its
     * aspect ratio; a null button is ignored and an existing graphic is kept when the URL is null.
     */
    public static void setButton(Button btn, URL imgurl, String text, double w, double h, double imagewidth, double imageheight) {
        if (btn == null) return;

    	btn.setText(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setMnemonicParsing(false);
		btn.setAlignment(Pos.CENTER);
		btn.setContentDisplay(ContentDisplay.TOP);
    	if (imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
    	}
    	if (imgurl != null){
	     	ImageView iv = new ImageView(imgurl.toString());
	     	iv.setPreserveRatio(false);
	     	iv.setPickOnBounds(true);
	    	iv.setFitWidth(imagewidth);
	    	iv.setFitHeight(imageheight);
	    	btn.setGraphic(iv);
    	}
    }

    /**
     * Same as the sized overload, but the image keeps its natural size because no fit width or
     * height is set.
     */
    public static void setButton(Button btn, URL imgurl, String text, double w, double h) {
        if (btn == null) return;

    	btn.setText(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setMnemonicParsing(false);
		btn.setAlignment(Pos.CENTER);
		btn.setContentDisplay(ContentDisplay.TOP);
    	if (imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
    	}
    	if (imgurl != null){
	     	ImageView iv = new ImageView(imgurl.toString());
	     	iv.setPreserveRatio(false);
	     	iv.setPickOnBounds(true);
	    	btn.setGraphic(iv);
    	}
    }

    /**
     * Toggle-button counterpart of the unsized setButton; unlike the Button setters it has no null
     * guard, so btn must not be null.
     */
    public static void setToggleButton(ToggleButton btn, URL imgurl, String text, double w, double h) {
    	btn.setText(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setContentDisplay(ContentDisplay.TOP);
		if (imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
		}
		if (imgurl != null) {
	     	ImageView iv = new ImageView(imgurl.toString());
	     	iv.setPreserveRatio(false);
	        iv.setPickOnBounds(true);
			btn.setGraphic(iv);
		}
    }

    /**
     * Redirects focus: each time node gains focus the listener at once requests focus for
     * focusNode, so node cannot keep keyboard focus. With a null focusNode the listener does
     * nothing. Every call adds another listener, so calling twice on one node registers the
     * redirect twice.
     */
    public static void avoidCtlFocus(Node node, Node focusNode) {
    	if (node == null) return;
        node.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {	// node에 트랩이 걸렸을 때
            	if (focusNode != null) {
					focusNode.requestFocus();	// focusNode에게 포커스를 빼앗김
            	}
            }
        });
    }

    /**
     * Anchors all four sides at the same distance so the node stretches with its AnchorPane. The
     * negated comparison also rejects NaN, because NaN >= 0 is false; negative distances are
     * ignored too, and anchors set earlier are not cleared here.
     */
    public static void setAnchor(Node node, double n) {
    	if (node == null || !(n >= 0)) return;

        AnchorPane.setLeftAnchor(node, n);
        AnchorPane.setTopAnchor(node, n);
        AnchorPane.setRightAnchor(node, n);
        AnchorPane.setBottomAnchor(node, n);
    }

    /**
     * Clearing first matters: without it, a side anchored by an earlier call would survive when
     * the caller now passes a negative value for it. A negative value means that side stays
     * unanchored, so (10, 10, -1, -1) pins only the top-left corner.
     */
    public static void setAnchor(Node node, double l, double t, double r, double b) {
    	if (node == null) return;

    	AnchorPane.clearConstraints(node);	// 기존 앵커 제한 삭제

        if (l >= 0) AnchorPane.setLeftAnchor(node, l);
        if (t >= 0) AnchorPane.setTopAnchor(node, t);
        if (r >= 0) AnchorPane.setRightAnchor(node, r);
        if (b >= 0) AnchorPane.setBottomAnchor(node, b);
    }

    /**
     * Centres horizontally from the pane's current width, which is 0 until the pane has been laid
     * out, so this gives a useful result only after layout or from a width listener. cw is the
     * child width supplied by the caller, not measured. Example: pane 400 wide, child 100 gives
     * layoutX 150.
     */
    public static void setCenterX(AnchorPane apn, Node node, double cw) {
    	if (apn == null || node == null) return;

    	double pw = apn.getWidth();
    	node.setLayoutX(pw/2 - cw/2);
    }

    /**
     * Vertical counterpart of setCenterX with the same layout-timing rule: a pane 300 high and a
     * child of 60 give layoutY 120.
     */
    public static void setMiddleY(AnchorPane apn, Node node, double ch) {
    	if (apn == null || node == null) return;

    	double ph = apn.getHeight();
    	node.setLayoutY(ph/2 - ch/2);
    }

    /**
     * Mutable holder for a string and the point passed as x and y to fillText or to the Text
     * constructor; in both cases JavaFX treats that point by default as the text baseline origin,
     * not the top-left corner.
     */
    public static class PosText {
    	public String s;
    	public double x;
    	public double y;
    	public PosText(String ss, double xx, double yy) {
    		s = ss; x = xx; y = yy;
    	}
    }

    /**
     * Two passes over the whole list. Every string is first filled in the background colour with a
     * 1-pixel drop shadow of that colour, which forms a halo, then every string is filled again
     * plainly in the foreground colour. Drawing all halos before any foreground keeps one string's
     * halo from covering a neighbour's text. The effect is reset to null so later drawing on this
     * context is not shadowed; the fill stays at fgcol afterwards.
     */
    public static void shadowText(GraphicsContext gc, Color fgcol, Color bgcol, List<PosText> postxs) {

		gc.setFill(bgcol);
        gc.setEffect(new DropShadow(1, bgcol));
        for (PosText ptx : postxs) {
            gc.fillText(ptx.s, ptx.x, ptx.y);
        }

		gc.setFill(fgcol);
        gc.setEffect(null);
        for (PosText ptx : postxs) {
            gc.fillText(ptx.s, ptx.x, ptx.y);
        }
    }

    /**
     * Single-string form of the two-pass canvas drawing above, leaving the same fill and effect
     * state on the context.
     */
    public static void shadowText(GraphicsContext gc, Color fgcol, Color bgcol, PosText postx) {

		gc.setFill(bgcol);
        gc.setEffect(new DropShadow(1, bgcol));
        gc.fillText(postx.s, postx.x, postx.y);

		gc.setFill(fgcol);
        gc.setEffect(null);
        gc.fillText(postx.s, postx.x, postx.y);
    }

    /**
     * Node form: the halo copy is added to the list before the foreground copy, so when the list
     * becomes a parent's children in that order the foreground paints on top. Both nodes are
     * mouse-transparent so clicks pass through to whatever lies under the text.
     */
    public static void shadowText(List<Node> listNode, Font font, Color fgcol, Color bgcol, PosText postx) {

		Text txtBg = new Text(postx.x, postx.y, postx.s);
		txtBg.setMouseTransparent(true);
		txtBg.setFill(bgcol);
		txtBg.setEffect(new DropShadow(1, bgcol));
		txtBg.setFont(font);
		listNode.add(txtBg);

		Text txtFg = new Text(postx.x, postx.y, postx.s);
		txtFg.setMouseTransparent(true);
		txtFg.setFill(fgcol);
		txtFg.setEffect(null);
		txtFg.setFont(font);
		listNode.add(txtFg);
    }

    /**
     * Draws the string turned 90 degrees clockwise and centred on postx.x, postx.y rather than
     * starting there. The transform list applies from its last entry to its first: move the ink
     * centre to the origin, rotate, then move to the target point. The bounds measured on the halo
     * copy are reused for the foreground copy, which holds because both share the string and the
     * font.
     */
    public static void shadowVerticalText(List<Node> listNode, Font font, Color fgcol, Color bgcol, PosText postx) {

		Text txtBg = new Text(0, 0, postx.s);
        txtBg.setMouseTransparent(true);
        txtBg.setFill(bgcol);
        txtBg.setEffect(new DropShadow(1, bgcol));
        txtBg.setFont(font);
        txtBg.setBoundsType(TextBoundsType.VISUAL);

        // Local bounds exclude the node's own transforms, so this is the unrotated size; the
        // VISUAL bounds type makes the centre that of the glyph ink rather than of the full line
        // box.
        Bounds bound = txtBg.getBoundsInLocal();

        txtBg.getTransforms().add(new Translate(postx.x, postx.y));
        txtBg.getTransforms().add(new Rotate(90));
        txtBg.getTransforms().add(new Translate(-(bound.getCenterX()), -(bound.getCenterY())));
        listNode.add(txtBg);

        Text txtFg = new Text(0, 0, postx.s);
        txtFg.setMouseTransparent(true);
        txtFg.setFill(fgcol);
        txtFg.setEffect(null);
        txtFg.setFont(font);
        txtFg.setBoundsType(TextBoundsType.VISUAL);

        txtFg.getTransforms().add(new Translate(postx.x, postx.y));
        txtFg.getTransforms().add(new Rotate(90));
        txtFg.getTransforms().add(new Translate(-(bound.getCenterX()), -(bound.getCenterY())));
        listNode.add(txtFg);
    }

    /**
     * Lays out multi-line text inside rectParent at the given Pos as pairs of halo and foreground
     * Text nodes appended to listNode. It first measures every line, splitting on any line break,
     * to get the block's width and height, then picks the block's top-left corner and alignment
     * from position. It then adds the nodes line by line, moving y down by each line's pitch.
     * rectParent itself is changed: its y grows and its h shrinks by one line pitch.
     */
    public static void shadowMultilineText(List<Node> listNode, Font font, Color fgcol, Color bgcol, String text, Rc rectParent, Pos position ) {

    	// Blank text, any null argument, or a non-positive font size or rectangle size makes the
    	// method return without adding nodes; only a trace message is logged.
    	if (text == null || text.isBlank()) {
    		log.trace( "shadowMultilineText text is null or empty" );
    		return;
    	}

    	if (listNode == null || font == null || rectParent == null || position == null || fgcol == null || bgcol == null) {
    		log.trace( "shadowMultilineText parameter is null" );
    		return;
    	}

    	if (font.getSize() <= 0 || rectParent.w <= 0 || rectParent.h <= 0) {
    		log.trace( "shadowMultilineText size is 0" );
    		return;
    	}

    	// Measured Text heights are multiplied by 1.2 to give a line pitch with some spacing;
    	// calcHeight uses 1.4, so the two do not return the same height for one text.
    	final double HEIGHT_CORRECTION_VALUE = 1.2;
		String[] lines = text.split("\\R");

        double total_width = 0;
		double total_height = 0;
		double single_height = 0;
		// First pass: finds the widest line and the summed height of the block, while
		// single_height keeps the tallest single line pitch.
		for (String oneline : lines) {
			Text theText = new Text( oneline );

            theText.setFont( font );
            theText.maxWidth( rectParent.w );
            Bounds tb = theText.getBoundsInLocal();
			double width = tb.getWidth();
			double height = tb.getHeight() * HEIGHT_CORRECTION_VALUE;
			if (single_height < height) single_height = height;

			// A line wider than the rectangle counts as several wrapped lines. The width ratio
			// gives a first guess, so 250 px of text in a 100 px box gives ceil(2.5) = 3. A greedy
			// word-by-word fit then counts where adding a word overflows, and the larger of the
			// two counts is used, so a word count of 4 raises 3 to 4.
			if (width > rectParent.w) {
				total_width = rectParent.w;
				double linecount = Math.ceil(((double)width)/rectParent.w);

				// Greedy count: words are appended with a trailing space and re-measured, and on
				// overflow the count rises and the new line restarts with the word that
				// overflowed. Splitting on a single space means runs of spaces give empty words
				// that still add a space.
				String[] words = oneline.split(" ");
				String tempString = "";
				double linec = 1.0d;
				for (String word : words) {
					tempString += word;
					tempString += " ";
					theText.setText( tempString );
					if (theText.getBoundsInLocal().getWidth() > rectParent.w) {
						++linec;
						tempString = word;
						tempString += " ";
					}
				}
				if (linecount < linec) {
					log.trace( "linecount : {}, counted line count : {}", linecount, linec );
					linecount = linec;
				}
				total_height += height * linecount;
			} else {
				total_width = Math.max( total_width, width );
				total_height += height;
			}
		}

		total_width += 1;	// text max flow
		total_height += 1;	// text max flow

		// Text nodes are placed by their baseline, so moving the top down by one line pitch puts
		// the first baseline inside the box instead of above it. The caller's Rc object is changed
		// here, so a rectangle reused for another call starts lower and shorter.
		rectParent.y += single_height;
		rectParent.h -= single_height;

		// The alignment starts at JUSTIFY, but every branch below sets it again, including the
		// default branch.
		TextAlignment align = TextAlignment.JUSTIFY;
		Pt tl = new Pt();
		// Horizontal placement is the left edge, centred at (w - total_width)/2, or right-aligned
		// at w - total_width. Vertical placement is the top, the centre or the bottom of the
		// reduced rectangle, and baseline positions are handled like the centre-row positions.
		// Example: CENTER with x=0, w=300 and total_width=201 gives tl.x = 49.5.
		switch (position) {
		case CENTER:
		case BASELINE_CENTER:
			tl.x = rectParent.x + (rectParent.w - total_width)/2.0d;
			tl.y = rectParent.y + (rectParent.h - total_height)/2.0d;
			align = TextAlignment.CENTER;
			break;
		case CENTER_LEFT:
		case BASELINE_LEFT:
			tl.x = rectParent.x;
			tl.y = rectParent.y + (rectParent.h - total_height)/2.0d;
            align = TextAlignment.LEFT;
			break;
		case BASELINE_RIGHT:
		case CENTER_RIGHT:
			tl.x = rectParent.x + (rectParent.w - total_width);
			tl.y = rectParent.y + (rectParent.h - total_height)/2.0d;
            align = TextAlignment.RIGHT;
			break;
		case BOTTOM_CENTER:
			tl.x = rectParent.x + (rectParent.w - total_width)/2.0d;
			tl.y = rectParent.y + (rectParent.h - total_height);
			align = TextAlignment.CENTER;
			break;
		case BOTTOM_LEFT:
			tl.x = rectParent.x;
			tl.y = rectParent.y + (rectParent.h - total_height);
			align = TextAlignment.LEFT;
			break;
		case BOTTOM_RIGHT:
			tl.x = rectParent.x + (rectParent.w - total_width);
			tl.y = rectParent.y + (rectParent.h - total_height);
			align = TextAlignment.RIGHT;
			break;
		case TOP_CENTER:
			tl.x = rectParent.x + (rectParent.w - total_width)/2.0d;
			tl.y = rectParent.y;
			align = TextAlignment.CENTER;
			break;
		case TOP_RIGHT:
			tl.x = rectParent.x + (rectParent.w - total_width);
			tl.y = rectParent.y;
			align = TextAlignment.RIGHT;
			break;
		// Only TOP_LEFT reaches here, since every other Pos constant has its own case; the block
		// goes at the rectangle's top-left with left alignment.
		default:
			tl.x = rectParent.x;
			tl.y = rectParent.y;
			align = TextAlignment.LEFT;
		}

		// The halo copy is offset 2 px right and down from the foreground, so it reads as a shadow
		// as well as an outline.
		final double GAP = 2;
		double posx = tl.x;
		double posy = tl.y;
		// Second pass: theText is never added to the list. It only re-measures the line so posy
		// moves down by the same pitch the first pass used, which keeps the placed lines
		// consistent with total_height.
		for (String oneline : lines) {
			Text theText = new Text( oneline );
            theText.setFont( font );
            theText.maxWidth( rectParent.w );

			Text theTextBg = new Text( posx + GAP, posy + GAP, oneline );
			theTextBg.setMouseTransparent(true);
			theTextBg.setFont( font );
			theTextBg.maxWidth( total_width );
            // A wrapping width equal to the block width makes long lines wrap inside the block and
            // lets the alignment act within it; without a wrapping width, setTextAlignment has no
            // visible effect on a single-line Text.
            theTextBg.setWrappingWidth( total_width );
            theTextBg.setTextAlignment( align );
			theTextBg.setFill(bgcol);
			theTextBg.setEffect(new DropShadow(1, bgcol));
			theTextBg.setFont(font);
			listNode.add(theTextBg);

			Text theTextFg = new Text( posx, posy, oneline );
			theTextFg.setMouseTransparent(true);
			theTextFg.setFont( font );
			theTextFg.maxWidth( total_width );
            theTextFg.setWrappingWidth( total_width );
            theTextFg.setTextAlignment( align );
			theTextFg.setFill(fgcol);
			theTextFg.setEffect(null);
			theTextFg.setFont(font);
			listNode.add(theTextFg);

            Bounds tb = theText.getBoundsInLocal();
            double width = tb.getWidth();
            double height = tb.getHeight() * HEIGHT_CORRECTION_VALUE;

            if (width > rectParent.w) {
				double linecount = Math.ceil(((double)width)/rectParent.w);

				String[] words = oneline.split(" ");
				String tempString = "";
				double linec = 1.0d;
				for (String word : words) {
					tempString += word;
					tempString += " ";
					theText.setText( tempString );
					if (theText.getBoundsInLocal().getWidth() > rectParent.w) {
						++linec;
						tempString = word;
						tempString += " ";
					}
				}
				if (linecount < linec) {
					log.trace( "linecount : {}, counted line count : {}", linecount, linec );
					linecount = linec;
				}
				posy += linecount * height;
			} else {
				posy += height;
			}
		}
    }

    /**
     * Sets up a DatePicker: a cell factory marks the current date with the "today" style class,
     * and a converter shows dates as yyyy-MM-dd while also accepting input with a two-digit year.
     */
    public static void setupDatePicker(DatePicker picker) {
		picker.setDayCellFactory(new Callback<DatePicker, DateCell>() {
            @Override
            public DateCell call(DatePicker param) {
                return new DateCell() {
                    @Override
                    public void updateItem(LocalDate item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused for different dates as the month changes, so the class
                        // is removed on every update and added back only for today; otherwise a
                        // cell that once showed today would keep the style.
                        getStyleClass().remove("today");
                        if (!empty && item != null) {
                            if (item.equals(LocalDate.now())) {
                                getStyleClass().add("today");
                            }
                        }
                    }
                };
            }
        });

    	picker.setConverter(new StringConverter<LocalDate>() {

            final String defaultpattern = "yyyy-MM-dd";
            // Two-digit years parse with base year 2000, so 24/01/05 and 24-01-05 both become
            // 2024-01-05. yy takes exactly two digits, so a four-digit year falls through to the
            // default pattern.
            private final DateTimeFormatter
                fastFormatter1 = DateTimeFormatter.ofPattern("yy/MM/dd"),
                fastFormatter2 = DateTimeFormatter.ofPattern("yy-MM-dd"),
                defaultFormatter = DateTimeFormatter.ofPattern(defaultpattern);

            {
                // Runs in the converter's instance initializer, so the prompt is set as soon as
                // the converter is built; lowercased, the pattern shows as yyyy-mm-dd.
                picker.setPromptText(defaultpattern.toLowerCase());
            }

            @Override
            public String toString(LocalDate date) {
                // A null date gives empty text, so the editor is cleared instead of showing
                // "null".
                if (date != null) {
                    return defaultFormatter.format(date);
                } else {
                    return "";
                }
            }

            @Override
            public LocalDate fromString(String string) {
                // Empty input maps to null, which the picker takes as no date.
                if (string == null || string.isEmpty()) {
                    return null;
                }

                // The formats are tried in order, and each failure is swallowed so that the next
                // one can be tried.
                try {
                    return LocalDate.parse(string, fastFormatter1);
                } catch (DateTimeParseException e) {}
                try {
                    return LocalDate.parse(string, fastFormatter2);
                } catch (DateTimeParseException e) {}

                // This last attempt is not caught: input that matches none of the three patterns
                // throws DateTimeParseException back to the picker.
                return LocalDate.parse(string, defaultFormatter);
            }
        });
    }

	/**
	 * Estimates the pixel height text needs. With bWarp false, the whole string is measured once
	 * as laid out, line breaks included, with no wrapping. With bWarp true, each line is measured
	 * and long lines are counted as wrapped to limitWidth by the same ratio-or-greedy-word rule as
	 * shadowMultilineText, then one pixel is added. bWarp is a Boolean compared with false, so a
	 * null value fails with NullPointerException on unboxing.
	 */
	public static double calcHeight(String text, Font font, double limitWidth, Boolean bWarp) {

		// Each measured height is scaled by 1.4, so a line measuring 15 px tall counts as 21 px.
		final double HEIGHT_CORRECTION_VALUE = 1.4;

		if (bWarp == false) {
			Text theText = new Text( text );

	        theText.setFont( font );
	        theText.maxWidth( limitWidth );
            double height = theText.getBoundsInLocal().getHeight() * HEIGHT_CORRECTION_VALUE;

            return height;
		}

		String[] lines = text.split("\\R");

		double total_width = 0;
		double total_height = 0;
		for (String oneline : lines) {
			Text theText = new Text( oneline );

			theText.setFont( font );
			theText.maxWidth( limitWidth );
			Bounds tb = theText.getBoundsInLocal();
			double width = tb.getWidth();
			double height = tb.getHeight() * HEIGHT_CORRECTION_VALUE;

			// Example: a line measuring 330 px against a limit of 100 gives ceil(3.3) = 4 lines,
			// more if the word count finds more; with a 21 px pitch that adds at least 84 px.
			if (width > limitWidth) {
				total_width = limitWidth;
				double linecount = Math.ceil(((double)width)/limitWidth);

				String[] words = oneline.split(" ");
				String tempString = "";
				double linec = 1.0d;
				for (String word : words) {
					tempString += word;
					tempString += " ";
					theText.setText( tempString );
					if (theText.getBoundsInLocal().getWidth() > limitWidth) {
						++linec;
						tempString = word;
						tempString += " ";
					}
				}
				if (linecount < linec) {
					log.trace( "linecount : {}, counted line count : {}", linecount, linec );
					linecount = linec;
				}
				total_height += height * linecount;
			} else {
				total_width = Math.max( total_width, width );
				total_height += height;
			}
		}

		total_height += 1;	// text max flow
		return total_height;
	}

    /**
     * Copies whole rows, not just the selected cells: every row with at least one selected cell is
     * exported with all its columns. The TreeSet drops duplicate rows and sorts them, so the
     * output follows table order whatever order the cells were picked in. Rows are joined by
     * newlines, top-level columns by commas, and the sub-columns of a grouped column by spaces
     * inside one field; null cells become empty text.
     */
    public static void copySelectionToClipboard(TableView<?> table) {
        Set<Integer> rows = new TreeSet<>();
        for (TablePosition tablePosition : table.getSelectionModel().getSelectedCells()) {
            rows.add(tablePosition.getRow());
        }
        StringBuilder strb = new StringBuilder();
        boolean firstRow = true;
        boolean skipSep = false;
        for (Integer row : rows) {
            if (!firstRow) {
                strb.append('\n');
            }
            firstRow = false;
            boolean firstCol = true;
            for (TableColumn<?, ?> column : table.getColumns()) {
                // skipSep carries over from the previous cell: after a null cell, the comma before
                // the next column is left out.
                if (!firstCol && !skipSep) {
                    strb.append(',');
                }
                firstCol = false;
                skipSep = false;
                // A grouped column contributes its direct sub-columns only, one level deep;
                // skipSep is set true first so that no space comes before the first sub-column.
                if (!column.getColumns().isEmpty()) {
                	skipSep = true;
                    for (TableColumn<?, ?> subcolumn : column.getColumns()) {
                    	if (!firstCol && !skipSep) {
                            strb.append(' ');
                        }
                    	skipSep = false;
                    	Object cellData = subcolumn.getCellData(row);
	                    strb.append(cellData == null ? "" : cellData.toString());
            			skipSep = (cellData == null);
                    }
                } else {
                	Object cellData = column.getCellData(row);
                    strb.append(cellData == null ? "" : cellData.toString());
        			skipSep = (cellData == null);
                }
            }
        }

        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(strb.toString());
        Clipboard.getSystemClipboard().setContent(clipboardContent);
    }

    public static void copyAllToClipboard(TableView<?> table) {
        // Same text layout as copySelectionToClipboard, but over every item index from 0 to
        // size-1, whatever is selected.
        int[] rows = IntStream.range(0, table.getItems().size()).toArray(); // all rows
        StringBuilder strb = new StringBuilder();
        boolean firstRow = true;
        boolean skipSep = false;
        for (int row : rows) {
            if (!firstRow) {
                strb.append('\n');
            }
            firstRow = false;
            boolean firstCol = true;
            for (TableColumn<?, ?> column : table.getColumns()) {
                if (!firstCol && !skipSep) {
                    strb.append(',');
                }
                firstCol = false;
                skipSep = false;
                if (!column.getColumns().isEmpty()) {
                    skipSep = true;
                    for (TableColumn<?, ?> subcolumn : column.getColumns()) {
                        if (!firstCol && !skipSep) {
                            strb.append(' ');
                        }
                        skipSep = false;
                        Object cellData = subcolumn.getCellData(row);
                        strb.append(cellData == null ? "" : cellData.toString());
                        skipSep = (cellData == null);
                    }
                } else {
                    Object cellData = column.getCellData(row);
                    strb.append(cellData == null ? "" : cellData.toString());
                    skipSep = (cellData == null);
                }
            }
        }

        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(strb.toString());
        Clipboard.getSystemClipboard().setContent(clipboardContent);
    }

    /**
     * Replaces the whole system clipboard content with plain text; JavaFX only allows the system
     * clipboard to be used on the application thread.
     */
    public static void copyToClipboard(String text) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
    }

    /**
     * Maps any integer to a palette colour, wrapping both ways. Negative orders are first raised
     * by whole palette lengths, because Java's % keeps the sign of the dividend. Example with 20
     * colours: -3 gives 17 and 45 gives 5.
     */
    public static Color getColor(int order) {

        // Make sure the order is in the correct range
        while (order < 0) {
            order += KELLY_COLORS.length;
        }

        int index = order % KELLY_COLORS.length;
        return KELLY_COLORS[index];
    }

    /**
     * Sets a single solid fill with square corners and no insets, replacing the region's previous
     * Background object.
     */
    public static void SetBackground(Region rgn, Color color) {
        BackgroundFill background_fill = new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY);
        Background background = new Background(background_fill);
        rgn.setBackground(background);
    }

    /**
     * Hides the node and takes it out of layout together: a node that is only invisible still
     * keeps its space, so tying managed to visibility lets the nodes around it close the gap.
     */
    public static void setVisible(Node node, boolean bVisible) {
        node.setVisible(bVisible);
        node.setManaged(bVisible);
    }

    /**
     * Gson record for one top-level column. Gson maps these field names to JSON keys by
     * reflection, so renaming a field makes strings saved earlier load with that field missing.
     * sortType must hold a TableColumn.SortType constant name, because loading uses valueOf.
     */
    static class ColumnState {

        String text;
        double width;
        String sortType; // "ASCENDING", "DESCENDING", 또는 null

        public ColumnState(String text, double width, String sortType) {
            this.text = text;
            this.width = width;
            this.sortType = sortType;
        }
    }

    /**
     * Serialises the top-level columns in their current display order with their header text,
     * current width and, only for columns in the sort order, their sort direction. Unsorted
     * columns get a null sortType, which Gson leaves out of the JSON by default and which reads
     * back as null. Nested sub-columns are not recorded.
     */
    public static <T> String saveTableViewState(TableView<T> tableView) {
        List<ColumnState> states = new ArrayList<>();
        List<TableColumn<T, ?>> sortOrder = tableView.getSortOrder();

        for (TableColumn<T, ?> column : tableView.getColumns()) {
            String text = column.getText();
            double width = column.getWidth();
            TableColumn.SortType sortType = column.getSortType();
            // Only membership in the sort order is kept, not the column's position within a
            // multi-column sort.
            boolean isSorted = sortOrder.contains(column);

            // 정렬 기준에 포함된 컬럼만 저장 (그 외에는 null 처리)
            states.add(new ColumnState(
                    text,
                    width,
                    isSorted ? (sortType != null ? sortType.toString() : "ASCENDING") : null
            ));
        }

        Gson gson = new Gson();
        return gson.toJson(states);
    }

    /**
     * Restores a string from saveTableViewState. Columns are matched by header text, so two
     * columns with the same text collapse to the last one in the map. Saved columns are re-added
     * in saved order with their saved width as preferred width, and entries with unknown text are
     * skipped. Current columns absent from the saved state are appended afterwards in their
     * previous order, so none is dropped; null or blank input leaves the table as it was.
     */
    public static <T> void loadTableViewState(TableView<T> tableView, String json) {
    	if (tableView == null || json == null || json.isBlank()) return;
        Gson gson = new Gson();
        // Malformed JSON makes Gson throw here, before the table has been touched.
        ColumnState[] states = gson.fromJson(json, ColumnState[].class);

        // 기존 컬럼 모두 제거 후 저장된 컬럼 순서대로 추가
        Map<String, TableColumn<T, ?>> textToColumn = new HashMap<>();
        for (TableColumn<T, ?> column : tableView.getColumns()) {
            textToColumn.put(column.getText(), column);
        }
        // The copy is taken before clear so that columns missing from the saved state can be put
        // back.
        List<TableColumn<T, ?>> previousColumns = new ArrayList<>(tableView.getColumns());
        tableView.getColumns().clear();
        for (ColumnState state : states) {
            TableColumn<T, ?> column = textToColumn.get(state.text);
            if (column != null) {
                column.setPrefWidth(state.width);
                if (state.sortType != null) {
                    // valueOf throws IllegalArgumentException for any name other than ASCENDING or
                    // DESCENDING.
                    column.setSortType(TableColumn.SortType.valueOf(state.sortType));
                }
                tableView.getColumns().add(column);
            }
        }
        for (TableColumn<T, ?> column : previousColumns) {
            if (!tableView.getColumns().contains(column)) {
                tableView.getColumns().add(column);
            }
        }
        // 1. 기존 정렬 초기화
        tableView.getSortOrder().clear();
        // 2. sortType이 null이 아닌 첫 번째 컬럼만 정렬 설정
        for (ColumnState state : states) {
            // Matching by text again means a sorted entry with no column for its text is skipped,
            // and the next sorted entry is used instead.
            TableColumn<T, ?> column = textToColumn.get(state.text);
            if (column != null && state.sortType != null) {
            	tableView.getSortOrder().add(column);
                break; // 한 개만 정렬 기준으로 사용
            }
        }
    }

    /**
     * Used by the link handlers in aboutbox, where the node is on screen; localToScreen returns
     * null for a node not in a showing window, which would fail at getX. The +10/+20 offset places
     * the tip below and right of the node's top-left corner.
     */
    private static void showTooltip(Node node, String message) {
    	Tooltip tooltip = new Tooltip(message);
		tooltip.setAutoHide(true); // 클릭/포커스 이동 등으로 자동 해제
		// 노드의 화면 좌표를 얻어 팝업 위치 지정
        Point2D p = node.localToScreen(0, 0);
		tooltip.show(node, p.getX() + 10, p.getY() + 20);

        // 1.5초 뒤 자동으로 닫힘
        javafx.animation.PauseTransition delay =
                new javafx.animation.PauseTransition(javafx.util.Duration.seconds(1.5));
        delay.setOnFinished(e -> tooltip.hide());
        delay.play();
    }

    /**
     * Convenience overload that uses the dark palette.
     */
    public static void aboutbox(String title, String programName, String description) {
        aboutbox(title, programName, description, true);
    }

    /**
     * Builds and shows a non-blocking information Alert with these parts: a header with the
     * program name and the Config version, coloured build, install and validity dates, the
     * application mode with its description, and the caller's description. It also holds a barcode
     * image with its printed text and a footer whose contact links copy themselves to the
     * clipboard when clicked. The text colours come only from isDarkTheme.
     */
    public static void aboutbox(String title, String programName, String description, boolean isDarkTheme) {
    	Config cfg = Config.getInstance();
        // ✅ 공통
        String version = String.format("%s (%s)", cfg.getVersion(), cfg.getVersionPatch());

        // ✅ 테마 팔레트
        Color textColor = isDarkTheme ? Color.WHITE : Color.BLACK;
        Color subTextColor = isDarkTheme ? Color.LIGHTGRAY : Color.DIMGRAY;
        Color buildColor = isDarkTheme ? Color.LIGHTBLUE : Color.DARKBLUE;
        Color installColor = isDarkTheme ? Color.LIGHTGREEN : Color.DARKGREEN;
		Color validColor = isDarkTheme ? Color.SALMON : Color.FIREBRICK;
        Color modeColor = isDarkTheme ? Color.ORANGE : Color.DARKORANGE;

        // ✅ 기본 Alert 구성
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        // Resizable so that the wrapped description and footer can be given more room; the header
        // shows getVersion followed by getVersionPatch in parentheses.
        alert.setResizable(true);
        alert.setTitle(String.format("%s info.", title));
        alert.setHeaderText(String.format("%s (ver.%s)", programName, version));

        // ✅ 빌드 / 설치 날짜
        javafx.scene.text.TextFlow dateFlow = new javafx.scene.text.TextFlow();
        // Each date value ends with a newline inside its own Text, so each label and value pair
        // sits on its own line in the TextFlow; the last value has none, so no blank line trails
        // the block.
        dateFlow.setLineSpacing(4.0);

        Text build = new javafx.scene.text.Text("Build date : ");
        build.setFill(textColor);
        Text buildVal = new javafx.scene.text.Text(cfg.getBuildDateString() + "\n");
        buildVal.setFill(buildColor);

        Text install = new javafx.scene.text.Text("Install date : ");
        install.setFill(textColor);
        Text installVal = new javafx.scene.text.Text(cfg.getInstallDateString() + "\n");
        installVal.setFill(installColor);

        Text valid = new javafx.scene.text.Text("S/W valid until : ");
        valid.setFill(textColor);
        Text validVal = new javafx.scene.text.Text(cfg.getInstallValidDateString());
        validVal.setFill(validColor);

        dateFlow.getChildren().addAll(build, buildVal, install, installVal, valid, validVal);
        dateFlow.setStyle("-fx-font-size: 13px;");

        // ✅ APP_MODE
        String mode = cfg.getString("common/application/mode");
        // If the mode string cannot be turned into an APP_MODE, the exception is logged at trace
        // and the description stays empty; the raw mode string is still shown.
        String modeDesc = "";
        try {
            Enums.APP_MODE appMode = Enums.APP_MODE.fromString(mode);
            modeDesc = appMode.getDescription();
        } catch (Exception e) {
        	log.trace("APP_Mode parsing failed. {}", mode, e);
        }

        javafx.scene.text.TextFlow modeFlow = new javafx.scene.text.TextFlow();
        Text modeTitle = new javafx.scene.text.Text("Operating Mode : ");
        modeTitle.setFill(textColor);
        Text modeVal = new javafx.scene.text.Text(mode + "\n");
        modeVal.setFill(modeColor);
        // A null family makes Font.font use the default family, here in bold at 13 px.
        modeVal.setFont(Font.font(null, javafx.scene.text.FontWeight.BOLD, 13));

        Text modeDescText = new javafx.scene.text.Text("  " + modeDesc);
        modeDescText.setFill(textColor);

        modeFlow.getChildren().addAll(modeTitle, modeVal, modeDescText);

        // ✅ 설명
        Label labelDesc = new Label(description);
        labelDesc.setWrapText(true);
        labelDesc.setTextFill(textColor);

        // ✅ 바코드 섹션
        String strBarcode = String.format("010880002590235611%s10%s", cfg.getBuildDateString("yyMMdd"), cfg.getMajorVersion());
        // The barcode payload and its printed text carry the same two variable fields, the build
        // date as yyMMdd and the major version, around fixed digits, so both strings must be
        // changed together.
        String strBarcodeAltText = String.format("(01)08800025902356(11)%s(10)%s", cfg.getBuildDateString("yyMMdd"), cfg.getMajorVersion());
        Image barCode = BarcodeUtil.generateCode128Barcode(strBarcode);

        // SwingFXUtils takes a BufferedImage, so the AWT image from BarcodeUtil goes through
        // ImgProc.convert first; the view is limited to 32 px high and keeps its aspect ratio.
        ImageView imageView = new ImageView(SwingFXUtils.toFXImage(ImgProc.convert(barCode), null));
        imageView.setFitHeight(32);
        imageView.setPreserveRatio(true);

        Label labelBarcode = new Label(strBarcodeAltText);
        labelBarcode.setFont(new Font(12));
        labelBarcode.setTextFill(textColor);

        VBox contentBarcode = new VBox(imageView, labelBarcode);
        contentBarcode.setAlignment(Pos.CENTER);
        contentBarcode.setSpacing(5);

        // ✅ 하단 안내
        Label labelBottom = new Label(
                "    Copyright © 2019-2025 Acme Devices Inc. All rights reserved.\n"
                + "    Manufacturer: Acme Devices Inc.\n"
                + "    Country of Manufacture: Republic of Korea\n");

        // With unbounded max size the footer text can take the full dialog width and wrap within
        // it.
        labelBottom.setWrapText(true);
        labelBottom.setMaxWidth(Double.MAX_VALUE);
        labelBottom.setMaxHeight(Double.MAX_VALUE);
        labelBottom.setTextFill(subTextColor);
        labelBottom.setFont(Font.font(11));

        // --- Customer Support 라인 ---
        Text emailLabel = new Text("    Customer Support: ");
        emailLabel.setFill(subTextColor);
        emailLabel.setFont(Font.font(11));

        Hyperlink emailLink = new Hyperlink("support@vendor.example");
        // Clicking a link copies its text instead of opening anything, then confirms with a short
        // tooltip beside the link.
        emailLink.setOnAction(e -> {
            copyToClipboard("support@vendor.example");
            showTooltip(emailLink, "The email has been copied to the clipboard.");
        });
        emailLink.setTextFill(subTextColor);
        emailLink.setFont(Font.font(11));

        Hyperlink urlLink = new Hyperlink("https://www.vendor.example");
        urlLink.setOnAction(e -> {
            copyToClipboard("https://www.vendor.example");
            showTooltip(urlLink, "The URL has been copied to the clipboard.");
        });
        urlLink.setTextFill(subTextColor);
        urlLink.setFont(Font.font(11));

        // Hover hint, separate from the confirmation tooltip shown after a click.
        Tooltip.install(emailLink, new Tooltip("Click to copy to clipboard."));
        Tooltip.install(urlLink, new Tooltip("Click to copy to clipboard."));

        HBox linkBox = new HBox(5, emailLabel, emailLink, new Text("|"), urlLink);
        linkBox.setAlignment(Pos.CENTER_LEFT);
        linkBox.setPadding(new Insets(0));

        VBox bottom = new VBox(0, labelBottom, linkBox);

        // ✅ 최종 컨텐츠 구성
        VBox content = new VBox(10);
        content.setPadding(new Insets(10));
        content.getChildren().addAll(
                labelDesc,
                dateFlow,
                modeFlow,
                contentBarcode,
                bottom
        );

        // SOMETIMES growth lets the sections share extra height when the resizable dialog is
        // enlarged. labelBottom and linkBox are children of bottom, not of content, so their
        // entries take effect only inside bottom.
        VBox.setVgrow(labelDesc, Priority.SOMETIMES);
        VBox.setVgrow(dateFlow, Priority.SOMETIMES);
        VBox.setVgrow(modeFlow, Priority.SOMETIMES);
        VBox.setVgrow(contentBarcode, Priority.SOMETIMES);
        VBox.setVgrow(labelBottom, Priority.SOMETIMES);
        VBox.setVgrow(linkBox, Priority.SOMETIMES);
        VBox.setVgrow(bottom, Priority.SOMETIMES);

        alert.getDialogPane().setContent(content);
        // An owner can only be set before the dialog is shown, so this must stay ahead of
        // alert.show(); with no focused window the alert has no owner.
        if (JavaFXUtil.getFocusedWindow() != null) {
        	alert.initOwner(JavaFXUtil.getFocusedWindow());	// *** 이 창을 부모 창에 종속시킴, 항상 최상위로 표시됨 ***
        }
        // A preferred height of 500 with an unbounded maximum lets the user drag the dialog
        // taller.
        alert.getDialogPane().setPrefHeight(500);
        alert.getDialogPane().setMaxHeight(Double.MAX_VALUE);
        alert.show();
    }

    /**
     * Shows a modal, borderless card summarising the user: login ID, name, group, a role badge,
     * the count of registered certDNs, the session status from the server check, and expiry. A
     * null user shows a warning box instead. The stage is transparent with a drop shadow on the
     * root, closes on its button or on Escape, and can be dragged from any area that is not a
     * control; showAndWait blocks the caller until it closes.
     */
    public static void UserInfo(UserModel user, boolean isDarkTheme) {
        if (user == null) {
            MyFxAlert.showWarningBox("Current user is not exist", MyFxAlert.NORMAL_WAIT);
            return;
        }

        // ====== 팔레트 (다크/라이트) ======
        Color bg = isDarkTheme ? Color.web("#111317") : Color.web("#FFFFFF");
        // Each palette entry picks its dark or light variant once here, and every node built below
        // reads these locals.
        Color cardBg = isDarkTheme ? Color.web("#171A1F") : Color.web("#F8F9FC");
        Color border = isDarkTheme ? Color.web("#2A2F36") : Color.web("#E6E9F2");
        Color titleCol = isDarkTheme ? Color.web("#E8EAED") : Color.web("#1F2937");
        Color labelCol = isDarkTheme ? Color.web("#B8BFC9") : Color.web("#6B7280");
        Color valueCol = isDarkTheme ? Color.web("#F3F4F6") : Color.web("#111827");
        Color roleAdmin = isDarkTheme ? Color.ORANGE : Color.web("#D97706");
        Color roleUser = isDarkTheme ? Color.web("#60A5FA") : Color.web("#2563EB");
        Color chipOk = isDarkTheme ? Color.web("#10B981") : Color.web("#059669");
        Color chipWarn = isDarkTheme ? Color.web("#F59E0B") : Color.web("#D97706");
        Color chipErr = isDarkTheme ? Color.web("#EF4444") : Color.web("#DC2626");
        Color chipNeu = isDarkTheme ? Color.web("#9CA3AF") : Color.web("#6B7280");
        Color linkCol = isDarkTheme ? Color.web("#93C5FD") : Color.web("#1D4ED8");

        // ====== 루트/카드 레이아웃 ======
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(18));
        root.setBackground(new Background(new BackgroundFill(bg, CornerRadii.EMPTY, Insets.EMPTY)));

        VBox card = new VBox(14);
        card.setPadding(new Insets(18));
        card.setBackground(new Background(new BackgroundFill(cardBg, new CornerRadii(16), Insets.EMPTY)));
        card.setBorder(new Border(new BorderStroke(border, BorderStrokeStyle.SOLID, new CornerRadii(16), new BorderWidths(1))));
        root.setCenter(card);

        // ====== 헤더 ======
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);

        StackPane circle = new StackPane();
        circle.setPrefSize(38, 38);
        circle.setMaxSize(38, 38);
        // The avatar circle uses inverted colours, a light disc in the dark theme and a dark disc
        // in the light theme; a corner radius of 19 on a 38 px box makes it round.
        circle.setBackground(new Background(new BackgroundFill(isDarkTheme ? Color.web("#EEF2FF") : Color.web("#22262C"), new CornerRadii(19), Insets.EMPTY)));

        Label infoIcon = new Label("i");
        infoIcon.setTextFill(isDarkTheme ? Color.web("#3B82F6") : Color.web("#BFD2FF"));
        infoIcon.setFont(Font.font("System", FontWeight.BOLD, 22));
        circle.getChildren().add(infoIcon);

        VBox titleBox = new VBox(2);
        Label title = new Label("User Information");
        title.setTextFill(titleCol);
        title.setFont(Font.font("System", FontWeight.SEMI_BOLD, 16));
        Label subtitle = new Label("Summary of currently logged-in user information");
        subtitle.setTextFill(labelCol);
        subtitle.setFont(Font.font(12));
        titleBox.getChildren().addAll(title, subtitle);

        header.getChildren().addAll(circle, titleBox);
        card.getChildren().add(header);

        // ====== 구분선 ======
        Separator sep = new Separator();
        sep.setOpacity(isDarkTheme ? 0.25 : 0.6);
        card.getChildren().add(sep);

        // ====== 정보 그리드 ======
        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(10);
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setMinWidth(Region.USE_PREF_SIZE);
        c1.setPrefWidth(Region.USE_COMPUTED_SIZE);
        c1.setHgrow(Priority.NEVER);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().setAll(c1, c2);

        // 작은 유틸: 한 줄 추가 (라벨-값)
        java.util.function.BiConsumer<String, Node> addRow = (label, node) -> {
        	// Adds the label in column 0 and the value in column 1 of one row. For a value node
        	// with no row index, the label goes to a new row at getRowCount(), the count then
        	// grows by one, and getRowCount()-1 puts the value on that same row. Example: on an
        	// empty grid the label lands in row 0, the count becomes 1, and the value goes to row
        	// 0 as well.
        	Label lb = new Label(label);
            lb.setTextFill(labelCol);
            lb.setFont(Font.font(12));
            grid.add(lb, 0, GridPane.getRowIndex(node) == null ? grid.getRowCount() : GridPane.getRowIndex(node));
            grid.add(node, 1, GridPane.getRowIndex(node) == null ? grid.getRowCount() - 1 : GridPane.getRowIndex(node));
        };

        // 라벨
        java.util.function.Function<String, Label> vlabel = (text) -> {
            // Value text style shared by every row: 13 px, normal weight, in valueCol.
            Label l = new Label(text);
            l.setTextFill(valueCol);
            l.setFont(Font.font("System", javafx.scene.text.FontWeight.NORMAL, 13));
            return l;
        };

        // 칩 (Pill)
        java.util.function.BiFunction<String, Paint, HBox> chip = (text, color) -> {
            // Pill-shaped badge: a radius of 999 exceeds any badge height, so the ends are fully
            // round. The Paint argument is cast to Color for the text contrast and the fill, so
            // callers must pass a Color; the text colour is chosen for contrast against the badge
            // colour.
            Label t = new Label(text);
            t.setTextFill(autoTextColor((Color) color));
            t.setFont(Font.font(12));
            HBox box = new HBox(t);
            box.setAlignment(Pos.CENTER);
            box.setPadding(new Insets(4, 10, 4, 10));
            box.setBackground(new Background(new BackgroundFill((Color) color, new CornerRadii(999), Insets.EMPTY)));
            return box;
        };

        // ====== ID ======
        addRow.accept("Login ID", vlabel.apply(user.getId()));

        // ====== 성명/그룹 ======
        addRow.accept("Name", vlabel.apply(user.getName()));

        addRow.accept("Group", vlabel.apply(user.getGroup()));

        // ====== 역할 ======
        String roleStr = String.valueOf(user.getRole());
        // Any role other than admin, case ignored, gets the user colour; String.valueOf turns a
        // null role into the text "null".
        Color roleColor = roleStr.equalsIgnoreCase("admin") ? roleAdmin : roleUser;
        addRow.accept("Role", chip.apply(roleStr, roleColor));

        // ====== certDN ======
        Hyperlink certLink = new Hyperlink(String.valueOf(user.getCertDNs().size()));
        certLink.setBorder(Border.EMPTY);
        certLink.setTextFill(linkCol);
        certLink.setOnAction(e -> {
            String certDNs = "Registered certDN count : " + user.getCertDNs().size();
            MyFxAlert.showMsgBox(certDNs, MyFxAlert.NORMAL_WAIT);
        });
        HBox certBox = new HBox(certLink);
        certBox.setAlignment(Pos.CENTER_LEFT);
        addRow.accept("Registered certDN", certBox);

        // ====== 세션 상태 ======
        Pair<Boolean, String> sess = ServerChecker.checSession(user);
        Node sessNode;
        // The pair's first value selects the Active badge; otherwise the Invalid badge is followed
        // by the second value as the reason text.
        if (sess.getK()) {
            sessNode = chip.apply("Active", chipOk);
        } else {
            sessNode = new HBox(8, chip.apply("Invalid", chipErr), vlabel.apply(sess.getV()));
            ((HBox) sessNode).setAlignment(Pos.CENTER_LEFT);
        }
        addRow.accept("Session Status", sessNode);

        // ====== 만료일 ======
        LocalDateTime now = LocalDateTime.now();
        // Three cases follow: no expiry date, already past, or still valid with whole days left.
        // toDays truncates, so 36 hours left shows D-1 and anything under 24 hours shows Today.
        LocalDateTime exp = user.getExpirationDate();
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

        Node expNode;
        if (exp == null) {
            expNode = chip.apply("No Expiration", chipNeu);
        } else if (exp.isBefore(now)) {
            expNode = new HBox(8, chip.apply("Expired", chipErr), vlabel.apply("  " + exp.format(fmt)));
            ((HBox) expNode).setAlignment(Pos.CENTER_LEFT);
        } else {
            long days = java.time.Duration.between(now, exp).toDays();
            String dstr = days > 0 ? "D-" + days : "Today";
            expNode = new HBox(8, chip.apply("Valid • " + dstr, chipOk), vlabel.apply("  " + exp.format(fmt)));
            ((HBox) expNode).setAlignment(Pos.CENTER_LEFT);
        }
        addRow.accept("Expiration Date", expNode);

        // ====== 그리드 추가 ======
        card.getChildren().add(grid);

        // ====== 푸터 (닫기 버튼) ======
        HBox footer = new HBox();
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(6, 0, 0, 0));
        // Closes the window that holds the button; as the default button, Enter also triggers it.
        Button close = new Button("확인");
        close.setDefaultButton(true);
        close.setOnAction(e -> {
        	Stage s = (Stage) close.getScene().getWindow();
        	s.close();
        });
        close.setBackground(new Background(new BackgroundFill(isDarkTheme ? Color.web("#334155") : Color.web("#2563EB"), new CornerRadii(10), Insets.EMPTY)));
        close.setTextFill(Color.WHITE);
        close.setPadding(new Insets(8, 16, 8, 16));
        close.setFont(Font.font("System", FontWeight.SEMI_BOLD, 12));
        footer.getChildren().add(close);
        card.getChildren().add(footer);

        // ====== 텍스트 요약(로그용) ======
        String plainText = String.format(
        		"Login ID : %s\n" +
				"Name : %s\n" +
				"Group : %s\n" +
				"Role : %s\n" +
				"Registered certDN : %d\n" +
				"Expiration Date : %s\n",
				user.getId(),
				user.getName(),
				user.getGroup(),
				user.getRole(),
				user.getCertDNs().size(),
				(exp == null ? "(none)" : exp.format(fmt)));
        // Repeats the card's fields as plain text for the trace log; the session status is not
        // included.
        log.trace("User Information : " + plainText);

        // ====== 스테이지 ======
        Stage stage = new Stage();
        // Modality, style and owner must all be set before the stage is shown. APPLICATION_MODAL
        // blocks input to every other window of the application while it is open. TRANSPARENT
        // leaves no title bar, so moving and closing rely on the drag handler and the Escape
        // filter below, and the transparent scene fill lets the root's shadow show around it.
        stage.setTitle("User Information");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(javafx.stage.StageStyle.TRANSPARENT);
        root.setEffect(new javafx.scene.effect.DropShadow(20, Color.color(0, 0, 0, 0.35)));
        javafx.scene.Scene scene = new javafx.scene.Scene(root);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);

        // An event filter sees Escape before any focused control can consume it, so Escape closes
        // the dialog from anywhere inside it.
        scene.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
            	stage.close();
            }
        });
        enableStageDrag(stage, root); // header 영역만 드래그 원하면 해당 노드를 넘겨도 됨.
        if (JavaFXUtil.getFocusedWindow() != null) {
        	stage.initOwner(JavaFXUtil.getFocusedWindow());	// *** 이 창을 부모 창에 종속시킴, 항상 최상위로 표시됨 ***
        }
        stage.showAndWait();
    }

    // ===== 창/인터랙션 유틸 =====
    private static void enableStageDrag(Stage stage, Node dragArea) {
    	// Drag support for an undecorated stage. On press, the offset from the pointer to the
    	// stage corner is stored; each drag moves the stage so that offset is kept, and release
    	// clears it. The one-element array holds the offset because lambdas can capture only
    	// effectively final locals. Example: a stage at x=100 pressed at screen x=130 stores -30,
    	// and dragging to 200 puts the stage at 170.
    	final Point2D[] delta = new Point2D[1];
        dragArea.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (!e.isPrimaryButtonDown()) return;

            // 컨트롤 위에서 눌렀으면 드래그 시작 안 함
            if (isInteractive(e.getTarget())) return;

            // Reached only for primary-button presses outside controls, so controls still get
            // their clicks while other presses start a drag and are consumed.
            delta[0] = new Point2D(stage.getX() - e.getScreenX(), stage.getY() - e.getScreenY());
            dragArea.setCursor(javafx.scene.Cursor.MOVE);
            e.consume();
        });
        dragArea.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, e -> {
            // delta is null when the press began on a control or with another button, so such
            // gestures never move the stage.
            if (delta[0] == null || !e.isPrimaryButtonDown()) return;
            stage.setX(e.getScreenX() + delta[0].getX());
            stage.setY(e.getScreenY() + delta[0].getY());
            e.consume();
        });
        dragArea.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_RELEASED, e -> {
            // Cleared on every release so that a later gesture begun on a control cannot reuse an
            // old offset.
            delta[0] = null;
            dragArea.setCursor(javafx.scene.Cursor.DEFAULT);
        });
    }

    /**
     * Walks from the event target up through its parents, so a press on a label inside a button
     * still counts as a press on the button. Targets that are not nodes, such as the scene itself,
     * count as not interactive.
     */
    private static boolean isInteractive(Object target) {
        if (!(target instanceof Node n)) return false;
        for (Node cur = n; cur != null; cur = cur.getParent()) {
            if (cur instanceof javafx.scene.control.ButtonBase
                    || cur instanceof javafx.scene.control.Hyperlink
                    || cur instanceof javafx.scene.control.TextInputControl
                    || cur instanceof javafx.scene.control.ComboBoxBase
                    || cur instanceof javafx.scene.control.ChoiceBox
                    || cur instanceof javafx.scene.control.CheckBox
                    || cur instanceof javafx.scene.control.Slider
                    || cur instanceof javafx.scene.control.ListView
                    || cur instanceof javafx.scene.control.TableView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses black or white text for a coloured badge from a weighted brightness of red 0.299,
     * green 0.587 and blue 0.114, with each channel from 0 to 1. Example: #10B981 gives about
     * 0.019 + 0.426 + 0.058 = 0.50, below 0.6, so white; pure white gives 1.0, so black.
     */
    private static javafx.scene.paint.Color autoTextColor(javafx.scene.paint.Color bg) {
        double luminance = 0.299 * bg.getRed() + 0.587 * bg.getGreen() + 0.114 * bg.getBlue();
        return luminance > 0.6 ? javafx.scene.paint.Color.BLACK : javafx.scene.paint.Color.WHITE;
    }
}
