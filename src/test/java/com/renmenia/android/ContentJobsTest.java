/*
 * Robolectric tests that drive the logged-in app through its history, messages, profile, help,
 * feedback and about screens against a FakeServer, checking what the screens show, which URLs the
 * WebViews load and what the server stored. Before each test, logIn starts the server with one
 * user, saves that account's credentials and launches the app, which must reach MainActivity. The
 * helpers at the end read views of the top activity or of the latest popup, read WebView URLs and
 * the pages served, and produce touch strokes and date picks.
 */
package com.renmenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.renmenia.android.host.AppHost;
import com.renmenia.android.host.FakeServer;
import com.renmenia.android.mode.activity.ModifyPersonInfoActivity_;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.SettingShareData;
import com.renmenia.android.view.MonthSelector;
import com.renmenia.android.view.TouchDelView;
import com.renmenia.android.view.wheel.WheelView;

/** The content jobs through the app's screens, logged in with a saved account against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
	static final String PHONE = "13800000001", PW = "secret1";
	/**
	 * JUnit makes a new instance for each test, so every test gets its own server.
	 */
	FakeServer server = new FakeServer();
	AppHost host;

	@Before
	public void logIn() throws Exception {
		MyConstants.isDebugMode = false; // static: another class may have left test mode on
		server.start();
		server.addUser(PHONE, Kit.packPassword(PW));
		host = new AppHost();
		SettingShareData prefs = SettingShareData.getInstance(host.app);
		prefs.setKeyValue("account_num", PHONE);
		prefs.setKeyValue("account_pass", Kit.packPassword(PW));
		// Marking the device-connect guide as seen lets the launch land on MainActivity instead of
		// the guide.
		prefs.setKeyValue("IsGuided_DeviceConnect", true);
		host.launch(4000);
		// host.screen() is the failure message, so a wrong landing names the screen that was
		// reached.
		assertTrue(host.screen(), host.top() instanceof MainActivity);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void historyPagesShowTheChosenDayMonthAndSide() throws Exception {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// Noon keeps yesterday's readings well inside that calendar day.
		day.set(Calendar.HOUR_OF_DAY, 12);
		server.addReading(PHONE, "0", day.getTimeInMillis(), 36.6);
		server.addReading(PHONE, "1", day.getTimeInMillis(), 37.5);
		server.addReading(PHONE, "2", day.getTimeInMillis(), 36.2);
		// Calendar months are 0-based, so 2 is March; this is the day picked below with pick(2024,
		// 3, 5).
		server.addReading(PHONE, "0", new Calendar.Builder().setDate(2024, 2, 5).setTimeOfDay(3, 0, 0).build().getTimeInMillis(), 36.8);
		// yyyyMMdd, the form in which the history URL carries a day.
		String yesterday = String.format("%tY%<tm%<td", day);

		host.click(R.id.tvTemperature);
		host.click(R.id.ibShowHistory);
		host.run(1000);
		String url = web(R.id.wbHistoryDaily);
		// The daily page URL names user 1, the day as a one-day range, the phone and sampling mode
		// 0.
		assertTrue(url, url.contains("userID=1&serverDayTime=[" + yesterday + "," + yesterday + "]&userName=" + PHONE + "&SamplingMode=0"));
		assertEquals("左侧 1条 最高36.60℃ 最低36.60℃ 平均36.60℃；右侧 1条 最高37.50℃ 最低37.50℃ 平均37.50℃，有发热", text(R.id.tvSelectedDayReport));
		// page fetches the same URL from the FakeServer over HTTP, so the served content is
		// checked as well as the URL.
		assertTrue(page(url).contains("右侧</h3><p>1条 最高37.50℃"));

		host.click(R.id.tvSelectedDay);
		// pick takes a 1-based month and converts it for the wheel.
		pick(2024, 3, 5);
		assertEquals("2024年03月05日", text(R.id.tvSelectedDay));
		assertTrue(web(R.id.wbHistoryDaily).contains("[20240305,20240305]"));
		assertTrue(text(R.id.tvSelectedDayReport).startsWith("左侧 1条 最高36.80℃"));

		// The fifth spinner entry and the right-side box must show up as monthcount=2 and
		// part=right in the month URL.
		host.click(R.id.rlMonthHistory);
		((Spinner) host.top().findViewById(R.id.spMonthSelector)).setSelection(4);
		host.click(R.id.cbSideSelectorRight);
		url = web(R.id.wbHistoryMonth);
		assertTrue(url, url.endsWith("userid=1&monthcount=2&part=right"));
		assertTrue(page(url).contains(String.format("<td>%tF</td><td>1</td><td>37.50</td>", day)));

		// the server out of reach: the report says so
		server.stop();
		host.click(R.id.tvSelectedDay);
		pick(2024, 3, 5);
		assertEquals(host.app.getString(R.string.error_no_network), text(R.id.tvSelectedDayReport));
		// Started again so the remaining steps and stop() find it running.
		server.start();

		// After going back, the app's sampling mode is set to 1 so the next history page must use
		// mode 1 and its reading.
		host.click(R.id.ibBack);
		((MyApplication) host.app).setSamplingMode(1);
		host.click(R.id.ibShowHistory);
		host.run(1000);
		assertTrue(web(R.id.wbHistoryCurve).endsWith("&SamplingMode=1"));
		assertEquals("左侧 1条 最高36.20℃ 最低36.20℃ 平均36.20℃，体温正常", text(R.id.tvSelectedDayReport));
	}

	@Test
	public void messagesListOpenAndDelete() throws Exception {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		server.addReading(PHONE, "0", day.getTimeInMillis(), 37.6);
		// The returned id is 1-based, as the later get(notice - 1) relies on.
		int notice = server.addNotice(PHONE, "固件升级", "新固件已发布");
		// Title the list must show for the day's analysis: the ISO date followed by 体温分析.
		String analysis = String.format("%tF 体温分析", day);

		host.click(R.id.tvPersonal);
		host.click(R.id.rlMyMessageInfo);
		host.run(1000);
		// host.screen() lists the visible texts in brackets, so these containment checks find
		// rows.
		assertTrue(host.screen(), host.screen().contains("[" + analysis + "]") && host.screen().contains("[固件升级]"));

		// a tap on the day's analysis opens it with that day's curve, and the server marks it read
		stroke(row(analysis), 0, 0);
		host.run(1000);
		assertTrue(host.screen(), host.screen().startsWith("MyMessageDetailActivity: [消息详情] [" + analysis + "]") && host.screen().contains("[胸部：左侧 1条 最高37.60℃"));
		String d = String.format("%tY%<tm%<td", day);
		assertTrue(web(R.id.webView).contains("&serverDayTime=[" + d + "," + d + "]"));
		// The first stored message must be the analysis just opened, now flagged read.
		assertTrue(server.messages(PHONE).get(0).get("hasRead").getAsBoolean());
		host.click(R.id.title_left);

		// swiping the notice shows its delete button; deleting it leaves the server holding it deleted
		host.click(R.id.newsHintTv);
		TouchDelView row = row("固件升级");
		stroke(row, -150, 0);
		assertTrue(row.isDel());
		row.getSlideViewRight().performClick();
		host.run(1000);
		// notice is 1-based, so notice - 1 indexes the server's list.
		assertTrue(server.messages(PHONE).get(notice - 1).get("deleted").getAsBoolean());
		assertFalse(host.screen().contains("固件升级"));
	}

	@Test
	public void profileEditedAndAvatarKept() throws Exception {
		host.click(R.id.tvPersonal);
		host.click(R.id.rlPersonnalInfo);
		// The seeded user is shown as 男, and the ycRl row, one of the menses rows, is hidden.
		assertEquals("男", text(R.id.tvPersonSex));
		assertFalse(host.top().findViewById(R.id.ycRl).isShown());

		// no network: editing is refused
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// The shadow reports no active network until the saved NetworkInfo is put back below.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.click(R.id.btnEt);
		assertEquals("网络异常,稍候重试！", ShadowToast.getTextOfLatestToast());
		// The button still reads 编辑, so the screen never entered edit mode.
		assertEquals("编辑", text(R.id.btnEt));
		shadowOf(cm).setActiveNetworkInfo(net);

		// a new birthday is saved, and the sex shown is kept
		host.click(R.id.btnEt);
		host.click(R.id.rlPersonAge);
		pick(1992, 6, 15);
		host.click(R.id.btnEt);
		host.run(1000);
		assertTrue(host.screen(), host.top() instanceof MainActivity);
		// Calendar.Builder months are 0-based, so 5 is June, matching pick(1992, 6, 15).
		assertEquals(new Calendar.Builder().setDate(1992, 5, 15).build().getTimeInMillis(), server.user(PHONE).get("birthday").getAsLong());
		// The server holds "2" for the 男 shown, and the birthday save must leave it as it was.
		assertEquals("2", server.user(PHONE).get("userSex").getAsString());

		// switched to female, the menses rows show; their values reach the server and the screen
		host.click(R.id.rlPersonnalInfo);
		host.click(R.id.btnEt);
		// Wheel index 1 picks the second sex option, and the popup's submit applies it.
		host.click(R.id.rlPersonSex);
		((WheelView) popup(R.id.one)).setCurrentItem(1);
		popup(R.id.submit).performClick();
		host.click(R.id.ycRl);
		pick(2024, 3, 1);
		// Index 4 on the period wheel and index 15 on the cycle wheel must show 5天 and 30天, as the
		// screen check below requires.
		host.click(R.id.cqRl);
		((WheelView) popup(R.id.one)).setCurrentItem(4);
		popup(R.id.submit).performClick();
		host.click(R.id.zqRl);
		((WheelView) popup(R.id.one)).setCurrentItem(15);
		popup(R.id.submit).performClick();
		assertTrue(host.screen(), host.screen().endsWith("[出生日期] [1992-06-15] [性别] [女] [地址] [上次月经开始日期] [2024-03-01] [经期天数] [5天] [月经周期] [30天]"));
		host.click(R.id.btnEt);
		host.run(1000);
		assertEquals("1", server.user(PHONE).get("userSex").getAsString());
		// Only the last-period date reaches the server's menses list, in yyyyMMdd form.
		assertEquals(Arrays.asList("20240301"), server.menses(PHONE));

		// an album pick becomes the avatar, and stays after the screen is opened again
		host.click(R.id.rlPersonnalInfo);
		host.click(R.id.ivUserHeadView);
		popup(R.id.share_album).performClick();
		Activity info = host.top();
		// Robolectric records the album request instead of opening a picker; the test answers it
		// with a file URI.
		ShadowActivity.IntentForResult pickIntent = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pickIntent.intent.getAction());
		File png = new File(host.app.getCacheDir(), "face.png");
		// A 120 × 90 PNG written with ImageIO on the JVM; its width identifies it when read back.
		ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(info).receiveResult(pickIntent.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		host.click(R.id.ivBack);
		host.run(1000);
		host.click(R.id.rlPersonnalInfo);
		Bitmap face = ((BitmapDrawable) ((ImageView) host.top().findViewById(R.id.ivUserHeadView)).getDrawable()).getBitmap();
		// Width 120 shows that the avatar displayed after reopening the screen is the picked
		// image.
		assertEquals(120, face.getWidth());
	}

	@Test
	public void profileSavedBeforeUserInfoIsBack() {
		host.click(R.id.tvPersonal);
		((MyApplication) host.app).userInfo = null; // a restarted process has it only on disk
		host.click(R.id.rlPersonnalInfo);
		host.click(R.id.btnEt);
		((TextView) host.top().findViewById(R.id.addressEt)).setText("上海市");
		// Clears the log so the password check below sees only what this save logs.
		ShadowLog.clear();
		host.click(R.id.btnEt);
		host.run(1000);
		assertTrue(host.screen(), host.top() instanceof MainActivity);
		assertEquals("上海市", server.user(PHONE).get("address").getAsString());
		// the birthday never set stays unset, and the request's log holds no password
		assertEquals(-1, server.user(PHONE).get("birthday").getAsLong());
		assertFalse(AccountJobsTest.logged(Kit.packPassword(PW)));
	}

	@Test
	public void ageEditedAlone() {
		Activity main = host.top();
		// Opens the single-field editor directly, with the title, current value and sign 2 set
		// through the generated intent builder.
		main.startActivity(ModifyPersonInfoActivity_.intent(main).title("年龄").value("30岁").sign(2).get());
		host.run(500);
		// Wheel index 12 must show 25岁, so the first entry of the age wheel is 13.
		host.click(R.id.rlModifyAge);
		((WheelView) popup(R.id.one)).setCurrentItem(12);
		popup(R.id.submit).performClick();
		assertEquals("25岁", text(R.id.tvAgeValues));
		host.click(R.id.title_right);
		host.run(1000);
		assertTrue(host.screen(), host.top() instanceof MainActivity);
		// The age reaches the server as the bare number, without 岁.
		assertEquals("25", server.user(PHONE).get("userAge").getAsString());
	}

	@Test
	public void helpListOpensAnItemAndPages() {
		// Twelve entries, two more than the first page of ten the list must show.
		for (int i = 1; i <= 12; i++)
			server.addHelp("问题" + i, "解答" + i);
		host.click(R.id.ibDeviceHelp);
		host.run(1000);
		ExpandableListView list = (ExpandableListView) host.top().findViewById(R.id.elUseHelp);
		assertEquals(10, list.getExpandableListAdapter().getGroupCount());
		// Clicks group position 1, the second question; the page that opens must show its answer
		// and the next question.
		list.performItemClick(list.getChildAt(1), 1, 0);
		host.run(500);
		assertTrue(host.screen(), host.screen().contains("[2、问题2] [解答2] [3、问题3]"));

		// scrolled to the end and pulled up, the list loads the next page
		list.setSelection(list.getCount() - 1);
		host.run(500);
		// With the last row selected, a 400 px upward stroke on the pull container must load the
		// next page.
		stroke(host.top().findViewById(R.id.customeExpandView), 0, -400);
		host.run(1000);
		// The second page adds the remaining two entries.
		assertEquals(12, list.getExpandableListAdapter().getGroupCount());
		assertTrue(host.screen(), host.screen().contains("[12、问题12]"));
	}

	@Test
	public void feedbackSentAndEmptyRefused() {
		host.click(R.id.tvPersonal);
		host.click(R.id.rlAbout);
		host.click(R.id.rlFeed);
		EditText box = (EditText) host.top().findViewById(R.id.etUserFeedBack);
		// Whitespace only must count as empty.
		box.setText("   ");
		host.click(R.id.title_right);
		assertEquals("反馈信息不能为空", ShadowToast.getTextOfLatestToast());
		box.setText("曲线有时不刷新");
		host.click(R.id.title_right);
		host.run(1000);
		assertEquals("反馈提交成功", ShadowToast.getTextOfLatestToast());
		// A successful send must clear the box.
		assertEquals("", box.getText().toString());
		assertEquals(1, server.feedbacks().size());
		assertEquals("曲线有时不刷新", server.feedbacks().get(0).get("feedback").getAsString());
		assertEquals(PHONE, server.feedbacks().get(0).get("username").getAsString());
	}

	@Test
	public void aboutUsTermsCallAndInstructions() throws Exception {
		host.click(R.id.tvPersonal);
		host.click(R.id.rlAbout);
		assertTrue(host.screen(), host.screen().contains("[v 1.0.0]"));
		host.click(R.id.rlFreeTerms);
		String url = web(R.id.wbFreeTerms);
		assertEquals(server.origin() + "/demo/disclaimer.php", url);
		assertTrue(page(url).contains("<h2>免责条款</h2>"));
		host.back();
		host.click(R.id.rlContanctService);
		host.click(R.id.tvCurrentVersion);
		// getNextStartedActivity returns the intent Robolectric recorded instead of placing a
		// call.
		Intent call = shadowOf(host.top()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
		host.back();
		host.back();

		host.click(R.id.rlQa);
		url = web(R.id.webView);
		assertEquals(server.origin() + "/html5/new/help.html", url);
		assertTrue(page(url).contains("<h2>使用说明</h2>"));
		host.back();
		// without a network the page says so instead
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the instructions screen must show its no-network view and load
		// no URL.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.click(R.id.rlQa);
		assertTrue(host.top().findViewById(R.id.rlNoNet).isShown());
		assertNull(web(R.id.webView));
	}

	/** The month picker sends the year and month its wheels show, or refuses them when that month has not yet passed. */
	@Test
	public void monthPickerSendsTheShownYear() {
		// One-element array so the lambda can record what the picker sends.
		String[] sent = { null };
		MonthSelector picker = new MonthSelector(host.top(), content -> sent[0] = content);
		View view = picker.getContentView();
		Calendar now = Calendar.getInstance();
		// The year wheel starts ten years back, so item i is the current year - 10 + i.
		int year = now.get(Calendar.YEAR) - 10 + ((WheelView) view.findViewById(R.id.year)).getCurrentItem();
		int month = ((WheelView) view.findViewById(R.id.month)).getCurrentItem() + 1;
		view.findViewById(R.id.submit).performClick();
		// Compares months as year × 12 + month; a shown month equal to the current one is not
		// past, so null must be sent.
		boolean past = year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
		assertEquals(past ? year + "年" + month + "月" : null, sent[0]);
	}

	String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	String web(int id) {
		// The URL Robolectric recorded as the WebView's last load.
		return shadowOf((WebView) host.top().findViewById(id)).getLastLoadedUrl();
	}

	static String page(String url) throws Exception {
		// Reads the page straight from the server over HTTP and decodes it as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The message row showing this title. */
	TouchDelView row(String title) {
		// Searches the whole window's view tree, starting at the decor view.
		return find(host.top().getWindow().getDecorView(), title);
	}

	static TouchDelView find(View v, String title) {
		// Depth-first; returns the first TouchDelView whose tvMsgContent text equals title, or
		// null.
		if (v instanceof TouchDelView && title.equals(((TextView) v.findViewById(R.id.tvMsgContent)).getText().toString()))
			return (TouchDelView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TouchDelView f = find(((ViewGroup) v).getChildAt(i), title);
				if (f != null)
					return f;
			}
		return null;
	}

	/** A finger put down in the middle of the view, moved by (dx, dy) and lifted: (0, 0) is a tap. */
	static void stroke(View v, float dx, float dy) {
		// Starts at the view's centre, then makes five evenly spaced moves 20 ms apart and lifts
		// at 120 ms; dx -150 moves x by -30 per step.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	View popup(int id) {
		// Reads from the most recent popup window the app showed.
		return shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** Turns the date wheels of the showing picker to the day and confirms. */
	void pick(int year, int month, int day) {
		((WheelView) popup(R.id.year)).setCurrentItem(year - 1900);
		((WheelView) popup(R.id.month)).setCurrentItem(month - 1);
		((WheelView) popup(R.id.day)).setCurrentItem(day - 1);
		// The wheels above are indexed from 1900, month 1 and day 1, e.g. year 1992 is index 92;
		// submit applies them.
		popup(R.id.submit).performClick();
		// Gives the app time for any request the pick starts.
		host.run(1000);
	}
}
