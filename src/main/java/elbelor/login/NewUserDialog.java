/*
 * Modal form that registers the first user. It collects an ID, a password entered twice, and an
 * optional name, group and role. The OK button starts disabled. Listeners on the ID and both
 * password fields rerun checkValid on every edit, enabling OK only when all rules pass. Both
 * password fields start with the same preset text, which skips the strength check. As a result,
 * typing any non-blank ID is enough to enable OK. showAndValidate shows the dialog and reports
 * whether OK closed it. The caller then reads the trimmed field values through the getters.
 */
package elbelor.login;

import java.util.AbstractMap;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import elbelor.fx.MyFxVisiblePasswordFieldSkin;
import elbelor.mod.UserModel;
import elbelor.util.security.ValidationUtil;

public class NewUserDialog extends Dialog<ButtonType>{
	private final TextField userId;
	private final PasswordField password;
	private final PasswordField confirmPassword;
	private final TextField userName;
	private final TextField groupName;
	private final ComboBox<UserModel.Role> cbRole;

	private final Label errorLabel;

	/**
	 * The custom OK button type; showAndValidate compares the result against this exact instance.
	 */
	private final ButtonType loginButtonType;

	public NewUserDialog() {
        setTitle("New User Registration Dialog");
        setHeaderText("There are no users. \nCreate a new user. \nPlease enter your credentials.");

        // OK_DONE gives the button the platform's default placement and behaviour for confirming.
        loginButtonType=new ButtonType("OK",ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(loginButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        userId = new TextField();
        userId.setPromptText("New User ID");

        password = new PasswordField();
        ((PasswordField)password).setSkin(new MyFxVisiblePasswordFieldSkin((PasswordField)password, false));
        password.setPromptText("Password");
        // The same preset text in both fields means they match initially, and checkValid treats
        // this exact text as exempt from the strength rules.
        password.setText("DEFAULT_PASSWORD_PLACEHOLDER");

        confirmPassword = new PasswordField();
        ((PasswordField)confirmPassword).setSkin(new MyFxVisiblePasswordFieldSkin((PasswordField)confirmPassword, false));
        confirmPassword.setPromptText("Confirm Password");
        confirmPassword.setText("DEFAULT_PASSWORD_PLACEHOLDER");

        var separator = new Separator();
        separator.setPadding(new Insets(0,60,0,60));

        userName = new TextField();
        userName.setPromptText("User Name");

        groupName = new TextField();
        groupName.setPromptText("Group Name");

        cbRole = new ComboBox<UserModel.Role>();
        cbRole.getItems().addAll(UserModel.Role.values());
        // Preselects doctor, so the role is non-null unless the user changes the selection.
        cbRole.getSelectionModel().select(UserModel.Role.doctor);

        errorLabel=new Label();
        errorLabel.setWrapText(true);
        errorLabel.setMaxWidth(Double.MAX_VALUE);
        errorLabel.setPrefHeight(50);
        errorLabel.setMaxHeight(Double.MAX_VALUE);
        errorLabel.setPadding(new Insets(5));
        errorLabel.setStyle("-fx-text-fill: #5d0f02;");

        grid.add(new Label("* New User ID:"), 0, 0);
        grid.add(userId, 1, 0);
        grid.add(new Label("* Password:"), 0, 1);
        grid.add(password, 1, 1);
        grid.add(new Label("* Confirm Password:"), 0, 2);
        grid.add(confirmPassword, 1, 2);
        // The error label spans both columns of row 3, so long messages wrap across the full
        // width.
        grid.add(errorLabel, 0, 3, 2, 1);
        grid.add(separator, 0, 4, 2, 1);
        grid.add(new Label("Name:"), 0, 5);
        grid.add(userName, 1, 5);
        grid.add(new Label("Group:"), 0, 6);
        grid.add(groupName, 1, 6);
        grid.add(new Label("Role:"), 0, 7);
        grid.add(cbRole, 1, 7);

        getDialogPane().setContent(grid);
        GridPane.setHgrow(userId,Priority.ALWAYS);
        GridPane.setHgrow(password,Priority.ALWAYS);
        GridPane.setHgrow(confirmPassword,Priority.ALWAYS);
        GridPane.setHgrow(errorLabel,Priority.ALWAYS);
        GridPane.setHgrow(separator,Priority.ALWAYS);
        GridPane.setHgrow(userName,Priority.ALWAYS);
        GridPane.setHgrow(groupName,Priority.ALWAYS);
        GridPane.setHgrow(cbRole,Priority.ALWAYS);

        Node loginButton = getDialogPane().lookupButton(loginButtonType);
        // Disabled until checkValid first runs, which happens only after one of the three watched
        // fields changes.
        loginButton.setDisable(true);

        // Name, group and role are not watched and never block OK.
        userId.textProperty().addListener((observable, oldValue, newValue) -> checkValid());
        password.textProperty().addListener((observable, oldValue, newValue) -> checkValid());
        confirmPassword.textProperty().addListener((observable, oldValue, newValue) -> checkValid());

        // Deferred so the focus request runs after the dialog has been laid out and shown.
        Platform.runLater(()->userId.requestFocus());
	}

	public String getUserID() { return userId.getText().trim(); }
	/**
	 * Trimmed here and in the match check, but the strength check tests the untrimmed text.
	 */
	public String getUserPassword() { return password.getText().trim(); }
	public String getUserName() { return userName.getText().trim(); }
	public String getUserGroup() { return groupName.getText().trim(); }
	public UserModel.Role getUserRole() {
		return cbRole.getValue();
	}

	/**
	 * Clears the error and enables OK first; then the first failing rule sets its message,
	 * disables OK again and stops. For example, a blank ID reports only "enter your ID", even when
	 * the passwords also differ.
	 */
	private void checkValid() {
		Node loginButton = getDialogPane().lookupButton(loginButtonType);
		errorLabel.setText("");
		loginButton.setDisable(false);

		// isBlank treats a whitespace-only ID as empty.
		if(userId.getText().isBlank()) {
			errorLabel.setText("enter your ID");
			loginButton.setDisable(true);
			return;
		}
		if(password.getText().isBlank()) {
			errorLabel.setText("enter your Password");
			loginButton.setDisable(true);
			return;
		}

		// the prefilled default password skips the strength validation
		if(!password.getText().equals("DEFAULT_PASSWORD_PLACEHOLDER")) {
			// The key is the pass or fail result and the value is the explanation appended to the
			// error text.
			AbstractMap.SimpleEntry<Boolean,String> passwordValidationResult = ValidationUtil.validatePassword(password.getText());
			if(passwordValidationResult.getKey() == false) {
				errorLabel.setText("Password validation failed. \n" + passwordValidationResult.getValue());
				loginButton.setDisable(true);
				return;
			}
		}

		// Compared after trimming, so "abc " and "abc" count as matching.
		if (!password.getText().trim().equals(confirmPassword.getText().trim()) ) {
			errorLabel.setText("password does not match");
			loginButton.setDisable(true);
			return;
		}
	}

	public boolean showAndValidate() {
		// showAndWait blocks until the dialog closes and has to be called on the JavaFX
		// application thread.
		var result=showAndWait();
		if(result.isPresent()) {
			// Only the OK instance counts; Cancel, or closing the window, returns false.
			return  result.get()==loginButtonType ;
		} else {
			return false;
		}
	}
}
