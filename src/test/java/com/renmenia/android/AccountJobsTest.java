package com.renmenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renmenia.android.host.AppHost;
import com.renmenia.android.host.FakeServer;
import com.renmenia.android.utils.Kit;

import java.util.GregorianCalendar;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs through the app's screens against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	static final String PHONE = "13800000001", PW = "abc123";
	FakeServer server;
	AppHost host;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = new FakeServer();
		server.start();
		host = new AppHost();
		prefs = host.app.getSharedPreferences("setting", 0);
		prefs.edit().putBoolean("isGuide", true).putBoolean("IsGuided_DeviceConnect", true).commit();
	}

	@After
	public void tearDown() {
		server.stop();
		MyConstants.isDebugMode = false;
	}

	/** Runs the app until what() shows the expected value (the app's HTTP calls take real time), then asserts it. */
	void await(Object expected, Supplier<Object> what) {
		for (int i = 0; i < 300 && !expected.equals(what.get()); i++) {
			host.run(50);
		}
		assertEquals(host.screen(), expected, what.get());
	}

	String screen() {
		Activity a = host.top();
		return a == null ? null : a.getClass().getSimpleName();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.tvHintMessage)).getText().toString() : null;
	}

	static boolean logged(String text) {
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
	}

	void tapDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		host.run(100);
	}

	void type(int id, String text) {
		((TextView) host.top().findViewById(id)).setText(text);
	}

	String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	void login(String phone, String pw) {
		type(R.id.etPhoneNum, phone);
		type(R.id.etPassWord, pw);
		host.click(R.id.btnLogin);
	}

	/** The user logs in on the splash with a saved account; on this phone's first run the device guide opens, and is left. */
	Activity openMainFirstRun() {
		server.addUser(PHONE, Kit.packPassword(PW));
		prefs.edit().putString("account_num", PHONE).putString("account_pass", Kit.packPassword(PW)).putBoolean("IsGuided_DeviceConnect", false).commit();
		host.launch(0);
		await("GuideDeviceConnectActivity_", this::screen);
		host.click(R.id.title_left);
		await("MainActivity_", this::screen);
		return host.top();
	}

	/** Server config, version check and auto-login with the saved account land on the main screen; a stale saved password lands on Login, which refills no password. */
	@Test
	public void startLogsInWithSavedAccount() {
		server.addUser(PHONE, Kit.packPassword(PW));
		prefs.edit().putString("account_num", PHONE).putString("account_pass", Kit.packPassword("stale12")).commit();
		host.launch(0);
		await("LoginActivity_", this::screen);
		assertEquals(PHONE, text(R.id.etPhoneNum));
		assertEquals("", text(R.id.etPassWord));
		assertEquals(0, server.sessions(PHONE));
		prefs.edit().putString("account_pass", Kit.packPassword(PW)).commit();
		host.launch(0);
		await("MainActivity_", this::screen);
		assertEquals(1, server.sessions(PHONE));
		assertEquals(server.origin() + FakeServer.API, MyConstants.BASE_URL);
	}

	/** Log in; a wrong password shows the server's refusal and clears the field; the password is kept only as its hash. */
	@Test
	public void logIn() {
		server.addUser(PHONE, Kit.packPassword(PW));
		host.launch(0);
		await("LoginActivity_", this::screen);
		login(PHONE, "wrong12");
		await("密码错误", this::toast);
		assertEquals("", text(R.id.etPassWord));
		login(PHONE, PW);
		await("MainActivity_", this::screen);
		assertEquals(1, server.sessions(PHONE));
		assertEquals(Kit.packPassword(PW), prefs.getString("account_pass", ""));
	}

	void fillRegistration(String pw) {
		host.launch(0);
		await("LoginActivity_", this::screen);
		host.click(R.id.btnRegister);
		type(R.id.etPhoneNum, PHONE);
		host.click(R.id.btnGetVerifyCode);
		await("验证码已发送", this::toast);
		type(R.id.etVerifyCode, server.lastCode(PHONE));
		type(R.id.etCardNumber, "C001");
		type(R.id.etCheckCode, "K001");
		type(R.id.etPassWord, pw);
		type(R.id.etConfirmPass, pw);
	}

	/** Get the SMS code, then register; passwords that differ are refused on the screen. */
	@Test
	public void register() {
		fillRegistration("newpw1");
		type(R.id.etConfirmPass, "newpw2");
		host.click(R.id.btnNextStep);
		assertEquals("您输入的密码不一致", toast());
		assertNull(server.user(PHONE));
		type(R.id.etConfirmPass, "newpw1");
		host.click(R.id.btnNextStep);
		await("PerfectInfoActivity_", this::screen);
		assertEquals(Kit.packPassword("newpw1"), server.user(PHONE).get("encryptedPassword").getAsString());
		assertEquals("C001", server.user(PHONE).get("userMemberCard").getAsString());
	}

	/** Complete the profile after registering; an ID number failing its check is cleared with a notice; the request's log holds no password. */
	@Test
	public void completeProfile() {
		fillRegistration(PW);
		host.click(R.id.btnNextStep);
		await("PerfectInfoActivity_", this::screen);
		type(R.id.etNameValue, "王芳");
		type(R.id.etIdCardValue, "110105194912310021");
		assertEquals("身份证格式有误", toast());
		assertEquals("", text(R.id.etIdCardValue));
		type(R.id.etIdCardValue, "11010519491231002X");
		type(R.id.etAddressValue, "北京市朝阳区");
		ShadowLog.clear();
		host.click(R.id.btnConfirm);
		await("LoginActivity_", this::screen);
		assertFalse(logged(Kit.packPassword(PW)));
		JsonObject u = server.user(PHONE);
		assertEquals("王芳", u.get("userRealname").getAsString());
		assertEquals("11010519491231002X", u.get("idCard").getAsString());
		assertEquals("1", u.get("userSex").getAsString());
		assertEquals(new GregorianCalendar(1949, 11, 31).getTimeInMillis(), u.get("birthday").getAsLong());
		assertEquals(28, u.get("mensesPeriod").getAsInt());
		assertEquals(Kit.packPassword(PW), u.get("encryptedPassword").getAsString());
	}

	/** The profile confirmed after the app lost its cached user (a restarted process) leaves the screen standing. */
	@Test
	public void completeProfileWithoutCachedUser() {
		fillRegistration(PW);
		host.click(R.id.btnNextStep);
		await("PerfectInfoActivity_", this::screen);
		((MyApplication) host.app).userInfo = null;
		type(R.id.etNameValue, "王芳");
		type(R.id.etIdCardValue, "11010519491231002X");
		type(R.id.etAddressValue, "北京市朝阳区");
		host.click(R.id.btnConfirm);
		assertEquals("PerfectInfoActivity_", screen());
	}

	/** Reset a forgotten password with the SMS code and log in with the new one; a wrong code is refused. */
	@Test
	public void resetForgottenPassword() {
		server.addUser(PHONE, Kit.packPassword(PW));
		host.launch(0);
		await("LoginActivity_", this::screen);
		host.click(R.id.btnForgetPass);
		type(R.id.etPhoneNum, PHONE);
		host.click(R.id.btnGetVerifyCode);
		await("验证码已发送", this::toast);
		String code = server.lastCode(PHONE);
		type(R.id.etVerifyCode, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
		host.click(R.id.btnNextStep);
		await("验证码错误或已过期", this::toast);
		assertEquals("ForgetPassActivity_", screen());
		type(R.id.etVerifyCode, code);
		host.click(R.id.btnNextStep);
		await("ResetPassActivity_", this::screen);
		type(R.id.etNewPass, "fresh99");
		type(R.id.etConfirmNewPass, "fresh99");
		host.click(R.id.btnConfirm);
		await("LoginActivity_", this::screen);
		assertEquals("修改密码完成", toast());
		login(PHONE, "fresh99");
		await("MainActivity_", this::screen);
	}

	void switchMode(String code) {
		host.top().findViewById(R.id.ivLogo).performLongClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.etPassword)).setText(code);
		d.findViewById(R.id.btnConfirm).performClick();
		host.run(100);
	}

	/** The hidden switch on the login logo: a wrong code is refused; 666666 turns test mode on, kept in IsTestMode. */
	@Test
	public void testModeSwitch() {
		host.launch(0);
		await("LoginActivity_", this::screen);
		switchMode("123456");
		assertEquals("授权码错误！", toast());
		assertFalse(MyConstants.isDebugMode);
		switchMode("666666");
		assertEquals("已切换为测试", toast());
		assertTrue(MyConstants.isDebugMode);
		assertTrue(prefs.getBoolean("IsTestMode", false));
	}

	/** From the main screen: asks to change the password with a wrong old one, which the server refuses. */
	void changePasswordWithWrongOldOne() {
		host.click(R.id.tvPersonal);
		host.click(R.id.rlModifyPassInfo);
		type(R.id.etOldPass, "nope123");
		type(R.id.etNewPass, "second2");
		type(R.id.etConfirmNewPass, "second2");
		host.click(R.id.btnModifyPass);
		await("密码错误", this::toast);
	}

	/** Change the password from the personal tab, then log in with it; a wrong old password is refused. */
	@Test
	public void changePassword() {
		Activity main = openMainFirstRun();
		changePasswordWithWrongOldOne();
		assertEquals(Kit.packPassword(PW), server.user(PHONE).get("encryptedPassword").getAsString());
		type(R.id.etOldPass, PW);
		host.click(R.id.btnModifyPass);
		await("LoginActivity_", this::screen);
		assertTrue(main.isDestroyed());
		assertEquals(Kit.packPassword("second2"), server.user(PHONE).get("encryptedPassword").getAsString());
		login(PHONE, "second2");
		await("MainActivity_", this::screen);
	}

	/** A refused password change leaves the password the app holds as it was, so a profile save still goes through. */
	@Test
	public void refusedPasswordChangeKeepsProfileSaves() {
		openMainFirstRun();
		changePasswordWithWrongOldOne();
		host.click(R.id.title_left);
		host.click(R.id.rlPersonnalInfo);
		host.click(R.id.btnEt);
		type(R.id.addressEt, "上海市");
		host.click(R.id.btnEt);
		await("MainActivity_", this::screen);
		assertEquals("上海市", server.user(PHONE).get("address").getAsString());
	}

	/** Settings: the version check says up to date; log out (a cancelled confirm first) ends the session and closes the main screen. */
	@Test
	public void settingsVersionCheckAndLogout() {
		Activity main = openMainFirstRun();
		host.click(R.id.tvPersonal);
		host.click(R.id.rlSettingInfo);
		host.click(R.id.rlCurrentVersion);
		await("已是最新版本", this::dialog);
		tapDialog(R.id.btnConfirm);
		host.click(R.id.btnLoginOut);
		assertEquals("确定退出登录吗？", dialog());
		tapDialog(R.id.btnCancel);
		assertEquals("SettingActivity_", screen());
		host.click(R.id.btnLoginOut);
		tapDialog(R.id.btnConfirm);
		await("LoginActivity_", this::screen);
		assertTrue(main.isDestroyed());
		await(0, () -> server.sessions(PHONE));
	}

	/** An optional upgrade is put off on the splash; a forced one at login stops it and opens the download. */
	@Test
	public void upgradePrompt() {
		server.addUser(PHONE, Kit.packPassword(PW));
		server.setAppVersion("1.1.0", "1.0.0", "http://127.0.0.1/a.apk");
		host.launch(0);
		await("发现新版本，是否升级？", this::dialog);
		tapDialog(R.id.btnCancel);
		await("LoginActivity_", this::screen);
		server.setAppVersion("2.0.0", "2.0.0", "http://127.0.0.1/b.apk");
		login(PHONE, PW);
		await("发现新版本，需升级后才能使用", this::dialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		assertEquals("http://127.0.0.1/b.apk", shadowOf(host.top()).peekNextStartedActivityForResult().intent.getDataString());
		assertEquals(0, server.sessions(PHONE));
	}
}
