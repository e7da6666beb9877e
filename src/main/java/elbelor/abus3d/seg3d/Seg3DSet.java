/*
 * Keeps one shared registry of Seg3D objects keyed by SegKey, together with the mass list, the
 * report data, the additional report text and six display flags. The constructor puts a listener
 * on each flag; when a flag changes, the listener visits every valid Seg3D, looks up its current
 * ViewportMpr3d through the Seg3D's layout view model and attaches or detaches the matching actor.
 * addActors rebuilds one viewport's scene from the flags and the segmentation items, then moves
 * the cursor to the breast centre. Save writes the state to a UTF-8 JSON file, and Load reads it
 * back before rebuilding the current viewport. The volume and model setters keep at least one of
 * those two flags on.
 */
package elbelor.abus3d.seg3d;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import elbelor.abus3d.ctr.Abus3DCtr;
import elbelor.abus3d.vm.LayoutCellMpr3d;
import elbelor.abus3d.vm.LayoutViewModel3d;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.cmn.SegKey;
import elbelor.mod.StudyModel;
import elbelor.util.core.JsonUtil;
import elbelor.vm.IBaseLayoutCell;
import elbelor.vm.IFinalViewport;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.MyFxVtkPane;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Seg3D管理物件
 */
public class Seg3DSet {
    protected static Logger log = LoggerFactory.getLogger(Seg3DSet.class);
    /**
     * Created eagerly. The constructor is private, so getInstance is the only way to reach it, and
     * the flag listeners are registered exactly once.
     */
    private static final Seg3DSet instance = new Seg3DSet();
    /**
     * Maps a report item name to its additional text. The field is final, so setReportAdditional
     * refills it in place and a map already returned by getReportAdditional shows the new
     * contents.
     */
    private final HashMap<String, String> reportAdditional = new HashMap<>();
    /**
     * Volume starts hidden and model starts shown, which satisfies the rule in the two setters
     * that at least one of them stays on.
     */
    private final BooleanProperty visibleVolume = new SimpleBooleanProperty(false);
    private final BooleanProperty visibleModel = new SimpleBooleanProperty(true);
    private final BooleanProperty visibleNavigator = new SimpleBooleanProperty(true);
    private final BooleanProperty visibleCursor = new SimpleBooleanProperty(true);
    private final BooleanProperty visibleOverlayText = new SimpleBooleanProperty(true);
    private final BooleanProperty visibleNipple = new SimpleBooleanProperty(true);
    /**
     * Holds at most one Seg3D per SegKey; set replaces an entry that has the same key. get and set
     * are synchronized, but the listeners, Save and clear iterate the map without that lock.
     */
    protected ObservableMap<SegKey, Seg3D> seg3ds = FXCollections.observableHashMap();
    /**
     * SegKey.EMPTY means nothing is selected; getCur then returns an empty Optional without
     * looking in the map.
     */
    protected SegKey curSel = SegKey.EMPTY;
    /**
     * Holds no duplicates by equals, because addMass rejects an item whose mass is already in the
     * list.
     */
    protected ObservableList<Mass3DModel> mass = FXCollections.observableArrayList();
    ReportData3D reportData = new ReportData3D();

    Abus3DCtr ctrAbus3D = null;
    /**
     * Starts at 1, and setMaxSeriesNo never lets it drop below 1.
     */
    int nMaxSeriesNo = 1;

    /**
     * Stays null until setListSeriesInstUid is called; the list is stored and returned as the same
     * reference.
     */
    List<String> seriesInstUid = null;

