package elbelor.login;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTaskTest {

	@BeforeAll
	static void startFx() throws Exception {
		try {
			CountDownLatch latch = new CountDownLatch(1);
			Platform.startup(latch::countDown);
			latch.await(10, TimeUnit.SECONDS);
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	static class Steps extends LoginTask {
		final List<Integer> ran = new ArrayList<>();
		int failAt = -1;

		boolean step(int n) {
			ran.add(n);
			if (n == failAt) strErrorReason = "step " + n + " failed";
			return n != failAt;
		}

		@Override protected boolean precheck_1_check_nouser() { return step(1); }
		@Override protected boolean precheck_3_checkServerAlive() { return step(3); }
		@Override protected boolean precheck_5_databaseModel() { return step(5); }
		@Override protected boolean precheck_7_getssh() { return step(7); }
		@Override protected boolean precheck_13_login() { return step(13); }
		@Override protected boolean precheck_35_dbconnection() { return step(35); }
		@Override protected boolean precheck_36_ivdbconnection() { return step(36); }
	}

	@Test
	void stepsRunInOrderAndStopAtTheFirstFailure() {
		Steps task = new Steps();
		task.failAt = 5;
		task.run();
		assertEquals(List.of(1, 3, 5), task.ran);
		assertEquals("step 5 failed", task.strErrorReason);

		// the popup runs the same task again on the next attempt
		task.ran.clear();
		task.failAt = -1;
		task.run();
		assertEquals(List.of(1, 3, 5, 7, 13, 35, 36), task.ran);
		assertEquals("", task.strErrorReason);
	}
}
