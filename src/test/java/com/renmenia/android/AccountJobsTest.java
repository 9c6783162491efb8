package com.renmenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renmenia.android.host.AppHost;
import com.renmenia.android.host.FakeServer;
import com.renmenia.android.mode.activity.LoginActivity_;
import com.renmenia.android.utils.Kit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs through the app's screens against the server replacement: start, login, register, profile, password, settings, upgrade. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	static final String PHONE = "13800000001", PW = "abc123";
	FakeServer server;
	AppHost host;

	@Before
	public void setUp() throws Exception {
		server = new FakeServer();
		server.start();
		host = new AppHost();
		shadowOf(((android.bluetooth.BluetoothManager) host.app.getSystemService("bluetooth")).getAdapter()).setEnabled(false);System.err.println("BTDBG "+BluetoothAdapter.getDefaultAdapter().isEnabled()+" "+(BluetoothAdapter.getDefaultAdapter()==((android.bluetooth.BluetoothManager) host.app.getSystemService("bluetooth")).getAdapter())); // no device scan: these jobs need none
		host.app.getSharedPreferences("setting", 0).edit().putBoolean("isGuide", true).putBoolean("IsGuided_DeviceConnect", true).commit();
	}

	@After
	public void tearDown() {
		server.stop();
		MyConstants.isDebugMode = false;
	}

	void saveAccount(String phone, String pw) {
		host.app.getSharedPreferences("setting", 0).edit().putString("account_num", phone).putString("account_pass", pw).commit();
	}

	void type(int id, String text) {
		((TextView) host.top().findViewById(id)).setText(text);
	}

	void tap(int id) {
		host.click(id);
		host.run(1500);
	}

	String name() {
		Activity a = host.top();
		return a == null ? null : a.getClass().getSimpleName();
	}

	String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.tvHintMessage)).getText().toString() : null;
	}

	void tapDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	void login(String phone, String pw) {
		type(R.id.etPhoneNum, phone);
		type(R.id.etPassWord, pw);
		tap(R.id.btnLogin);
	}

	/** J1: a saved account logs in on the splash and lands on the main screen; a stale saved password lands on Login. */
	@Test
	public void startAutoLogin() {
		server.addUser(PHONE, Kit.packPassword(PW));
		saveAccount(PHONE, PW);
		host.launch(4000);
		assertEquals("MainActivity_", name());
		assertEquals(1, server.sessions(PHONE));
		assertTrue(MyConstants.BASE_URL.startsWith(server.origin()));
	}

	@Test
	public void startWithStalePasswordShowsLogin() {
		server.addUser(PHONE, Kit.packPassword(PW));
		saveAccount(PHONE, "old1234");
		host.launch(4000);
		assertEquals("LoginActivity_", name());
		assertEquals(0, server.sessions(PHONE));
	}

	/** J3: log in with phone and password; a wrong password shows the server's refusal and clears the field. */
	@Test
	public void logIn() {
		server.addUser(PHONE, Kit.packPassword(PW));
		host.launch(4000);
		login(PHONE, "wrong12");
		assertEquals("LoginActivity_", name());
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) host.top().findViewById(R.id.etPassWord)).getText().toString());
		login(PHONE, PW);
		assertEquals("MainActivity_", name());
		assertEquals(1, server.sessions(PHONE));
		assertEquals(PHONE, host.app.getSharedPreferences("setting", 0).getString("account_num", ""));
	}

	/** J4: get the SMS code and register; passwords that differ are refused on the screen. */
	@Test
	public void register() {
		host.launch(4000);
		fillRegistration(PHONE, "newpw1");
		type(R.id.etConfirmPass, "newpw2");
		tap(R.id.btnNextStep);
		assertEquals("您输入的密码不一致", ShadowToast.getTextOfLatestToast());
		assertNull(server.user(PHONE));
		type(R.id.etConfirmPass, "newpw1");
		tap(R.id.btnNextStep);
		assertEquals("PerfectInfoActivity_", name());
		assertEquals(Kit.packPassword("newpw1"), server.user(PHONE).get("encryptedPassword").getAsString());
		assertEquals("C001", server.user(PHONE).get("userMemberCard").getAsString());
	}

	void fillRegistration(String phone, String pw) {
		tap(R.id.btnRegister);
		type(R.id.etPhoneNum, phone);
		tap(R.id.btnGetVerifyCode);
		assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
		type(R.id.etVerifyCode, server.lastCode(phone));
		type(R.id.etCardNumber, "C001");
		type(R.id.etCheckCode, "K001");
		type(R.id.etPassWord, pw);
		type(R.id.etConfirmPass, pw);
	}

	/** J5: after registering, the profile is completed; an ID number that fails its check is cleared with a notice. */
	@Test
	public void completeProfile() {
		host.launch(4000);
		fillRegistration(PHONE, PW);
		tap(R.id.btnNextStep);
		type(R.id.etNameValue, "王芳");
		type(R.id.etIdCardValue, "110105194912310021");
		assertEquals("身份证格式有误", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) host.top().findViewById(R.id.etIdCardValue)).getText().toString());
		type(R.id.etIdCardValue, "11010519491231002X");
		type(R.id.etAddressValue, "北京市朝阳区");
		tap(R.id.btnConfirm);
		assertEquals("LoginActivity_", name());
		JsonObject u = server.user(PHONE);
		assertEquals("王芳", u.get("userRealname").getAsString());
		assertEquals("1", u.get("userSex").getAsString());
		assertEquals(new java.util.GregorianCalendar(1949, 11, 31).getTimeInMillis(), u.get("birthday").getAsLong());
		assertEquals(28, u.get("mensesPeriod").getAsInt());
		assertEquals(Kit.packPassword(PW), u.get("encryptedPassword").getAsString());
	}

	/** J6: reset a forgotten password with the SMS code, then log in with the new one; a wrong code is refused. */
	@Test
	public void resetForgottenPassword() {
		server.addUser(PHONE, Kit.packPassword(PW));
		host.launch(4000);
		tap(R.id.btnForgetPass);
		type(R.id.etPhoneNum, PHONE);
		tap(R.id.btnGetVerifyCode);
		assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
		String code = server.lastCode(PHONE);
		type(R.id.etVerifyCode, code.startsWith("1") ? "2" + code.substring(1) : "1" + code.substring(1));
		tap(R.id.btnNextStep);
		assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
		assertEquals("ForgetPassActivity_", name());
		type(R.id.etVerifyCode, code);
		tap(R.id.btnNextStep);
		type(R.id.etNewPass, "fresh99");
		type(R.id.etConfirmNewPass, "fresh99");
		tap(R.id.btnConfirm);
		assertEquals("修改密码完成", ShadowToast.getTextOfLatestToast());
		assertEquals("LoginActivity_", name());
		login(PHONE, "fresh99");
		assertEquals("MainActivity_", name());
	}

	/** J7: the hidden switch on the login logo: a wrong code is refused, 666666 turns test mode on and keeps it. */
	@Test
	public void testModeSwitch() {
		host.launch(4000);
		switchMode("123456");
		assertEquals("授权码错误！", ShadowToast.getTextOfLatestToast());
		assertFalse(MyConstants.isDebugMode);
		switchMode("666666");
		assertEquals("已切换为测试", ShadowToast.getTextOfLatestToast());
		assertTrue(MyConstants.isDebugMode);
		assertTrue(host.app.getSharedPreferences("setting", 0).getBoolean("IsTestMode", false));
	}

	void switchMode(String code) {
		host.top().findViewById(R.id.ivLogo).performLongClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.etPassword)).setText(code);
		d.findViewById(R.id.btnConfirm).performClick();
		host.run(200);
	}

	/** J18: change the password from the personal tab, then log in with the new one; a wrong old password is refused. */
	@Test
	public void changePassword() {
		server.addUser(PHONE, Kit.packPassword(PW));
		saveAccount(PHONE, PW);
		host.launch(4000);
		Activity main = host.top();
		tap(R.id.tvPersonal);
		tap(R.id.rlModifyPassInfo);
		type(R.id.etOldPass, "nope123");
		type(R.id.etNewPass, "second2");
		type(R.id.etConfirmNewPass, "second2");
		tap(R.id.btnModifyPass);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(Kit.packPassword(PW), server.user(PHONE).get("encryptedPassword").getAsString());
		type(R.id.etOldPass, PW);
		tap(R.id.btnModifyPass);
		assertEquals("LoginActivity_", name());
		assertTrue(main.isFinishing() || main.isDestroyed());
		login(PHONE, "second2");
		assertEquals("MainActivity_", name());
	}

	/** J19: settings: the version check says up to date; log out after one cancelled confirm ends the session and closes the main screen. */
	@Test
	public void settingsVersionAndLogout() {
		server.addUser(PHONE, Kit.packPassword(PW));
		saveAccount(PHONE, PW);
		host.launch(4000);
		Activity main = host.top();
		tap(R.id.tvPersonal);
		tap(R.id.rlSettingInfo);
		tap(R.id.rlCurrentVersion);
		assertEquals("已是最新版本", dialogText());
		tapDialog(R.id.btnConfirm);
		tap(R.id.btnLoginOut);
		assertEquals("确定退出登录吗？", dialogText());
		tapDialog(R.id.btnCancel);
		host.run(500);
		assertEquals("SettingActivity_", name());
		tap(R.id.btnLoginOut);
		tapDialog(R.id.btnConfirm);
		host.run(1500);
		assertEquals("LoginActivity_", name());
		assertTrue(main.isFinishing() || main.isDestroyed());
		assertEquals(0, server.sessions(PHONE));
	}

	/** J20: an optional upgrade can be put off on the splash; a forced one at login blocks it and opens the download. */
	@Test
	public void upgradePrompt() {
		server.addUser(PHONE, Kit.packPassword(PW));
		server.setAppVersion("1.1.0", "1.0.0", "http://127.0.0.1/a.apk");
		host.launch(4000);
		assertEquals("发现新版本，是否升级？", dialogText());
		tapDialog(R.id.btnCancel);
		host.run(3000);
		assertEquals("LoginActivity_", name());
		server.setAppVersion("2.0.0", "2.0.0", "http://127.0.0.1/b.apk");
		login(PHONE, PW);
		assertEquals("发现新版本，需升级后才能使用", dialogText());
		tapDialog(R.id.btnConfirm);
		Intent view = shadowOf(host.top()).peekNextStartedActivityForResult().intent;
		assertEquals("http://127.0.0.1/b.apk", view.getDataString());
		assertEquals(0, server.sessions(PHONE));
	}
}