    /**
     * JavaFX change listeners fire only when the value actually changes, so setting a flag to its
     * current value does nothing here. Each listener skips a Seg3D that is not valid or has no
     * ViewportMpr3d, so a key without a built layout is left untouched.
     */
    private Seg3DSet() {
        visibleVolume.addListener((observ, ov, nv) -> seg3ds.forEach((type, s) -> {
            if (!s.isValid()) {
                return;
            }

            ViewportMpr3d vpmpr = getViewportMpr(type);
            if (vpmpr == null) {
                return;
            }
            if (nv) {
                vpmpr.attachVolumeActor();
            } else {
                vpmpr.detachVolumeActor();
            }
        }));

        visibleModel.addListener((observ, ov, nv) -> seg3ds.forEach((type, s) -> {
            if (!s.isValid()) {
                return;
            }

            ViewportMpr3d vpmpr = getViewportMpr(type);
            if (vpmpr == null) {
                return;
            }

            if (nv) {
                vpmpr.attachModelActor();
            } else {
                vpmpr.detachModelActor();
            }
        }));

        // Showing the navigator needs the 3D pane's render window interactor, so this branch gives
        // up when there is no pane; hiding detaches it without a pane. This listener is the only
        // one that calls render itself.
        visibleNavigator.addListener((observ, ov, nv) -> seg3ds.forEach((type, s) -> {
            if (!s.isValid()) {
                return;
            }

            if (nv) {
                MyFxVtkPane pane3d = get3DPane(type);
                if (pane3d == null) {
                    return;
                } else {
                    s.getNavigator().attach(pane3d.getCanvas3D().getRenderWindowInteractor());
                }
            } else {
                s.getNavigator().detach();
            }

            get3DPane(type).render();
        }));

        visibleCursor.addListener((observ, ov, nv) -> seg3ds.forEach((type, s) -> {
            if (!s.isValid()) {
                return;
            }

            ViewportMpr3d vpmpr = getViewportMpr(type);
            if (vpmpr == null) {
                return;
            }

            if (nv) {
                vpmpr.attach3DCursorActor();
            } else {
                vpmpr.detach3DCursorActor();
            }

        }));

        // Hiding the overlay clears the overlay text actors on the pane instead of calling
        // detachOverlayActor on the viewport.
        visibleOverlayText.addListener((observ, ov, nv) -> seg3ds.forEach((type, s) -> {
            if (!s.isValid()) {
                return;
            }

            ViewportMpr3d vpmpr = getViewportMpr(type);
            if (vpmpr == null) {
                return;
            }

            if (nv) {
                vpmpr.attachOverlayActor();
            } else {
                get3DPane(type).clearOverlayTextActor();
            }

        }));

        visibleNipple.addListener((observ, ov, nv) -> seg3ds.forEach((type, s) -> {
            if (!s.isValid()) {
                return;
            }

            ViewportMpr3d vpmpr = getViewportMpr(type);
            if (vpmpr == null) {
                return;
            }

            if (nv) {
                vpmpr.attachNippleActor();
            } else {
                vpmpr.detachNippleActor();
            }

        }));
    }

    /**
     * 取得實例
     *
     * @return Seg3DSet
     */
    public static Seg3DSet getInstance() {
        return instance;
    }

    /**
     * 取得CTR
     *
     * @return Abus3DCtr
     */
    public Abus3DCtr getCtr() {
        return ctrAbus3D;
    }

    /**
     * 設定CTR
     *
     * @param ctr Abus3DCtr
     */
    public void setCtr(Abus3DCtr ctr) {
        ctrAbus3D = ctr;
    }

    /**
     * 取得所有SegKey
     *
     * @return Set<SegKey>
     */
    public Set<SegKey> getAllKey() {
        return seg3ds.keySet();
    }

    /**
     * 取得visibleVolume
     *
     * @return Boolean
     */
    public Boolean getVisibleVolume() {
        return visibleVolume.get();
    }

    /**
     * 設定visibleVolume
     *
     * @param visibleVolume boolean
     */
    public void setVisibleVolume(Boolean visibleVolume) {
        // The flag is set first and then checked. Example: volume true and model false;
        // setVisibleVolume(false) turns model back on, and setVisibleModel(true) stops there
        // because only its false branch calls back, so the calls never loop.
        this.visibleVolume.set(visibleVolume);

        if (!visibleVolume) {
            if (!getVisibleModel()) {
                setVisibleModel(true);
            }
        }
    }

    /**
     * 取得visibleModel
     *
     * @return Boolean
     */
    public Boolean getVisibleModel() {
        return visibleModel.get();
    }

    /**
     * 設定visibleModel
     *
     * @param visibleModel boolean
     */
    public void setVisibleModel(Boolean visibleModel) {
        // Mirrors setVisibleVolume. Turning the model off while the volume is also off switches
        // the volume on, so the view is never left with neither shown.
        this.visibleModel.set(visibleModel);

        if (!visibleModel) {
            if (!getVisibleVolume()) {
                setVisibleVolume(true);
            }
        }
    }

