/*
 * Keeps one registry of shortcuts, a map per Group from hotkey to item, and persists it through
 * Config under "common/shortcut". The eager singleton registers the built-in defaults first, then
 * load overrides their hotkeys and inactive flags from stored values. The two changeShortcutKey
 * methods re-key an item only when no other item of its group holds, or is about to take, the new
 * hotkey. Loading gathers stored keys in loadedKeys and assigns them afterwards, so items can
 * trade hotkeys.
 */
package elbelor.shortcut;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.input.KeyCode;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Shortcuts {
    protected static Logger log = LoggerFactory.getLogger(Shortcuts.class);

    private static final Shortcuts instance = new Shortcuts();
    final String CONFIG_ROOT = "common/shortcut";
    /**
     * Each inner map is keyed by the item's current hotkey; the change methods remove the old
     * entry and put the new one, keeping the key and item.getKeycode() in step. Hotkeys may repeat
     * across groups.
     */
    private final Map<Group, Map<Hotkey, ShortcutItem>> groupShortcuts = new HashMap<>();
    /**
     * Stored hotkeys not yet applied, keyed by item identity; _load fills it and applyLoadedKeys
     * empties it.
     */
    private final Map<ShortcutItem, Hotkey> loadedKeys = new IdentityHashMap<>();

    /**
     * Order matters: _load finds items by name, so only shortcuts already registered by
     * initDefaultShortcut can take stored values.
     */
    private Shortcuts() {
        this.initDefaultShortcut();
        this.load();
    }

    public static Shortcuts getInstance() {
        return instance;
    }

    /**
     * Rejects only a repeated name within the group. The item is filed under its current hotkey,
     * in the map chosen by the group argument rather than by item.getGroup().
     */
    public boolean addShortcut(Group group, ShortcutItem item) {
        groupShortcuts.putIfAbsent(group, new HashMap<>());

        if (this.getShortcut(group, item.getName()) != null) {
            log.warn("addShortcut failed. A shortcut with the same name already exists");
            return false;
        }
        groupShortcuts.get(group).put(item.getKeycode(), item);
        return true;
    }

    public ShortcutItem getShortcut(Group group, Hotkey keycode) {
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if (shortcuts != null) {
            return shortcuts.get(keycode);
        }
        return null;
    }

    public ShortcutItem getShortcut(Group group, String shortcutName) {
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if (shortcuts != null) {
            for (ShortcutItem item : shortcuts.values()) {
                if (item.getName().equals(shortcutName)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live values view, so later changes show through it; null for a group that was
     * never registered.
     */
    public Collection<ShortcutItem> getShortcuts(Group group) {
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if (shortcuts != null) {
            return shortcuts.values();
        }
        return null;
    }

    /**
     * For each other item, a pending temp hotkey counts in place of its current one, so a key
     * another item is being edited to is already taken. The excluded item is matched by
     * ShortcutItem.equals, that is, by group and name.
     */
    public boolean isDuplicated(Group group, Hotkey keycode, ShortcutItem exclude) {
        if (keycode == null) {
            return false;
        }
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if (shortcuts != null) {
            for (ShortcutItem item : shortcuts.values()) {
                if (item.equals(exclude)) {
                    continue;
                }
                if (item.getTempKeycode() != null) {
                    if (item.getTempKeycode().equals(keycode)) {
                        return true;
                    }
                } else if ((item.getKeycode() != null) && item.getKeycode().equals(keycode)) {
                    return true;
                }
            }
        }
        return false;
    }

    public ShortcutItem getDuplicated(Group group, Hotkey keycode, ShortcutItem exclude) {
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if (shortcuts != null) {
            for (ShortcutItem item : shortcuts.values()) {
                if (item.equals(exclude)) {
                    continue;
                }
                if (item.getTempKeycode() != null) {
                    if (item.getTempKeycode().equals(keycode)) {
                        return item;
                    }
                } else if ((item.getKeycode() != null) && item.getKeycode().equals(keycode)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns false and changes nothing when an argument is invalid, the old hotkey is not
     * registered in the group, or the new one is taken. Giving an item its own hotkey again
     * passes, because the item is excluded from the check.
     */
    public boolean changeShortcutKey(Group group, Hotkey oldKeycode, Hotkey newKeycode) {
        if ((group == null) || (group == Group.NONE) ||
                (oldKeycode == null) || (newKeycode == null)) {
            log.warn("changeShortcutKey failed. parameter is invalid");
            return false;
        }
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if ((shortcuts != null) && shortcuts.containsKey(oldKeycode)) {
            ShortcutItem item = shortcuts.get(oldKeycode);
            // 변경 대상인 단축키가 이미 등록된 단축키인지 확인
            // 중복이면 false 반환
            if (this.isDuplicated(group, newKeycode, item)) {
                ShortcutItem already = this.getDuplicated(group, newKeycode, item);
                log.warn("changeShortcutKey failed. A hotkey {} {} - {} already used",
                        already.getGroup().toString(), already.getName(), newKeycode);
                return false;
            }

            // 이전 단축키 삭제
            shortcuts.remove(oldKeycode);

            // 새 단축키 등록
            item.setKeycode(newKeycode);
            shortcuts.put(newKeycode, item);
            return true;
        }
        return false;
    }

    /**
     * Finds the item by name. The duplicate check runs before anything is removed, so a rejected
     * change leaves the map as it was.
     */
    public boolean changeShortcutKey(Group group, String shortcutName, Hotkey newKeycode) {
        if ((group == null) || (group == Group.NONE) ||
                (shortcutName == null) || shortcutName.isBlank() ||
                (newKeycode == null)) {
            log.warn("changeShortcutKey failed. parameter is invalid");
            return false;
        }
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if (shortcuts != null) {
            Hotkey oldKeycode = null;
            for (Map.Entry<Hotkey, ShortcutItem> entry : shortcuts.entrySet()) {
                if (!entry.getValue().getName().equals(shortcutName)) {
                    continue;
                }

                // 변경 대상인 단축키가 이미 등록된 단축키인지 확인
                // 중복이면 false 반환하고 종료
                if (this.isDuplicated(group, newKeycode, entry.getValue())) {
                    ShortcutItem already = this.getDuplicated(group, newKeycode, entry.getValue());
                    log.warn("changeShortcutKey failed. A hotkey {} {} - {} already used",
                            already.getGroup().toString(), already.getName(), newKeycode);
                    return false;
                }
                oldKeycode = entry.getKey();
                // Removal waits until after the loop, because changing a HashMap while iterating
                // its entries would fail.
                break;
            }

            if (oldKeycode != null) {
                // 이전 단축키 삭제
                ShortcutItem item = shortcuts.remove(oldKeycode);
                // 새 단축키 등록
                item.setKeycode(newKeycode);
                shortcuts.put(newKeycode, item);
                return true;
            }
        }
        return false;
    }

    public void clear() {
        groupShortcuts.clear();
    }

    /**
     * Duplicates are checked per group only, so F3 serves TOOLBAR, SMARTREPORT and PREVIEW at
     * once. If this runs again without clear, each addShortcut returns false because the names
     * already exist.
     */
    public void initDefaultShortcut() {
        this.addShortcut(Group.MVIEW, new ShortcutItem(
                Group.MVIEW,
                "OCR Search",
                "This shortcut performs the 'OCR Search' action.",
                new Hotkey(KeyCode.F1)
        ));

        this.addShortcut(Group.MVIEW, new ShortcutItem(
                Group.MVIEW,
                "History Scroll",
                "This shortcut scrolls the visible part of the 'History'.",
                new Hotkey(KeyCode.TAB)
        ));

        this.addShortcut(Group.TOOLBAR, new ShortcutItem(
                Group.TOOLBAR,
                "Select",
                "This shortcut changes the current state to 'Select' by clicking the 'Select' button on the toolbar.",
                new Hotkey(KeyCode.F2)
        ));
        this.addShortcut(Group.TOOLBAR, new ShortcutItem(
                Group.TOOLBAR,
                "Zoom",
                "This shortcut changes the current state to 'Zoom' by clicking the 'Zoom' button on the toolbar.",
                new Hotkey(KeyCode.F3)
        ));
        this.addShortcut(Group.TOOLBAR, new ShortcutItem(
                Group.TOOLBAR,
                "Zoom Fit",
                "This shortcut toggled the current state to 'Zoom Fit' or not by clicking the 'Zoom Fit' button on the toolbar.",
                new Hotkey(KeyCode.F3, false, false, true)
        ));
        this.addShortcut(Group.TOOLBAR, new ShortcutItem(
                Group.TOOLBAR,
                "Pan",
                "This shortcut changes the current state to 'Pan' by clicking the 'Pan' button on the toolbar.",
                new Hotkey(KeyCode.F4)
        ));

        this.addShortcut(Group.SMARTREPORT, new ShortcutItem(
                Group.SMARTREPORT,
                "Save",
                "Save BUS report",
                new Hotkey(KeyCode.S, true, false, false)
        ));
        this.addShortcut(Group.SMARTREPORT, new ShortcutItem(
                Group.SMARTREPORT,
                "Save Close",
                "Save BUS report and close the BUS plugin.",
                new Hotkey(KeyCode.S, true, false, true)
        ));
        this.addShortcut(Group.SMARTREPORT, new ShortcutItem(
                Group.SMARTREPORT,
                "Back",
                "Back to the bus screen",
                new Hotkey(KeyCode.F3)
        ));
        this.addShortcut(Group.SMARTREPORT, new ShortcutItem(
                Group.SMARTREPORT,
                "Forward",
                "Go to the preview screen",
                new Hotkey(KeyCode.F4)
        ));

        this.addShortcut(Group.PREVIEW, new ShortcutItem(
                Group.PREVIEW,
                "Back",
                "Back to the smart report screen",
                new Hotkey(KeyCode.F3)
        ));
        this.addShortcut(Group.PREVIEW, new ShortcutItem(
                Group.PREVIEW,
                "Save",
                "Save BUS report",
                new Hotkey(KeyCode.S, true, false, false)
        ));
        this.addShortcut(Group.PREVIEW, new ShortcutItem(
                Group.PREVIEW,
                "Save Close",
                "Save BUS report and close the BUS plugin.",
                new Hotkey(KeyCode.F5)
        ));
    }

    /**
     * Writes each item at "common/shortcut/<group text>/<name>", with the group text adding path
     * levels: the toolbar's "Zoom Fit" goes to "common/shortcut/mView/toolbar/Zoom Fit" with the
     * value "Shift+F3". The map key is written, with ",disabled" appended for inactive items, and
     * the default hotkey and description are passed to setString along with it.
     */
    public boolean save() {
        Config cfg = Config.getInstance();
        for (final var group : groupShortcuts.entrySet()) {
            var key = this.CONFIG_ROOT + "/" + group.getKey().toString();
            for (var entry : group.getValue().entrySet()) {
                log.trace("shortcut save : {}, hotkey = {}", key + "/" + entry.getValue().getName(), entry.getKey().toString());
                String defaultkeycode = entry.getValue().getDefaultKeycode() == null ? "" : entry.getValue().getDefaultKeycode().toString();
                String description = entry.getValue().getDescription();
                String disabled = entry.getValue().isInactived() ? ",disabled" : "";
                cfg.setString(key + "/" + entry.getValue().getName(), entry.getKey().toString() + disabled, defaultkeycode, description);
            }
        }

        return true;
    }

    /**
     * Without a stored root, it returns false and the defaults stay. Every group path is walked
     * first, and the collected keys are applied together at the end.
     */
    protected boolean load() {
        Config cfg = Config.getInstance();
        List<String> groups = cfg.getChildrenKey(CONFIG_ROOT);
        if (groups == null) {
            return false;
        }
        for (String groupName : groups) {
            this._load(CONFIG_ROOT, groupName);
        }
        this.applyLoadedKeys();
        return true;
    }

    /**
     * Applies the keys read by _load in rounds, so a key another item is leaving is free when it
     * is taken. Items that trade keys in a ring are exchanged one pair at a time. A stored key
     * still held by another item at the end is rejected, and that item keeps its current key.
     */
    private void applyLoadedKeys() {
        // Each round applies every pending key that is null or free in the group. An applied move
        // frees the item's old key, which can unblock another item in a later round. For example,
        // A holds F3 and wants F4 while B holds F4 and wants F5; if A comes first it is blocked, B
        // moves to F5, and A gets F4 in the next round.
        boolean progress = true;
        while (progress) {
            progress = false;
            var it = loadedKeys.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                ShortcutItem item = e.getKey();
                // A null value from an unparsable string is rejected by changeShortcutKey with a
                // warning, and the item keeps its hotkey. The entry still leaves the map, so
                // inRing never meets a null.
                if ((e.getValue() == null) || !this.isDuplicated(item.getGroup(), e.getValue(), item)) {
                    this.changeShortcutKey(item.getGroup(), item.getName(), e.getValue());
                    it.remove();
                    progress = true;
                }
            }
            if (!progress) {
                for (ShortcutItem item : loadedKeys.keySet()) {
                    // A full pass changed nothing, so the item swaps with the holder of its
                    // target: the holder takes the item's old key, and the two puts overwrite both
                    // map entries. Only the item leaves loadedKeys, hence the break, and the
                    // holder's pending key is tried again. A ring A(F1→F2), B(F2→F3), C(F3→F1)
                    // becomes a two-item ring of B and C, which is swapped at the next stall.
                    if (this.inRing(item)) {
                        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(item.getGroup());
                        Hotkey oldKeycode = item.getKeycode();
                        Hotkey newKeycode = loadedKeys.get(item);
                        ShortcutItem holder = shortcuts.get(newKeycode);
                        holder.setKeycode(oldKeycode);
                        shortcuts.put(oldKeycode, holder);
                        item.setKeycode(newKeycode);
                        shortcuts.put(newKeycode, item);
                        loadedKeys.remove(item);
                        progress = true;
                        break;
                    }
                }
            }
        }
        // What remains is blocked by an item that will not move. Each change fails with a
        // duplicate warning, and the item keeps its current hotkey.
        for (var e : loadedKeys.entrySet()) {
            this.changeShortcutKey(e.getKey().getGroup(), e.getKey().getName(), e.getValue());
        }
        loadedKeys.clear();
    }

    /**
     * Follows the holder of the item's target key, then the holder of that holder's target, and so
     * on, returning true when one of them wants the item's current key. It stops at an item with
     * no pending key or at a key nobody holds, and after loadedKeys.size() steps, so a cycle that
     * does not pass through the start still ends. For A(F3→F4) and B(F4→F3), the first step
     * reaches B, whose target F3 is A's key.
     */
    private boolean inRing(ShortcutItem item) {
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(item.getGroup());
        ShortcutItem next = shortcuts.get(loadedKeys.get(item));
        for (int i = 0; (next != null) && loadedKeys.containsKey(next) && (i < loadedKeys.size()); i++) {
            if (loadedKeys.get(next).equals(item.getKeycode())) {
                return true;
            }
            next = shortcuts.get(loadedKeys.get(next));
        }
        return false;
    }

    /**
     * A node without children is a shortcut whose name is the node key and whose group is the path
     * between the root and the node. For example, "common/shortcut/bus/smartreport/Save" gives the
     * group text "bus/smartreport", hence SMARTREPORT.
     */
    private void _load(String _parent, String key) {
        Config cfg = Config.getInstance();
        List<String> childrenKeys = cfg.getChildrenKey(_parent + "/" + key);
        if (childrenKeys == null) {
            return;
        }
        if (!childrenKeys.isEmpty()) {
            for (var ckey : childrenKeys) {
                _load(_parent + "/" + key, ckey);
            }
        } else {
            // For an entry directly under the root, _parent has no "common/shortcut/" prefix to
            // strip, so the text stays "common/shortcut", parses to NONE and is reported.
            var groupKey = _parent.replace(CONFIG_ROOT + "/", "");
            Group group = Group.parse(groupKey);
            if (group == Group.NONE) {
                log.warn("_load failed. config path = {}, group string = {}", _parent + "/", groupKey);
            } else {
                var hotkey = cfg.getString(_parent + "/" + key);
                // Names without a registered item are ignored. The inactive flag applies at once,
                // but the hotkey only later.
                ShortcutItem item = this.getShortcut(group, key);
                if (item != null) {
                    // Strips the suffix that save writes: "Control+S,disabled" becomes "Control+S"
                    // with the item marked inactive.
                    if (hotkey.endsWith(",disabled")) {
                        item.setInactive(true);
                        hotkey = hotkey.substring(0, hotkey.length() - ",disabled".length());
                    } else {
                        item.setInactive(false);
                    }
                }

                // The value is applied after the walk by applyLoadedKeys. An unparsable value
                // gives null and is rejected there with a warning.
                if (item != null) {
                    loadedKeys.put(item, Hotkey.fromString(hotkey));
                }
            }
        }
    }

    /**
     * The text is both the path segment below the root and the toString value; the title is for
     * display.
     */
    public enum Group {
        NONE("none", ""),
        MVIEW("mView", "mView"),
        TOOLBAR("mView/toolbar", "mView - Toolbar"),
        BUS("bus", "bus"),
        SMARTREPORT("bus/smartreport", "BUS - SmartReport"),
        PREVIEW("bus/preview", "BUS - Preview");

        private final String text;
        private final String title;

        Group(String text, String title) {
            this.text = text;
            this.title = title;
        }

        /**
         * Compares with the path text ignoring case, so "MVIEW/TOOLBAR" gives TOOLBAR. Null or
         * unknown text gives NONE, which the change methods refuse.
         */
        public static Group parse(String s) {
            for (Group type : Group.values()) {
                if (type.toString().equalsIgnoreCase(s)) {
                    return type;
                }
            }
            return Group.NONE;
        }

        @Override
        public String toString() {
            return this.text;
        }

        public String getTitle() {
            return this.title;
        }
    }
}
