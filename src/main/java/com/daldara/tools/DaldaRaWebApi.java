/*
 * Sends form-encoded POST requests to the configured server on a new background thread per call
 * and hands the response body back on the main thread. Each public method names an endpoint path
 * and passes alternating key and value strings to post. Post builds the form, appends the path to
 * the server URL read from DaldaRaImp at send time, and reads the whole reply as UTF-8 text. An IO
 * failure is logged and yields a null body instead of an exception.
 */
package com.daldara.tools;

import android.os.Handler;
import android.os.Looper;

import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.utils.DaldaRaImp;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Scanner;

public class DaldaRaWebApi {
	private static final DaldaRaWebApi INSTANCE = new DaldaRaWebApi();

	public static DaldaRaWebApi getInstance() {
		return INSTANCE;
	}

	public void daldaraJudgePhoneNum(String phone, DaldaRaWebResult result) {
		post("judgePhoneNum", result, "phone", phone);
	}

	public void daldaraCheckPhoneNumRegister(String phone, String imei,
			String appKey, String appChannel, DaldaRaWebResult result) {
		post("checkPhoneNumRegister", result, "phone", phone, "imei", imei,
				"appkey", appKey, "channel", appChannel);
	}

	public void daldaraLoginByPhoneAndPwd(String phone, String pwd,
			DaldaRaWebResult result) {
		post("loginByPhoneAndPwd", result, "phone", phone, "pwd", pwd);
	}

	public void daldaraCheckIsBindPhone(String username, DaldaRaWebResult result) {
		post("checkIsBindPhone", result, "username", username);
	}

	public void daldaraSendHeartData(String userid, String packageName,
			DaldaRaWebResult result) {
		post("sendHeartData", result, "userid", userid, "package", packageName);
	}

	private void post(final String path, final DaldaRaWebResult result,
			final String... params) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String body = null;
				try {
					String form = "";
					// Params come as key/value pairs, so the value sits at i + 1; a null value is
					// sent as an empty string.
					for (int i = 0; i < params.length; i += 2) {
						form += "&" + params[i] + "=" + URLEncoder.encode(
								params[i + 1] == null ? "" : params[i + 1], "UTF-8");
					}
					URLConnection conn = new URL(DaldaRaImp.instance()
							.getServerUrl() + "/" + path).openConnection();
					conn.setDoOutput(true);
					// Dropping the first character removes the leading ampersand, e.g.
					// "&phone=1&pwd=2" becomes "phone=1&pwd=2".
					conn.getOutputStream().write(form.substring(1).getBytes("UTF-8"));
					// The \A delimiter matches only at the start of input, so next() returns the
					// whole stream as one token.
					body = new Scanner(conn.getInputStream(), "UTF-8")
							.useDelimiter("\\A").next();
				} catch (IOException e) {
					e.printStackTrace();
				}
				final String res = body;
				// Posting to the main looper lets result callbacks touch views directly.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						result.result(res);
					}
				});
			}
		}).start();
	}
}
