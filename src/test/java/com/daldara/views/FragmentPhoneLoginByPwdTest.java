/*
 * Drives the phone-and-password login screen under Robolectric against a local Python stub account
 * server started once for the class. The stub's first output line gives its port; each later line
 * records one request it received, and a background thread collects them into requests. Each test
 * opens ContainerActivity with code 1 after setting the shared DaldaRaImp flags. It then types
 * into and clicks views found by resource name and waits for background replies by idling the main
 * looper.
 */
package com.daldara.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.daldara.tools.UserDBManager;
import com.daldara.utils.DaldaRaImp;
import com.daldara.views.activitys.ContainerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FragmentPhoneLoginByPwdTest {
	private static final String USER = "13800000001";
	/**
	 * Thread-safe list because the reader thread appends while tests read and clear it.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<>();
	private static Process server;
	private static String url;
	/**
	 * userid taken from the JSON handed to the login callback set in open.
	 */
	private String loggedIn;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the stub choose a free port; each later argument seeds one account as
		// phone:password, and the second account's third field later appears as the phone extra of
		// the verification screen.
		server = new ProcessBuilder("python3", "stubs/account_server.py", "0",
				USER + ":pwd1", "13800000002:pwd2:13900000002").start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		DaldaRaImp.instance().setServerUrl(url = "http://127.0.0.1:" + out.readLine().split(" ")[1]);
		// Remaining lines are logged requests, read until the stub exits.
		new Thread(() -> out.lines().forEach(requests::add)).start();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * Resets the shared flags, URLs and callback each time, since the singleton keeps state
	 * between tests.
	 */
	private ContainerActivity open(boolean agreementFlag, boolean deviceFlag) {
		DaldaRaImp imp = DaldaRaImp.instance();
		imp.setUserAgentFlag(agreementFlag);
		imp.setDeviceVerificationFlag(deviceFlag);
		imp.setUserAgentUrl("https://example.com/agreement");
		imp.setPrivacyUrl("https://example.com/privacy");
		imp.setDaldaRaCb(info -> loggedIn = info.optString("userid"));
		// setup() runs create, start and resume, so the login fragment's views exist when this
		// returns.
		return Robolectric.buildActivity(ContainerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ContainerActivity.class).putExtra("FUNCTION_CODE", 1)).setup().get();
	}

	private static int res(String name, String type) {
		// Looks a resource up by name in the com.daldara package; an unknown name gives 0.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, "com.daldara");
	}

	private static <T extends View> T view(ContainerActivity activity, String id) {
		// Login-screen ids share this prefix, e.g. "bt_login" resolves
		// daldara_phone_login_by_pwd_bt_login.
		return activity.findViewById(res("daldara_phone_login_by_pwd_" + id, "id"));
	}

	private static void assertToast(String name) {
		assertEquals(RuntimeEnvironment.getApplication().getString(res(name, "string")), ShadowToast.getTextOfLatestToast());
	}

	private static void assertTicked(View agree, boolean ticked) {
		// The tick state is read from the drawable resource the background was created from.
		assertEquals(res(ticked ? "daldara_bt_agree" : "daldara_bt_not_agree", "drawable"), shadowOf(agree.getBackground()).getCreatedFromResId());
	}

	private static void login(ContainerActivity activity, String phone, String pwd) {
		((TextView) view(activity, "et_phone")).setText(phone);
		((TextView) view(activity, "et_pwd")).setText(pwd);
		view(activity, "bt_login").performClick();
	}

	private static void checkPhone(ContainerActivity activity, String phone) {
		((TextView) view(activity, "et_phone")).setText(phone);
		// Moving focus from the phone field to the password field is what triggers the
		// phone-number check.
		view(activity, "et_phone").requestFocus();
		view(activity, "et_pwd").requestFocus();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about ten seconds, idling the main looper so posted web
		// results run; the final assert fails the test on timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static int startedCode(ContainerActivity activity) {
		// Consumes the next started intent, so consecutive calls check successive launches.
		return shadowOf(activity).getNextStartedActivity().getIntExtra("FUNCTION_CODE", 0);
	}

	@Test
	public void loginWaitsForTickedAgreementWhichIsRemembered() {
		ContainerActivity activity = open(true, false);
		assertEquals(View.VISIBLE, view(activity, "rl5").getVisibility());
		assertTicked(view(activity, "bt_agree"), false);
		login(activity, USER, "pwd1");
		assertToast("daldara_agree_toast_2");
		view(activity, "bt_agree").performClick();
		assertTicked(view(activity, "bt_agree"), true);
		// A newly opened screen starts ticked, so the choice was persisted.
		assertTicked(view(open(true, false), "bt_agree"), true);
	}

	@Test
	public void emptyPhoneOrPasswordIsRefusedWithoutAgreementRow() {
		ContainerActivity activity = open(false, false);
		assertEquals(View.GONE, view(activity, "rl5").getVisibility());
		login(activity, "", "pwd1");
		assertToast("daldara_no_phone");
		login(activity, USER, "");
		assertToast("daldara_no_password");
	}

	@Test
	public void agreementLinksOpenTheirPages() {
		ContainerActivity activity = open(true, false);
		view(activity, "tv_yinsi").performClick();
		assertEquals("https://example.com/privacy", shadowOf(activity).getNextStartedActivity().getStringExtra("SJXY_URL"));
		view(activity, "tv_agree2").performClick();
		// Peeking leaves the intent queued so startedCode can consume it next.
		Intent started = shadowOf(activity).peekNextStartedActivity();
		assertEquals(3, startedCode(activity));
		// Launching the captured intent checks that code 3 loads the agreement page in a WebView.
		ViewGroup page = Robolectric.buildActivity(ContainerActivity.class, started).setup().get()
				.findViewById(android.R.id.content);
		assertEquals("https://example.com/agreement", shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void forgetPasswordAndRegisterLinksOpenTheirScreens() {
		ContainerActivity activity = open(false, false);
		view(activity, "tv_forgetpwd").performClick();
		assertEquals(5, startedCode(activity));
		view(activity, "tv_register").performClick();
		assertEquals(2, startedCode(activity));
	}

	@Test
	public void passwordFocusChecksThePhoneNumber() throws Exception {
		ContainerActivity activity = open(false, false);
		View notRegistered = view(activity, "rl2");
		checkPhone(activity, "1380000");
		// A seven-digit number ends with the bad-phone toast.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertToast("daldara_error_phone");
		// A number not seeded shows the not-registered row; the seeded number hides it again.
		checkPhone(activity, "13800000009");
		waitFor(() -> notRegistered.getVisibility() == View.VISIBLE);
		checkPhone(activity, USER);
		waitFor(() -> notRegistered.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void loginSavesTheAccountAndHandsItToTheGame() throws Exception {
		ContainerActivity activity = open(false, false);
		login(activity, USER, "wrong");
		// The dialog closing marks the failed request as done; the server's error text is shown as
		// the toast.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		login(activity, USER, "pwd1");
		waitFor(activity::isFinishing);
		// Success finishes with result code 10, passes userid 1 to the callback, stores the
		// password locally and sends heartbeat data.
		assertEquals(10, shadowOf(activity).getResultCode());
		assertEquals("1", loggedIn);
		assertEquals("欢迎回来，" + USER, ShadowToast.getTextOfLatestToast());
		assertEquals("pwd1", DatabaseUtils.stringForQuery(UserDBManager.getInstance().getReadableDatabase(),
				"SELECT pwd FROM users WHERE username = ?", new String[] { USER }));
		waitFor(() -> requests.contains("/sendHeartData {\"package\": \"com.daldara\", \"userid\": \"1\"}"));
	}

	@Test
	public void deviceVerificationGuardsNewDevices() throws Exception {
		// A second stub started with no accounts seeded.
		Process stranger = new ProcessBuilder("python3", "stubs/account_server.py", "0").start();
		requests.clear();
		login(open(false, true), USER, "pwd1");
		while (requests.isEmpty()) Thread.sleep(20);
		DaldaRaImp.instance().setServerUrl("http://127.0.0.1:" + new BufferedReader(new InputStreamReader(
				stranger.getInputStream())).readLine().split(" ")[1]);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		DaldaRaImp.instance().setServerUrl(url);
		stranger.destroy();
		// Two logins in a row: only the first shows the new-device toast, so a successful login
		// marks the device as known.
		for (int i = 0; i < 2; i++) {
			ContainerActivity activity = open(false, true);
			ShadowToast.reset();
			login(activity, USER, "pwd1");
			waitFor(activity::isFinishing);
			assertEquals(i == 0, ShadowToast.showedToast("新设备登录，建议绑定手机号"));
		}
		ContainerActivity bound = open(false, true);
		// Result 40 leaves the screen open and 30 finishes it; in both cases the dialog is closed
		// afterwards.
		for (int result : new int[] { 40, 30 }) {
			login(bound, "13800000002", "pwd2");
			waitFor(() -> shadowOf(bound).peekNextStartedActivityForResult() != null);
			Intent verify = shadowOf(bound).getNextStartedActivityForResult().intent;
			// The account with a third field opens verification screen code 10 carrying that phone
			// and the username.
			assertEquals(10, verify.getIntExtra("FUNCTION_CODE", 0));
			assertEquals("13900000002", verify.getStringExtra("phone"));
			assertEquals("13800000002", verify.getStringExtra("username"));
			shadowOf(bound).receiveResult(verify, result, null);
			assertEquals(result == 30, bound.isFinishing());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}
}
