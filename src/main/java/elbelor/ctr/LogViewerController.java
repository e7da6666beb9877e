/*
 * Shows activity log entries fetched from a server in a searchable table. initialize binds the
 * columns, builds the HTTP client for the "/get_log" path and wires the refresh button. A refresh
 * posts the session id and client connection details, parses the returned "logs" array into
 * logItem rows kept in receivedLog, and then calls onSearch. onSearch puts either all rows or the
 * rows matching the search text into the table.
 */
package elbelor.ctr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.fx.MyFxSceneController;
import elbelor.net.HttpPostMessenger;
import elbelor.net.NetUtil;
import elbelor.util.system.HardwareUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogViewerController extends MyFxSceneController {
	protected static Logger log = LoggerFactory.getLogger(LogViewerController.class);

	/**
	 * Table row model; PropertyValueFactory in initTableView finds these getters by name, e.g.
	 * "connectInfo" resolves to getConnectInfo. The text fields start as "", so the contains
	 * checks in onSearch never see null; timestamp stays null when the field is absent or cannot
	 * be parsed.
	 */
	public static class logItem {
		private final ObjectProperty<LocalDateTime> timestamp = new SimpleObjectProperty<>();
		private final StringProperty id = new SimpleStringProperty("");
		private final StringProperty operation = new SimpleStringProperty("");
		private final StringProperty detail = new SimpleStringProperty("");
		private final StringProperty memo = new SimpleStringProperty("");
		private final StringProperty connectInfo = new SimpleStringProperty("");

		public String getConnectInfo() {
			return connectInfo.get();
		}

		public LocalDateTime getTimestamp() {
			return timestamp.get();
		}

		public String getId() {
			return id.get();
		}

		public String getOperation() {
			return operation.get();
		}

		public String getDetail() {
			return detail.get();
		}

		public String getMemo() {
			return memo.get();
		}
	}

	@FXML
	private Button fxApplyBtn;

	@FXML
	private Button fxRefreshBtn;
	@FXML
	private TextField fxTfSearch;

	@FXML
	private TableView<logItem> tableLog;

	@FXML
	private TableColumn<logItem, LocalDateTime> colTimeStamp;

	@FXML
	private TableColumn<logItem, String> colID;

	@FXML
	private TableColumn<logItem, String> colOperation;

	@FXML
	private TableColumn<logItem, String> colDetail;

	@FXML
	private TableColumn<logItem, String> colMemo;

	@FXML
	private TableColumn<logItem, String> colConnectInfo;

	/**
	 * Every row from the last successful response; the table only ever shows copies of it.
	 */
	List<logItem> receivedLog = new ArrayList<>();
	private HttpPostMessenger getLog = null;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		initTableView();
		initConnection();
		fxRefreshBtn.setOnAction(e -> onRefresh());
	}

	@FXML
	void onClearSearch() {
		fxTfSearch.setText("");
		onSearch();
	}

	/**
	 * A blank search shows every row. Otherwise, matching is a case-sensitive substring test on
	 * the five text fields, so "log" matches the operation "login"; timestamp is not searched.
	 */
	@FXML
	void onSearch() {
		tableLog.getItems().clear();
		if (fxTfSearch.getText().isBlank()) {
			tableLog.setItems(FXCollections.observableArrayList(receivedLog));
			return;
		}

		String keyword = fxTfSearch.getText();
		List<logItem> found = new ArrayList<>();
		for (logItem item : receivedLog) {

			if (item.getId().contains(keyword) || item.getOperation().contains(keyword) ||
					item.getDetail().contains(keyword) || item.getMemo().contains(keyword) ||
					item.getConnectInfo().contains(keyword)) {
				found.add(item);
			}
		}
		tableLog.setItems(FXCollections.observableArrayList(found));
	}

	private void onRefresh() {
		try {
			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("sessionId", Global.getInstance().getLoginUsr().getSessionId());

			// Describes this client by local host, MAC address and motherboard serial number.
			String client_info = String.format("LocalHost:%s,MacAddress:%s,MotherboardSerialno:%s",
					NetUtil.getlocalHost(),
					NetUtil.getLocalMacAddress(),
					HardwareUtil.getMotherboardSerialNumber());
			jsonReq.addProperty("connectInfo", client_info);


			JsonObject jsonResp = getLog.requestPost(jsonReq).getResultAsJsonObject();

			// An empty response returns before onSearch, so the previous rows and table stay as
			// they were.
			if (jsonResp == null) {
				log.trace("onRefresh failed : response is empty");
				return;
			}

			//clear logItems
			receivedLog.clear();

			boolean bSuccess = (jsonResp != null && jsonResp.has("status") &&
					jsonResp.get("status").getAsString().equalsIgnoreCase("OK"));
			if (bSuccess) {

				JsonElement jseLogs = jsonResp.get("logs");
				if (jseLogs.isJsonArray()) {
					JsonArray jsaLogs = jseLogs.getAsJsonArray();

					for (JsonElement jseLog : jsaLogs) {
						// Entries that are not JSON objects are skipped.
						if (!jseLog.isJsonObject()) continue;
						JsonObject jsoLog = jseLog.getAsJsonObject();

						logItem item = new logItem();
						if (hasValue(jsoLog, "timestamp")) {
							String strTimeStamp = jsoLog.get("timestamp").getAsString();
							try {
								// LocalDateTime.parse accepts only the ISO local date-time form;
								// on failure the row is still kept, with no timestamp.
								item.timestamp.set(LocalDateTime.parse(strTimeStamp));
							} catch (Exception ex1) {
								log.trace("onRefresh datetime parsing failed", ex1);
							}
						}

						if (hasValue(jsoLog, "userID")) {
							item.id.set(jsoLog.get("userID").getAsString());
						}

						if (hasValue(jsoLog, "operation")) {
							item.operation.set(jsoLog.get("operation").getAsString());
						}

						if (hasValue(jsoLog, "detail")) {
							item.detail.set(jsoLog.get("detail").getAsString());
						}

						if (hasValue(jsoLog, "memo")) {
							item.memo.set(jsoLog.get("memo").getAsString());
						}

						if (hasValue(jsoLog, "connectInfo")) {
							item.connectInfo.set(jsoLog.get("connectInfo").getAsString());
						}

						receivedLog.add(item);

					}
				}
			}
		} catch (Exception e) {
			log.trace("onRefresh failed", e);
		}

		// Runs even after an exception, showing whatever rows were collected before it.
		onSearch();

	}

	/**
	 * True only when the key exists and is not JSON null.
	 */
	private static boolean hasValue(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull();
	}

	private void initConnection() {
		//connection with server
		Config cfg = Config.getInstance();
		// The base URL comes from Config, and the client posts to the "/get_log" path below it,
		// with both timeout arguments set to 3000.
		String strUrl = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect"));
		log.trace("strUrl: {}", strUrl);
		getLog = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/get_log");
		getLog.setTimeout(3000, 3000);
	}

	private void initTableView() {
		// Each name must match a logItem getter; a misspelled name leaves that column empty.
		colTimeStamp.setCellValueFactory(new PropertyValueFactory<>("timestamp"));
		colID.setCellValueFactory(new PropertyValueFactory<>("id"));
		colOperation.setCellValueFactory(new PropertyValueFactory<>("operation"));
		colDetail.setCellValueFactory(new PropertyValueFactory<>("detail"));
		colMemo.setCellValueFactory(new PropertyValueFactory<>("memo"));
		colConnectInfo.setCellValueFactory(new PropertyValueFactory<>("connectInfo"));


	}

}
