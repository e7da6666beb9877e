/*
 * Holds one node of a report item tree, with its flags and texts kept as JavaFX properties so they
 * can be bound and observed. addChild links items and sets the child's parent back-reference.
 * totalIndent walks that chain upward, while isValid, find and getAdditionalText recurse downward
 * through children. isValid decides whether an item, or anything beneath it, has something to
 * print. getText and getOriginalText build the printed line from prefix, text, the empty
 * placeholder and additional_text.
 */
package elbelor.rpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import elbelor.cmn.DicomImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RMItem {

    public enum Type {
        UNKNOWN,
        BREASTIMAGE,    // 이미지 항목
        IMAGE,          // 일반 이미지 항목
        LABEL,          // 텍스트만 있는 단순 항목
        CONTEXT,        // 소견 항목
        BLANK,          // 빈줄만 의미 있는 항목
        CONTAINER,      // container 항목
        TABLE_COL4,     // 컬럼 4개의 테이블 형식
        COLUMN_2        // 컬럼 2개
    };

    /**
     * Point size given to BLANK items in the constructor, so a blank line's height follows this
     * value instead of the default 18.
     */
    protected final double BLANK_HEIGHT = 10;

    public StringProperty item_name = new SimpleStringProperty("");
    public ObjectProperty<Type> itemType = new SimpleObjectProperty<>(Type.UNKNOWN);
    public BooleanProperty visible = new SimpleBooleanProperty(true);
    public IntegerProperty indent = new SimpleIntegerProperty(0); // 0부터 시작, floor level (즉 parent 아래의 group 항목이 있다면 그 항목의 indent는 1) 이다
    public StringProperty prefix = new SimpleStringProperty("");
    public StringProperty empty = new SimpleStringProperty("");
    public StringProperty text = new SimpleStringProperty("");
    public StringProperty additional_text = new SimpleStringProperty("");
    public ObjectProperty<Font> font = new SimpleObjectProperty<>(Font.font("NanumGothic", FontWeight.NORMAL, FontPosture.REGULAR, 18));
    public ObjectProperty<Pos> align = new SimpleObjectProperty<>(Pos.CENTER_LEFT);

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    protected List<DicomImage> images = new ArrayList<>();

    /**
     * Set only by addChild; null marks a root, which ends the upward walk in totalIndent.
     */
    RMItem parent = null;
    List<RMItem> children = new LinkedList<>();

    public RMItem(Type type, String name) {
        item_name.set(name);
        itemType.set(type);

        if (type == Type.BLANK) {
            font.set(Font.font("NanumGothic", FontWeight.NORMAL, BLANK_HEIGHT));
        }
    }

    /**
     * Sums this item's indent with every ancestor's: for a root at 0, a group at 1 and a child at
     * 1, the child returns 2.
     */
    public int totalIndent() {
        int indent = this.indent.get();
        RMItem parent = this.parent;
        while (parent != null) {
            indent += parent.indent.get();
            parent = parent.parent;
        }
        return indent;
    }

    /**
     * Validity is checked once, at insertion, and a null or currently invalid item is dropped
     * without notice; later changes to an added item do not remove it.
     */
    public void addValidChild(RMItem item, Boolean bShowEmptyString) {
        if (item == null) {
            return;
        }
        if (item.isValid(bShowEmptyString) == false) {
            return;
        }
        addChild(item);
    }

    public void addChild(RMItem item) {
        item.parent = this;
        children.add(item);
    }

    public Boolean hasChild() {
        return children.size() > 0 ? true : false;
    }

    public Boolean isValid(Boolean bShowEmptyString)    // RMItem 항목이 유효한지 여부(잠재적으로 pdf 출력에 반영되는 항목인지)
    {
        // An invisible item is invalid even when its children would be valid.
        if (visible.get() == false) {
            return false;
        }

        // Any valid descendant makes this item valid whatever its own type, so containers and
        // labels are kept only when something beneath them prints.
        if (hasChild()) {
            for (RMItem child : children) {
                if (child.isValid(bShowEmptyString) == true) {
                    return true;
                }
            }
        }

        if (this.itemType.get() == Type.BREASTIMAGE) {
            // 좌/우 표시 이미지 항목
            return true;
        }

        if (this.itemType.get() == Type.IMAGE) {
            if (images.size() != 0) {
                return true;
            }
        }

        // text is tested with isEmpty, so whitespace counts as content, while additional_text uses
        // isBlank and ignores whitespace-only input. The placeholder counts only when
        // bShowEmptyString is true; it is unboxed here, so it must not be null.
        if (this.itemType.get() == Type.CONTEXT) {
            if (text.get().isEmpty() == false) {
                return true;
            }
            if (images.size() != 0) {
                return true;
            }
            if (bShowEmptyString) {
                if (empty.get().isEmpty() == false) {
                    return true;
                }
            }
            if (additional_text.get().isBlank() == false) {
                return true;
            }
        }

        // Only BREASTIMAGE is left out of the list, and a visible BREASTIMAGE item has already
        // returned true, so every item reaching this point passes the assertion.
        assert (itemType.get() == Type.UNKNOWN || itemType.get() == Type.IMAGE || itemType.get() == Type.LABEL || itemType.get() == Type.CONTEXT || itemType.get() == Type.BLANK || itemType.get() == Type.CONTAINER || itemType.get() == Type.TABLE_COL4 || itemType
                .get() == Type.COLUMN_2);
        return false;
    }

    public void addImage(DicomImage img) {
        images.add(img);
    }

    public List<DicomImage> getImages() {
        return images;
    }

    /**
     * Stores the given list itself, and getImages returns the stored list, so callers' edits
     * change this item.
     */
    public void setImages(List<DicomImage> imgs) {
        images = imgs;
    }


    /**
     * Uses the placeholder when text is empty and the placeholder is not, otherwise text, and a
     * non-blank additional_text replaces either. With prefix "1. ", text "" and empty "none",
     * additional_text "" gives "1. none" and "edited" gives "1. edited"; if both text and
     * placeholder are empty the result is "" with no prefix.
     */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        if (text.get().isEmpty() && empty.get().isEmpty() == false) {
            sb.append(prefix.get());
            if (additional_text.get().isBlank() == true) {
                sb.append(empty.get());
            } else {
                sb.append(additional_text.get());
            }
        } else {
            if (text.get().isEmpty()) {
                return "";
            }
            sb.append(prefix.get());
            if (additional_text.get().isBlank() == true) {
                sb.append(text.get());
            } else {
                sb.append(additional_text.get());
            }
        }

        return sb.toString();
    }

    /**
     * Makes the same choice between text and placeholder as getText but never applies
     * additional_text.
     */
    public String getOriginalText() {
        StringBuilder sb = new StringBuilder();
        if (text.get().isEmpty() && empty.get().isEmpty() == false) {
            sb.append(prefix.get());
            sb.append(empty.get());
        } else {
            if (text.get().isEmpty()) {
                return "";
            }
            sb.append(prefix.get());
            sb.append(text.get());
        }

        return sb.toString();
    }

    /**
     * Searches depth-first, checking this item before its children, and returns the first exact
     * name match or null.
     */
    RMItem find(String item_name) {
        if (this.item_name.get().compareTo(item_name) == 0) {
            return this;
        }

        if (hasChild()) {
            for (RMItem child : children) {
                RMItem found = child.find(item_name);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }


    /**
     * Maps every name in this subtree to its additional_text. A child map containing this item's
     * own name is logged and asserted. With assertions off, putAll lets the child's value replace
     * this item's entry, and a later child overwrites an earlier one with the same name.
     */
    public HashMap<String, String> getAdditionalText() {
        HashMap<String, String> additional = new HashMap<>();
        additional.put(item_name.get(), additional_text.get());
        if (hasChild()) {
            for (RMItem child : children) {
                HashMap<String, String> childadditional = child.getAdditionalText();
                if (childadditional.containsKey(item_name.get())) {
                    log.trace("item name이 중복됩니다. " + item_name.get());
                    assert (false);
                }
                additional.putAll(childadditional);
            }
        }
        return additional;
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(", ");
        sj.add("Type:" + itemType.get().toString());
        sj.add("Name:" + item_name.get());
        return sj.toString();

    }
}
