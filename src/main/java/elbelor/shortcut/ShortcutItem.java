/*
 * Holds one named shortcut of a group in JavaFX properties: its description, the default hotkey it
 * was created with, the hotkey in use, an optional pending edit and an inactive flag. equals and
 * hashCode look only at the group and the name, so an item stays the same when its hotkey changes.
 * isEqual matches key events, addShortcut builds button labels, and isChanged tells whether the
 * pending or current hotkey differs from the default.
 */
package elbelor.shortcut;

import java.util.Objects;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortcutItem {
    protected static Logger log = LoggerFactory.getLogger(ShortcutItem.class);

    private final ObjectProperty<Shortcuts.Group> group = new SimpleObjectProperty<>(Shortcuts.Group.NONE);
    private final StringProperty shortcutName = new SimpleStringProperty("");
    private final StringProperty shortcutDescription = new SimpleStringProperty("");

    private final ObjectProperty<Hotkey> defKeycode = new SimpleObjectProperty<>(null);
    private final BooleanProperty inactive = new SimpleBooleanProperty(false);
    private final ObjectProperty<Hotkey> keycode = new SimpleObjectProperty<>(null);
    // 기본 단축키와 다른 변경된 값 임시 저장
    private final ObjectProperty<Hotkey> tempKeycode = new SimpleObjectProperty<>(null);

    public ShortcutItem(Shortcuts.Group group, String shortcutName, String shortcutDescription) {
        this.group.set(group);
        this.shortcutName.set(shortcutName);
        this.shortcutDescription.set(shortcutDescription);
    }

    /**
     * The default and the current hotkey start as the same instance, so isChanged is false until
     * one of them is replaced.
     */
    public ShortcutItem(Shortcuts.Group group, String shortcutName, String shortcutDescription, Hotkey newKeycode) {
        this(group, shortcutName, shortcutDescription);
        this.setDefaultKeycode(newKeycode);
        this.setKeycode(newKeycode);
    }

    public boolean isInactived() {
        return this.inactive.get();
    }

    public void setInactive(boolean value) {
        this.inactive.set(value);
    }

    public BooleanProperty inactivedProperty() {
        return this.inactive;
    }

    public void setKeycode(KeyCode newKeycode, boolean isControl, boolean isAlt, boolean isShift) {
        this.keycode.set(new Hotkey(newKeycode, isControl, isAlt, isShift));
    }

    public Hotkey getKeycode() {
        return this.keycode.get();
    }

    public void setKeycode(Hotkey newKeycode) {
        this.keycode.set(newKeycode);
    }

    public Hotkey getDefaultKeycode() {
        return defKeycode.get();
    }

    protected void setDefaultKeycode(Hotkey newKeycode) {
        defKeycode.set(newKeycode);
    }

    public Hotkey getTempKeycode() {
        return tempKeycode.get();
    }

    public void setTempKeycode(Hotkey newTempKeycode) {
        tempKeycode.set(newTempKeycode);
    }

    public Shortcuts.Group getGroup() {
        return group.get();
    }

    public String getName() {
        return this.shortcutName.get();
    }

    public String getDescription() {
        return this.shortcutDescription.get();
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(",");
        sj.add(this.getGroup().toString());
        sj.add(this.getName());
        if (this.getKeycode() != null) {
            sj.add(this.getKeycode().toString());
        } else {
            sj.add("NO_KEYCODE");
        }
        return sj.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ShortcutItem) {
            ShortcutItem item = (ShortcutItem) obj;
            if (item.getGroup() != this.getGroup()) {
                return false;
            } else {
                return Objects.equals(item.getName(), this.getName());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Follows equals, which uses only the group and the name; the hotkey is left out, so the
        // hash does not move when the key is reassigned.
        return this.getGroup().hashCode() * 1000 + (this.getName() != null ? this.getName().hashCode() : 0);
    }

    /**
     * Compares only the event's key code, so with Control+S assigned, a plain S or an Alt+S event
     * also matches. A missing hotkey or an inactive item never matches.
     */
    public boolean isEqual(KeyEvent event) {
        if (event == null) {
            return false;
        }
        if (this.getKeycode() == null) {
            return false;
        }
        if (this.isInactived()) {
            return false;
        }
        return event.getCode().equals(this.getKeycode().getKey());
    }

    /**
     * Appends the active hotkey in parentheses, so "Save" with Control+S gives "Save(Control+S)".
     * A blank label gives "", and an inactive item or one without a hotkey returns the label
     * unchanged.
     */
    public String addShortcut(String btnText) {
        if (btnText.isBlank()) {
            return "";
        }
        if ((this.getKeycode() == null) || this.isInactived()) {
            return btnText;
        } else {
            return btnText + "(" + this.getKeycode().toString() + ")";
        }
    }

    /**
     * A pending hotkey with a real key takes precedence over the current one, and either is
     * compared with the default through Hotkey.equals, so a null default counts as changed. A
     * pending key of UNDEFINED falls back to the current one, and a current key of UNDEFINED gives
     * false.
     */
    public boolean isChanged() {
        if ((this.getTempKeycode() != null) && (this.getTempKeycode().getKey() != KeyCode.UNDEFINED)) {
            return !this.getTempKeycode().equals(this.getDefaultKeycode());
        }
        if ((this.getKeycode() != null) && (this.getKeycode().getKey() != KeyCode.UNDEFINED)) {
            return !this.getKeycode().equals(this.getDefaultKeycode());
        }
        return false;
    }
}
