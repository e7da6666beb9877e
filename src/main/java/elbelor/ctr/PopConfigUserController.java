/*
 * Edits the application's user accounts in a JavaFX popup, with a user table, a form for one user,
 * and a small table of certificate DNs and their passwords. Users come from the DBH2Model when the
 * app mode has the NO_SERVER feature, and otherwise from posting the login session to get-user.
 * Edits stay in the table and in remove_users until Apply writes them back through the same path
 * and reloads. formModeProp is a small state machine that the buttons and field listeners read and
 * set, and its own listener enables, disables or clears the form. The changed flag drives the
 * Apply button and is cleared after each apply.
 */
package elbelor.ctr;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.util.Callback;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Global;
import elbelor.etc.AES128Util;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.MyFxVisiblePasswordFieldSkin;
import elbelor.login.DBH2Model;
import elbelor.mod.UserModel;
import elbelor.net.HttpPostMessenger;
import elbelor.util.core.NumberUtil;
import elbelor.util.ui.ScreenPositionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopConfigUserController extends MyFxSceneController {
	protected static Logger log = LoggerFactory.getLogger(PopConfigUserController.class);

	/**
	 * Joins a certificate DN and its password into the single string each tvDNs row holds, as dn +
	 * separator + password. getDNsFromTableView and the DN column factories split on it again.
	 */
	private final String _DN_SEPERATOR_ = "_DNSEP_";
	/**
	 * Form modes held in formModeProp. NEW clears the form and becomes ADD after a change with a
	 * non-empty ID. SEL shows a user read-only, MOD unlocks it and becomes EDT after a change, and
	 * DEL falls straight back to SEL. NON has no branch in the mode listener, so the form keeps
	 * whatever state it had.
	 */
	private final int _NEW = 0;
	private final int _ADD = 1;
	private final int _SEL = 2;
	private final int _MOD = 3;
	private final int _EDT = 4;
	private final int _DEL = 5;
	private final int _NON = 9999;

	/**
	 * True while the table or remove_users holds edits not yet applied; its listener keeps the
	 * Apply button enabled exactly when it is true.
	 */
	protected BooleanProperty changed = new SimpleBooleanProperty(false);

	/**
	 * Users to delete on the next apply: deleted rows, or the old-ID copy of a user whose ID was
	 * changed. Each reload clears it.
	 */
	private final List<UserModel> remove_users = new ArrayList<>();
	/**
	 * Setting the value the property already holds fires nothing, so a mode set only redraws the
	 * form when the mode actually changes.
	 */
	private final IntegerProperty formModeProp = new SimpleIntegerProperty(_NON);
	/**
	 * Used only when the app mode has the NO_SERVER feature, for loading, changing and deleting
	 * users.
	 */
	DBH2Model db = new DBH2Model("", "");

	@FXML
	private Label labelTitle;
	@FXML
	private Button fxRefreshBtn;
	@FXML
	private Button fxAddBtn;
	@FXML
	private Button fxDeleteBtn;
	@FXML
	private Button fxModifyBtn;
	@FXML
	private Button fxApplyBtn;
	@FXML
	private PasswordField tfPassword;
	@FXML
	private Button fxNewBtn;
	@FXML
	private TextField tfID;
	@FXML
	private TextField tfIName;
	@FXML
	private TextField tfIGroup;
	@FXML
	private TextField tfIExpiration;
	@FXML
	private TableView<UserModel> fxUserTv;
	@FXML
	private ComboBox<UserModel.Role> cbRole;
	@FXML
	private HBox hboxDNs;
	@FXML
	private TableView<String> tvDNs;
	@FXML
	private Button btnAddDN;
	@FXML
	private Button btnRemoveDN;
	@FXML
	private Hyperlink linkManageSysMsg;

	/**
	 * Created in initialize for the get-user, update-user and remove-user endpoints; each stays
	 * null when no server connect URL is configured.
	 */
	private HttpPostMessenger getUserCon = null;
	private HttpPostMessenger updateUserCon = null;
	private HttpPostMessenger removeUserCon = null;

	// Checks the password against the comma separated regulation names in "common/passwordRegex"
	public static AbstractMap.SimpleEntry<Boolean, String> checkPasswordRegex(String pw) {
		Config cfg = Config.getInstance();
		String regexPattern = cfg.getString("common/passwordRegex");
		// A blank setting lets every password pass.
		if (regexPattern.isBlank()) return new AbstractMap.SimpleEntry<>(true, "passwordRegex is blank");
		String[] regexPatternList = regexPattern.split(",");
		log.trace("regexPattern : " + regexPattern);

		// Names that getTypeFromName can't convert are only traced and skipped, so they add no
		// rule.
		List<Enums.PASSWORD_REGULATION> regexList = new ArrayList<>();
		for (var r : regexPatternList) {
			try {
				regexList.add(Enums.PASSWORD_REGULATION.getTypeFromName(r));
			} catch (Exception e) {
				log.trace("Can not convert string('{}') to PASSWORD_REGULATION ", r, e);
			}
		}
		StringBuilder returnMessage = new StringBuilder();
		boolean bOK = true;
		for (Enums.PASSWORD_REGULATION regex : regexList) {
			Pattern passwordPattern = Pattern.compile(regex.getRegulation());
			Matcher matcher = passwordPattern.matcher(pw);
			// Each regulation needs one match anywhere in the password (find, not a full match).
			// The explanations of all failing rules are appended with no separator between them.
			if (!matcher.find()) {
				returnMessage.append(regex.getExplanation());
				bOK = false;
			}
		}
		return new AbstractMap.SimpleEntry<>(bOK, returnMessage.toString());
	}

	public boolean hasChanged() { return changed.get(); }

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The combo holds every Role constant, so onSelectItem can select a user's role directly
		// and NEW picks the first constant.
		cbRole.getItems().setAll(UserModel.Role.values());
		tfPassword.setSkin(new MyFxVisiblePasswordFieldSkin(tfPassword, false));

		// add action listeners
		fxRefreshBtn.setOnAction(e -> onRefresh());
		fxNewBtn.setOnAction(e -> onNew());
		fxAddBtn.setOnAction(e -> onAdd());
		fxModifyBtn.setOnAction(e -> onModify());
		fxDeleteBtn.setOnAction(e -> onDelete());
		fxApplyBtn.setOnAction(e -> onApply());
		btnAddDN.setOnAction(e -> onAddDN());
		btnRemoveDN.setOnAction(e -> onRemoveDN());
		linkManageSysMsg.setOnAction(e -> onManageSystemMessage());

		createTableViewColumns();

		// event listeners
		tfID.textProperty().addListener((ov, o, n) -> {
		// Each field listener follows the same rule: a change while the ID is non-empty moves NEW
		// to ADD, enabling Add, or MOD to EDT, so Modify and Apply commit. Because the ID is
		// tested, typing other fields of a new user first leaves the mode at NEW until the ID is
		// filled in.
		if (!tfID.getText().isEmpty()) {
				if (formModeProp.get() == _NEW) formModeProp.set(_ADD);
				else if (formModeProp.get() == _MOD) formModeProp.set(_EDT);
			}
		});
		tfPassword.textProperty().addListener((ov, o, n) -> {
			if (!tfID.getText().isEmpty()) {
				if (formModeProp.get() == _NEW) formModeProp.set(_ADD);
				else if (formModeProp.get() == _MOD) formModeProp.set(_EDT);
			}
		});
		tfIGroup.textProperty().addListener((ov, o, n) -> {
			if (!tfID.getText().isEmpty()) {
				if (formModeProp.get() == _NEW) formModeProp.set(_ADD);
				else if (formModeProp.get() == _MOD) formModeProp.set(_EDT);
			}
		});
		tfIName.textProperty().addListener((ov, o, n) -> {
			if (!tfID.getText().isEmpty()) {
				if (formModeProp.get() == _NEW) formModeProp.set(_ADD);
				else if (formModeProp.get() == _MOD) formModeProp.set(_EDT);
			}
		});
		tfIExpiration.textProperty().addListener((ov, o, n) -> {
			// check is number or not.
			if (!n.matches("\\d*")) {
				// Strips every non-digit, so pasting "12a3" leaves "123". The setText call
				// re-enters this listener with a digit-only value, which then passes the check.
				tfIExpiration.setText(n.replaceAll("[^\\d]", ""));
			}

			if (!tfID.getText().isEmpty()) {
				if (formModeProp.get() == _NEW) formModeProp.set(_ADD);
				else if (formModeProp.get() == _MOD) formModeProp.set(_EDT);
			}
		});
		cbRole.getSelectionModel().selectedIndexProperty().addListener((ov, o, n) -> {
			if (!tfID.getText().isEmpty()) {
				if (formModeProp.get() == _NEW) formModeProp.set(_ADD);
				else if (formModeProp.get() == _MOD) formModeProp.set(_EDT);
			}
		});
		formModeProp.addListener((ov, oldval, newval) -> {
			// for update Buttons
			int v = newval.intValue();
			// Runs inside formModeProp.set, so the field listeners fired below already see NEW.
			// The ID is cleared first; with it empty, the later text and role changes cannot move
			// the mode to ADD.
			if (v == _NEW) {
				tfID.setDisable(false);
				tfPassword.setDisable(false);
				tfIName.setDisable(false);
				tfIGroup.setDisable(false);
				tfIExpiration.setDisable(false);
				cbRole.setDisable(false);
				tfID.setText("");
				// A new user starts with the default password text, which checkAddValid exempts
				// from the password regulations.
				tfPassword.setText("initpass");
				tfIName.setText("");
				tfIGroup.setText("");
				tfIExpiration.setText("0");
				cbRole.getSelectionModel().select(0);
				tvDNs.getItems().clear();
				tvDNs.setDisable(false);
				btnAddDN.setDisable(false);
				btnRemoveDN.setDisable(false);
				fxNewBtn.setDisable(false);
				fxAddBtn.setDisable(true);
				fxModifyBtn.setDisable(true);
				fxDeleteBtn.setDisable(true);
				fxNewBtn.setText("NEW");

				// Clearing the table selection fires the selection listener with no item, which
				// onSelectItem ignores, so the fresh form is kept.
				fxUserTv.getSelectionModel().clearSelection();
			} else if (v == _ADD) {
				// ADD only enables Add; the form fields stay as NEW left them.
				fxAddBtn.setDisable(false);
			} else if (v == _SEL){
				// SEL locks every field and the DN controls, so the shown user can't be edited
				// before Modify is pressed.
				tfID.setDisable(true);
				tfPassword.setDisable(true);
				tfIName.setDisable(true);
				tfIGroup.setDisable(true);
				tfIExpiration.setDisable(true);
				cbRole.setDisable(true);
				tvDNs.setDisable(true);
				btnAddDN.setDisable(true);
				btnRemoveDN.setDisable(true);
				fxNewBtn.setDisable(false);
				fxAddBtn.setDisable(true);
				fxModifyBtn.setDisable(false);
				fxDeleteBtn.setDisable(false);
			} else if (v == _MOD) {
				tfID.setDisable(false);
				tfPassword.setDisable(false);
				tfIName.setDisable(false);
				tfIGroup.setDisable(false);
				tfIExpiration.setDisable(false);
				cbRole.setDisable(false);
				tvDNs.setDisable(false);
				btnAddDN.setDisable(false);
				btnRemoveDN.setDisable(false);
				fxNewBtn.setDisable(false);
				fxAddBtn.setDisable(true);
				fxModifyBtn.setDisable(false);
				fxDeleteBtn.setDisable(false);
				fxNewBtn.setText("NEW");
			} else if (v == _DEL) {
				// DEL is never kept: setting SEL from inside the listener fires it again and locks
				// the form, as after a selection.
				formModeProp.set(_SEL);
			}
		});

		// Listen to changes on the "changed" property and enable or disable the Button
		changed.addListener(b -> fxApplyBtn.setDisable(!changed.get()));
		// The listener reacts only to later changes, so the initial disabled state is set by hand.
		fxApplyBtn.setDisable(true);

		// hide when no server mode
		MyFxGui.setVisible(hboxDNs, !Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER));
		MyFxGui.setVisible(linkManageSysMsg, !Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER));
		if (Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER)) labelTitle.setText("User (Local)");
		else labelTitle.setText("User (Remote Server)");

		// The connections are built in every mode but only the server path uses them; each is null
		// when the server connect URL is blank.
		getUserCon = initConnection( "v1/oauth/get-user");
		updateUserCon = initConnection("v1/oauth/update-user");
		removeUserCon = initConnection("v1/oauth/remove-user");
	}

	@Override
	public void afterInit() {

	}

	@Override
	public void onShown(boolean bShow) {
		super.onShown(bShow);
		// Each time the popup is shown, the list is reloaded from its store, discarding unapplied
		// edits, and the first user is loaded into the form. With an empty list the form is left
		// as it was.
		if (bShow) {
			fillUsers_retrive();
			onSelectItem(fxUserTv.getItems().isEmpty() ? null : fxUserTv.getItems().getFirst());
		}
	}

	private void onManageSystemMessage() {
		// Opens the system browser at the WEB connect URL's login page, passing the logged-in
		// user's ID and session ID as query parameters. Without a login user nothing happens, and
		// an unsupported desktop or a failing browse is only traced.
		String strConnect = Config.getInstance().getString("common/server/WEB/connect");

		// get login user
		UserModel curUser = Global.getInstance().getLoginUsr();
		if (curUser == null) return;

		String url = String.format("%s/login?id=%s&sessionId=%s", strConnect, curUser.getId(), curUser.getSessionId());

		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.BROWSE)) {
				try {
					desktop.browse(new URI(url));
				} catch (Exception e) {
					log.trace("onManageSystemMessage failed.", e);
				}
			} else {
				log.trace("onManageSystemMessage - BROWSE action is not supported.");
			}
		} else {
			log.trace("onManageSystemMessage - Desktop is not supported.");
		}
	}

	/**
	 * Reload the user list from the DB or Retrive
	 */
	public void onRefresh() {
		// NON first, so the SEL that onSelectItem sets is a real change and fires the mode
		// listener even if SEL was already current.
		formModeProp.set(_NON);
		fillUsers_retrive();
		onSelectItem(fxUserTv.getItems().isEmpty() ? null : fxUserTv.getItems().getFirst());
		fxUserTv.requestFocus();
	}

	/**
	 * Prepare the data entry fields to add a new user
	 */
	public void onNew() {
		// When the mode already is NEW the property doesn't change and the form is not cleared
		// again.
		formModeProp.set(_NEW);
	}

	/**
	 * id & pw & group is not empty
	 * id is unique
	 */
	protected Pair<Boolean, String> checkAddValid(String id, String pw, String group) {
		// Checks run in order and the first failure is returned. A password of only blanks also
		// empties the field.
		if (id.isBlank()) return new Pair<>(false, "ID is empty");
		if (pw.isBlank()) { tfPassword.setText(""); return new Pair<>(false, "Password is empty"); }
		if (pw.contains(" ")) return new Pair<>(false, "Password contains blank");
		if (group.isBlank()) return new Pair<>(false, "Group is empty");
		// The default password of a new user skips the regulations.
		if (!pw.equals("initpass")) {
			var passwordValidationResult = checkPasswordRegex(pw);
			if (!passwordValidationResult.getKey()) {
				return new Pair<>(false, "Password validation failed.\n" + passwordValidationResult.getValue());
			}
		}

		// search if already exist
		for (var user : fxUserTv.getItems()) {
			// IDs are compared ignoring case, so "Admin" is rejected when "admin" is listed,
			// including rows added but not yet applied.
			if (user.getId().equalsIgnoreCase(id)) return new Pair<>(false, "ID is already exist");
		}

		return new Pair<>(true, "OK");
	}

	/**
	 * id check - id is unique
	 * id & pw & group is not empty
	 */
	protected Pair<Boolean, String> checkModifyValid(UserModel me, String id, String pw, String group) {
		// Needs the selected user; without one the edit is refused.
		if (me == null) return new Pair<>(false, "Nothing selected");

		if (id.isBlank()) return new Pair<>(false, "ID is empty");
		if (pw.isBlank()) { tfPassword.setText(""); return new Pair<>(false, "Password is empty"); }
		if (pw.contains(" ")) return new Pair<>(false, "Password contains blank");
		if (group.isBlank()) return new Pair<>(false, "Group is empty");
		// Unlike checkAddValid, the regulations are always evaluated, and their result is ignored
		// only for the default password.
		var passwordValidationResult = checkPasswordRegex(pw);
		if (!pw.equals("initpass") && !passwordValidationResult.getKey()) return new Pair<>(false,
				"Password validation failed.\n" +  passwordValidationResult.getValue());

		// search if already exist
		for (var user : fxUserTv.getItems()) {
			// The edited user is recognised by an equal hashCode and skipped. Keeping its own ID
			// therefore passes, while any other row with the same ID, in any case, fails.
			if (user.hashCode() == me.hashCode()) {
				log.trace("it's me!");
			} else if (user.getId().equalsIgnoreCase(id)) {
				return new Pair<>(false, "ID is already exist");
			}
		}
		return new Pair<>(true, "OK");
	}

	/**
	 * Rebuilds the DN-to-password map from the tvDNs rows, so "CN=a" + separator + "x" gives
	 * {"CN=a"="x"}. A row that doesn't split into exactly two parts is skipped: a DN or password
	 * containing the separator, or an empty password, since String.split drops the trailing empty
	 * part. A repeated DN keeps the later password.
	 */
	protected Map<String, String> getDNsFromTableView() {
		var dns = new HashMap<String, String>();
		for (var onedn : tvDNs.getItems()) {
			String[] onedn_split = onedn.split(_DN_SEPERATOR_);
			if (onedn_split.length != 2) continue;
			var dn = onedn_split[0];
			var pw = onedn_split[1];
			dns.put(dn, pw);
		}
		return dns;
	}

	/**
	 * Add a user to the list with the values from the fields
	 */
	public void onAdd() {
		log.trace("onAdd. current Mode = {}", formModeProp.get());
		// Outside ADD, Add does nothing but reset the form to NEW.
		if (formModeProp.get() == _ADD) {
			var checkResult = checkAddValid(tfID.getText(), tfPassword.getText(), tfIGroup.getText());
			if (!checkResult.getK()) {
				String strReason = checkResult.getV();
				MyFxAlert.showErrBox(strReason);
				return;
			}
	
			// The new user exists only in the table until Apply. The first constructor argument is
			// left empty, and the expiration text goes through NumberUtil.safeCastInt.
			UserModel user = new UserModel(
				"", 
				tfID.getText(),
				tfPassword.getText(),
				cbRole.getSelectionModel().getSelectedItem(),
				tfIName.getText(),
				tfIGroup.getText(),
				getDNsFromTableView(),
				NumberUtil.safeCastInt(tfIExpiration.getText())
			);
			fxUserTv.getItems().add(user);
	
			changed.set(true);
			log.trace("onAdd - {} ", user);
		}
		// Leaving ADD for NEW fires the mode listener, which clears the form for the next user.
		formModeProp.set(_NEW);
	}

	/**
	 * Take the information taken from the fields and modify the entry at the selected index in the list
	 */
	public void onModify() {
		// Modify works in two presses. Outside EDT it only switches to MOD to unlock the form;
		// once a field change has moved MOD to EDT, the next press validates and writes the form
		// into the selected user.
		if (formModeProp.get() == _EDT) {
			UserModel user = fxUserTv.getSelectionModel().getSelectedItem();
			var checkResult = checkModifyValid(user, tfID.getText(), tfPassword.getText(), tfIGroup.getText());
			if (!checkResult.getK()) {
				String strReason = checkResult.getV();
				MyFxAlert.showErrBox(strReason);
				return;
			}
	
			// When the ID changes, a copy taken before the setters below keeps the old ID and is
			// queued for removal, so Apply removes the record under the old ID.
			if (!user.getId().equals(tfID.getText())) {
				remove_users.add(new UserModel(user));
			}
	
			// The selected UserModel is changed in place, so the table row shows the new values
			// once refresh redraws it.
			user.setId(tfID.getText());
			user.setPw(tfPassword.getText());
			user.setRole(cbRole.getSelectionModel().getSelectedItem());
			user.setName(tfIName.getText());
			user.setGroup(tfIGroup.getText());
			user.setCertDNs(getDNsFromTableView());
			user.set_pw_expiration(NumberUtil.safeCastInt(tfIExpiration.getText()));
	
			fxUserTv.refresh();
			changed.set(true);
			formModeProp.set(_SEL);
		}
		else {
			formModeProp.set(_MOD);
		}
	}

	public void onDelete() {
		UserModel user = fxUserTv.getSelectionModel().getSelectedItem();
		if (user == null) {
			MyFxAlert.showWarningBox("Select the user you want to delete.", MyFxAlert.NORMAL_WAIT);
			return;
		}
		if (MyFxAlert.showConfirmBox("Delete user", "Are you sure you want to delete user (" + user.getId() + ") ?")) {
			// The row leaves the table at once and the user is queued for removal; nothing is
			// deleted from the store until Apply.
			remove_users.add(user);
			fxUserTv.getItems().remove(user);
			changed.set(true);
			// DEL turns straight into SEL through the mode listener.
			formModeProp.set(_DEL);
		}
	}

	/**
	 * Use the list and update the DB for each row.
	 * Show message if there is no update data.
	 */
	public void onApply() {
		// A pending edit in EDT is committed through onModify even when nothing else changed. With
		// no changes and no pending edit, Apply only reports that.
		if (!changed.get()) {
			if (formModeProp.get() != _EDT) {
				MyFxAlert.showMsgBox("No update data...", MyFxAlert.NORMAL_WAIT);
				return;
			}
			else {
				onModify();
			}
		}
		else if (formModeProp.get() == _EDT) {
			// an edit still in the form after another change is taken too
			onModify();
		}
		// In server mode the users go to the server, from which fillUsers_retrive reloads them.
		boolean bServer = !Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER);
		// Removals are sent before the updates, and then every remaining row is written, changed
		// or not.
		for (UserModel user : remove_users) {
			if (bServer) requestUser(removeUserCon, user);
			else db.deleteUser(user);
		}

		for (UserModel user : fxUserTv.getItems()) {
			if (bServer) requestUser(updateUserCon, user);
			else db.changeUser(user);
		}

		// Reloading also empties remove_users and replaces the rows with what the store now
		// returns.
		changed.set(false);
		fillUsers_retrive();
	}

	/**
	 * Posts one user to remove-user (session and id) or update-user (the whole user, as
	 * PopChangePassword sends it, passwords AES-encoded). A failure is shown.
	 */
	private void requestUser(HttpPostMessenger con, UserModel user) {
		try {
			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("session", Global.getInstance().getLoginUsr().getSessionId());
			jsonReq.addProperty("id", user.getId());
			// The endpoint is told apart by identity with updateUserCon, and any other connection
			// gets only the session and ID. The update asks the server to create a missing user
			// and sends the password and DN passwords encoded with an AES128Util built from the
			// global IV key.
			if (con == updateUserCon) {
				AES128Util cryptUtil = new AES128Util(Global.getInstance().getAesIvKey());
				jsonReq.addProperty("create_if_not_exist", true);
				jsonReq.addProperty("name", user.getName());
				jsonReq.addProperty("group", user.getGroup());
				jsonReq.addProperty("password", cryptUtil.aesEncode(user.getPw()));
				jsonReq.addProperty("expiration", user.get_pw_expiration());
				jsonReq.addProperty("role", user.getRole().toString());
				JsonObject jsoDNs = new JsonObject();
				for (Map.Entry<String, String> dn : user.getCertDNs().entrySet())
					jsoDNs.addProperty(dn.getKey(), cryptUtil.aesEncode(dn.getValue()));
				jsonReq.add("certificate", jsoDNs);
			}
			JsonObject jsonResp = con.requestPost(jsonReq).getResultAsJsonObject();
			// Success needs a response with a true "result". Any other response, or an exception,
			// falls through to one error box for this user, and the caller goes on with the next.
			if (jsonResp != null && jsonResp.has("result") && jsonResp.get("result").getAsBoolean())
				return;
			log.trace("requestUser({}) failed : {}", user.getId(), jsonResp);
		} catch (Exception e) {
			log.trace("requestUser({}) failed", user.getId(), e);
		}
		MyFxAlert.showErrBox("Failed to apply user (" + user.getId() + ").");
	}

	/**
	 * Returns a POST messenger for one endpoint under the Login_Report connect URL, after
	 * Config.convertUrl, with both timeouts set to 3000. It returns null when that URL is blank or
	 * null.
	 */
	private HttpPostMessenger initConnection(String strUrlSub) {
		Config cfg = Config.getInstance();

		String strUrl = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect"));
		log.trace("strUrl: {}", strUrl);
		if (strUrl != null && !strUrl.isBlank()) {
			HttpPostMessenger con = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, strUrlSub);
			con.setTimeout(3000, 3000);
			return con;
		}
		return null;
	}

	protected void fillUsers_retrive() {
		if (Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER)) fillUsers_retrive_local();
		else fillUsers_retrive_remote();
	}

	protected void fillUsers_retrive_remote() {
		// The selected index is kept and reselected after the reload, so the same row position
		// stays selected when the list is unchanged.
		int nSelected = fxUserTv.getSelectionModel().getSelectedIndex();
		fxUserTv.getItems().clear();
		// The table and pending removals are cleared before any check, so a missing connection,
		// login user or response leaves an empty list.
		remove_users.clear();

		if (getUserCon == null) {
			log.trace("fillUsers_retrive failed : connection is null");
			return;
		}

		UserModel user = Global.getInstance().getLoginUsr();
		if (user == null) {
			log.trace("fillUsers_retrive failed : no login user exist");
			return;
		}

		try {
			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("session", user.getSessionId());

			JsonObject jsonResp = getUserCon.requestPost(jsonReq).getResultAsJsonObject();
			if (jsonResp == null) {
				log.trace("fillUsers_retrive failed : response is empty");
				return;
			}

			// Only the presence of "result" is tested, not its value. A response without a "user"
			// array still succeeds with no rows.
			if (!jsonResp.has("result")) {
				log.trace("fillUsers_retrive failed : Retrieve failure. (no result)");
				return;
			}

			if (jsonResp.has("user")) {
				JsonArray jsonUserArray = jsonResp.get("user").getAsJsonArray();
				if (jsonUserArray == null) {
					log.trace("fillUsers_retrive failed : Retrieve failure. (retrive user failed)");
					return;
				}

				for (int n = 0; n < jsonUserArray.size(); n++) {
					JsonObject jsonUserItem = jsonUserArray.get(n).getAsJsonObject();

					var id = jsonUserItem.has("id") ? jsonUserItem.get("id").getAsString() : "";
					// Entries without an ID are skipped. Other missing fields become empty
					// strings, and a missing expiration becomes 0.
					if (id.isBlank()) continue;
					var name = jsonUserItem.has("name") ? jsonUserItem.get("name").getAsString() : "";
					var pw = jsonUserItem.has("password") ? jsonUserItem.get("password").getAsString() : "";
					// The main password is decrypted outside any inner try, so a failure here ends
					// the loop in the outer catch with an error box and keeps the rows added so
					// far. A DN password that fails to decrypt becomes empty instead.
					pw = DBH2Model.decryptPassword(pw);
					var role = jsonUserItem.has("role") ? jsonUserItem.get("role").getAsString() : "";
					var group = jsonUserItem.has("group") ? jsonUserItem.get("group").getAsString() : "";
					var dns = new HashMap<String, String>();
					if (jsonUserItem.has("certificate")) {
						// A certificate value that isn't a JSON object leaves the user without
						// DNs.
						if (jsonUserItem.get("certificate").isJsonObject()) {
							JsonObject jsonDns = jsonUserItem.get("certificate").getAsJsonObject();
							for (var key: jsonDns.keySet()) {
								var dnpw = jsonDns.get(key).getAsString();
								try {
									dnpw = DBH2Model.decryptPassword(dnpw);
								} catch (Exception e) {
									log.trace("fillUsers_retrive password decoding failed.", e);
									dnpw = "";
								}
								dns.put(key, dnpw);
							}
						}
					}
					int pw_expiration = jsonUserItem.has("expiration") ? jsonUserItem.get("expiration").getAsInt() : 0;

					UserModel usr = new UserModel("", id, pw, role, name, group, dns, pw_expiration);

					fxUserTv.getItems().add(usr);

				}
			}
			fxUserTv.getSelectionModel().select(nSelected);
		} catch (Exception e) {
			log.trace("connect_retriveUsers failed : ", e);
			MyFxAlert.showErrBox("Failed to retrieve users.\n" + e.getMessage());
		}

	}

	protected void fillUsers_retrive_local() {

		// Same reset and reselect as the remote path, reading the users from the DBH2Model
		// instead.
		int nSelected = fxUserTv.getSelectionModel().getSelectedIndex();
		fxUserTv.getItems().clear();
		remove_users.clear();

		List<UserModel> users = db.getUsers();
		fxUserTv.getItems().addAll(users);
		fxUserTv.getSelectionModel().select(nSelected);
	}

	protected void createTableViewColumns() {
		fxUserTv.getItems().clear();
		fxUserTv.getColumns().clear();
		List<TableColumn<UserModel, String>> tcs = new ArrayList<>();
		// Six user columns, addressed by index: 0 ID, 1 masked password, 2 name, 3 group, 4 role,
		// 5 DNs.
		for (int i = 0; i < 6; ++i) {
			TableColumn<UserModel, String> tc = new TableColumn<>();
			fxUserTv.getColumns().add(tc);
			tcs.add(tc);
		}

		// for password cell factory
		Callback<TableColumn<UserModel, String>, TableCell<UserModel, String>> passwordCellFactory
		= (TableColumn<UserModel, String> param) -> new PasswordCell();
		tcs.get(1).setCellFactory(passwordCellFactory);
		tcs.get(0).setCellValueFactory(c -> {
			UserModel user = c.getValue();
			if (user == null) return new SimpleStringProperty("");
			return new SimpleStringProperty(user.getId());
		});
		tcs.get(1).setCellValueFactory(c -> {
			UserModel user = c.getValue();
			if (user == null) return new SimpleStringProperty("");
			return new SimpleStringProperty(user.getPw());
		});
		tcs.get(2).setCellValueFactory(c -> {
			UserModel user = c.getValue();
			if (user == null) return new SimpleStringProperty("");
			return new SimpleStringProperty(user.getName());
		});
		tcs.get(3).setCellValueFactory(c -> {
			UserModel user = c.getValue();
			if (user == null) return new SimpleStringProperty("");
			return new SimpleStringProperty(user.getGroup());
		});
		tcs.get(4).setCellValueFactory(c -> {
			UserModel user = c.getValue();
			if (user == null) return new SimpleStringProperty("");
			return new SimpleStringProperty(user.getRole().toString());
		});
		tcs.get(5).setCellValueFactory(c -> {
			UserModel user = c.getValue();
			if (user == null) return new SimpleStringProperty("");
			var dns = user.getCertDNs();
			// All DNs of a user fit in one cell, so {"CN=a"="x"} shows as [CN=a]=[x], with entries
			// joined by commas in the map's iteration order.
			StringJoiner sj = new StringJoiner(",");
			for (String dn : dns.keySet()) {
				sj.add(String.format("[%s]=[%s]", dn, dns.get(dn)));
			}
			return new SimpleStringProperty(sj.toString());
		});

		tcs.get(0).setText("ID");
		tcs.get(1).setText("Password");
		tcs.get(2).setText("Name");
		tcs.get(3).setText("Group");
		tcs.get(4).setText("Role");
		tcs.get(5).setText("DNs");

		tcs.get(0).setPrefWidth(120);
		tcs.get(1).setPrefWidth(180);
		tcs.get(2).setPrefWidth(150);
		tcs.get(3).setPrefWidth(150);
		tcs.get(4).setPrefWidth(120);
		tcs.get(5).setPrefWidth(500);

		// Each change of the selected user loads it into the form through onSelectItem; a cleared
		// selection passes null, which it ignores.
		fxUserTv.getSelectionModel().selectedItemProperty().addListener(m -> onSelectItem(fxUserTv.getSelectionModel().getSelectedItem()));

		// certificate DN table
		tvDNs.getItems().clear();
		tvDNs.getColumns().clear();
		List<TableColumn<String, String>> tcsDN = new ArrayList<>();
		for (int i = 0; i < 2; ++i) {
			TableColumn<String, String> tc = new TableColumn<>();
			tvDNs.getColumns().add(tc);
			tcsDN.add(tc);
		}

		// The DN table's rows are the joined DN strings. Column 0 shows the part before the
		// separator, and column 1 shows the password in a DNPasswordCell only when the row splits
		// into exactly two parts.
		Callback<TableColumn<String, String>, TableCell<String, String>> dnPwCellFactory
				= (TableColumn<String, String> param) -> new DNPasswordCell();
		tcsDN.get(1).setCellFactory(dnPwCellFactory);

		tcsDN.get(0).setCellValueFactory(c -> {
			String dn = c.getValue();
			if (dn.isBlank()) return new SimpleStringProperty("");
			String[] dns = dn.split(_DN_SEPERATOR_);
			if (dns.length < 1) return new SimpleStringProperty("");
			return new SimpleStringProperty(dns[0]);
		});
		tcsDN.get(1).setCellValueFactory(c -> {
			String dn = c.getValue();
			if (dn.isBlank()) return new SimpleStringProperty("");
			String[] dns = dn.split(_DN_SEPERATOR_);
			if (dns.length != 2) return new SimpleStringProperty("");
			return new SimpleStringProperty(dns[1]);
		});

		tcsDN.get(0).setText("Certificate DN");
		tcsDN.get(1).setText("Password");

		tcsDN.get(0).setPrefWidth(450);
		tcsDN.get(1).setPrefWidth(150);
	}

	/**
	 * Matches the ID exactly, with case, unlike the ignore-case duplicate checks.
	 */
	protected UserModel findUser(String userID) {
		for (var user : fxUserTv.getItems()) {
			if (user.getId().equals(userID)) return user;
		}
		return null;
	}

	/**
	 * Load an entry to the entry fields
	 */
	protected void onSelectItem(UserModel user) {
		if (user == null) return;

		// SEL is set before the fields are filled. The field listeners act only in NEW and MOD, so
		// they leave the mode alone while the user's values are copied in.
		formModeProp.set(_SEL);

		tfID.setText(user.getId());
		tfPassword.setText(user.getPw());
		tfIName.setText(user.getName());
		tfIGroup.setText(user.getGroup());
		cbRole.getSelectionModel().select(user.getRole());
		tfIExpiration.setText(String.format("%d", user.get_pw_expiration()));

		var dns = user.getCertDNs();
		// DN rows are rebuilt from the user's map, each DN joined to its password with the
		// separator.
		tvDNs.getItems().clear();
		for (String dn : dns.keySet()) {
			tvDNs.getItems().add(dn + _DN_SEPERATOR_ + dns.get(dn));
		}
	}

	/**
	 * Ask for a certificate DN and its password and add them to the DN table
	 */
	protected void onAddDN() {
		log.trace("onAddDN");
		try {
			// The dialog returns the DN and password joined by the separator, or null on Cancel or
			// when either is blank, which showAndWait turns into an empty Optional.
			Dialog<String> dialog = new Dialog<>();
			dialog.setTitle("Input certificate dn & password");
			dialog.setHeaderText("Please input the certificate dn and the password.");
			dialog.setGraphic(new Circle(15, Color.RED));
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

			// layout
			VBox content = new VBox();
			content.setSpacing(10);
			{
				HBox line1 = new HBox();
				line1.setAlignment(Pos.CENTER_LEFT);
				line1.setSpacing(10);
				TextField tfDN = new TextField();
				line1.getChildren().addAll(new Label("Please input your dn : "), tfDN);

				HBox line2 = new HBox();
				line2.setAlignment(Pos.CENTER_LEFT);
				line2.setSpacing(10);
				// This PasswordField shadows the form's tfPassword only inside this block.
				PasswordField tfPassword = new PasswordField();
				line2.getChildren().addAll(new Label("Please input your password : "), tfPassword);

				content.getChildren().addAll(line1, line2);

				dialog.getDialogPane().setContent(content);

				dialog.setResultConverter(dialogButton -> {
					if (dialogButton == ButtonType.OK) {
						if (tfDN.getText().isBlank() || tfPassword.getText().isBlank()) return null;
						return tfDN.getText() + _DN_SEPERATOR_ + tfPassword.getText();
					}
					return null;
				});
				tfDN.requestFocus();

				try {
					Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
					ScreenPositionUtil.loadLoginPopUpPosition(
							stage,
							Config.getInstance().getString("mView/geometry/loginpopupposition"));
				} catch (Exception e) { log.trace("set PopUpPosition failed", e); }


				// The map carries either the DN and password or an error message and code. An
				// empty dialog result is reported through the error branch below.
				Map<String, Object> result = new HashMap<>();
				Optional<String> dlgResult = dialog.showAndWait();
				if (dlgResult.isEmpty()) {
					log.warn("GetDNandPW_signgate - input password failed.");
					result.put("result", false);
					result.put("errorcode", 9000);
					result.put("showerror", true);
					result.put("errormsg", "Password not entered.");
				}
				else {
					String resultString = dlgResult.get();
					result.put("result", true);
					result.put("dn", resultString.split(_DN_SEPERATOR_)[0]);
					result.put("password", resultString.split(_DN_SEPERATOR_)[1]);
				}

				if (result.containsKey("result") && !((boolean)result.get("result"))) {
					int errorCode = (int)result.get("errorcode");
					String errorMsg = (String)result.get("errormsg");
					MyFxAlert.showErrBox(String.format("Get certificate dn and password failed.\n %s ( error code : %d )",
							errorMsg, errorCode));
					return;
				}
				if (!result.containsKey("result") || !((boolean)result.get("result"))) {
					return;
				}

				String dn = (String)result.get("dn");
				String password = (String)result.get("password");

				// A DN already in the table is refused, so each DN appears at most once.
				if (getDNsFromTableView().containsKey(dn)) {
					MyFxAlert.showWarningBox("The same certificate-DN already exists.", MyFxAlert.NORMAL_WAIT);
					return;
				}
				// The row goes only into the table; the user gets it when Add or Modify reads the
				// table. The mode moves to ADD or EDT so those buttons commit it. Unlike
				// onRemoveDN, changed is not set here.
				tvDNs.getItems().add(dn + _DN_SEPERATOR_ + password);

				if (formModeProp.get() == _NEW) formModeProp.set(_ADD);
				else if (formModeProp.get() == _MOD) formModeProp.set(_EDT);
			}
		} catch (Exception e) {
			log.trace("onAddDN failed", e);
		}
	}

	/**
	 * Remove the selected certificate DN from the selected user
	 */
	protected void onRemoveDN() {
		// get user
		UserModel user = fxUserTv.getSelectionModel().getSelectedItem();
		// get selected row
		int nselected = tvDNs.getSelectionModel().getSelectedIndex();
		// Needs a selected user and a selected DN row. In NEW the table selection is cleared, so
		// removal there only warns.
		if (user == null || nselected < 0) {
			MyFxAlert.showWarningBox("First select the user and DN you want to delete.", MyFxAlert.NORMAL_WAIT);
			return;
		}

		if (MyFxAlert.showConfirmBox("Delete Certificate DN",
				"Are you sure you want to delete certificate-DN (" + tvDNs.getItems().get(nselected) + ") ?")) {
			tvDNs.getItems().remove(nselected);
			// Removing writes the remaining DNs into the selected user at once and marks the list
			// changed, so Apply sends it without a Modify.
			user.setCertDNs(getDNsFromTableView());
			if (formModeProp.get() == _NEW) formModeProp.set(_ADD);
			else if (formModeProp.get() == _MOD) formModeProp.set(_EDT);

			changed.set(true);
		}

	}

	/**
	 * Shows a user's password in a read-only PasswordField, so the column displays it masked. The
	 * field is made once per cell, and only its text changes as the cell is reused.
	 */
	static class PasswordCell extends TableCell<UserModel, String> {
		private PasswordField passwordField;

		private PasswordCell() {
			// The cell has no item yet at construction, so the field starts empty until updateItem
			// fills it.
			createTextField();
		}

		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			// Empty cells drop the graphic, so reused rows past the end of the list show nothing.
			if (empty) {
				setText(item);
				setGraphic(null);
			} else {
				if (passwordField != null) {
					passwordField.setText(getString());
				}

				setText(null);
				setGraphic(passwordField);
			}
		}

		private void createTextField() {
			passwordField = new PasswordField();
			passwordField.setText(getString());
			passwordField.setEditable(false);
			passwordField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
			passwordField.setOnAction(e -> this.commitEdit(passwordField.getText()));
			passwordField.focusedProperty().addListener((observable, oldValue, newValue) -> {
				if (!newValue) {
					System.out.println("Commiting password");
					commitEdit(passwordField.getText());
				}
			});
		}

		private String getString() {
			return getItem() == null ? "" : getItem();
		}
	}

	/**
	 * Works like PasswordCell for the DN table, but its field uses MyFxVisiblePasswordFieldSkin
	 * and each update traces the text length.
	 */
	class DNPasswordCell extends TableCell<String, String> {
		private PasswordField passwordField;

		private DNPasswordCell() {
			createTextField();
		}

		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(item);
				setGraphic(null);
			} else {
				if (passwordField != null) {
					String dummy = getString();
					log.trace("DNPasswordCell text length = {}", dummy.length());
					passwordField.setText(getString());
				}

				setText(null);
				setGraphic(passwordField);
			}
		}

		private void createTextField() {
			passwordField = new PasswordField();
			passwordField.setSkin(new MyFxVisiblePasswordFieldSkin(passwordField, false));
			passwordField.setText(getString());
			passwordField.setEditable(false);
			passwordField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
			passwordField.setOnAction(e -> this.commitEdit(passwordField.getText()));

			passwordField.focusedProperty().addListener((observable, oldValue, newValue) -> {
				if (!newValue) {
					System.out.println("Commiting password");
					commitEdit(passwordField.getText());
				}
			});
		}

		private String getString() {
			return getItem() == null ? "" : getItem();
		}
	}
}
