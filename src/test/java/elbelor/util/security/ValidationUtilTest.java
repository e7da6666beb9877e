package elbelor.util.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.AbstractMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;

class ValidationUtilTest {

	@BeforeAll
	static void configHome() {
		// Config keeps its config.json in the working folder; keep it inside target/
		File home = new File("target/test-home");
		home.mkdirs();
		System.setProperty("user.dir", home.getAbsolutePath());
	}

	@Test
	void passwordNeedsTheConfiguredRegulations() {
		Config.getInstance().setString("common/passwordRegex", "lengthOver8,upperAndLower,number,specialSymbol");

		assertTrue(ValidationUtil.validatePassword("Abcdef1!").getKey());

		AbstractMap.SimpleEntry<Boolean, String> r = ValidationUtil.validatePassword("abcdefg#");
		assertFalse(r.getKey());
		// '#' is not one of the accepted symbols; the length rule passes
		assertEquals("At least 1 upper and lower case letter must be contained.\n"
				+ "Number must be contained.\n"
				+ "Special symbol must be contained.\n", r.getValue());

		Config.getInstance().setString("common/passwordRegex", "number");
		assertTrue(ValidationUtil.validatePassword("1").getKey());
		Config.getInstance().setString("common/passwordRegex", "lengthOver8,upperAndLower,number,specialSymbol");
	}
}