    /**
     * 取得包盒顯像狀態
     *
     * @return Boolean
     */
    public Boolean getVisibleNavigator() {
        return visibleNavigator.get();
    }

    /**
     * 設定包盒顯像狀態
     *
     * @param visibleNavigator boolean
     */
    public void setVisibleNavigator(Boolean visibleNavigator) {
        this.visibleNavigator.set(visibleNavigator);
    }

    /**
     * 取得3DCursor顯像狀態
     *
     * @return Boolean
     */
    public Boolean getVisible3DCursor() {
        return visibleCursor.get();
    }

    /**
     * 設定3DCursor顯像狀態
     *
     * @param visibleCursor boolean
     */
    public void setVisible3DCursor(Boolean visibleCursor) {
        this.visibleCursor.set(visibleCursor);
    }

    /**
     * 取得overlayText顯像狀態
     *
     * @return Boolean
     */
    public Boolean getVisibleOverlayText() {
        return visibleOverlayText.get();
    }

    /**
     * 設定overlayText顯像狀態
     *
     * @param visibleOverlayText boolean
     */
    public void setVisibleOverlayText(Boolean visibleOverlayText) {
        this.visibleOverlayText.set(visibleOverlayText);
    }

    /**
     * 取得nipple顯像狀態
     *
     * @return Boolean
     */
    public Boolean getVisibleNipple() {
        return visibleNipple.get();
    }

    /**
     * 設定nipple顯像狀態
     *
     * @param visibleNipple boolean
     */
    public void setVisibleNipple(Boolean visibleNipple) {
        this.visibleNipple.set(visibleNipple);
    }

    /**
     * 取得目前SegKey
     *
     * @return SegKey
     */
    public SegKey getCurKey() {
        return curSel;
    }

    /**
     * 設定目前SegKey
     *
     * @param key SegKey
     */
    public void setCurKey(SegKey key) {
        curSel = key;
    }

    /**
     * 取得目前選取的Seg3D
     *
     * @return Optional<Seg3D>
     */
    public Optional<Seg3D> getCur() {
        if (curSel.equals(SegKey.EMPTY)) {
            return Optional.empty();
        }

        return get(curSel);
    }

    /**
     * Checks containsKey before reading, so a missing key gives an empty Optional, the same result
     * as a key whose stored value is null.
     */
    public synchronized Optional<Seg3D> get(SegKey key) {
        if (!seg3ds.containsKey(key)) {
            return Optional.empty();
        }
        return Optional.ofNullable(seg3ds.get(key));
    }

    /**
     * 設定Seg3D
     *
     * @param seg3d Seg3D
     */
    public synchronized void set(Seg3D seg3d) {
        // A null argument is ignored. Otherwise the entry is stored under the Seg3D's own SegKey
        // and replaces any earlier entry with that key.
        if (seg3d != null) {
            seg3ds.put(seg3d.getSegKey(), seg3d);
        }
    }

