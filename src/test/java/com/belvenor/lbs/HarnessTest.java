package com.belvenor.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HarnessTest extends AppTest {
	@Test
	public void serverAnswers() throws Exception {
		assertTrue(Config.api_web_server, Config.api_web_server.endsWith(":" + server.port() + "/api"));
		assertEquals(1, api(null, null, "method", "login", "username", "13800000002", "password", com.belvenor.lbs.util.Utils.str2md5("sample2")).getInt("code"));
	}
}
