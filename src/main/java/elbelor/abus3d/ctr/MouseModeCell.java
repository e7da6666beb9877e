/*
 * Shows each MouseMode in a ListView as a 16-pixel icon and its label, with a tooltip carrying the
 * same label. The icon is brightened by a ColorAdjust. Labels and icons are looked up by
 * mode.ordinal() in two seven-entry arrays. The MouseMode constants must therefore keep that
 * order, and an ordinal above 6 would throw ArrayIndexOutOfBoundsException.
 */
package elbelor.abus3d.ctr;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import elbelor.vm.StageModeMgr.MouseMode;

/**
 * List cell showing an icon and a name for a MouseMode in a ListView.
 * MAG and SRL are shown as empty cells.
 */
class MouseModeCell extends ListCell<MouseMode> {
    /**
     * One tooltip per cell, reused and retitled on each update instead of being recreated.
     */
    final Tooltip tooltip = new Tooltip();

    @Override
    public void updateItem(MouseMode mode, boolean empty) {
        super.updateItem(mode, empty);

        // Text, graphic and tooltip are all cleared because ListView reuses cells, and a reused
        // cell would otherwise keep the previous mode's content.
        if (mode == null || empty
            || mode == MouseMode.MAG
            || mode == MouseMode.SRL) {
            setText(null);
            setGraphic(null);
            setTooltip(null);
        } else {
            // Names and icons are indexed by MouseMode ordinal.
            String[]    modeNames =
                          {
                            "Select"                ,
                            "Zoom"                  ,
                            "Pan"                   ,
                            "Brightness & Contrast" ,
                            "Magnifier"             ,
                            "Slice position"        ,
                            "Scrollbar"             ,
                          };
            // Images are loaded again on each update; the fourth and sixth entries have their own
            // icons, while the other three non-zoom, non-pan slots share the select icon.
            Image[]     icons   =
                            {
                              new Image("/ico/select1_24.png"   )   ,
                              new Image("/ico/zoom1_24.png"     )   ,
                              new Image("/ico/pan1_24.png"      )   ,
                              new Image("/ico/brightness1_24.png")  ,
                              new Image("/ico/select1_24.png"   )   ,
                              new Image("/ico/position_24.png"  )   ,
                              new Image("/ico/select1_24.png"   )   ,
                            };

            ImageView   imageView = new ImageView();
            imageView.setImage(icons[mode.ordinal()]);
            imageView.setPreserveRatio(true);
            imageView.setFitWidth(16);
            imageView.setFitHeight(16);

            HBox    hbox = new HBox(imageView);
            hbox.setSpacing(10);
            hbox.setPadding(new Insets(0, 10, 0, 0));
            hbox.setAlignment(Pos.CENTER_LEFT);

            setGraphic(hbox);
            setText(modeNames[mode.ordinal()]);
            tooltip.setText(modeNames[mode.ordinal()]);
            setTooltip(tooltip);

            ColorAdjust ca = new ColorAdjust();
            // Only brightness changes; contrast, hue and saturation at 0.0 leave those properties
            // unchanged.
            ca.setBrightness(0.9);
            ca.setContrast(0.0);
            ca.setHue(0.000);
            ca.setSaturation(0.0);
            // The effect is set on the graphic, so it alters the icon box but not the cell's label
            // text.
            this.getGraphic().setEffect(ca);
        }
    }
}
