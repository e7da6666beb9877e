/*
 * Stores local users in one USERS table of an H2 file. Every public instance method opens its own
 * connection through connect(), which creates the table when it is missing, and closes it on
 * return. Passwords are encoded with Global's configured key on write and decoded in toUser on
 * read, so a row written under one key fails to decode under another. The instance methods log
 * failures at trace level and return -1, false, null or an empty list instead of throwing.
 */
package elbelor.login;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elbelor.cmn.Global;
import elbelor.etc.AES128Util;
import elbelor.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local user store (H2) for the no-server mode. Passwords are kept AES encoded with the
 * application key; the UserModels handed out carry the plain password.
 */
public class DBH2Model {
	protected static Logger log = LoggerFactory.getLogger(DBH2Model.class);

	private static final String DEFAULT_NAME = "localuser";

	private final String url;

	/**
	 * @param strDir folder of the database file; blank means the working folder, where config.json lives
	 * @param strName database name (file name without ".mv.db"); blank means "localuser"
	 */
	public DBH2Model(String strDir, String strName) {
		String dir = (strDir == null || strDir.isBlank()) ? System.getProperty("user.dir") : strDir;
		String name = (strName == null || strName.isBlank()) ? DEFAULT_NAME : strName;
		// Paths.get with toAbsolutePath fixes the location now: dir "db" and name "users" become
		// jdbc:h2: followed by the working folder's path plus /db/users.
		this.url = "jdbc:h2:" + Paths.get(dir, name).toAbsolutePath();
	}

	/**
	 * Decodes a password encoded with the application key.
	 */
	public static String decryptPassword(String pw) throws Exception {
		AES128Util cryptUtil = new AES128Util(Global.getInstance().getAesIvKey());
		return cryptUtil.aesDecode(pw);
	}

	private static String encryptPassword(String pw) throws Exception {
		AES128Util cryptUtil = new AES128Util(Global.getInstance().getAesIvKey());
		return cryptUtil.aesEncode(pw);
	}

	/**
	 * The table is created on every connect, so a new database file needs no setup. When that
	 * fails, the connection is closed here, because the caller never gets it to close.
	 */
	private Connection connect() throws SQLException {
		Connection con = DriverManager.getConnection(url, "", "");
		try (Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS USERS ("
					+ "ID VARCHAR(255) PRIMARY KEY, PW VARCHAR(1024), NAME VARCHAR(255), GRP VARCHAR(255), "
					+ "ROLE VARCHAR(32), PW_EXPIRATION INT, DNS VARCHAR(4096))");
		} catch (SQLException e) {
			try {
				con.close();
			} catch (SQLException ce) {
				e.addSuppressed(ce);
			}
			throw e;
		}
		return con;
	}

	public int checkUserCount() {
		try (Connection con = connect();
			 Statement st = con.createStatement();
			 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM USERS")) {
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			log.trace("checkUserCount failed", e);
			// -1 tells a failed query apart from the 0 of an empty table.
			return -1;
		}
	}

	public boolean addUser(String id, String pw, String name, String group, UserModel.Role role, int pwExpiration) {
		try (Connection con = connect();
			 PreparedStatement ps = con.prepareStatement(
					 "INSERT INTO USERS (ID, PW, NAME, GRP, ROLE, PW_EXPIRATION, DNS) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			ps.setString(1, id);
			// With no configured key the encode throws, so no row is written and the result is
			// false.
			ps.setString(2, encryptPassword(pw));
			ps.setString(3, name);
			ps.setString(4, group);
			ps.setString(5, role == null ? null : role.name());
			ps.setInt(6, pwExpiration);
			ps.setString(7, "");
			// A second user with an existing ID breaks the primary key, so the insert throws and
			// the result is false.
			return ps.executeUpdate() == 1;
		} catch (Exception e) {
			log.trace("addUser({}) failed", id, e);
			return false;
		}
	}

	/**
	 * @return the user when id and password match, otherwise null
	 */
	public UserModel checkLogin(String id, String pw) {
		try (Connection con = connect();
			 PreparedStatement ps = con.prepareStatement("SELECT * FROM USERS WHERE ID = ?")) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return null;
				UserModel user = toUser(rs);
				// Plain passwords are compared after toUser decodes the stored one; a null pw
				// never matches.
				if (pw == null || !pw.equals(user.getPw())) return null;
				return user;
			}
		} catch (Exception e) {
			log.trace("checkLogin({}) failed", id, e);
			return null;
		}
	}

	public boolean deleteUser(UserModel user) {
		try (Connection con = connect();
			 PreparedStatement ps = con.prepareStatement("DELETE FROM USERS WHERE ID = ?")) {
			ps.setString(1, user.getId());
			// An ID with no row deletes nothing and gives false.
			return ps.executeUpdate() > 0;
		} catch (Exception e) {
			log.trace("deleteUser failed", e);
			return false;
		}
	}

	/**
	 * Writes the user, adding it when its id is not stored yet.
	 */
	public boolean changeUser(UserModel user) {
		try (Connection con = connect();
			 PreparedStatement ps = con.prepareStatement(
					 "MERGE INTO USERS (ID, PW, NAME, GRP, ROLE, PW_EXPIRATION, DNS) KEY (ID) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			ps.setString(1, user.getId());
			ps.setString(2, encryptPassword(user.getPw()));
			ps.setString(3, user.getName());
			ps.setString(4, user.getGroup());
			ps.setString(5, user.getRole() == null ? null : user.getRole().name());
			ps.setInt(6, user.get_pw_expiration());
			// A null DN map is stored as an empty string rather than passed to dns2str.
			ps.setString(7, user.getCertDNs() == null ? "" : UserModel.dns2str(user));
			return ps.executeUpdate() == 1;
		} catch (Exception e) {
			log.trace("changeUser failed", e);
			return false;
		}
	}

	public List<UserModel> getUsers() {
		List<UserModel> users = new ArrayList<>();
		try (Connection con = connect();
			 Statement st = con.createStatement();
			 ResultSet rs = st.executeQuery("SELECT * FROM USERS ORDER BY ID")) {
			while (rs.next()) {
				users.add(toUser(rs));
			}
		} catch (Exception e) {
			// A failure partway, such as one row whose password won't decode, returns the rows
			// read so far.
			log.trace("getUsers failed", e);
		}
		return users;
	}

	private static UserModel toUser(ResultSet rs) throws Exception {
		Map<String, String> dns = UserModel.str2dns(rs.getString("DNS"));
		// A null from str2dns becomes an empty map, so users built here always have a DN map.
		if (dns == null) dns = new HashMap<>();
		return new UserModel("", rs.getString("ID"), decryptPassword(rs.getString("PW")), rs.getString("ROLE"),
				rs.getString("NAME"), rs.getString("GRP"), dns, rs.getInt("PW_EXPIRATION"));
	}
}
