package elbelor.util.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class JsonUtilTest {

	@Test
	void serverDatesBecomeLocalDisplayText() {
		TimeZone tz = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
			// "created" as the server stores it (UTC), shown in this machine's zone
			assertEquals("2024-03-05 10:02:03", JsonUtil.jsondatestr2str("2024-03-05T01:02:03.456Z"));
			assertEquals("2024-03-05 10:02:03", JsonUtil.jsondatestr2str("2024-03-05T10:02:03+09:00"));
			// no zone: kept as local time
			assertEquals("2024-03-05 10:15:30", JsonUtil.jsondatestr2str("2024-03-05T10:15:30"));
			// reportDate / studyDate already in display or DICOM form stay as they are
			assertEquals("2024-03-05 10:15", JsonUtil.jsondatestr2str("2024-03-05 10:15"));
			assertEquals("20240305", JsonUtil.jsondatestr2str("20240305"));
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	@Test
	void responseParsing() {
		assertNull(JsonUtil.str2json_element("{\"a\":"));
		JsonObject wrapped = JsonUtil.jse2json_array_or_object(JsonUtil.str2json_element("[1,2]"));
		assertEquals(2, ((JsonArray) wrapped.get(JsonUtil.WRAP_KEY)).size());
		JsonObject obj = JsonUtil.jse2json_array_or_object(JsonUtil.str2json_element("{\"status\":\"OK\"}"));
		assertEquals("OK", obj.get("status").getAsString());
	}
}