    /**
     * 加入3D物件
     *
     * @param mprvp ViewportMpr3d
     */
    public void addActors(ViewportMpr3d mprvp) {
        // Returns early when the viewport has no 3D pane, because every later step draws into that
        // pane.
        if (mprvp == null) {
            return;
        }

        if (mprvp.get3DPane() == null) {
            return;
        }

        SegKey key = mprvp.getSegKey();
        Optional<Seg3D> s = get(key);

        if (s != null && s.isPresent()) {
            log.trace("addActors - " + key);

            // Clears the pane and detaches all five flag-controlled actors before any are
            // re-attached, so calling addActors again on the same viewport does not add the same
            // actor twice.
            mprvp.get3DPane().clearSubActor();
            mprvp.get3DPane().clearAllActor();

            mprvp.detach3DCursorActor();
            mprvp.detachOverlayActor();
            mprvp.detachNippleActor();
            mprvp.detachVolumeActor();
            mprvp.detachModelActor();

            // A Seg3D with no nipple position gets a default one taken from this viewport's volume
            // before the nipple actor can be attached.
            if (s.get().getNipplePos() == null) {
                s.get().setDefaultNipple(mprvp.getVolume());
            }

            if (getVisibleVolume()) {
                mprvp.attachVolumeActor();
            }
            if (getVisibleModel()) {
                mprvp.attachModelActor();
            }
            if (getVisibleOverlayText()) {
                mprvp.attachOverlayActor();
            }
            if (getVisible3DCursor()) {
                mprvp.attach3DCursorActor();
            }
            // Besides attaching, the navigator is told the SegKey type and the viewport's three
            // axis lengths, which gives its frame limits.
            if (getVisibleNavigator()) {
                s.get().getNavigator().attach(mprvp.get3DPane().getCanvas3D().getRenderWindowInteractor());
                s.get().getNavigator().updateType(s.get().getSegKey().getType());
                s.get().getNavigator().updateMaxFrames(mprvp.getXlen(), mprvp.getYlen(), mprvp.getZlen());
            }
            if (getVisibleNipple()) {
                mprvp.attachNippleActor();
            }

            // Segmentation actors are added whatever the flags say; only the helper actors above
            // depend on them.
            for (int n = 0; n < s.get().size(); n++) {
                mprvp.get3DPane().addActor(s.get().getItem(n).getSegmentationActor());
            }

            // The bound is read as min/max pairs for x, y and z. Each midpoint is scaled by the
            // resample factor and rounded. Example: x bounds 10 and 30 give 20.0; with a scale of
            // 0.5 that is 10.0, so Xpos becomes 10.
            if (s.get().getBreastBound() != null) {
                double[] centerBreast = {
                    (s.get().getBreastBound()[0] + s.get().getBreastBound()[1]) / 2.0,
                    (s.get().getBreastBound()[2] + s.get().getBreastBound()[3]) / 2.0,
                    (s.get().getBreastBound()[4] + s.get().getBreastBound()[5]) / 2.0
                };

                double resampleScale = vtk3DUtil.getResampleScale(mprvp.getPixelSpacingX(), mprvp.getPixelSpacingY(), mprvp.getSliceThickness());
                double[] pt3dCenterBreast = new double[3];
                pt3dCenterBreast[0] = centerBreast[0] * resampleScale;
                pt3dCenterBreast[1] = centerBreast[1] * resampleScale;
                pt3dCenterBreast[2] = centerBreast[2] * resampleScale;

                mprvp.setXpos((int) Math.round(pt3dCenterBreast[0]));
                mprvp.setYpos((int) Math.round(pt3dCenterBreast[1]));
                mprvp.setZpos((int) Math.round(pt3dCenterBreast[2]));
            } else {
                // With no breast bound, the cursor goes to the volume centre using integer
                // division. Example: Xlen 101 gives Xpos 50.
                mprvp.setXpos(mprvp.getXlen() / 2);
                mprvp.setYpos(mprvp.getYlen() / 2);
                mprvp.setZpos(mprvp.getZlen() / 2);
            }
        }

        // Runs even when no Seg3D was found, but getLayoutCellMpr then returns null, so the
        // section position is reset only for a registered key.
        LayoutCellMprBase lc = getLayoutCellMpr(key);
        if (lc != null) {
            lc.setSectionPos(-1.0, -1.0, -1.0);
        }
    }

    /**
     * 重置ActorGroup顯像
     *
     * @param key SegKey
     */
    public void reAddActors(SegKey key) {
        ViewportMpr3d mprvp = getViewportMpr(key);
        if (mprvp == null) {
            return;
        }

        // Uses the Seg3D stored under key. Only the
        // segmentation actors are re-added; the detach/attach steps for the visibility-controlled
        // actors in addActors are not repeated here.
        Optional<Seg3D> seg = get(key);
        seg.ifPresent(s -> {
            mprvp.get3DPane().clearAllActor();
            for (int n = 0; n < s.size(); n++) {
                mprvp.get3DPane().addActor(s.getItem(n).getSegmentationActor());
            }
        });

        LayoutCellMprBase lc = getLayoutCellMpr(key);
        if (lc != null) {
            lc.setSectionPos(-1.0, -1.0, -1.0);
        }
    }

