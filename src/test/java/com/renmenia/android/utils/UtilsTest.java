/*
 * Checks helpers whose outputs must agree with what other code computes. They cover password and
 * token hashes, the byte orders of device commands and readings, ID card validation, date and
 * number formats and version ordering. The last test checks that preference writes reach the file
 * on disk. The tests share no state, and only the last one uses the application object.
 */
package com.renmenia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.SharedPreferences;

import com.renmenia.android.MyApplication;
import com.renmenia.android.bluetooth.SerialportOperation;
import com.renmenia.android.mode.data.DetectData;

/** The rules the server and the thermometers rely on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void passwordHashAndLoginToken() {
		// Lower-case, zero-padded, 32-character hex is the expected form.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Kit.md5(""));
		// registration stores md5(pw + salt); reset and login must derive from the same form
		assertEquals(Kit.md5("abc123" + "SALT_PLACEHOLDER"), Kit.packPassword("abc123"));
		// The login token is the md5 of the packed password followed by the timestamp string, so
		// each timestamp yields a different token.
		assertEquals(Kit.md5(Kit.packPassword("abc123") + "1700000000000"), Kit.getHttpToken("abc123", "1700000000000"));
		assertNotEquals(Kit.getHttpToken("abc123", "1"), Kit.getHttpToken("abc123", "2"));
	}

	@Test
	public void deviceByteOrder() {
		// history start index goes out low byte first in bytes 9-10
		byte[] cmd = SerialportOperation.getHistoryData((short) 0x0102);
		assertEquals(0x02, cmd[9]);
		assertEquals(0x01, cmd[10]);
		// the clock written with intToByteArray reads back as the same time in a reading
		int sec = Kit.getSecondWithBaseTime(0);
		byte[] t = Kit.intToByteArray(sec);
		DetectData d = new DetectData(new byte[] { t[0], t[1], t[2], t[3], 0x10, 0x27, 0, (byte) 0x80 });
		assertTrue(Math.abs(d.getTime() - System.currentTimeMillis()) < 2000);
		// Low byte first: 0x2C + 0x01 × 256 = 44 + 256 = 300.
		assertEquals(300, Kit.bytes2Int(new byte[] { 0x2C, 0x01 }));
		// The four 0xFF bytes come first and land in the low 32 bits; the mask keeps the check off
		// the upper bits.
		assertEquals(0xFFFFFFFFL, Kit.bytes2long(new byte[] { -1, -1, -1, -1, 0, 0, 0, 0, 1, 2 }) & 0xFFFFFFFFL);
		// Conversion works the other way round: high byte first, 0x12 then 0x34.
		assertEquals(0x1234, Conversion.buildUint16((byte) 0x12, (byte) 0x34));
		assertEquals(0x12, Conversion.hiUint16((short) 0x1234));
		assertEquals(0x34, Conversion.loUint16((short) 0x1234));
	}

	@Test
	public void idCardCheck() {
		// The check character X is accepted in either case.
		assertTrue(Kit.isIdCard("11010519491231002X"));
		assertTrue(Kit.isIdCard("11010519491231002x"));
		// The 17th digit, 2, is even, which marks a woman.
		assertTrue(Kit.isFemale("11010519491231002X"));
		assertFalse(Kit.isIdCard("110105194912310021")); // check digit
		assertFalse(Kit.isIdCard("11010519491331002X")); // month 13
		assertFalse(Kit.isIdCard("110105491231002")); // 15 digits
		assertFalse(Kit.isIdCard(""));
	}

	@Test
	public void dateAndNumberFormats() throws Exception {
		Calendar c = Calendar.getInstance();
		c.clear();
		// clear() zeroes the time fields, so getTime() is midnight and equals the parsed date
		// below.
		c.set(2015, Calendar.JUNE, 5);
		assertEquals("20150605", TimeUtil.getDateStringByYMD(c.getTime()));
		assertEquals("2015年06月05日", TimeUtil.getDateStringByCNYMD(c.getTime()));
		// Parsing accepts an unpadded month and day.
		assertEquals(c.getTime(), TimeUtil.getDateByCNYMD("2015年6月5日"));
		// Rounds to two places: 36.565 gives 36.57, compared with no tolerance.
		assertEquals(36.57, Kit.formatDouble(36.565, "#.00"), 0);
		// The string form keeps the trailing zero, so 36.4951 gives "36.50"; the text "null" gives
		// an empty string.
		assertEquals("36.50", Kit.formatDouble("36.4951", "#.00"));
		assertEquals("", Kit.formatDouble("null", "#.00"));
	}

	@Test
	public void versionComparison() {
		// Segments compare as numbers, so 10 beats 9; a missing segment counts as 0 and a leading
		// V is ignored.
		assertTrue(Kit.compareVersion("1.10", "1.9") > 0);
		assertTrue(Kit.compareVersion("1.2", "1.2.1") < 0);
		assertEquals(0, Kit.compareVersion("V1.2", "1.2.0"));
		// An empty version sorts below 0.1, and 2.0 sorts above null.
		assertTrue(Kit.compareVersion("", "0.1") < 0);
		assertTrue(Kit.compareVersion("2.0", null) > 0);
	}

	@Test
	public void preferencesSurviveRestart() throws Exception {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.setLeftBlockCount(42);
		app.setSamplingMode(Settings.SamplingMode_Pelmatic);
		assertEquals(42, app.getLeftBlockCount());
		// a new process reads the file on disk
		Constructor<?> c = Class.forName("android.app.SharedPreferencesImpl").getDeclaredConstructor(File.class, int.class);
		c.setAccessible(true);
		SharedPreferences fresh = (SharedPreferences) c.newInstance(new File(app.getDataDir(), "shared_prefs/setting.xml"), 0);
		assertEquals(42, fresh.getInt("LeftBlockCount", 0));
		// The sampling mode is stored as an int.
		assertEquals(Settings.SamplingMode_Pelmatic.intValue(), fresh.getInt("SamplingMode", -1));
	}
}
