/*
 * Extends CommentWriteController for the 3D segmentation report. Three list views (comment,
 * breast, axilla) each render their items as TextAreas taken from a parallel TextArea list.
 * Inherited fields selectedIdx, editIdx and insertIdx decide which row is editable. Enter commits
 * a row's text and saves when is_unique allows, Shift+Enter adds a line break, and a double-click
 * passes the row text to setComment, which appends it to a text area of the
 * Pop3DSegReportController. activateTemplate loads a separate controller from FXML, wires it to
 * the report controller, and opens an undecorated dialog placed from Config.
 */
package elbelor.abus3d.ctr;

import java.net.URL;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import elbelor.cmn.Config;
import elbelor.ctr.CommentWriteController;
import elbelor.geom.Pt;
import elbelor.util.ui.ScreenPositionUtil;

public class CommentWriteControllerAbus extends CommentWriteController {

	private Pop3DSegReportController parentABUS = null;
	
	public void setParent(Pop3DSegReportController abusReport) {
		this.parentABUS = abusReport;
	}

	/**
	 * Requires setParent first, because parentABUS is dereferenced. Line breaks in the inserted
	 * text are dropped and one newline is added, so current "A\n" plus text "B\nC" gives
	 * "A\nBC\n".
	 */
	public void setComment(String text,Target type,String focusedNode) {
		String currentTextArea = null;
		String addingText = null;

		currentTextArea = parentABUS.getAllTypeOfTextArea(type,focusedNode);
		addingText = currentTextArea + text.replaceAll("\n", "") + "\n";
		parentABUS.setCommentAllType(type,focusedNode,addingText);
}

public void afterInit() {
		// Cell factory for the general comment list; the breast and axilla factories below follow
		// the same pattern with their own lists and widths.
		comment_listView.setCellFactory(param -> new ListCell<String>() {
			@Override
			public void updateItem(String name, boolean empty) {
				super.updateItem(name, empty);
				if (empty) {
					HBox hbox = new HBox();
					setGraphic(hbox);
				} else {
					// The index is found by text, so two items with equal text both resolve to the
					// first match and share its TextArea. commentTextareaList must stay in the
					// same order and length as arrayListCommentItems.
					Integer index = arrayListCommentItems.indexOf(name);
					TextArea textArea = commentTextareaList.get(index);
					textArea.setText(arrayListCommentItems.get(index));
					// Only the selected row with editIdx 0 is editable and yellow; every other
					// row, and the selected row once editIdx is 1, is drawn as committed.
					if (selectedIdx != index) {
						textArea.setId("text_committed");
						textArea.setStyle("-fx-background-color: null;");
						textArea.setEditable(false);
					} else if (editIdx == 0) {
						textArea.setId("text_edit");
						textArea.setStyle("-fx-background-color: yellow;");
						textArea.setEditable(true);
					} else {
						textArea.setId("text_committed");
						textArea.setStyle("-fx-background-color: null;");
						textArea.setEditable(false);
					}
					textArea.setWrapText(true);
					textArea.setPrefWidth(comment_listView.getWidth() * 0.97);
					// One preferred row per line: "a\nb" gives 2 rows, while "a\n" and "" each
					// give 1, because split drops trailing empty strings.
					String[] temArr = textArea.getText().split("\\n");
					textArea.setPrefRowCount(temArr.length);
					EventHandler<KeyEvent> onEnter = new EventHandler<KeyEvent>() {
						@Override
						public void handle(KeyEvent event) {
							if (event.getCode() == KeyCode.ENTER) {
								event.consume();
								if (event.isShiftDown()) {
									// appendText adds the separator at the end of the text, not at
									// the caret.
									textArea.appendText(System.lineSeparator());
								} else {
									focusedNode = "comment";
									String text = textArea.getText();
									textArea.setText(text);
									boolean okToInput=true;
									if (okToInput) {
										arrayListCommentItems.set(index,textArea.getText());
										textArea.setId("text_committed");
										textArea.setStyle("-fx-background-color: null;");
										textArea.setEditable(false);
										// Resetting insertIdx and setting editIdx to 1 leaves edit
										// mode, so the next updateItem draws the selected row as
										// committed.
										insertIdx = 0;
										editIdx = 1;
										// The save only happens when is_unique returns true;
										// otherwise the change stays in the item list alone.
										if(is_unique()) {
											save_properties();
										}
									}
								}

							}
						}
					};
					// Unlike the breast and axilla handlers, selection and the commit of the row's
					// text run for any mouse button here; only the double-click insert requires
					// the primary button.
					textArea.setOnMouseClicked(new EventHandler<MouseEvent>() {
			            @Override
						public void handle(MouseEvent mouseEvent) {
			                comment_listView.getSelectionModel().select(index);
			                focusedNode = "comment";
			                // Clicking a row other than the selected one first copies that row's
			                // current TextArea text into the item list, then saves if is_unique
			                // allows.
			                if (index != selectedIdx) {
			                	editIdx = 1;
			                	arrayListCommentItems.set(index,commentTextareaList.get(index).getText());
			                	insertIdx = 0;
								if(is_unique()) {
									save_properties();
								}
			                }
			                if(mouseEvent.getButton().equals(MouseButton.PRIMARY)){
			                    if(mouseEvent.getClickCount() == 2){
			                    	setComment(textArea.getText(),Target.comment,focusedNode);
			                    }
			                }
			            }
			        });
					HBox hbox = new HBox();
					hbox.getChildren().add(textArea);
					// Registered as a filter on the HBox, so it runs before the TextArea handles
					// the key, and consuming Enter there stops the TextArea from inserting its own
					// newline.
					hbox.addEventFilter(KeyEvent.KEY_PRESSED, onEnter);
					hbox.setSpacing(10);
					hbox.setAlignment(Pos.CENTER_LEFT);
					setGraphic(hbox);
				}
			}			
		});
		
		breast_listView.setCellFactory(param -> new ListCell<String>() {
			@Override
			public void updateItem(String name, boolean empty) {
				super.updateItem(name, empty);
				if (empty) {
					HBox hbox = new HBox();
					setGraphic(hbox);
				} else {
					Integer index = arrayListBreastItems.indexOf(name);
					TextArea textArea = breastTextareaList.get(index);
					textArea.setText(arrayListBreastItems.get(index));
					if (selectedIdx != index) {
						textArea.setId("text_committed");
						textArea.setStyle("-fx-background-color: null;");
						textArea.setEditable(false);
					} else if (editIdx == 0) {
						textArea.setId("text_edit");
						textArea.setStyle("-fx-background-color: yellow;");
						textArea.setEditable(true);
					} else {
						textArea.setId("text_committed");
						textArea.setStyle("-fx-background-color: null;");
						textArea.setEditable(false);
					}
					textArea.setWrapText(true);
					// Breast and axilla cells use 93% of the list width, while comment cells use
					// 97%.
					textArea.setPrefWidth(breast_listView.getWidth() * 0.93);
					String[] temArr = textArea.getText().split("\\n");
					textArea.setPrefRowCount(temArr.length);
					
					EventHandler<KeyEvent> onEnter = new EventHandler<KeyEvent>() {
						@Override
						public void handle(KeyEvent event) {
							if (event.getCode() == KeyCode.ENTER) {
								event.consume();
								if (event.isShiftDown()) {
									textArea.appendText(System.lineSeparator());
								} else {
									focusedNode = "breast";
									String text = textArea.getText();
									textArea.setText(text);
									boolean okToInput=true;									
									if (okToInput) {
										arrayListBreastItems.set(index,textArea.getText());
										textArea.setId("text_committed");
										textArea.setStyle("-fx-background-color: null;");
										textArea.setEditable(false);
										insertIdx = 0;
										editIdx = 1;
										if(is_unique()) {
											save_properties();
										}
									}
								}
							}
							
						}
					};
					textArea.setOnMouseClicked(new EventHandler<MouseEvent>() {
			            @Override
						public void handle(MouseEvent mouseEvent) {
			               // All click actions, including selection, run only for the primary
			               // button in this list.
			               if(mouseEvent.getButton().equals(MouseButton.PRIMARY)){
			                breast_listView.getSelectionModel().select(index);
			                focusedNode="breast";
			                if (index != selectedIdx) {
			                	editIdx = 1;
			                	arrayListBreastItems.set(index,breastTextareaList.get(index).getText());
			                	insertIdx = 0;
								if(is_unique()) {
									save_properties();
								}
				            }
			                if(mouseEvent.getClickCount() == 2){
			                	// Double-click inserts into the left or right target according to
			                	// insertMenu; any other value falls back to right.
			                	if (insertMenu == Target.right) {
									setComment(textArea.getText(),Target.right,focusedNode);
			                	} else if (insertMenu == Target.left) {
									setComment(textArea.getText(),Target.left,focusedNode);
			                	} else {
									setComment(textArea.getText(),Target.right,focusedNode);
			                	}
			                }
			             }
			          }
			        });
					HBox hbox = new HBox();
					hbox.getChildren().add(textArea);
					hbox.addEventFilter(KeyEvent.KEY_PRESSED, onEnter);
					hbox.setSpacing(10);
					hbox.setAlignment(Pos.CENTER_LEFT);
					setGraphic(hbox);
				}
			}
		});
		
		axilla_listView.setCellFactory(param -> new ListCell<String>() {
			@Override
			public void updateItem(String name, boolean empty) {
				super.updateItem(name, empty);
				if (empty) {
					HBox hbox = new HBox();
					setGraphic(hbox);
				} else {
					Integer index = arrayListAxillaItems.indexOf(name);
					TextArea textArea = axillaTextareaList.get(index);
					textArea.setText(arrayListAxillaItems.get(index));
					if (selectedIdx != index) {
						textArea.setStyle("-fx-background-color: null;");
						textArea.setId("text_committed");
						textArea.setEditable(false);
					} else if (editIdx == 0) {
						textArea.setId("text_edit");
						textArea.setStyle("-fx-background-color: yellow;");
						textArea.setEditable(true);
					} else {
						textArea.setStyle("-fx-background-color: null;");
						textArea.setId("text_committed");
						textArea.setEditable(false);
					}
					
					textArea.setWrapText(true);
					textArea.setPrefWidth(axilla_listView.getWidth() * 0.93);
					String[] temArr = textArea.getText().split("\\n");
					textArea.setPrefRowCount(temArr.length);
					
					EventHandler<KeyEvent> onEnter = new EventHandler<KeyEvent>() {
						@Override
						public void handle(KeyEvent event) {
							if (event.getCode() == KeyCode.ENTER) {
								// Here Enter is consumed before it is handled.
								event.consume();
								if (event.isShiftDown()) {
									textArea.appendText(System.lineSeparator());
								} else {
									focusedNode = "axilla";
									String text = textArea.getText();
									boolean okToInput=true;
									if (okToInput) {
										textArea.setText(text);
										arrayListAxillaItems.set(index,textArea.getText());
										textArea.setId("text_committed");
										textArea.setStyle("-fx-background-color: null;");
										textArea.setEditable(false);
										insertIdx = 0;
										editIdx = 1;
										if(is_unique()) {
											save_properties();
										}
									}
								}
							}
						}
					};
					// Same click handling as the breast list, but writing to the axilla lists.
					textArea.setOnMouseClicked(new EventHandler<MouseEvent>() {
			            @Override
						public void handle(MouseEvent mouseEvent) {
			               if(mouseEvent.getButton().equals(MouseButton.PRIMARY)){
			                axilla_listView.getSelectionModel().select(index);
			                focusedNode="axilla";
			                if (index != selectedIdx) {
				               	editIdx = 1;
				               	arrayListAxillaItems.set(index,axillaTextareaList.get(index).getText());
			                	insertIdx = 0;
								if(is_unique()) {
									save_properties();
								}
			                }
			                if(mouseEvent.getClickCount() == 2){
			                	if (insertMenu == Target.right) {
									setComment(textArea.getText(),Target.right,focusedNode);
			                	} else if (insertMenu == Target.left) {
									setComment(textArea.getText(),Target.left,focusedNode);
			                	} else {
									setComment(textArea.getText(),Target.right,focusedNode);
			                	}
			                }
			             }
						}
			        });
					HBox hbox = new HBox();
					hbox.getChildren().add(textArea);
					hbox.addEventFilter(KeyEvent.KEY_PRESSED, onEnter);
					hbox.setSpacing(10);
					hbox.setAlignment(Pos.CENTER_LEFT);
					setGraphic(hbox);
				}
			}
		});
	}
	
/**
 * Opens the dialog through a new controller loaded from FXML, not through this instance; only
 * stageOnChk on this instance decides whether it is shown.
 */
public void activateTemplate(Target window,Node focused, Pop3DSegReportController parentController3D) {
		
		try {
			log.trace("commentBtnAction start");
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/vw/EditComment.fxml"));
			Parent root1 = (Parent) fxmlLoader.load();
			CommentWriteControllerAbus cmntCon = fxmlLoader.getController();
			// Cell factories are installed on the new controller before setList fills its lists.
			cmntCon.afterInit();
			Scene sc =  new Scene(root1);
			sc.getStylesheets().add(getClass().getResource("/commentBox.css").toExternalForm());
			
			cmntCon.busOrAbus = BusOrAbus.abus;

			cmntCon.setList();
			// Gives the new controller the report controller so its double-click inserts reach
			// parentController3D.
			cmntCon.setParent(parentController3D);
			final Stage commentStage = new Stage();
			commentStage.initStyle(StageStyle.UNDECORATED);
			commentStage.setScene(sc);
			commentStage.setTitle("Comment Report");
			// Pregnant Icon
			URL url = getClass().getResource("/ico/Pregnant_Icon_64.png");
			if (url != null) {
					commentStage.getIcons().add(new Image(url.toExternalForm()));
			} else {
				log.warn("Icon resource not found: /ico/Pregnant_Icon_64.png");
			}
			
			// Closes the dialog whenever it loses focus; runLater defers the close until the
			// listener has returned.
			commentStage.focusedProperty().addListener((value, hidden, shown) -> {
				if (!commentStage.isFocused()) {
					Platform.runLater(() -> commentStage.close());
				}
			});

			// The stored position is "x,y", with "815,35" as the default.
			String g = Config.getInstance().getString("abus3d/position/commentdialogposition", "815,35");
			if (g != null) {
				String[] part = g.split(",");
				int x_pos = 0;
				int y_pos = 0;
				// Each coordinate falls back on its own: "abc,40" gives 815,40, and "900" gives
				// 900,35 because part[1] throws and is caught.
				try {
					x_pos = Integer.parseInt(part[0]);
				} catch(Exception ex) {
					x_pos = 815;
				}
				try {
					y_pos = Integer.parseInt(part[1]);
				} catch(Exception ex) {
					y_pos = 35;
				}
				boolean in = ScreenPositionUtil.decideInScreen(new Pt(x_pos,y_pos));
				// An off-screen point is not used; ScreenPositionUtil places the stage instead,
				// with PluginName.bus.
				if (!in) {
					ScreenPositionUtil.restoreScreenPosition(commentStage,null,true,ScreenPositionUtil.PluginName.bus);
				} else {
					commentStage.setX(x_pos);
					commentStage.setY(y_pos);
				}
			}

			// Both listeners store the full "x,y" pair on each move, so the next opening starts at
			// the last position.
			commentStage.xProperty().addListener((obs, oldVal, newVal) -> {
				commentWindowPoint(
						String.format("%d,%d", (int)commentStage.getX(), (int)commentStage.getY()),
						CommentWriteController.BusOrAbus.abus);
			});
			commentStage.yProperty().addListener((obs, oldVal, newVal) -> {
				commentWindowPoint(
						String.format("%d,%d", (int)commentStage.getX(), (int)commentStage.getY()),
						CommentWriteController.BusOrAbus.abus);
			});

			sc.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			    public void handle(final KeyEvent evt) {
			        if (evt.getCode().equals(KeyCode.ESCAPE)) {
			        	commentStage.close();
			        }
			    }
			});
			// Acts as a toggle: with stageOnChk 0 the dialog is shown and the counter becomes 1,
			// and the next call resets it to 0 without showing. Calls alternate between opening
			// and skipping, and a stage is built even on skipped calls.
			if(focused.isFocused()) {
				if(stageOnChk == 0) {
					cmntCon.setInsertText(window);
					commentStage.show();
					stageOnChk++;
				}else if(stageOnChk == 1) {
					stageOnChk = 0;
				}
				else {
					stageOnChk = 0;
				}
			}
			log.trace("commentBtnAction end");
		}catch (Exception ex) {
			log.trace("commentBtnAction error : "+ex.getMessage());
			ex.printStackTrace();
		}
	}
	
}