    /**
     * 取得指定SegKey的Seg3D所屬的LayoutCellMpr3d
     *
     * @param key SegKey
     * @return LayoutCellMpr3d
     */
    public LayoutCellMpr3d getLayoutCellMpr(SegKey key) {
        // Follows the chain Seg3D, then LayoutViewModel3d, then the current layout cell. It
        // returns null at the first missing link, or when the cell is not a LayoutCellMpr3d.
        Optional<Seg3D> seg3d = get(key);

        if (seg3d == null || seg3d.isEmpty()) {
            return null;
        }

        LayoutViewModel3d vm = seg3d.get().getLayoutViewModel();
        if (vm == null) {
            return null;
        }

        IBaseLayoutCell ilc = vm.getLcCur();
        if (ilc instanceof LayoutCellMpr3d) {
            return (LayoutCellMpr3d) ilc;
        }
        return null;
    }

    /**
     * 取得目前選取的Seg3D的ViewportMpr3d
     *
     * @return ViewportMpr3d
     */
    public ViewportMpr3d getCurViewportMpr() {
        // Takes the same route as getViewportMpr, but starts from the current selection, so it
        // returns null whenever curSel is EMPTY.
        Optional<Seg3D> seg = getCur();
        if (seg == null || seg.isEmpty()) {
            return null;
        }

        LayoutViewModel3d vm = seg.get().getLayoutViewModel();
        if (vm == null) {
            return null;
        }

        IFinalViewport ivp = vm.getIvpCur();
        if (ivp instanceof ViewportMpr3d) {
            return (ViewportMpr3d) ivp;
        }
        return null;
    }

    /**
     * Resolves the Seg3D under key through its layout view model to the current viewport. It
     * returns null if any step is missing or the viewport is not a ViewportMpr3d. The flag
     * listeners, get3DPane and getStudyModel all depend on it.
     */
    public ViewportMpr3d getViewportMpr(SegKey key) {
        Optional<Seg3D> seg3d = get(key);

        if (seg3d == null || seg3d.isEmpty()) {
            return null;
        }

        LayoutViewModel3d vm = seg3d.get().getLayoutViewModel();
        if (vm == null) {
            return null;
        }

        IFinalViewport ivp = vm.getIvpCur();
        if (ivp instanceof ViewportMpr3d) {
            return (ViewportMpr3d) ivp;
        }

        return null;
    }

    /**
     * 取得3D螢幕
     *
     * @param key SegKey
     * @return MyFxVtkPane
     */
    public MyFxVtkPane get3DPane(SegKey key) {
        ViewportMpr3d vmp = getViewportMpr(key);
        if (vmp == null) {
            return null;
        }

        return vmp.get3DPane();
    }

    /**
     * 加入乳癌模組
     *
     * @param item Seg3DItem
     * @return boolean
     */
    public boolean addMass(Seg3DItem item) {
        // Returns false for a null item or a mass already listed. The inserted flag is set only
        // when the mass is really added, so it matches membership in the list.
        if (item == null) {
            return false;
        }

        if (mass.contains(item.getMass())) {
            return false;
        }

        item.getMass().setInserted(true);
        return mass.add(item.getMass());
    }

    /**
     * 刪除乳癌模組
     *
     * @param item Seg3DItem
     * @return boolean
     */
    public boolean deleteMass(Seg3DItem item) {
        // Clears the inserted flag and removes the mass only when it is in the list; otherwise
        // nothing is changed and false is returned.
        if (item == null) {
            return false;
        }

        if (mass.contains(item.getMass())) {
            item.getMass().setInserted(false);
            return mass.remove(item.getMass());
        }

        return false;
    }

    /**
     * 取得乳癌模組清單
     *
     * @return ObservableList<Mass3DModel>
     */
    public ObservableList<Mass3DModel> getMass() {
        return mass;
    }

    /**
     * 取得報表資料
     *
     * @return ReportData3D
     */
    public ReportData3D getReportData() {
        return reportData;
    }

    /**
     * 取得補充資料
     *
     * @return HashMap<String, String>
     */
    public HashMap<String, String> getReportAdditional() {
        return reportAdditional;
    }

    /**
     * 設定補充資料
     *
     * @param data HashMap<String, String>
     */
    public void setReportAdditional(HashMap<String, String> data) {
        // Clears first and then copies, so the result holds exactly the entries of data. data must
        // not be null.
        reportAdditional.clear();
        reportAdditional.putAll(data);
    }

