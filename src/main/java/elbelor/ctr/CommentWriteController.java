/*
 * Backs a dialog for editing three lists of preset text (comment, breast and axilla), each shown
 * in its own ListView and stored in Config as one "//"-joined string. setList loads the three
 * strings, splits them into the observable lists and drops duplicates and blanks. The add, delete
 * and edit buttons act on whichever list last gained focus, tracked in focusedNode. Adding inserts
 * a placeholder row and blocks further adds while one is present. busOrAbus picks the Config key
 * prefix and must be set before setList or save_properties is called.
 */
package elbelor.ctr;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.mod.ReportArchiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentWriteController implements Initializable {

	public enum Target {
		right,
		left,
		comment,
		rowComment
	}

	/**
	 * Chooses the Config key prefix: bus maps to "bus" and abus maps to "abus3d".
	 */
	public enum BusOrAbus {
		bus,
		abus
	}

	private final TextArea txtAddItem = new TextArea();// add item input box
	public ReportArchiver reportArchiver = null;
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	@FXML
	protected ListView<String> comment_listView;
	@FXML
	protected ListView<String> breast_listView;
	@FXML
	protected ListView<String> axilla_listView;
	/**
	 * Backing lists for the three list views; their order is the order written back by
	 * save_properties.
	 */
	protected ObservableList<String> arrayListCommentItems = FXCollections.observableArrayList();
	protected ObservableList<String> arrayListBreastItems = FXCollections.observableArrayList();
	protected ObservableList<String> arrayListAxillaItems = FXCollections.observableArrayList();
	/**
	 * One TextArea is appended here for each item loaded in setList or added by addCommentAction2.
	 */
	protected List<TextArea> commentTextareaList = new ArrayList<>();
	protected List<TextArea> breastTextareaList = new ArrayList<>();
	protected List<TextArea> axillaTextareaList = new ArrayList<>();
	/**
	 * Index most recently computed by the add, edit or delete helpers.
	 */
	protected Integer selectedIdx;
	protected Integer editIdx = 0;
	/**
	 * 1 while the focused list holds a placeholder row and 0 otherwise; recomputed by
	 * addCommentAction1 on each add and used to decide whether a new row may be added.
	 */
	protected Integer insertIdx = 0;
	/**
	 * One of "comment", "breast" or "axilla"; it starts as "comment" and decides which list the
	 * buttons work on.
	 */
	protected String focusedNode = "comment";
	protected Target insertMenu;
	protected BusOrAbus busOrAbus;
	protected int stageOnChk = 0;
	@FXML
	private Button add_comment_btn;

	@FXML
	private Button delete_comment_btn;

	@FXML
	private Button edit_comment_btn;

	@FXML
	private Button submit_btn;

	@FXML
	private Button cancel_btn;

	@FXML
	private AnchorPane comment_allpane;
	@FXML
	private Label systemMessage;
	@FXML
	private VBox commentVbox;
	private Node editNode;
	// to do drag
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage stage = null;

	public void setInsertText(Target menu) {
		insertMenu = menu;
	}

	/**
	 * Lets the user move the window by dragging the root pane; the window is 80% opaque while
	 * dragging and returns to full opacity on release or drag done.
	 */
	private void stageDragableMoveWindow() {

		comment_allpane.setOnMousePressed(event -> {
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();

		});

		comment_allpane.setOnMouseDragged(event -> {
			stage = (Stage) comment_allpane.getScene().getWindow();
			stage.setX(event.getScreenX() - xOffset);
			stage.setY(event.getScreenY() - yOffset);
			stage.setOpacity(0.8f);
		});

		comment_allpane.setOnDragDone(event -> {
			stage = (Stage) comment_allpane.getScene().getWindow();
			stage.setOpacity(1.0f);
		});

		comment_allpane.setOnMouseReleased(event -> {
			stage = (Stage) comment_allpane.getScene().getWindow();
			stage.setOpacity(1.0f);
		});

	}

	/**
	 * Appends "//" after every item, so ["a","b"] becomes "a//b//", and strips newlines so a
	 * multi-line item is stored as one line. It then writes the three keys under the prefix and
	 * saves Config. If busOrAbus is unset, it logs an error and writes nothing.
	 */
	public void save_properties() {
		log.trace("save properties excute");
		// receive collect list items and make transaction string & save on Config
		StringBuilder commentTmp = new StringBuilder();
		StringBuilder breastTmp = new StringBuilder();
		StringBuilder axillaTmp = new StringBuilder();
		for (String text : arrayListCommentItems) {
			commentTmp.append(text).append("//");
		}
		for (String text : arrayListBreastItems) {
			breastTmp.append(text).append("//");
		}
		for (String text : arrayListAxillaItems) {
			axillaTmp.append(text).append("//");
		}
		String plugiName = null;
		if (busOrAbus == BusOrAbus.bus) {
			plugiName = "bus";
		} else if (busOrAbus == BusOrAbus.abus) {
			plugiName = "abus3d";
		} else {
			log.error("busOrAbus null");
			return;
		}
		Config.getInstance().setString(plugiName + "/reportdata/commenttemplete",
				commentTmp.toString().replaceAll("\n", ""));
		Config.getInstance().setString(plugiName + "/reportdata/breasttemplete",
				breastTmp.toString().replaceAll("\n", ""));
		Config.getInstance().setString(plugiName + "/reportdata/axillatemplete",
				axillaTmp.toString().replaceAll("\n", ""));
		Config.getInstance().Save(null);
	}

	@Override
	public void initialize(URL arg0, ResourceBundle arg1) {
		stageDragableMoveWindow();
		txtAddItem.setEditable(true);
		// to do empty space select while focusedNode SelectedItem = null
		comment_listView.focusedProperty().addListener((ov, onHidden, onShown) -> {
			if (comment_listView.isFocused())
				focusedNode = "comment";
		});

		breast_listView.focusedProperty().addListener((ov, onHidden, onShown) -> {
			if (breast_listView.isFocused())
				focusedNode = "breast";
		});
		axilla_listView.focusedProperty().addListener((ov, onHidden, onShown) -> {
			if (axilla_listView.isFocused())
				focusedNode = "axilla";
		});

		// First rescans the focused list for a placeholder to refresh insertIdx, then either
		// inserts a new placeholder or shows a warning.
		add_comment_btn.setOnAction((e) -> {
			// to do focus node check to branch
			log.trace("focusedNode: {}", focusedNode);
			switch (focusedNode) {
				case "breast":
					addCommentAction1(arrayListBreastItems);
					break;
				case "axilla":
					addCommentAction1(arrayListAxillaItems);
					break;
				// case null sends a null focusedNode to the comment list instead of throwing a
				// NullPointerException.
				case null, default:// case "comment":
					addCommentAction1(arrayListCommentItems);
			}

			if (insertIdx == 0) {
				String pattern = "yyMMdd_HHmmss";
				SimpleDateFormat format1 = new SimpleDateFormat(pattern);
				Date time = new Date();
				format1.format(time);
				switch (focusedNode) {
					case "breast":
						addCommentAction2(breast_listView, arrayListBreastItems, breastTextareaList);
						break;
					case "axilla":
						addCommentAction2(axilla_listView, arrayListAxillaItems, axillaTextareaList);
						break;
					case null, default:// case "comment":
						addCommentAction2(comment_listView, arrayListCommentItems, commentTextareaList);
				}
				// After this, further adds are refused until addCommentAction1 finds no
				// placeholder in the focused list.
				editIdx = 0;
				insertIdx = 1;

			} else if (insertIdx == 1) {
				// Shows the warning in red; the scheduled task below clears it after 3 seconds.
				systemMessage.setText("기존에 추가하고 편집되지 않은 comment를 편집해 주세요");
				systemMessage.setStyle("-fx-text-fill: red;");
				// The task runs on a pool thread, so the label update is passed to
				// Platform.runLater to run on the JavaFX thread.
				Runnable runnable = () -> {
					try {
						Platform.runLater(() -> {
							systemMessage.setText("");
							systemMessage.setStyle("");
						});
					} catch (Exception ex) {
						log.trace("systemMessage : {}", ex.getMessage(), ex);
					}
				};
				ScheduledExecutorService service = Executors.newScheduledThreadPool(2);
				service.schedule(runnable, 3000, TimeUnit.MILLISECONDS);
				// The default policy of ScheduledThreadPoolExecutor still runs tasks that were
				// already scheduled after shutdown, so the message is cleared and the threads then
				// end.
				service.shutdown();
			}
		});// add_comment_btn


		delete_comment_btn.setOnMouseClicked((e) -> {
			log.trace("selectedIdx: {}", selectedIdx);
			switch (focusedNode) {
				case "breast":
					deleteCommentAction(breast_listView, arrayListBreastItems);
					break;
				case "axilla":
					deleteCommentAction(axilla_listView, arrayListAxillaItems);
					break;
				case null, default:// case "comment":
					deleteCommentAction(comment_listView, arrayListCommentItems);
			}
			// Changes are persisted only when no list holds two equal items.
			if (is_unique()) {
				save_properties();
			}
		});// delete_comment_btn

		edit_comment_btn.setOnMouseClicked((e) -> {
			switch (focusedNode) {
				case "breast":
					editCommentAction(breast_listView, arrayListBreastItems);
					break;
				case "axilla":
					editCommentAction(axilla_listView, arrayListAxillaItems);
					break;
				default:// case "comment":
					editCommentAction(comment_listView, arrayListCommentItems);
			}
		});// edit_comment_btn

		// Saves, then closes the window; if saving throws, the exception is logged at trace level
		// and the window stays open.
		submit_btn.setOnMouseClicked((event) -> {
			try {
				save_properties();
				Stage stage = (Stage) submit_btn.getScene().getWindow();
				stage.close();

			} catch (Exception e) {
				log.trace("submit : {}", e.getMessage(), e);
			}
		});// submit_btn

		cancel_btn.setOnMouseClicked((event) -> {
			try {
				Stage stage = (Stage) cancel_btn.getScene().getWindow();
				stage.close();
			} catch (Exception e) {
				log.trace("cancel : {}", e.getMessage(), e);
			}
		});// cancel_btn

	}// initialize

	/**
	 * Text of a newly added row; while it is present in a list, that list counts as having an
	 * unedited add.
	 */
	String placeHolder = "comment preset을 입력해 주세요.";

	/**
	 * Sets insertIdx to 1 if any item equals placeHolder and to 0 otherwise, including for an
	 * empty or null list. For ["x", placeHolder], it is set to 0 and then to 1, and the loop stops
	 * at the match.
	 */
	private void addCommentAction1(ObservableList<String> arrayListItems) {
		if (arrayListItems == null || arrayListItems.isEmpty()) {
			insertIdx = 0;
		}
		if (arrayListItems != null) {
			for (String arrayListBreastItem : arrayListItems) {
				if (arrayListBreastItem.equals(placeHolder)) {
					insertIdx = 1;
					break;
				} else {
					insertIdx = 0;
				}
			}
		}
	}

	/**
	 * Inserts the placeholder just after the selected item, or at the end when nothing is
	 * selected. For [a,b,c] with b selected, index 2 gives [a,b,placeholder,c] and selects the new
	 * row. indexOf finds the first equal item, so with duplicate text the row goes after the first
	 * copy. The items are detached before the change and attached again afterwards.
	 */
	private void addCommentAction2(ListView<String> listView, ObservableList<String> arrayListItems,
								   List<TextArea> textAreaList) {
		if (listView.getSelectionModel().getSelectedItem() != null) {
			String item = listView.getSelectionModel().getSelectedItem();
			selectedIdx = arrayListItems.indexOf(item);
			selectedIdx = selectedIdx + 1;
			listView.setItems(null);
			TextArea textArea = new TextArea();
			textAreaList.add(textArea);
			arrayListItems.add(selectedIdx, placeHolder);
			listView.setItems(arrayListItems);
			listView.getSelectionModel().select(selectedIdx);
		} else {
			selectedIdx = arrayListItems.size();
			listView.setItems(null);
			TextArea textArea = new TextArea();
			textAreaList.add(textArea);
			arrayListItems.add(selectedIdx, placeHolder);
			listView.setItems(arrayListItems);
		}
	}

	/**
	 * If nothing is selected, indexOf(null) gives -1; with exactly one item, index 0 is used
	 * instead. The items are then reattached and that index is selected again.
	 */
	private void editCommentAction(ListView<String> listView, ObservableList<String> arrayListItems) {
		String item = listView.getSelectionModel().getSelectedItem();// select item
		selectedIdx = arrayListItems.indexOf(item);// selected index
		if (selectedIdx == -1 && arrayListItems.size() == 1) {
			selectedIdx = 0;
		}
		editIdx = 0;
		listView.setItems(null);// reset listview
		listView.setItems(arrayListItems);// set modified listview items
		listView.getSelectionModel().select(selectedIdx);
	}

	private void deleteCommentAction(ListView<String> listView, ObservableList<String> arrayListItems) {
		try {
			// to do textarea remove
			String item = listView.getSelectionModel().getSelectedItem();// select item
			selectedIdx = arrayListItems.indexOf(item);// selected index
			// Returns before any change when there is no selection.
			if (listView.getSelectionModel().getSelectedIndex() < 0) return;// nothing selected
			arrayListItems.remove(listView.getSelectionModel().getSelectedIndex());// delete selected comment event
			listView.setItems(null);// reset listview
			listView.setItems(arrayListItems);// set modified listview items
			listView.getSelectionModel().select(listView.getSelectionModel().getSelectedIndex());
		} catch (Exception ex) {
			log.trace("breast list : {}", ex.getMessage(), ex);
			// On any exception, the whole list is emptied and detached from the view.
			arrayListItems.clear();
			listView.setItems(null);
		}
	}

	/**
	 * Appends the stored presets to the current lists. split drops trailing empty strings, so
	 * "a//b//" gives ["a","b"], while an empty stored value gives [""], which
	 * duplicate_value_delete then removes as blank. Exceptions are only logged.
	 */
	public void setList() {
		try {
			String plugiName = null;
			if (busOrAbus == BusOrAbus.bus) {
				plugiName = "bus";
			} else if (busOrAbus == BusOrAbus.abus) {
				plugiName = "abus3d";
			} else {
				log.error("busOrAbus null");
			}
			// load and split properties
			String[] commentArr =
					Config.getInstance().getString(plugiName + "/reportdata/commenttemplete", "").split(
							"//");
			String[] breastArr = Config.getInstance().getString(plugiName + "/reportdata/breasttemplete", "").split(
					"//");
			String[] axillaArr = Config.getInstance().getString(plugiName + "/reportdata/axillatemplete", "").split(
					"//");
			ArrayList<String> commentTemplete =
					new ArrayList<>(Arrays.asList(commentArr));
			ArrayList<String> breastTemplete = new ArrayList<>(Arrays.asList(breastArr));
			ArrayList<String> axillaTemplete = new ArrayList<>(Arrays.asList(axillaArr));

			//to do refactoring adding and set latter
			for (String s : commentTemplete) {
				TextArea commentTextarea = new TextArea();
				arrayListCommentItems.add(s);
				commentTextareaList.add(commentTextarea);
				log.trace("commentTemplete : {}", s);

			}
			for (String s : breastTemplete) {
				TextArea breastTextarea = new TextArea();
				arrayListBreastItems.add(s);
				breastTextareaList.add(breastTextarea);
				log.trace("breastTemplete : {}", s);
			}
			for (String s : axillaTemplete) {
				TextArea axillaTextarea = new TextArea();
				arrayListAxillaItems.add(s);
				axillaTextareaList.add(axillaTextarea);
				log.trace("axillaTemplete : {}", s);
			}
			//listView effect
			comment_listView.setItems(arrayListCommentItems);
			breast_listView.setItems(arrayListBreastItems);
			axilla_listView.setItems(arrayListAxillaItems);
			duplicate_value_delete();

		} catch (Exception io) {
			log.trace("cancel : {}", io.getMessage(), io);
		}
	}

	/**
	 * Walks each list from the end and removes an item if another item equals it or if it is
	 * blank, which keeps the earliest copy. For example, [a,b,a] becomes [a,b] and [a,a] becomes
	 * [a].
	 */
	public void duplicate_value_delete() {
		List<ObservableList<String>> allItemList =
				List.of(arrayListCommentItems, arrayListBreastItems, arrayListAxillaItems);
		for (ObservableList<String> arrayListItems : allItemList) {
			for (int i = arrayListItems.size() - 1; i >= 0; i--) {
				boolean result = false;
				String baseText = arrayListItems.get(i);
				for (int j = 0; j < arrayListItems.size(); j++) {
					if (i == j) continue; // prevent compare to here
					String checkText = arrayListItems.get(j);
					if (baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
				if (result || baseText.isBlank()) {
					arrayListItems.remove(i);
				}
			}
		}
	}

	/**
	 * Returns false as soon as any single list has two equal items. Lists are compared separately,
	 * so the same text may appear in two different lists.
	 */
	public boolean is_unique() {
		boolean result = true;
		List<ObservableList<String>> allItemList =
				List.of(arrayListCommentItems, arrayListBreastItems, arrayListAxillaItems);
		for (ObservableList<String> arrayListItems : allItemList) {
			for (int i = 0; i < arrayListItems.size(); i++) {


				for (int j = 0; j < arrayListItems.size(); j++) {
					if (i != j) {
						String baseText = arrayListItems.get(i);
						String checkText = arrayListItems.get(j);
						if (baseText.equals(checkText)) {
							result = false;
							break;
						}
					}
				}
				if (!result) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Stores the given value under the position key for the chosen product. If busOrAbus is null,
	 * the error is logged but Config is still saved.
	 */
	public void commentWindowPoint(String value, BusOrAbus busOrAbus) {
		try {
			if (busOrAbus == BusOrAbus.bus) {
				Config.getInstance().setString("bus/position/commentdialogposition", value);
			} else if (busOrAbus == BusOrAbus.abus) {
				Config.getInstance().setString("abus3d/position/commentdialogposition", value);
			} else {
				log.error("busOrAbus null");
			}
			Config.getInstance().Save(null);
		} catch (Exception e) {
			log.trace("comment : {}", e.getMessage(), e);
		}
	}

}
