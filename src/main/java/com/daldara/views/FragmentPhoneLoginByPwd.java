/*
 * Phone-and-password login screen. The layout, views, drawables and strings are all looked up by
 * name through getIdentifier. Links open ContainerActivity for the agreement, privacy,
 * forgot-password and register screens, each chosen by a FUNCTION_CODE extra. When the password
 * field gains focus, the typed phone number is checked on the server, and that check controls
 * whether rl2 is shown. The login button calls startPhoneLogin, which may go through checkDevice
 * and onActivityResult. Every successful path ends in dealLoginSuccessResult, which needs the
 * loginInfo, pwd, username and dialog fields that startPhoneLogin sets first.
 */
package com.daldara.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldara.interfaces.DaldaRaCommonResult;
import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.tools.DaldaRaPolicyController;
import com.daldara.tools.DaldaRaWebApi;
import com.daldara.tools.UserDBManager;
import com.daldara.utils.DaldaRaImp;
import com.daldara.utils.DaldaRaUtils;
import com.daldara.views.activitys.ContainerActivity;
import com.daldara.views.zdy.DaldaRaEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPhoneLoginByPwd extends Fragment {
	private DaldaRaEditText daldara_phone_login_by_pwd_et_phone;
	private DaldaRaEditText daldara_phone_login_by_pwd_et_pwd;
	private Button daldara_phone_login_by_pwd_bt_login;
	private RelativeLayout daldara_phone_login_by_pwd_rl2;
	private TextView daldara_phone_login_by_pwd_tv_forgetpwd;
	private TextView daldara_phone_login_by_pwd_tv_register;
	private Button daldara_phone_login_by_pwd_bt_agree;
	private TextView daldara_phone_login_by_pwd_tv_agree2;
	/**
	 * Starts from the stored policy status and is forced to true when the agreement row is hidden;
	 * the login button does nothing but show a toast while this is false.
	 */
	private boolean daldara_agree = false;
	private String userAgentUrl;
	private String privacyUrl;
	/**
	 * Raw JSON text from a successful login, kept so dealLoginSuccessResult can parse it later,
	 * possibly after a verification screen returns; it stays null until a login succeeds.
	 */
	private String loginInfo;
	private RelativeLayout daldara_phone_login_by_pwd_rl5;
	/**
	 * A new loading dialog is created for each login attempt and dismissed on failure, on a server
	 * error, on result code 40 or on success.
	 */
	private DaldaRaLoadingDialog dialog;
	private TextView daldara_phone_login_by_pwd_tv_yinsi;
	/**
	 * Captured when login starts, so the stored record and the welcome toast use the values that
	 * were sent, even if the fields are edited during the request.
	 */
	private String pwd;
	private String username;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				getIdentifier("daldara_phone_login_by_pwd_view", "layout"), null);
		// Reads the saved agreement choice so the toggle shows the user's earlier decision.
		daldara_agree = DaldaRaPolicyController.instance().getPolicyStatus(getActivity());
		userAgentUrl = DaldaRaImp.instance().getUserAgentUrl();
		privacyUrl = DaldaRaImp.instance().getPrivacyUrl();
		daldara_phone_login_by_pwd_bt_agree = view
				.findViewById(getIdentifier(
						"daldara_phone_login_by_pwd_bt_agree", "id"));
		if(daldara_agree) {
			daldara_phone_login_by_pwd_bt_agree.setBackgroundResource(getIdentifier("daldara_bt_agree", "drawable"));
		}else {
			daldara_phone_login_by_pwd_bt_agree.setBackgroundResource(getIdentifier("daldara_bt_not_agree", "drawable"));
		}
		daldara_phone_login_by_pwd_bt_agree
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each tap flips the flag, swaps the drawable and saves the new status at
						// once, so the choice outlives this screen.
						if(daldara_agree) {
							daldara_agree = false;
							daldara_phone_login_by_pwd_bt_agree.setBackgroundResource(getIdentifier("daldara_bt_not_agree", "drawable"));
							DaldaRaPolicyController.instance().savePolicyStatus(getActivity(), false);
						}else {
							daldara_agree = true;
							daldara_phone_login_by_pwd_bt_agree.setBackgroundResource(getIdentifier("daldara_bt_agree", "drawable"));
							DaldaRaPolicyController.instance().savePolicyStatus(getActivity(), true);
						}
					}
				});

		daldara_phone_login_by_pwd_tv_agree2 = view
				.findViewById(getIdentifier(
						"daldara_phone_login_by_pwd_tv_agree2", "id"));
		daldara_phone_login_by_pwd_tv_agree2
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Nothing opens while no URL is configured. FUNCTION_CODE 3 opens the
						// agreement page given in SJXY_URL. Because the activity, not the
						// fragment, starts it, its result goes to the host activity rather than to
						// this fragment's onActivityResult.
						if (userAgentUrl != null) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("FUNCTION_CODE", 3);
							bundle.putString("SJXY_URL", userAgentUrl);
							intent.putExtras(bundle);
							intent.setClass(getActivity(),
									ContainerActivity.class);
							getActivity().startActivityForResult(intent, 2);
							getActivity().overridePendingTransition(0, 0);
						}
					}
				});
		
		daldara_phone_login_by_pwd_tv_yinsi = view
				.findViewById(getIdentifier(
						"daldara_phone_login_by_pwd_tv_yinsi", "id"));
		daldara_phone_login_by_pwd_tv_yinsi
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (privacyUrl != null) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("FUNCTION_CODE", 3);
							bundle.putString("SJXY_URL", privacyUrl);
							intent.putExtras(bundle);
							intent.setClass(getActivity(),
									ContainerActivity.class);
							getActivity().startActivityForResult(intent, 2);
							getActivity().overridePendingTransition(0, 0);
						}
					}
				});
		
		daldara_phone_login_by_pwd_rl5 = view
				.findViewById(getIdentifier(
						"daldara_phone_login_by_pwd_rl5", "id"));
		// When the flag is off, the row is hidden and agreement is forced to true, overriding the
		// stored status, so login is never blocked by the toggle.
		if(DaldaRaImp.instance().getUserAgentFlag()) {
			daldara_phone_login_by_pwd_rl5.setVisibility(View.VISIBLE);
		}else {
			//不展示用户协议打钩自动设为true
			daldara_phone_login_by_pwd_rl5.setVisibility(View.GONE);
			daldara_agree = true;
		}

		daldara_phone_login_by_pwd_et_phone = view
				.findViewById(getIdentifier(
						"daldara_phone_login_by_pwd_et_phone", "id"));
		daldara_phone_login_by_pwd_et_pwd = view
				.findViewById(getIdentifier(
						"daldara_phone_login_by_pwd_et_pwd", "id"));
		daldara_phone_login_by_pwd_et_pwd
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Runs on every focus gain, not just the first, so a corrected phone
						// number is checked again when the user moves back to the password field.
						if (hasFocus) {
							checkPhoneRegister();
						}
					}
				});
		daldara_phone_login_by_pwd_bt_login = view
				.findViewById(getIdentifier(
						"daldara_phone_login_by_pwd_bt_login", "id"));
		daldara_phone_login_by_pwd_bt_login
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Checks run in order (agreement, then phone, then password), so only the
						// first problem found is reported and login starts only when all three
						// pass.
						if(!daldara_agree) {
							Toast.makeText(getActivity(),
									getIdentifier("daldara_agree_toast_2", "string"), Toast.LENGTH_SHORT)
									.show();
							return;
						}
						if (daldara_phone_login_by_pwd_et_phone.getText()
								.toString().length() == 0) {
							Toast.makeText(getActivity(),
									getIdentifier("daldara_no_phone", "string"), Toast.LENGTH_SHORT)
									.show();
						} else if (daldara_phone_login_by_pwd_et_pwd.getText()
								.toString().length() == 0) {
							Toast.makeText(getActivity(),
									getIdentifier("daldara_no_password", "string"),
									Toast.LENGTH_SHORT).show();
						} else {
							//点登录时保存协议同意状态
							DaldaRaPolicyController.instance().savePolicyStatus(getActivity(), true);
							startPhoneLogin();
						}
					}
				});
		daldara_phone_login_by_pwd_rl2 = view
				.findViewById(getIdentifier("daldara_phone_login_by_pwd_rl2",
						"id"));
		// Stays hidden until checkPhoneRegister gets an "ok" response for a registered number.
		daldara_phone_login_by_pwd_rl2.setVisibility(View.INVISIBLE);
		daldara_phone_login_by_pwd_tv_forgetpwd = view
				.findViewById(getIdentifier(
						"daldara_phone_login_by_pwd_tv_forgetpwd", "id"));
		daldara_phone_login_by_pwd_tv_forgetpwd
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// FUNCTION_CODE 5 opens the forgot-password screen and 2 the register
						// screen, both with request code 1, which this fragment does not handle.
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("FUNCTION_CODE", 5);
						intent.putExtras(bundle);
						intent.setClass(getActivity(), ContainerActivity.class);
						getActivity().startActivityForResult(intent, 1);
						getActivity().overridePendingTransition(0, 0);
					}
				});
		daldara_phone_login_by_pwd_tv_register = view
				.findViewById(getIdentifier(
						"daldara_phone_login_by_pwd_tv_register", "id"));
		daldara_phone_login_by_pwd_tv_register
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("FUNCTION_CODE", 2);
						intent.putExtras(bundle);
						intent.setClass(getActivity(), ContainerActivity.class);
						getActivity().startActivityForResult(intent, 1);
						getActivity().overridePendingTransition(0, 0);
					}
				});

		return view;
	}

	/**
	 * Makes two chained calls: first daldaraJudgePhoneNum validates the number, and only if that
	 * response has an "ok" key does daldaraCheckPhoneNumRegister run, using the IMEI, app key and
	 * channel. A null response ends the chain silently, and a parse error is only printed.
	 */
	private void checkPhoneRegister() {
		final String phoneString = daldara_phone_login_by_pwd_et_phone.getText()
				.toString();
		DaldaRaWebApi.getInstance().daldaraJudgePhoneNum(phoneString,
				new DaldaRaWebResult() {

					@Override
					public void result(String res) {
						if (res != null) {
							try {
								JSONObject json = new JSONObject(res);
								// Only the presence of the "ok" key matters, not its value; any
								// other response, such as one with only "error", hides rl2 and
								// shows the invalid-phone toast.
								if (json.has("ok")) {
									DaldaRaWebApi.getInstance()
											.daldaraCheckPhoneNumRegister(
													phoneString,
													DaldaRaImp.instance()
															.getImei(),
													DaldaRaImp.instance()
															.getAppKey(),DaldaRaImp.instance()
															.getAppChannel(),
													new DaldaRaWebResult() {

														@Override
														public void result(
																String res) {
															if (res != null) {
																try {
																	JSONObject json = new JSONObject(
																			res);
																	// For example, {"ok":1} shows rl2 and {"error":"x"}
																	// hides it again.
																	if (json.has("ok")) {
																		daldara_phone_login_by_pwd_rl2
																				.setVisibility(View.VISIBLE);
																	} else {
																		daldara_phone_login_by_pwd_rl2
																				.setVisibility(View.INVISIBLE);
																	}
																} catch (JSONException e) {
																	e.printStackTrace();
																}
															}
														}
													});
								} else {
									daldara_phone_login_by_pwd_rl2
											.setVisibility(View.INVISIBLE);
									getActivity().runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(
													getActivity(),
													getIdentifier(
															"daldara_error_phone",
															"string"),
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * Shows the loading dialog, copies the fields into username and pwd, and passes them to
	 * loginByPhoneAndPwd; the dialog stays up until one of the ending paths dismisses it.
	 */
	private void startPhoneLogin() {
		dialog = new DaldaRaLoadingDialog(
				getActivity(),
				getActivity()
						.getResources()
						.getString(getIdentifier("daldara_start_to_login", "string")));
		dialog.show();
		username = daldara_phone_login_by_pwd_et_phone.getText().toString();
		pwd = daldara_phone_login_by_pwd_et_pwd.getText().toString();
		DaldaRaUtils.loginByPhoneAndPwd(getActivity(),username, pwd,
				new DaldaRaCommonResult() {

					@Override
					public void onSuccess(String info) {
						loginInfo = info;
						// With device verification off, a successful login finishes at once; with
						// it on, checkDevice decides whether an extra verification step is needed.
						if(!DaldaRaImp.instance().getDeviceVerificationFlag()) {
							dealLoginSuccessResult();
						}else {
							checkDevice(username);
						}
					}

					@Override
					public void onFailed(String info) {
						// The failure text from the login call is shown as is.
						dialog.dismiss();
						Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * If this user has logged in on this device before, login finishes at once. Otherwise the
	 * server is asked for the phone bound to the account. An "error" key shows that message and
	 * stops. An empty phone shows msg3 and still completes login. A bound phone opens the
	 * FUNCTION_CODE 10 screen, whose result comes back to onActivityResult here.
	 */
	private void checkDevice(final String name) {
		if(DaldaRaUtils.checkUserLoginOnThisDevice(getActivity(), name)) {
			dealLoginSuccessResult();
		}else {
			DaldaRaWebApi.getInstance().daldaraCheckIsBindPhone(name, new DaldaRaWebResult() {
				
				@Override
				public void result(String res) {
					if (res != null) {
						try {
							JSONObject json = new JSONObject(res);
							if(json.has("error")){
								dialog.dismiss();
								DaldaRaUtils.showToastMsg(getActivity(), json.optString("error"), Toast.LENGTH_SHORT);
							}else {
								// optString returns "" for a missing key, so in practice this
								// branch is taken when the account has no bound phone.
								if(json.optString("phone") == null || json.optString("phone").equals("")) {
									DaldaRaUtils.showToastMsg(getActivity(), getIdentifier("daldara_device_verification_msg3", "string"));
									dealLoginSuccessResult();
								}else {
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									bundle.putString("phone", json.optString("phone"));
									bundle.putString("username", name);
									bundle.putInt("FUNCTION_CODE", 10);
									intent.putExtras(bundle);
									intent.setClass(getActivity(), ContainerActivity.class);
									// Started from the fragment rather than the activity, so
									// request code 2 returns to this fragment's onActivityResult.
									startActivityForResult(intent, 2);
									getActivity().overridePendingTransition(0, 0);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 30 from the verification screen completes the login, while 40 only closes
		// the dialog and leaves the user on this screen to try again.
		if (requestCode == 2 && resultCode == 30) {
			dealLoginSuccessResult();
		}
		if (requestCode == 2 && resultCode == 40) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Parses loginInfo. It stores the server's username with the typed password, the fixed values
	 * "0", "1", "1" and isidentity. It shows the welcome toast, creates the user file and sends a
	 * heartbeat whose reply is ignored. It then passes the whole object to the login callback and
	 * closes the host activity with result code 10. A missing username or userid throws
	 * JSONException, which is only printed, so the later steps, including dismissing the dialog,
	 * are skipped.
	 */
	private void dealLoginSuccessResult() {
		try {
			JSONObject obj = new JSONObject(loginInfo);
			UserDBManager
					.getInstance()
					.addNormalUserInfo(obj.getString("username"), pwd, "0",
							"1", "1", obj.optString("isidentity"));
			Toast toast = Toast.makeText(
					getActivity(),
					String.format(
							getActivity().getResources().getString(
									getIdentifier("daldara_welcome_back",
											"string")), username),
					Toast.LENGTH_SHORT);
			// Shown at the top centre so it stays visible while the host activity closes.
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
			DaldaRaUtils
					.createFile(getActivity(), "",
							username);
			DaldaRaWebApi.getInstance().daldaraSendHeartData(
					obj.getString("userid"), getActivity()
							.getPackageName(), new DaldaRaWebResult() {

						@Override
						public void result(String res) {

						}
					});
			DaldaRaImp.instance().getDaldaRaCb().onLoginSuccess(obj);
			dialog.dismiss();
			getActivity().setResult(10, new Intent());
			getActivity().finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves a resource ID by name and type in the app's own package; Resources.getIdentifier
	 * returns 0 when no match exists. It needs an attached activity.
	 */
	private int getIdentifier(String name, String type) {
		return getActivity().getResources().getIdentifier(name, type,
				getActivity().getPackageName());
	}
}