    /**
     * 取得資料
     *
     * @return StudyModel
     */
    public StudyModel getStudyModel() {
        // Picks the first key, in hash-map order, that has a ViewportMpr3d. When several keys
        // qualify, which one supplies the StudyModel is not fixed.
        Optional<SegKey> key = seg3ds.keySet().stream().filter(t -> getViewportMpr(t) != null).findFirst();
        if (key.isPresent()) {
            ViewportMpr vmpr = getViewportMpr(key.get());
            return vmpr.getSmo();
        }

        return null;
    }

    /**
     * 儲存成json
     *
     * @param jsonfile 檔案路徑
     * @return boolean
     */
    public boolean Save(String jsonfile) {
        // A null or blank path returns false before anything is built or written.
        if (jsonfile == null || jsonfile.isBlank()) {
            log.trace("Seg3DSet.Save : path is null or empty.");
            return false;
        }

        Gson gson = JsonUtil.createGson();
        JsonObject jsonRoot = new JsonObject();
        JsonArray jsonSeg3ds = new JsonArray();
        jsonRoot.add("Seg3Ds", jsonSeg3ds);
        // Invalid Seg3Ds are left out. The key is written as a SegKey string so Load can rebuild
        // it with SegKey.str2key.
        seg3ds.forEach((key, seg3d) -> {
            if (!seg3d.isValid()) {
                return;
            }
            JsonObject jsonSeg3d = seg3d.toJson();
            jsonSeg3d.addProperty("SegKey", key.toString());
            jsonSeg3ds.add(jsonSeg3d);
        });

        JsonObject jsonRpt = new JsonObject();
        jsonRoot.add("Reports", jsonRpt);

        JsonObject jsonRptData = reportData.toJson();
        jsonRpt.add("ReportData", jsonRptData);

        // Each entry becomes an object with reportitemname and additionaltext fields; Load reads
        // exactly these two names.
        JsonArray jsonRptAdditional = new JsonArray();
        reportAdditional.forEach((strName, strAdditional) -> {
            JsonObject additionallObj = new JsonObject();
            additionallObj.addProperty("reportitemname", strName);
            additionallObj.addProperty("additionaltext", strAdditional);
            jsonRptAdditional.add(additionallObj);
        });
        jsonRpt.add("ReportAdditional", jsonRptAdditional);

        String strJson = gson.toJson(jsonRoot);

        File fileJson = new File(jsonfile);
        // Creates any missing parent folders so the writer below can create the file.
        if (fileJson.getParentFile() != null && !fileJson.getParentFile().exists()) {
            fileJson.getParentFile().mkdirs();
        }

        // Deletes an existing file before writing. If the delete fails, the method returns false
        // and leaves the old file as it was.
        if (fileJson.exists()) {
            try {
                Files.delete(Paths.get(fileJson.getPath()));
            } catch (IOException e) {
                log.trace("Seg3DSet.Save : " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }

        try {
            // Load reads the file as UTF-8
            try (PrintWriter out = new PrintWriter(new FileWriter(jsonfile, StandardCharsets.UTF_8))) {
                out.write(strJson);
            }
            return true;
        } catch (Exception e) {
            log.trace("Seg3DSet.Save : " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 從json回復
     *
     * @param jsonfile 檔案路徑
     * @return boolean
     */
    public boolean Load(String jsonfile) {
        if (jsonfile == null || jsonfile.isBlank()) {
            log.trace("Seg3DSet.Load : path is null or empty.");
            return false;
        }

        JsonObject jsonobject = null;
        try {
            String textJson = new String(Files.readAllBytes(Paths.get(jsonfile)), StandardCharsets.UTF_8);
            // A root that is not a JSON object fails the cast and is caught like a read error.
            // Every such failure returns false before clear runs, so the current state is kept.
            jsonobject = (JsonObject) JsonParser.parseString(textJson);
        } catch (Exception e) {
            log.trace("Seg3DSet.Load : " + e.getMessage());
            e.printStackTrace();
            return false;
        }

        // clear empties each Seg3D and the report data but keeps the map entries, so a key already
        // in the map is filled again in its existing Seg3D object.
        clear();

        if (jsonobject.has("Seg3Ds")) {
            JsonArray jsonSeg3ds = jsonobject.getAsJsonArray("Seg3Ds");
            for (int n = 0; n < jsonSeg3ds.size(); n++) {
                JsonObject jsonSeg3d = jsonSeg3ds.get(n).getAsJsonObject();

                if (jsonSeg3d.has("SegKey")) {
                    SegKey key = SegKey.str2key(jsonSeg3d.get("SegKey").getAsString());
                    // Removes the actors from that key's pane before its Seg3D is refilled;
                    // addActors at the end draws them again.
                    if (get3DPane(key) != null) {
                        get3DPane(key).clearAllActor();
                    }

                    Seg3D seg3d = null;
                    Optional<Seg3D> s = get(key);
                    // A key not yet in the map gets a new Seg3D with a default nipple set from a
                    // null volume before fromJson fills it.
                    if (s.isEmpty()) {
                        seg3d = new Seg3D(key);
                        seg3d.setDefaultNipple(null);
                    } else {
                        seg3d = s.get();
                    }

                    // A new Seg3D is registered only when fromJson succeeds. An existing one stays
                    // in the map either way, because it was never removed.
                    if (seg3d.fromJson(jsonSeg3d)) {
                        set(seg3d);
                    }
                }
            }
        }

        if (jsonobject.has("Reports")) {
            JsonObject jsonRpt = jsonobject.getAsJsonObject("Reports");

            if (jsonRpt.has("ReportData")) {
                JsonObject jsonRptData = jsonRpt.getAsJsonObject("ReportData");
                reportData.fromJson(jsonRptData);
            }

            if (jsonRpt.has("ReportAdditional")) {
                JsonArray jsonRptAdditional = jsonRpt.getAsJsonArray("ReportAdditional");
                if (jsonRptAdditional != null) {

                    // Entries are put into the map that clear emptied; if a name appears twice,
                    // the later entry wins.
                    for (int n = 0; n < jsonRptAdditional.size(); n++) {
                        JsonObject additionallObj = jsonRptAdditional.get(n).getAsJsonObject();
                        String name = additionallObj.get("reportitemname").getAsString();
                        String value = additionallObj.get("additionaltext").getAsString();
                        reportAdditional.put(name, value);
                    }
                }
            }
        }

        // Rebuilds only the currently selected viewport; other viewports keep the pane that was
        // cleared above until addActors or reAddActors runs for them.
        ViewportMpr3d cvpm = getCurViewportMpr();
        if (cvpm != null) {
            addActors(cvpm);
        }

        // Returns true once the file was parsed, even when no Seg3D or report entry was found in
        // it.
        return true;
    }

    /**
     * 清除所有資料
     */
    public void clearSeg3ds() {
        // Unlike clear, which keeps the map entries and the selection, this also drops the
        // selection and every Seg3D, so getCur and getAllKey return nothing afterwards.
        clear();
        curSel = SegKey.EMPTY;
        seg3ds.clear();
    }

    public void clear() {
        // Empties each Seg3D's contents but leaves it registered, then resets the mass list, the
        // report data and the additional text.
        for (Seg3D seg3d : seg3ds.values()) {
            seg3d.clear();
        }
        mass.clear();
        reportData.Clear();
        reportAdditional.clear();
    }

    /**
     * 取得最大序列號碼
     *
     * @return 最大序列號碼
     */
    public int getMaxSeriesNo() {
        return nMaxSeriesNo;
    }

    /**
     * 設定最大序列號碼
     *
     * @param num nMaxSeriesNo
     */
    public void setMaxSeriesNo(int num) {
        // Clamps to at least 1. Example: 0 and -5 both store 1, and 3 stores 3.
        nMaxSeriesNo = Math.max(1, num);
    }

    /**
     * 取得所有SeriesInstUid
     *
     * @return List<String>
     */
    public List<String> getListSeriesInstUid() {
        return seriesInstUid;
    }

    /**
     * 設定所有SeriesInstUid
     *
     * @param seriesInstUid List<String>
     */
    public void setListSeriesInstUid(List<String> seriesInstUid) {
        // The list is stored as given, so later changes the caller makes to it show through
        // getListSeriesInstUid.
        this.seriesInstUid = seriesInstUid;
    }

}
