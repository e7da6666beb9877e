package elbelor.login;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.mod.UserModel;

class DBH2ModelTest {
	@TempDir
	Path dir;

	@BeforeAll
	static void configHome() {
		// Config keeps its config.json in the working folder; keep it inside target/
		File home = new File("target/test-home");
		home.mkdirs();
		System.setProperty("user.dir", home.getAbsolutePath());
		Config.getInstance().setString(Global.AES_IV_KEY, "unit-test-key-01");
	}

	@Test
	void addCheckLoginChangeAndDelete() throws Exception {
		DBH2Model db = new DBH2Model(dir.toString(), "users");
		assertEquals(0, db.checkUserCount());

		assertTrue(db.addUser("kim", "Secret1!", "Kim", "radiology", UserModel.Role.admin, 0));
		assertEquals(1, db.checkUserCount());

		UserModel user = db.checkLogin("kim", "Secret1!");
		assertNotNull(user);
		assertEquals(UserModel.Role.admin, user.getRole());
		assertEquals("radiology", user.getGroup());
		assertNull(db.checkLogin("kim", "secret1!"));
		assertNull(db.checkLogin("lee", "Secret1!"));

		// the password is not stored in plain
		try (Connection con = DriverManager.getConnection("jdbc:h2:" + dir.resolve("users"), "", "");
			 ResultSet rs = con.createStatement().executeQuery("SELECT PW FROM USERS")) {
			assertTrue(rs.next());
			assertNotEquals("Secret1!", rs.getString(1));
			assertEquals("Secret1!", DBH2Model.decryptPassword(rs.getString(1)));
		}

		user.setPw("Changed2@");
		assertTrue(db.changeUser(user));
		assertNull(db.checkLogin("kim", "Secret1!"));
		assertNotNull(db.checkLogin("kim", "Changed2@"));

		assertTrue(db.deleteUser(user));
		assertEquals(0, db.checkUserCount());
		assertNull(db.checkLogin("kim", "Changed2@"));
		assertTrue(db.getUsers().isEmpty());
	}
}
