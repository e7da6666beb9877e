/*
 * Represents a key combination as one JavaFX KeyCode plus Control, Alt and Shift flags, and
 * converts it to and from text such as "Control+Shift+S". toString writes the modifiers in a fixed
 * order followed by the key's enum name, which is the form fromString reads back. equals and
 * hashCode compare all four parts, so instances can serve as map keys.
 */
package elbelor.shortcut;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hotkey {
    protected static Logger log = LoggerFactory.getLogger(Hotkey.class);

    KeyCode key;
    boolean isControl = false;
    boolean isAlt = false;
    boolean isShift = false;

    public Hotkey(KeyCode key) {
        this.init();
        this.key = key;
    }

    public Hotkey(KeyCode key, boolean isControl, boolean isAlt, boolean isShift) {
        this.init();
        this.key = key;
        this.isAlt = isAlt;
        this.isShift = isShift;
        this.isControl = isControl;
    }

    public static Hotkey fromKeyEvent(KeyEvent ke) {
        return new Hotkey(ke.getCode(), ke.isControlDown(), ke.isAltDown(), ke.isShiftDown());
    }

    /**
     * Returns null instead of throwing for null, empty or unparsable text. The last token must be
     * an exact KeyCode enum name, and the modifier tokens before it are matched case-sensitively
     * in any order, with unrecognized ones ignored. For example, "Shift+Control+F3" gives F3 with
     * Control and Shift set.
     */
    public static Hotkey fromString(String s) {
        try {
            if (s == null || s.isEmpty()) {
                return null;
            }

            String[] ss = s.split("\\+");
            if (ss.length < 1) {
                return null;
            }

            List<String> slist = Arrays.asList(ss);

            // KeyCode.valueOf throws for an unknown name such as "f3", and the catch below turns
            // that into null with a trace log.
            KeyCode key = KeyCode.valueOf(slist.getLast());
            slist = slist.subList(0, slist.size() - 1);

            boolean isControl = slist.contains("Control");
            boolean isAlt = slist.contains("Alt");
            boolean isShift = slist.contains("Shift");
            return new Hotkey(key, isControl, isAlt, isShift);
        } catch (Exception e) {
            log.trace("Hotkey.fromString failed. keystring = {}", s, e);
        }
        return null;
    }

    protected void init() {
        this.key = KeyCode.UNDEFINED;
        this.isAlt = false;
        this.isShift = false;
        this.isControl = false;
    }

    public KeyCode getKey() {
        return this.key;
    }

    public boolean isAlt() {
        return this.isAlt;
    }

    public boolean isShift() {
        return this.isShift;
    }

    public boolean isControl() {
        return this.isControl;
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner("+");
        if (this.isControl) {
            sj.add("Control");
        }
        if (this.isAlt) {
            sj.add("Alt");
        }
        if (this.isShift) {
            sj.add("Shift");
        }
        sj.add(this.key.toString());
        return sj.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Hotkey) {
            Hotkey lo = (Hotkey) obj;
            if (lo.getKey() != this.getKey()) {
                return false;
            }
            if (lo.isControl() != this.isControl()) {
                return false;
            }
            if (lo.isAlt() != this.isAlt()) {
                return false;
            }
            return (lo.isShift() == this.isShift());
        } else if (obj instanceof KeyCode) {
            if (this.isControl() || this.isAlt() || this.isShift()) {
                return false;
            }
            return ((KeyCode) obj == this.getKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each modifier adds its own offset to the key's hash, so equal Hotkeys always hash alike;
        // Control plus Shift on a key adds 1100000.
        return this.key.hashCode() +
                (this.isAlt() ? 10000 : 0) +
                (this.isControl() ? 100000 : 0) +
                (this.isShift() ? 1000000 : 0);
    }
}
