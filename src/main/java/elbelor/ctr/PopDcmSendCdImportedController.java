/*
 * Sends a study's local DICOM files to configured servers from a JavaFX dialog, optionally
 * overriding Patient ID, Body Part and Modality first. initialize loads the servers from QRServers
 * into a list view, fills both combo boxes from Config and wires the echo, close and upload
 * buttons. On upload, the chosen tag values are written into suffixed copies of each file, the
 * server selection is saved back to JSON, and the copies are passed to the inherited
 * uploadItemsSequentially. The copies are removed again by deleteTempFiles when the dialog closes.
 * smo must be assigned before upload or setOriginalValues runs.
 */
package elbelor.ctr;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Pair;
import javafx.util.StringConverter;

import elbelor.cmn.Config;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.mod.StudyModel;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopDcmSendCdImportedController extends PopDcmSendController {
	/**
	 * Appended to each source path to name its edited copy; the upload path list and
	 * deleteTempFiles rebuild the same names from this suffix, so all three must agree.
	 */
	private static final String stringAfterUpdated = "_cdImported";
	protected static Logger log = LoggerFactory.getLogger(PopDcmSendCdImportedController.class);
	@FXML
	CheckBox patientIdCheckBox;
	@FXML
	CheckBox bodyPartCheckBox;
	@FXML
	CheckBox modalityCheckBox;
	@FXML
	TextField patientIdTextField;
	@FXML
	ComboBox<String> bodyPartComboBox;
	@FXML
	ComboBox<String> modalityComboBox;
	@FXML
	Label originalPatientIdLabel;
	@FXML
	Label originalBodyPartLabel;
	@FXML
	Label originalModalityLabel;
	@FXML ListView<ServerItem> fxServerListView;
	@FXML StackPane overlay;
	@FXML ProgressIndicator globalProgress;
	/**
	 * Switches the echo button between running echoes and clearing them; it is only set true on
	 * the FX thread once every echo has finished.
	 */
	private boolean echoed = false;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		initialize_multisearch_combobox();
		// SERVER
		QRServers svrs = QRServers.getInstance();
		// Loads the saved servers before listing them, so each item's checkbox starts from the
		// stored isUsed flag.
		svrs.loadJson();
		for (QRServerModel svr : svrs.getAll()) {
			ServerItem serverItem = new ServerItem(svr.getIsUsed(), svr.toString(), new ImageView(), svr, new Text());
			this.fxServerListView.getItems().add(serverItem);
		}
		
		this.fxCloseBtn.setOnAction(e->{
			deleteTempFiles();
			Stage stg = (Stage) getRoot().getScene().getWindow();
			stg.close();
		});
		
		// The latch is sized to the item count, so each echoTest call is expected to count it down
		// once; the background thread waits for all of them before touching the UI, keeping the FX
		// thread free meanwhile.
		this.fxEchoBtn.setOnAction(e->{
			if(!echoed) {
				//진행 중 오버레이 표시
				overlay.setVisible(true);
				//echo test 메소드 작동.
				new Thread(()->{
					List<ServerItem> items = fxServerListView.getItems();
					CountDownLatch latch = new CountDownLatch(items.size());
					for (ServerItem si : items) {
						echoTest(si, latch);
					}
					try {
						latch.await();
					} catch (InterruptedException ex) {
						// On interrupt the wait ends early, but the overlay is still hidden and
						// the button still switches to Clear.
						log.trace("echo latch failed",ex);
					}
					// Control changes must run on the FX thread, so the final update is queued
					// rather than done from the worker thread.
					Platform.runLater(() -> {
						overlay.setVisible(false);
						this.fxEchoBtn.setText("Clear");
						echoed = true;
					});
				}).start();
			}else {
				clearAllEchoes();
				this.fxEchoBtn.setText("Echo");
				echoed=false;
			}
		});
		
		/**
		 * COMBO BOXES && TEXT FIELD
		 */
		Config cfg = Config.getInstance();
		// Entries are comma separated in the config; an "All" entry, if present, is removed so it
		// can't be picked as a single tag value.
		String[] modalityTypes = cfg.getString("common/dicom/type/modality").split(",");
		modalityComboBox.getItems().addAll(modalityTypes);
		int idx = modalityComboBox.getItems().indexOf("All");
		if (idx >= 0) {
			modalityComboBox.getItems().remove(idx);
		}

		String[] bodypartTypes = cfg.getString("common/dicom/type/bodypart").split(",");
		bodyPartComboBox.getItems().addAll(bodypartTypes);
		int idx1 = bodyPartComboBox.getItems().indexOf("All");
		if (idx1 >= 0) {
			bodyPartComboBox.getItems().remove(idx1);
		}

		// The three inputs start disabled; the checkbox listeners below enable each one only while
		// its box is ticked.
		patientIdTextField.setDisable(true);
		modalityComboBox.setDisable(true);
		bodyPartComboBox.setDisable(true);
		
		/**
		 * CHECKBOXES
		 */
		patientIdCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
		    patientIdTextField.setDisable(!newValue);
		});
		bodyPartCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
		    bodyPartComboBox.setDisable(!newValue);
		});
		modalityCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
		    modalityComboBox.setDisable(!newValue);
		});
		
		/**
		 * BUTTONS
		 */
		// upload btn
		this.fxUploadBtn.setOnAction(e -> {
			// Edited copies are written before the paths below are built, since the upload reads
			// the suffixed files.
			updateDicomFileToNewTags(this.smo);
			List<ServerItem> selectedServerItemList = new ArrayList<>();
			for (ServerItem serverItem : this.fxServerListView.getItems()) {
			    if (serverItem.isSelected()) {
			    	selectedServerItemList.add(serverItem);
			    }
			}
			
			// Every saved server is first reset to unused and then marked used when its toString
			// equals a selected item's name, so the saved JSON mirrors the current ticks.
			for (QRServerModel svr1 : svrs.getAll()) {
				String savedServerItemName = svr1.toString();
				svr1.setIsUsed(false);
				for (ServerItem serverItem : selectedServerItemList) {
					String selectedServerItemName = serverItem.getServerName();
					if (savedServerItemName.equals(selectedServerItemName)) {
						svr1.setIsUsed(true);
					}
				}
		    }
			
			// Copy paths are derived from the suffix for every local path, including ones whose
			// source file was missing and so got no copy.
			List<String> tagUpdatedDicomPaths = new ArrayList<String>();
			for (String s : smo.getLocalPaths()) {
				tagUpdatedDicomPaths.add(s+stringAfterUpdated);
			}
			
			svrs.saveJson(); //json 파일로 저장한다.
			// The total counts servers, not files.
			this.totalUploads = selectedServerItemList.size();
			uploadItemsSequentially(this.user, selectedServerItemList, tagUpdatedDicomPaths, successCount);
		});
		
		//List View Customizing
		fxServerListView.setCellFactory(param -> new ListCell<ServerItem>() {
			@Override
			protected void updateItem(ServerItem item, boolean empty) {
			    super.updateItem(item, empty);
			    if (empty || item == null) {
			        setText(null);
			        setGraphic(null);
			    } else {
			        HBox row = new HBox(10);
			        CheckBox checkBox = new CheckBox();
			        checkBox.setSelected(item.isSelected());
			        checkBox.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
			            item.setSelected(isSelected);
			        });
			        Text serverName = new Text(item.getServerName());
			        ImageView imageView = item.echoResult;
			        Text text = item.getSendResult();
			        row.getChildren().addAll(checkBox,serverName,imageView,text);
			        setGraphic(row);
			    }
			}
		});
		fxServerListView.setFocusTraversable(false);
	}
	
	private void initialize_multisearch_combobox() {
		//콤보박스 and 많은 text 필드의 경우 생기는 구분 용 0자 띄어쓰기(zero width space)
		this.modalityComboBox.setCellFactory(p -> new ListCell<String>() {
            @Override
            public void updateItem(String name, boolean empty) {
                super.updateItem(name, empty);
                if (!empty) {
                	if (name.contains("=") && name.split("=").length == 2) {
                		String[] substrs = name.split("=");
                		setText(substrs[0]+"\u200B");
                		String keywords = substrs[1].replace("|", ",");
                		setTooltip(new Tooltip(substrs[0]+" - "+keywords));
                	}else {
                		setText(name);
                		setTooltip(new Tooltip(name));
                	}
                }
            }
        });
        // The editor converter cuts at "=" the same way so the editor text matches the list cell;
        // fromString passes text through unchanged.
        this.modalityComboBox.getEditor().setTextFormatter(new TextFormatter<>(new StringConverter<String>() {
            @Override
            public String fromString(String arg0) {
                return arg0;
            }
            @Override
            public String toString(String arg0) {
                if (arg0 == null) return "";
                if (arg0.contains("=")) {
                		String[] substrs = arg0.split("=");
                		return substrs[0]+"\u200B";
                }else return arg0;
            }
        }));
        
        // Same display rules as the modality box, applied to body parts.
        this.bodyPartComboBox.setCellFactory(p -> new ListCell<String>() {
            @Override
            public void updateItem(String name, boolean empty) {
                super.updateItem(name, empty);
                if (!empty) {
                	if (name.contains("=") && name.split("=").length == 2) {
                		String[] substrs = name.split("=");
                		setText(substrs[0]+"\u200B");
                		String keywords = substrs[1].replace("|", ",");
                		setTooltip(new Tooltip(substrs[0]+" - "+keywords));
                	}else {
                		setText(name);
                		setTooltip(new Tooltip(name));
                	}
                }
            }
        });
        this.bodyPartComboBox.getEditor().setTextFormatter(new TextFormatter<>(new StringConverter<String>() {
            @Override
            public String fromString(String arg0) {
                return arg0;
            }
            @Override
            public String toString(String arg0) {
                if (arg0 == null) return "";
                if (arg0.contains("=")) {
                		String[] substrs = arg0.split("=");
                		return substrs[0]+"\u200B";
                }else return arg0;
            }
        }));
		
	}
	
		/**
		 * Shows the study's current values next to the inputs; smo must already be set.
		 */
		public void setOriginalValues() {
			originalPatientIdLabel.setText(smo.getPid());
			originalBodyPartLabel.setText(smo.getBodypart());
			originalModalityLabel.setText(smo.getModality());
		}
		
		/**
		 * All three pairs are always built; an unticked box falls back to the study's own value,
		 * so that tag is rewritten with what smo holds.
		 */
		private void updateDicomFileToNewTags(StudyModel smo) {
			
			List<String> smoDcmFileList = smo.getLocalPaths();
			List<Pair<String, String>> tagValuePairList = new ArrayList<>();
			/* TAG VALUE PAIR LIST GENERATION */
			if (patientIdCheckBox.isSelected()) {
				Pair<String, String> p = new Pair<String, String>("PatientId", patientIdTextField.getText());
				tagValuePairList.add(p);
			}else {
				Pair<String, String> p = new Pair<String, String>("PatientId", smo.getPid());
				tagValuePairList.add(p);
			}
			if (bodyPartCheckBox.isSelected()) {
				String strBodyPart = bodyPartComboBox.getSelectionModel().getSelectedItem();
				// A null selection becomes "", which updateAllTagsInPaths treats as blank and
				// skips, leaving the file's tag as it was.
				strBodyPart = strBodyPart == null ? "" : strBodyPart.replace("\u200B", ""); //0 width string 삭제
				Pair<String, String> p = new Pair<String, String>("BodyPart", strBodyPart);
				tagValuePairList.add(p);
			}else {
				Pair<String, String> p = new Pair<String, String>("BodyPart", smo.getBodypart());
				tagValuePairList.add(p);
			}
			if (modalityCheckBox.isSelected()) {
				String strModality = modalityComboBox.getSelectionModel().getSelectedItem();
				strModality = strModality == null ? "" : strModality.replace("\u200B", ""); //0 width string 삭제
				Pair<String, String> p = new Pair<String, String>("Modality", strModality);
				tagValuePairList.add(p);
			}else {
				Pair<String, String> p = new Pair<String, String>("Modality", smo.getModality());
				tagValuePairList.add(p);
			}
			
			
			updateAllTagsInPaths(smoDcmFileList, tagValuePairList);
		}

		/**
		 * Each existing file gets its own list of tag, VR and value maps, built from the non-blank
		 * pairs and then applied by editEveryDicomTagValues.
		 */
		private void updateAllTagsInPaths(List<String> dcmFileList, List<Pair<String, String>> tagAndValues) {
			//만들어야 할것들 : 주어진 태그들의 number, VR, String new value,
			for (String s : dcmFileList) {
				File dicomFile = new File(s);
				if (!dicomFile.exists()) {
					// A missing file is skipped; files listed after it are still edited.
					continue;//TODO//DICOM FILE이 없음을 고지해주야할 수 도
				}
				List<Map<String, Object>> intTagVrNewValueMapList = new ArrayList<>();
				
				/* Int Tag VR Value 세트 생성 부분 */
				for (Pair<String, String> p : tagAndValues) {
					// Values that are empty once spaces are removed, such as "  ", add no entry,
					// so that tag keeps its stored value.
					if(!p.getValue().replace(" ", "").isEmpty()) {//skip blank values
						int intTag;
						VR vr;
						switch (p.getKey()) {
						case "PatientId":
							// Standard DICOM tags: (0010,0020) Patient ID as LO, (0018,0015) Body
							// Part Examined as CS, (0008,0060) Modality as CS.
							intTag = 0x00100020;
							vr = VR.LO;
							break;
						case "BodyPart":
							intTag = 0x00180015;
							vr = VR.CS;
							break;
						case "Modality":
							intTag = 0x00080060;
							vr = VR.CS;
							break;

						// updateDicomFileToNewTags only produces the three keys above, so this
						// branch is not reached by it.
						default:
							intTag = 0;
							vr = null;
							break;
						}
						
						String newValue = p.getValue();
						Map<String, Object> map = new HashMap<>();
						map.put("intTag", intTag);
						map.put("vr", vr);
						map.put("newValue", newValue);
						intTagVrNewValueMapList.add(map);
					}
				}
				
				//다이콤 내의 태그들을 모두 수정
				editEveryDicomTagValues(dicomFile, intTagVrNewValueMapList);
			}
		}
		
		/**
		 * Reads the whole dataset, overwrites each given tag, and writes the result to a new file
		 * beside the source; the source file itself is left unchanged.
		 */
		private void editEveryDicomTagValues(File dicomFile, List<Map<String, Object>> mapList){
			try (DicomInputStream dis = new DicomInputStream(dicomFile)) {
				Attributes dicomAttributes = dis.readDataset();
				for (Map<String, Object> map : mapList) {
					int intTag = (int) map.get("intTag");
					VR vr = (VR) map.get("vr");
					String newValue = (String) map.get("newValue");
					dicomAttributes.setString(intTag, vr, newValue);
				}
				//Create a temporary file after editing tag values
				File tagUpdatedDicomFile = new File(dicomFile + stringAfterUpdated);
				try (DicomOutputStream dos = new DicomOutputStream(tagUpdatedDicomFile)) {
					// File meta information is rebuilt with the source's transfer syntax, so the
					// copy keeps the original encoding.
					dos.writeDataset(dicomAttributes.createFileMetaInformation(dis.getTransferSyntax()), dicomAttributes);
				}
				log.trace("DICOM tag modified successfully");
			} catch (IOException e) {
				// Removes any partly written copy, so a failed edit leaves no suffixed file
				// behind.
				new File(dicomFile + stringAfterUpdated).delete();
				log.error("error occured while modifying dicom tag",e);
			}
		}
		
		public void deleteTempFiles() {
			// Closing can happen before a study is assigned, so there may be nothing to clean up.
			if (smo == null) {
				return;
			}
			List<String> smoDcmFileList = smo.getLocalPaths();
			for (String s : smoDcmFileList) {
				// Only the suffixed copies are removed; the original files stay.
				File dicomFile = new File(s + stringAfterUpdated);
				if (dicomFile.exists()) {
					dicomFile.delete();
				}
			}
		}
}
