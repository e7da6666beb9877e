/*
 * Builds a small rounded badge that shows an AI malignancy result in the display mode read from
 * configuration: a percentage, a benign/malignant letter, a BI-RADS category, or nothing. The
 * score constructor turns the score into a value using configured thresholds and stores it in
 * malignancy, bm or category. It then calls _create, which sets text, fill and border from that
 * field and stacks a rectangle, a region and a label. The category constructor takes a ready
 * BI-RADS category. textAlignment moves all three children whenever it changes, and setIsSelected
 * swaps the text and shadow colours.
 */
package elbelor.rpt;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.util.core.NumberUtil;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShapeCategory extends StackPane {
    private final Label text = new Label();
    private final DropShadow dropShadow = new DropShadow();
    private final Region rgn = new Region();
    private final Rectangle rect = new Rectangle();
    /**
     * Alignment shared by the rectangle, region and label. _create applies its current value, and
     * the listener registered in each constructor applies later changes.
     */
    public SimpleObjectProperty<Pos> textAlignment = new SimpleObjectProperty<>(Pos.TOP_CENTER);
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    private Enums.Category category;
    private Enums.BMCategory bm;
    private String malignancy;
    private Enums.AIResultDisplayMode displayMode = Enums.AIResultDisplayMode.BIRADs;
    /**
     * Returned by getCommonText. It holds the percentage string (null when the score is not
     * positive), the letter, or the category name, and stays "" in None mode.
     */
    private String commonText = "";


    public ShapeCategory(double malignancy, boolean isTableCell) {
        displayMode = Enums.AIResultDisplayMode.BIRADs;
        try {
            // Any failure reading or mapping the configured mode falls back to BI-RADS.
            displayMode = Enums.AIResultDisplayMode.getType(Config.getInstance().getString("bus/diagnosis/displaymode"));
        } catch (Exception e) {
            displayMode = Enums.AIResultDisplayMode.BIRADs;
        }
        // The badge stays hidden until the check after the switch, which shows it for a positive
        // score or a table cell.
        this.setVisible(false);
        int width = 40;
        int height = 30;

        // Table cells use a smaller 30×20 badge instead of 40×30.
        if (isTableCell) {
            width = 30;
            height = 20;
        }


        switch (displayMode) {
            case None:
                break;
            case Malignancy: {
                String malForDisplay = null;
                if (malignancy > 0)
                {
                    // The score is a fraction, so 0.734 becomes "73.4%"; Locale.ROOT keeps a dot
                    // as the decimal separator whatever the system locale.
                    malForDisplay = String.format(Locale.ROOT, "%.1f", malignancy *100)+"%";
                    log.trace("malignancy : {}", malignancy);
                }

                this.malignancy = malForDisplay;
                this.commonText = malForDisplay;
                // Five units wider to fit the percentage, giving 45×30, or 35×20 in a table cell.
                _create(width + 5, height);
            }
            break;
            case BenignMalignant: {
                Enums.BMCategory bmCategory = Enums.BMCategory.N;
                double malignancyThreshold = NumberUtil.safeCastDouble(Config.getInstance()
                                                                             .getString("bus/diagnosis/benignormalignant/malignancy"));

                // With a threshold of 0.5, a score of 0.3 gives B, 0.7 gives M and 0 stays N.
                if (malignancy > 0 && malignancy < malignancyThreshold) {
                    bmCategory = Enums.BMCategory.B;
                } else if (malignancy >= malignancyThreshold) {
                    bmCategory = Enums.BMCategory.M;
                }
                if (malignancy > 0)
                    log.trace("malignancy : {}, malignancy threshold : {}", malignancy, malignancyThreshold);

                this.bm = bmCategory;
                this.commonText = bmCategory.toString();
                _create(width, height);
            }
            break;
            default: {
                // Thresholds are tested from highest to lowest with a strict comparison, so the
                // first one exceeded wins and a score not above the C4A threshold stays C3. With
                // C4A at 0.1 and C4B at 0.3, a score of 0.2 gives C4A.
                Enums.Category category = Enums.Category.C3;
                double c5Th = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C5"));
                double c4cTh = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4C"));
                double c4bTh = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4B"));
                double c4aTh = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4A"));

                if (malignancy > c5Th) {
                    category = Enums.Category.C5;
                } else if (malignancy > c4cTh) {
                    category = Enums.Category.C4C;
                } else if (malignancy > c4bTh) {
                    category = Enums.Category.C4B;
                } else if (malignancy > c4aTh) {
                    category = Enums.Category.C4A;
                }
                if (malignancy > 0)
                    log.trace("malignancy : {}, category(BI-RADS) thresholds : {},{},{},{}", malignancy, c5Th, c4cTh,
                            c4bTh,
                            c4aTh);
                this.category = category;
                this.commonText = category.toString();
                _create(width, height);
            }
        }
        // A badge outside a table with a score of zero or less stays hidden.
        if (malignancy > 0) {
            this.setVisible(true);
        } else if (isTableCell) {
            // table cells stay visible even without a value
            this.setVisible(true);
        }

        textAlignment.addListener(new ChangeListener<Pos>() {
            @Override
            public void changed(ObservableValue<? extends Pos> observable, Pos oldValue, Pos newValue) {
                StackPane.setAlignment(rect, newValue);
                StackPane.setAlignment(rgn, newValue);
                StackPane.setAlignment(text, newValue);
            }
        });
    }

    /**
     * Skips configuration and visibility handling: the mode is fixed to BI-RADS and the size to
     * the table-cell 30×20.
     */
    public ShapeCategory(Enums.Category cat) {
        this.category = cat;
        this.displayMode = Enums.AIResultDisplayMode.BIRADs;
        _create(30, 20);

        textAlignment.addListener(new ChangeListener<Pos>() {
            @Override
            public void changed(ObservableValue<? extends Pos> observable, Pos oldValue, Pos newValue) {
                StackPane.setAlignment(rect, newValue);
                StackPane.setAlignment(rgn, newValue);
                StackPane.setAlignment(text, newValue);
            }
        });
    }

    /**
     * Relies on the caller having stored the field that matches displayMode (malignancy, bm or
     * category) before the call.
     */
    protected void _create(double width, double height) {
        switch (this.displayMode) {
            case None:
                this.text.setText("");
                break;
            case Malignancy:
                // This text is null when the score was not positive, which leaves the label blank.
                this.text.setText(this.malignancy);
                this.text.setTextFill(Color.BLACK);
                break;
            case BenignMalignant:
                this.text.setText(this.bm.toString());
                break;
            default:
                this.text.setText(this.category.toString());
                break;
        }
        this.text.setTextAlignment(TextAlignment.CENTER);
        this.text.setAlignment(Pos.CENTER);
        this.text.setPrefWidth(width);


        this.dropShadow.setOffsetX(1.5);
        this.dropShadow.setOffsetY(1.5);
        this.dropShadow.setColor(Color.WHITE);
        this.text.setEffect(dropShadow);
        this.text.setCache(true);


        this.rect.setWidth(width);
        this.rect.setHeight(height);
        this.rect.setArcWidth(width * 0.5);
        this.rect.setArcHeight(height * 0.7);
        switch (this.displayMode) {
            case None:
                //do nothing
                break;
            case Malignancy: {
                // Strips the percent sign and compares the number with the configured threshold
                // (default 50) on the 0–100 scale. "73.4%" becomes 73.4, which is above 50, so the
                // fill is gray, while 30.0 gives light gray. The stripped number stays in
                // malignancy while commonText keeps the sign, and no fill is set when malignancy
                // is null.
                double threshold = Config.getInstance().getDouble("bus/clinicaltrial/malignancythreshold", 50);
                if (this.malignancy != null) {
                    this.malignancy = this.malignancy.replace("%", "");
                    double dMalignancy = Double.parseDouble(this.malignancy);
                    boolean isMalignancyOverThreshold = threshold < dMalignancy ? true : false;
                    Color malCol = isMalignancyOverThreshold ? Color.GRAY : Color.LIGHTGRAY;

                    this.rect.setFill(malCol);
                }

            }
            break;
            case BenignMalignant:
                this.rect.setFill(bm.getColor());
                break;
            default:
                this.rect.setFill(category.getColor());
                break;
        }
        // The region takes the badge width and the label's current height and carries the thin
        // border.
        this.rgn.setPrefSize(width, text.getBoundsInLocal().getHeight());
        this.rgn.setMaxSize(width, text.getBoundsInLocal().getHeight());

        switch (this.displayMode) {
            case None:
                //do nothing
                break;
            case Malignancy:
                this.rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: transparent;");
                break;
            case BenignMalignant:
                // A black border is drawn when the fill colour is null, white or transparent, so
                // the badge outline still shows; otherwise the border is transparent.
                if (this.bm.getColor() == null || this.bm.getColor() == Color.WHITE || this.bm.getColor() == Color.TRANSPARENT) {
                    this.rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: black;");
                } else {
                    this.rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: transparent;");
                }
                break;
            default:
                if (this.category.getColor() == null || this.category.getColor() == Color.WHITE || this.category.getColor() == Color.TRANSPARENT) {
                    this.rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: black;");
                } else {
                    this.rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: transparent;");
                }
                break;
        }
        // Clearing first lets _create run again without duplicating children. The add order puts
        // the rectangle at the back and the label in front.
        this.getChildren().clear();
        this.getChildren().addAll(this.rect, this.rgn, this.text);
        setAlignment(this.rect, this.textAlignment.get());
        setAlignment(this.rgn, this.textAlignment.get());
        setAlignment(this.text, this.textAlignment.get());
    }

    /**
     * A selected badge gets white text with a black shadow and an unselected one gets the reverse,
     * keeping the text readable either way.
     */
    public void setIsSelected(Boolean isSelected) {
        this.text.setTextFill(isSelected ? Color.WHITE : Color.BLACK);
        this.dropShadow.setColor(isSelected ? Color.BLACK : Color.WHITE);
    }

    public String getCommonText() {
        return this.commonText;
    }
}
