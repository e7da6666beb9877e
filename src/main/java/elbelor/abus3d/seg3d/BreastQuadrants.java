/*
 * Builds one AWT image of schematic breast diagrams with segmentation markers and shows it,
 * scaled, in a JavaFX ImageView. Control runs from the setters through updateBreastImages to
 * snapshot, which creates one BreastImage subclass per selected panel type and lays the panels out
 * in a row or a column. Each panel crops its region from the shared base image and sets fixed
 * per-side rectangles. It then walks Seg3DSet, turns each item's center into a fraction of that
 * item's breast bounds, and paints an ellipse in the matching rectangle. Display options are read
 * only when snapshot runs, and only some setters trigger it.
 */
package elbelor.abus3d.seg3d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import javax.imageio.ImageIO;

import elbelor.cmn.Enums.MGViewPosition;
import elbelor.cmn.SegKey;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.img.ImgProc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BreastQuadrants extends StackPane{
	
	/**
	 * Pixel gap between neighbouring panels along the layout direction; these gaps are public
	 * static and not final, so changing one affects every instance on its next snapshot.
	 */
	public static int ALIGN_GAPX = 5;
	public static int ALIGN_GAPY = 5;
	/**
	 * Margin kept on each side of the whole canvas, added twice to each dimension in snapshot.
	 */
	public static int BOUND_GAPX = 5;
	public static int BOUND_GAPY = 5;
	
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Shared source image that every panel crops with getSubimage; it stays null if loading in the
	 * constructor fails.
	 */
	protected BufferedImage base = null;
	protected BooleanProperty inverse = new SimpleBooleanProperty(false);
	protected Color backColor = new Color(255,255,255);
	/**
	 * Panel types in insertion order; snapshot draws them in this order, and a type added twice is
	 * drawn twice.
	 */
	List<QuadrantsType> types = new ArrayList<QuadrantsType>();
	QuadrantsAlign alignment = QuadrantsAlign.horizontal;
	QuadrantsDisplay display_type = QuadrantsDisplay.all;
	QuadrantsColor display_color = QuadrantsColor.mass;
	/**
	 * Item drawn with a black halo; BreastImage compares items by reference (item == focused), so
	 * it must be the same object held in Seg3DSet.
	 */
	Seg3DItem focused = null;
	
	/**
	 * Sole child of the pane; it shows the latest snapshot and keeps its aspect ratio.
	 */
	ImageView iv = new ImageView();
	
	public enum QuadrantsType{front, side, mlo_front, mlo_side}
	public enum QuadrantsAlign{horizontal, vertical}
	public enum QuadrantsDisplay{all, current, mass}
	public enum QuadrantsColor{mass, category}
	
	/**
	 * Wires the view into the pane, refits it whenever the pane's layout bounds change, and loads
	 * the base drawing from the classpath. A load failure is printed and logged but not rethrown,
	 * which leaves base null.
	 */
	public BreastQuadrants(){
		iv.setPreserveRatio(true);
		getChildren().add(iv);
		StackPane.setAlignment(iv, Pos.CENTER);
		layoutBoundsProperty()
			.addListener((observable, oldValue, newValue)->{
				double w = newValue.getWidth();
				double h = newValue.getHeight();
				updateIVSize(w,h);
			});			
		
		URL basePath = this.getClass().getResource("/img/breast_shape.png");
		log.trace("breast base image path = {}",basePath);
		try {
			base = ImageIO.read(basePath);
		} catch (Exception e) {
			e.printStackTrace();
			log.trace("breast base image loading exception",e);
		}
	}
	
	/**
	 * Empties the type list without redrawing, so the view keeps the old image until a later call
	 * triggers updateBreastImages.
	 */
	public void clearTypes() {
		types.clear();
	}
	
	/**
	 * Appends without a duplicate check and redraws at once.
	 */
	public void addType(QuadrantsType type) {
		types.add(type);
		updateBreastImages();
	}
	
	/**
	 * Removes the first matching entry and redraws; nothing is redrawn when the type is absent.
	 */
	public void removeType(QuadrantsType type) {
		if(hasType(type)) {
			types.remove(type);
			updateBreastImages();
		}
	}
	
	public boolean hasType(QuadrantsType type) {
		return types.contains(type);
	}
	
	public boolean getInverse() {
		return inverse.get();
	}
	
	/**
	 * Switches the canvas fill between black and white, and tells each new panel to pass its
	 * cropped background through ImgProc.invert_otherfn, then redraws.
	 */
	public void setInverse(boolean inverse) {
		this.inverse.set(inverse);
		if(inverse) {
			backColor = new Color(0,0,0);
		}else {
			backColor = new Color(255,255,255);
		}
		updateBreastImages();
	}
	
	public QuadrantsAlign getQuadrantsAlignment(){
		return alignment;
	}
	
	/**
	 * Like the display setters below, this only stores the value; it takes effect on the next
	 * updateBreastImages call.
	 */
	public void setQuadrantsAlignment(QuadrantsAlign alignment) {
		this.alignment = alignment;
	}
	
	public QuadrantsDisplay getDisplay_type() {
		return display_type;
	}

	public void setDisplay_type(QuadrantsDisplay display_type) {
		this.display_type = display_type;
	}

	public QuadrantsColor getDisplay_color() {
		return display_color;
	}

	public void setDisplay_color(QuadrantsColor display_color) {
		this.display_color = display_color;
	}

	public Seg3DItem getFocusedItem() {
		return focused;
	}
	
	/**
	 * Redraws at once so the halo moves to the new item; null removes any halo.
	 */
	public void setFocusedItem(Seg3DItem item) {
		focused = item;
		updateBreastImages();
	}
	
	/**
	 * Renders all selected panels into a new RGB image. The first loop creates the panels and sums
	 * the canvas size: along the layout axis it adds each panel's extent plus a gap between
	 * panels, and across it keeps the largest extent. Example, horizontal front (621x176) then
	 * side (359x249): width 621+5+359+10 = 995, height 249+10 = 259. With no types, the result is
	 * a 10x10 image filled with the background color.
	 */
	public BufferedImage snapshot() {
		int nTotalWidth = 0;
		int nTotalHeight = 0;
		List<BreastImage> images = new ArrayList<BreastImage>();
		for(QuadrantsType type : types) {
			BreastImage img = null;
			switch(type) {
			case front:
				img = new BreastFront(display_color,base,focused,inverse.get());
				break;
			case side:
				img = new BreastSide(display_color,base,focused,inverse.get());
				break;
			case mlo_front:
				img = new BreastMloFront(display_color,base,focused,inverse.get());
				break;
			case mlo_side:
				img = new BreastMloSide(display_color,base,focused,inverse.get());
				break;
			// Inside the switch this continue moves on to the next type, so an unmatched type adds
			// no gap and no panel.
			default:
				continue;
			}
			if(alignment == QuadrantsAlign.horizontal) {
				if(images.size() != 0) nTotalWidth += ALIGN_GAPX;
				nTotalWidth += img.width;
				nTotalHeight = Math.max(nTotalHeight, img.height);
			}else {
				if(images.size() != 0) nTotalHeight += ALIGN_GAPY;
				nTotalHeight += img.height;
				nTotalWidth = Math.max(nTotalWidth, img.width);
			}			
			images.add(img);
		}
		// Margins are added once after the loop, so the gap between panels is counted only between
		// panels, never before the first.
		nTotalWidth += BOUND_GAPX * 2;
		nTotalHeight += BOUND_GAPY * 2;
		
		BufferedImage canvas = new BufferedImage(nTotalWidth, nTotalHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = canvas.createGraphics();
		graphics.setColor(backColor);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		
		// Running pen position; it starts inside the margin and advances by panel size plus gap
		// after each draw.
		int calX = BOUND_GAPX;
		int calY = BOUND_GAPY;		
		for(BreastImage image : images) {
			int offsetx = 0;
			int offsety = 0;					
			// Centers each panel across the layout axis. In the example above, the front panel
			// gets offsety (259-10-176)/2 = 36.5, truncated to 36.
			if(alignment == QuadrantsAlign.horizontal) {
				offsetx = 0;
				offsety = (int)((nTotalHeight - 2 * BOUND_GAPY - image.height) / 2.0);
			}else if(alignment == QuadrantsAlign.vertical) {
				offsetx = (int)((nTotalWidth - 2 * BOUND_GAPX - image.width) / 2.0);
				offsety = 0;
			}			
			// Target size equals the panel's own size, so drawBreastImage paints it at 1:1 without
			// scaling.
			image.drawBreastImage(display_type, canvas, calX + offsetx, calY + offsety, image.width, image.height);
			
			if(alignment == QuadrantsAlign.horizontal) {
				calX += image.width + ALIGN_GAPX;
			}else if(alignment == QuadrantsAlign.vertical) {
				calY += image.height + ALIGN_GAPY;
			}
		}
		return canvas;
	}
	
	/**
	 * Rebuilds the whole image on every call and refits it to the pane's current size; a pane not
	 * yet laid out (zero size) just keeps the image without fitting.
	 */
	public void updateBreastImages() {
		iv.setImage(SwingFXUtils.toFXImage(snapshot(),null));
		updateIVSize(getWidth(),getHeight());
	}
	
	/**
	 * Fits the view to the pane. Non-positive sizes are ignored because the layout listener can
	 * report empty bounds before the first layout.
	 */
	protected void updateIVSize(double w, double h) {
		if(w <= 0 || h <= 0) return;
		
		iv.setFitWidth(w);
		iv.setFitHeight(h);
		// Pane aspect (height/width) compared with the image aspect vR below; since iw*vR equals
		// ih and ih/vR equals iw, either branch sets a viewport covering the full image.
		double ratio = h/w;
		Image image = iv.getImage();
        if(image != null) {
        	double ih = image.getHeight();
        	double iw = image.getWidth();
        	double vR = ih/iw;
        	iv.setViewport(ratio < vR ? 
        			new Rectangle2D(0,0,iw,iw*vR) : new Rectangle2D(0,0,ih/vR,ih));
        }
	}
	
	/**
	 * One diagram panel. The constructor crops the background and sets per-side geometry through
	 * setBreastImage. getBreastImage paints markers on a copy, and drawBreastImage places that
	 * copy on the canvas. Arrays are indexed by RL ordinal, so index 0 is right and 1 is left.
	 */
	abstract class BreastImage {
		QuadrantsType type = null;
		QuadrantsColor colortype = null;
		BufferedImage background = null;
		boolean bInverse = false;
		/**
		 * Per-side geometry in panel pixels; breastRc is the box that normalized coordinates from
		 * 0 to 1 are stretched into.
		 */
		Pt[] nipplePos = null;
		Rc[] breastRc = null;
		Seg3DItem focused = null;
		int width = 0;
		int height = 0;
		Color segColor = null;
		Color focusedColor = Color.BLACK;
		/**
		 * Halo thickness as a fraction of the breast box: 0.05 of a 237-pixel-wide box adds 11.85
		 * px to the ellipse width.
		 */
		double focusedWidth = 0.05;
		enum RL{R,L}
		
		/**
		 * init must run before setBreastImage, which writes into the arrays init allocates.
		 * focused is assigned after init because init resets it to null.
		 */
		public BreastImage(QuadrantsType type, QuadrantsColor colortype, BufferedImage base, Seg3DItem focused, boolean bInverse) {
			this.type = type;
			this.colortype = colortype;
			this.bInverse = bInverse;
			init();
			this.focused = focused;
			setBreastImage(base);			
		}
		
		/**
		 * Allocates one point and one empty rectangle per side; subclasses override it to allocate
		 * extra per-side arrays before calling into the parent.
		 */
		protected void init() {
			nipplePos = new Pt[RL.values().length];
			breastRc = new Rc[RL.values().length];
			for(int n=0;n<RL.values().length;n++) {
				nipplePos[n] = new Pt();
				breastRc[n] = new Rc(0,0,0,0);
			}
			focused = null;
		}

		/**
		 * Must crop background from base, fill nipplePos and breastRc for both sides, and set
		 * width and height from the crop.
		 */
		public abstract boolean setBreastImage(BufferedImage base);
		
		/**
		 * Draws one item if its view position belongs in this panel; positions a panel does not
		 * handle are silently skipped.
		 */
		abstract protected void calcSegmentation(Graphics g, MGViewPosition type, Seg3DItem item);
		
		/**
		 * Paints markers on a fresh copy of background, so repeated calls never stack markers on
		 * the stored panel. current draws each key's current item, mass draws only items listed in
		 * the mass list, and all draws every item of every key. Keys whose lookup is null or empty
		 * are skipped.
		 */
		public BufferedImage getBreastImage(QuadrantsDisplay display_type) {
			BufferedImage bi = ImgProc.copyImage(background);
			Graphics g = bi.getGraphics();
			Set<SegKey> keys = Seg3DSet.getInstance().getAllKey();
			switch(display_type) {
			case current:
				for(SegKey key : keys) {
					Optional<Seg3D> seg = Seg3DSet.getInstance().get(key);
					if(seg == null || seg.isEmpty()) continue;
					Seg3DItem item = seg.get().getCurItem();
					if(item == null) continue;					
					calcSegmentation(g,key.getType(),item);
				}
				break;
			case mass:
				{
					// Each mass entry is resolved through its own key and segment id, so a mass
					// whose item is no longer in its segment is simply not drawn.
					ObservableList<Mass3DModel> massset = Seg3DSet.getInstance().getMass();
					for(int n=0;n<massset.size();n++) {
						Mass3DModel mass = massset.get(n);
						Optional<Seg3D> seg = Seg3DSet.getInstance().get(mass.getSegKey());
						if(seg == null || seg.isEmpty()) continue;
						Seg3DItem item = seg.get().findItem(mass.getSegID());
						if(item != null) {
							calcSegmentation(g,mass.getSegKey().getType(),item);
						}
					}
				}
				break;
			default:
				for(SegKey key : keys) {
					Optional<Seg3D> seg = Seg3DSet.getInstance().get(key);
					if(seg == null || seg.isEmpty()) continue;
					for(Seg3DItem item : seg.get().getAllItems()) {
						if(item == null) continue;					
						calcSegmentation(g,key.getType(),item);
					}
				}
				break;
			}
			return bi;
		}
		
		/**
		 * Scales the marked panel to fit w by h while keeping its aspect ratio, and centers it in
		 * that box. Example: a 600x200 image in a 300x300 box becomes 300x100 at offsety 100. An
		 * image no wider than w is stretched to exactly w by h instead.
		 */
		public void drawBreastImage(QuadrantsDisplay display_type, BufferedImage canvas, int x, int y, int w, int h) {
			BufferedImage bi = getBreastImage(display_type);
			int ow = bi.getWidth();
			int oh = bi.getHeight();
			Graphics2D g = canvas.createGraphics();
			int offsetx;
			int offsety;
			int nw = w;
			int nh = h;
			// The products use int arithmetic, so the division truncates before the cast.
			if(ow > w) {
				nw = w;
				nh = (int)(nw * oh / ow);
			}
			if(nh > h) {
				nh = h;
				nw = (int)(nh * ow / oh);
			}
			offsetx = (int)((w - nw) / 2);
			offsety = (int)((h - nh) / 2);
			g.drawImage(bi, x+offsetx, y+offsety, x+offsetx+nw, y+offsety+nh, 0, 0, ow, oh, null);
			g.dispose();
		}	

		/**
		 * Sets the shared segColor that the following drawSegmentation call reads, so it must run
		 * right before each draw. mass mode takes the item's own color, and category mode takes
		 * the color of the item's mass category. JavaFX channels from 0 to 1 become AWT values
		 * from 0 to 255 (0.5 gives 127), and alpha is dropped.
		 */
		protected void updateColor(Seg3DItem item) {
			javafx.scene.paint.Color orgCol = null;
			switch(colortype) {
			case mass:
				orgCol = item.getSegmentationColor();
				break;
			default:
				orgCol = item.getMass().getModifiableCategory().getColor();
				break;
			}
			// A null color switches drawSegmentation to outline mode.
			if(orgCol == null) {
				segColor = null;
				return;
			}
			segColor = new Color((int)(orgCol.getRed()*255),
     	    		(int)(orgCol.getGreen()*255),
     	    		(int)(orgCol.getBlue()*255));
		}
		
		/**
		 * Maps a normalized center and size into the side's breast box. Example on the front
		 * panel's right side (x=51, w=237): center 0.5 gives 51+118.5 = 169.5 and size 0.1 gives
		 * 23.7 px. The halo ellipse is drawn first so the marker paints over its middle.
		 */
		protected void drawSegmentation(Graphics g, RL rl, double centerx, double centery, double sizex, double sizey, boolean bfocused) {
			centerx = centerx * breastRc[rl.ordinal()].w + breastRc[rl.ordinal()].x; 
			centery = centery * breastRc[rl.ordinal()].h + breastRc[rl.ordinal()].y;
			sizex = sizex * breastRc[rl.ordinal()].w;
			sizey = sizey * breastRc[rl.ordinal()].h;
			double topleftx = centerx - sizex * 0.5;
			double toplefty = centery - sizey * 0.5;
			
			Graphics2D g2 = (Graphics2D)g;
			// In fill mode the larger black fill minus the colored fill leaves a black ring; in
			// outline mode a black ellipse frames the gray outline.
			if(bfocused) {
				//if no color is specified in item, focused item is just indicated with thick-line
				double focused_sizex = sizex + focusedWidth * breastRc[rl.ordinal()].w;
				double focused_sizey = sizey + focusedWidth * breastRc[rl.ordinal()].h;
				double focused_topleftx = centerx - focused_sizex * 0.5;
				double focused_toplefty = centery - focused_sizey * 0.5;
				g2.setPaint(focusedColor);
				if(segColor == null) {
					g2.setStroke(new BasicStroke(1.5f));
					g2.draw(new Ellipse2D.Double(focused_topleftx,focused_toplefty,focused_sizex,focused_sizey));
				}else {//if color is specified in item, focused item is indicated with another color and thin-line
					g2.setStroke(new BasicStroke(0.5f));
					g2.fill(new Ellipse2D.Double(focused_topleftx,focused_toplefty,focused_sizex,focused_sizey));
				}
			}
			
			// Outline mode when no color is known, filled mode otherwise.
			if(segColor == null) {
				g2.setPaint(Color.DARK_GRAY);
				g2.setStroke(new BasicStroke(1.5f));
				g2.draw(new Ellipse2D.Double(topleftx,toplefty,sizex,sizey));
			}else {
				g2.setPaint(segColor);
				g2.setStroke(new BasicStroke(0.5f));
				g2.fill(new Ellipse2D.Double(topleftx,toplefty,sizex,sizey));
			}
		}
	}
	
	/**
	 * Front panel: view positions CC, AP and MLO each map two different center axes onto the
	 * panel's x and y.
	 */
	class BreastFront extends BreastImage{
		protected Rc[] axillaRc = null;
		
		public BreastFront(QuadrantsColor colortype, BufferedImage base, Seg3DItem focused, boolean bInverse) {
			super(QuadrantsType.front, colortype, base, focused, bInverse);			
		}

		@Override
		protected void init() {
			super.init();
			axillaRc = new Rc[RL.values().length];
			for(int n=0;n<RL.values().length;n++) {
				axillaRc[n] = new Rc(0,0,0,0);
			}
		}

		/**
		 * Crops a fixed region of base and sets geometry in the cropped panel's pixels; both sides
		 * share the same box size, and the left side sits further right in the panel.
		 */
		@Override
		public boolean setBreastImage(BufferedImage base) {
			background = base.getSubimage(105,24,621,176);
			if(bInverse) {
				background = ImgProc.invert_otherfn(background);				
			}
			
			nipplePos[RL.R.ordinal()].x = 169;
			nipplePos[RL.R.ordinal()].y = 97;
			breastRc[RL.R.ordinal()].x = 51;
			breastRc[RL.R.ordinal()].y = 38;
			breastRc[RL.R.ordinal()].w = 237;
			breastRc[RL.R.ordinal()].h = 114;
			axillaRc[RL.R.ordinal()].x = 19;
			axillaRc[RL.R.ordinal()].y = 17;
			axillaRc[RL.R.ordinal()].w = 102;
			axillaRc[RL.R.ordinal()].h = 69;
			nipplePos[RL.L.ordinal()].x = 455;
			nipplePos[RL.L.ordinal()].y = 97;
			breastRc[RL.L.ordinal()].x = 335;
			breastRc[RL.L.ordinal()].y = 38;
			breastRc[RL.L.ordinal()].w = 237;
			breastRc[RL.L.ordinal()].h = 114;
			axillaRc[RL.L.ordinal()].x = 503;
			axillaRc[RL.L.ordinal()].y = 17;
			axillaRc[RL.L.ordinal()].w = 102;
			axillaRc[RL.L.ordinal()].h = 69;
			
			width = background.getWidth();
			height = background.getHeight();
			
			return true;
		}

		/**
		 * The first matching test wins, so a position reporting more than one kind is drawn only
		 * once.
		 */
		@Override
		protected void calcSegmentation(Graphics g, MGViewPosition type, Seg3DItem item) {
			if(type.isCC()) {
				calcCCSegmentation(g,type, item);
			}else if(type.isAP()) {
				calcAPSegmentation(g,type, item);
			}else if(type.isMLO()) {
				calcMLOSegmentation(g,type, item);
			}
		}
		
		/**
		 * Treats bounds as min/max pairs, indices 2k and 2k+1 for center axis k. Example:
		 * centerPt[2] = 30 within bounds 10 to 60 gives x = 0.4. Zero-width bounds give Infinity
		 * or NaN under double division.
		 */
		protected void calcCCSegmentation(Graphics g, MGViewPosition type, Seg3DItem item) {
			if(type.isCC() == false) return;
			
			RL rl = type.isLeft() ? RL.L : RL.R;
			
			double[] centerPt = item.getCenter();
			double[] bounds = item.getBreastBound();
			if(bounds == null) return;
			
			// One size, the mean of the two axes, is divided by each extent separately, so a round
			// lesion becomes an ellipse when the extents differ.
			double size = (item.getLongAxis() + item.getShortAxis())*0.5;
			assert centerPt.length == 3;
			assert bounds.length == 6;
			
			//normalize center and size to the breast bounds
			Pt calcSeg = new Pt();
			calcSeg.x = (centerPt[2] - bounds[4]) / (bounds[5] - bounds[4]);
			calcSeg.y = (centerPt[1] - bounds[2]) / (bounds[3] - bounds[2]);
			
			double calc_size_x = size / (bounds[5] - bounds[4]);
			double calc_size_y = size / (bounds[3] - bounds[2]);
			updateColor(item);
			
			drawSegmentation(g,rl,calcSeg.x,calcSeg.y,calc_size_x, calc_size_y,item == focused);
		}
		
		/**
		 * Same scheme as CC, with x taken from center axis 0 and y from axis 2.
		 */
		protected void calcAPSegmentation(Graphics g, MGViewPosition type, Seg3DItem item) {
			if(type.isAP() == false) return;
			
			RL rl = type.isLeft() ? RL.L : RL.R;
			
			double[] centerPt = item.getCenter();
			double[] bounds = item.getBreastBound();
			if(bounds == null) return;
			
			double size = (item.getLongAxis() + item.getShortAxis())*0.5;
			assert centerPt.length == 3;
			assert bounds.length == 6;
			
			//normalize center and size to the breast bounds
			Pt calcSeg = new Pt();
			calcSeg.x = (centerPt[0] - bounds[0]) / (bounds[1] - bounds[0]);
			calcSeg.y = (centerPt[2] - bounds[4]) / (bounds[5] - bounds[4]);
			
			double calc_size_x = size / (bounds[1] - bounds[0]);
			double calc_size_y = size / (bounds[5] - bounds[4]);
			updateColor(item);
			
			drawSegmentation(g,rl,calcSeg.x,calcSeg.y,calc_size_x, calc_size_y,item == focused);
		}
		
		/**
		 * Same scheme, with x taken from center axis 1 and y from axis 2.
		 */
		protected void calcMLOSegmentation(Graphics g, MGViewPosition type, Seg3DItem item) {
			if(type.isMLO() == false) return;
			
			RL rl = type.isLeft() ? RL.L : RL.R;
			
			double[] centerPt = item.getCenter();
			double[] bounds = item.getBreastBound();
			if(bounds == null) return;
			
			double size = (item.getLongAxis() + item.getShortAxis())*0.5;
			assert centerPt.length == 3;
			assert bounds.length == 6;
			
			//normalize center and size to the breast bounds
			Pt calcSeg = new Pt();
			calcSeg.x = (centerPt[1] - bounds[2]) / (bounds[3] - bounds[2]);
			calcSeg.y = (centerPt[2] - bounds[4]) / (bounds[5] - bounds[4]);
			
			double calc_size_x = size / (bounds[3] - bounds[2]);
			double calc_size_y = size / (bounds[5] - bounds[4]);
			updateColor(item);
			drawSegmentation(g,rl,calcSeg.x,calcSeg.y,calc_size_x, calc_size_y,item == focused);
		}
	}
	
	/**
	 * Side panel; only CC and AP positions are dispatched here, and the right side is mirrored
	 * horizontally.
	 */
	class BreastSide extends BreastImage{
		public BreastSide(QuadrantsColor colortype, BufferedImage base, Seg3DItem focused, boolean bInverse) {
			super(QuadrantsType.side, colortype, base, focused, bInverse);
		}

		@Override
		public boolean setBreastImage(BufferedImage base) {
			// Both sides use 121x224 boxes at x 30 and 209 within the cropped panel.
			background = base.getSubimage(237, 225, 359, 249);
			if(bInverse) {
				background = ImgProc.invert_otherfn(background);				
			}
			
			nipplePos[BreastImage.RL.R.ordinal()].x = 29;
			nipplePos[BreastImage.RL.R.ordinal()].y = 128;
			breastRc[BreastImage.RL.R.ordinal()].x = 30;
			breastRc[BreastImage.RL.R.ordinal()].y = 12;
			breastRc[BreastImage.RL.R.ordinal()].w = 121;
			breastRc[BreastImage.RL.R.ordinal()].h = 224;
			nipplePos[BreastImage.RL.L.ordinal()].x = 331;
			nipplePos[BreastImage.RL.L.ordinal()].y = 128;
			breastRc[BreastImage.RL.L.ordinal()].x = 209;
			breastRc[BreastImage.RL.L.ordinal()].y = 12;
			breastRc[BreastImage.RL.L.ordinal()].w = 121;
			breastRc[BreastImage.RL.L.ordinal()].h = 224;
			
			width = background.getWidth();
			height = background.getHeight();
			
			return true;
		}

		
		@Override
		protected void calcSegmentation(Graphics g, MGViewPosition type, Seg3DItem item) {
			if(type.isCC()) {
				calcCCSegmentation(g,type, item);
			}else if(type.isAP()) {
				calcAPSegmentation(g,type, item);
			}
		}
		
		/**
		 * Like the front CC mapping but on axes 0 and 1, then mirrored for the right side so that
		 * 0.2 becomes 0.8.
		 */
		protected void calcCCSegmentation(Graphics g, MGViewPosition type, Seg3DItem item) {
			if(type.isCC() == false) return;
			
			RL rl = type.isLeft() ? RL.L : RL.R;
			
			double[] centerPt = item.getCenter();
			double[] bounds = item.getBreastBound();
			if(bounds == null) return;
			
			double size = (item.getLongAxis() + item.getShortAxis())*0.5;
			assert centerPt.length == 3;
			assert bounds.length == 6;
			
			//normalize center and size to the breast bounds
			Pt calcSeg = new Pt();
			calcSeg.x = (centerPt[0] - bounds[0]) / (bounds[1] - bounds[0]);
			calcSeg.y = (centerPt[1] - bounds[2]) / (bounds[3] - bounds[2]);
			
			double calc_size_x = size / (bounds[1] - bounds[0]);
			double calc_size_y = size / (bounds[3] - bounds[2]);
			if(rl == RL.R) {
				calcSeg.x = 1 - calcSeg.x;
			}
			updateColor(item);
			drawSegmentation(g,rl,calcSeg.x,calcSeg.y,calc_size_x, calc_size_y,item == focused);
		}
		
		/**
		 * Axes 1 and 2, mirrored for the right side like CC.
		 */
		protected void calcAPSegmentation(Graphics g, MGViewPosition type, Seg3DItem item) {
			if(type.isAP() == false) return;
			
			RL rl = type.isLeft() ? RL.L : RL.R;
			
			double[] centerPt = item.getCenter();
			double[] bounds = item.getBreastBound();
			if(bounds == null) return;
			
			double size = (item.getLongAxis() + item.getShortAxis())*0.5;
			assert centerPt.length == 3;
			assert bounds.length == 6;
			
			//normalize center and size to the breast bounds
			Pt calcSeg = new Pt();
			calcSeg.x = (centerPt[1] - bounds[2]) / (bounds[3] - bounds[2]);
			calcSeg.y = (centerPt[2] - bounds[4]) / (bounds[5] - bounds[4]);
			
			double calc_size_x = size / (bounds[3] - bounds[2]);
			double calc_size_y = size / (bounds[5] - bounds[4]);
			if(rl == RL.R) {
				calcSeg.x = 1 - calcSeg.x;
			}
			updateColor(item);
			drawSegmentation(g,rl,calcSeg.x,calcSeg.y,calc_size_x, calc_size_y,item == focused);
		}
		
		/**
		 * Axes 1 and 2, but this method mirrors the left side instead of the right.
		 */
		protected void calcMLOSegmentation(Graphics g, MGViewPosition type, Seg3DItem item) {
			if(type.isMLO() == false) return;
			
			RL rl = type.isLeft() ? RL.L : RL.R;
			
			double[] centerPt = item.getCenter();
			double[] bounds = item.getBreastBound();
			if(bounds == null) return;
			
			double size = (item.getLongAxis() + item.getShortAxis())*0.5;
			assert centerPt.length == 3;
			assert bounds.length == 6;
			
			//normalize center and size to the breast bounds
			Pt calcSeg = new Pt();
			calcSeg.x = (centerPt[1] - bounds[2]) / (bounds[3] - bounds[2]);
			calcSeg.y = (centerPt[2] - bounds[4]) / (bounds[5] - bounds[4]);
			
			double calc_size_x = size / (bounds[3] - bounds[2]);
			double calc_size_y = size / (bounds[5] - bounds[4]);
			if(rl == RL.L) {
				calcSeg.x = 1 - calcSeg.x;
			}
			updateColor(item);
			drawSegmentation(g,rl,calcSeg.x,calcSeg.y,calc_size_x, calc_size_y,item == focused);
		}
	}
	
	/**
	 * MLO front panel: the breast box is sheared so that markers follow the slanted outline.
	 */
	class BreastMloFront extends BreastImage{
		protected Rc[] axillaRc = null;
		protected double slope = 4;// x = n + (y/slope)
		
		public BreastMloFront(QuadrantsColor colortype, BufferedImage base, Seg3DItem focused, boolean bInverse) {
			super(QuadrantsType.mlo_front, colortype, base, focused, bInverse);			
		}
		
		@Override
		protected void init() {
			super.init();
			axillaRc = new Rc[RL.values().length];
			for(int n=0;n<RL.values().length;n++) {
				axillaRc[n] = new Rc(0,0,0,0);
			}
		}


		@Override
		public boolean setBreastImage(BufferedImage base) {
			// The two sides here have slightly different nipple and box y values (43 and 38).
			background = base.getSubimage(157,483,506,309);
			if(bInverse) {
				background = ImgProc.invert_otherfn(background);				
			}
						
			nipplePos[RL.R.ordinal()].x = 141;
			nipplePos[RL.R.ordinal()].y = 166;
			breastRc[RL.R.ordinal()].x = 66;
			breastRc[RL.R.ordinal()].y = 43;
			breastRc[RL.R.ordinal()].w = 86;
			breastRc[RL.R.ordinal()].h = 241;
			axillaRc[RL.R.ordinal()].x = 22;
			axillaRc[RL.R.ordinal()].y = 17;
			axillaRc[RL.R.ordinal()].w = 58;
			axillaRc[RL.R.ordinal()].h = 141;
			
			nipplePos[RL.L.ordinal()].x = 362;
			nipplePos[RL.L.ordinal()].y = 161;
			breastRc[RL.L.ordinal()].x = 290;
			breastRc[RL.L.ordinal()].y = 38;
			breastRc[RL.L.ordinal()].w = 86;
			breastRc[RL.L.ordinal()].h = 241;
			axillaRc[RL.L.ordinal()].x = 422;
			axillaRc[RL.L.ordinal()].y = 12;
			axillaRc[RL.L.ordinal()].w = 58;
			axillaRc[RL.L.ordinal()].h = 141;
			
			width = background.getWidth();
			height = background.getHeight();
			
			return true;
		}

		/**
		 * Handles only MLO positions. After normalizing, x is shifted by y/slope, right for the
		 * right side and left for the left. Example with y = 0.8 and slope 4: x moves by 0.2 of
		 * the box width.
		 */
		@Override
		protected void calcSegmentation(Graphics g, MGViewPosition type, Seg3DItem item) {
			if(type.isMLO() == false) return;
			
			RL rl = type.isLeft() ? RL.L : RL.R;
			
			double[] centerPt = item.getCenter();
			double[] bounds = item.getBreastBound();
			if(bounds == null) return;
			
			double size = (item.getLongAxis() + item.getShortAxis())*0.5;
			assert bounds != null;
			assert centerPt.length == 3;
			assert bounds.length == 6;
			
			//normalize center and size to the breast bounds
			Pt calcSeg = new Pt();
			calcSeg.x = (centerPt[1] - bounds[2]) / (bounds[3] - bounds[2]);
			calcSeg.y = (centerPt[2] - bounds[4]) / (bounds[5] - bounds[4]);
			
			double calc_size_x = size / (bounds[3] - bounds[2]);
			double calc_size_y = size / (bounds[5] - bounds[4]);
			if(rl == RL.R) {
				calcSeg.x += calcSeg.y / slope;
			}else if(rl == RL.L) {
				calcSeg.x -= calcSeg.y / slope;
			}
			updateColor(item);
			drawSegmentation(g,rl,calcSeg.x,calcSeg.y,calc_size_x, calc_size_y,item == focused);
		}		
	}
	
	/**
	 * MLO side panel: MLO positions only, on axes 1 and 2, with the left side mirrored.
	 */
	class BreastMloSide extends BreastImage{
		public BreastMloSide(QuadrantsColor colortype, BufferedImage base, Seg3DItem focused, boolean bInverse) {
			super(QuadrantsType.mlo_side, colortype, base, focused, bInverse);
		}

		@Override
		public boolean setBreastImage(BufferedImage base) {
			// Both sides use 125x260 boxes at x 22 and 177.
			background = base.getSubimage(255, 829, 324, 280);
			if(bInverse) {
				background = ImgProc.invert_otherfn(background);				
			}
			
			nipplePos[RL.R.ordinal()].x = 23;
			nipplePos[RL.R.ordinal()].y = 197;
			breastRc[RL.R.ordinal()].x = 22;
			breastRc[RL.R.ordinal()].y = 12;
			breastRc[RL.R.ordinal()].w = 125;
			breastRc[RL.R.ordinal()].h = 260;
			nipplePos[RL.L.ordinal()].x = 302;
			nipplePos[RL.L.ordinal()].y = 197;
			breastRc[RL.L.ordinal()].x = 177;
			breastRc[RL.L.ordinal()].y = 12;
			breastRc[RL.L.ordinal()].w = 125;
			breastRc[RL.L.ordinal()].h = 260;
			
			width = background.getWidth();
			height = background.getHeight();
			
			return true;
		}

		@Override
		protected void calcSegmentation(Graphics g, MGViewPosition type, Seg3DItem item) {
			if(type.isMLO() == false) return;
			
			RL rl = type.isLeft() ? RL.L : RL.R;
			
			double[] centerPt = item.getCenter();
			double[] bounds = item.getBreastBound();
			if(bounds == null) return;
			
			double size = (item.getLongAxis() + item.getShortAxis())*0.5;
			assert centerPt.length == 3;
			assert bounds.length == 6;
			
			//normalize center and size to the breast bounds
			Pt calcSeg = new Pt();
			calcSeg.x = (centerPt[1] - bounds[2]) / (bounds[3] - bounds[2]);
			calcSeg.y = (centerPt[2] - bounds[4]) / (bounds[5] - bounds[4]);
			
			double calc_size_x = size / (bounds[3] - bounds[2]);
			double calc_size_y = size / (bounds[5] - bounds[4]);
			// Mirroring the left side places its marker inside the left-hand box as drawn.
			if(rl == RL.L) {
				calcSeg.x = 1 - calcSeg.x;
			}
			updateColor(item);
			drawSegmentation(g,rl,calcSeg.x,calcSeg.y,calc_size_x, calc_size_y,item == focused);
		}
	}
}
