/*
 * Puts a draggable floating button over an activity's content view that opens a quick panel of
 * help links, account actions and Facebook invite/share. The touch listener tells a tap, which
 * opens the panel, from a drag past 20 px, which moves the button and snaps it to the nearest side
 * edge on release. show() places the button inside an inflated container on the content root and
 * then fades it and tucks it partly off-screen. A touch restores full opacity, and a one-second
 * Handler runnable counts up to three before fading it again. A per-game JSON config fetched over
 * HTTP decides whether the bonus row shows and supplies the Facebook texts; an invite or share
 * tapped before it arrives is kept as pending and replayed when the response comes in.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.ResourceHelper;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKQuickButton extends ImageView {

	private Activity _activity;
	private JMFSDKProxy _SDKProxy;
	private int src_x_cord;
	private int src_y_cord;
	/**
	 * Size in px at 320 dpi; the constructor rescales it for the real display density.
	 */
	private int default_width = 80;
	private int default_height = 80;
	/**
	 * Computed here from the unscaled 80, so the constructor must recompute both halves after
	 * scaling.
	 */
	private int half_default_width = default_width / 2;
	private int half_default_height = default_height / 2;
	/**
	 * A finger must move more than this many px on either axis from the touch-down point before
	 * the touch counts as a drag.
	 */
	private final int delta_cord = 20;
	/**
	 * Lets repeated show() or hide() calls do nothing while the button is already in that state.
	 */
	private boolean isVisible = false;
	/**
	 * Cleared on touch-down and set once a move passes the drag threshold; ACTION_UP reads it to
	 * choose between snapping and opening the panel.
	 */
	private boolean isPosChanged;
	/**
	 * 255 means focused and opaque, 128 means faded; onGetFocus reads it to see whether the button
	 * must be restored.
	 */
	private int _currentAlpha = 255;
	private int _maxFocusTime = 3;
	private int _currentFocusTime = 0;
	private ViewGroup _rootView;

	/**
	 * Window size given to show(); edge snapping uses the width, which stays 0 until show() runs.
	 */
	private int _wWidth;
	private int _wHeight;
	private Handler _focusTimeHandler;

	private View _quickPanelView;
	private View _floatButtonPanelView;
	private RelativeLayout _quickPanel;
	private FrameLayout _floatbuttonpanel;
	private RelativeLayout _grpGuest;
	private LinearLayout _grpAlias;
	private RelativeLayout _btnSet_bonusEvents;
	private Button _btnIcon_faq;
	private Button _btnIcon_gameInfo;
	private Button _btnIcon_setAlias;
	private Button _btnIcon_setPwd;
	private Button _btnIcon_bonusEvents;
	private LinearLayout _grpHideQuickButton;
	private Button _btnIcon_fbInvite;
	private Button _btnIcon_fbShre;

	// FB Stuff
	protected String showBonusButton = "F";
	/**
	 * An empty value means the config has not supplied it yet, which makes DoFacebookInvite fetch
	 * the config instead of inviting.
	 */
	protected String FBInviteAppLink = "";
	protected String FBInvitePreviewImageUrl = "";
	protected String FBShareTitle = "";
	protected String FBShareDescription = "";
	protected String FBShareUrl = "";
	/**
	 * Holds "Invite" or "Share" so the config response can replay the action that was waiting for
	 * it.
	 */
	protected String pendingAction = "";
	/**
	 * Set while a config request is in flight so a second request is not started.
	 */
	protected boolean isTryToGetFacebookSetting = false;
	/**
	 * Counts requests started; tryToGetFloatButtonSetting stops after two.
	 */
	protected int tryToGetFacebookSettingCnt = 0;

	public SDKQuickButton(Activity context) {
		super(context);
		_activity = context;
		_SDKProxy = JMFSDKProxy.getInstance();

		try {
			DisplayMetrics metrics = new DisplayMetrics();
			_activity.getWindowManager().getDefaultDisplay()
					.getRealMetrics(metrics);
			int densityDpi = metrics.densityDpi;
			Log.d("densityDpi", String.valueOf(densityDpi));
			// Example: at 480 dpi the factor is 1.5, so 80 becomes 120 px; at 160 dpi it becomes
			// 40. If reading the metrics throws, the size stays 80.
			default_width = (int) (default_width * (densityDpi / 320f));
			default_height = (int) (default_height * (densityDpi / 320f));
			half_default_width = default_width / 2;
			half_default_height = default_height / 2;
		} catch (Exception e) {
		}

		setImageResource(ResourceHelper.getResourceIdentifier(context,
				"drawable", "com_joyfunme_floatbtn"));

		FrameLayout.LayoutParams btnlp = new FrameLayout.LayoutParams(
				default_width, default_height);
		// Top margin of 100 px, not scaled by density.
		btnlp.setMargins(0, 100, 0, 0);
		setLayoutParams(btnlp);

		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int x_cord, y_cord;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					onGetFocus();
					isPosChanged = false;
					src_x_cord = (int) event.getRawX();
					src_y_cord = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					// After a drag, the button snaps fully onto the side whose half holds the
					// release point. Example: width 1080, button 120, release at x 600 gives
					// setX(960).
					if (isPosChanged) {
						x_cord = (int) event.getRawX();
						y_cord = (int) event.getRawY();
						if (x_cord <= (_wWidth / 2)) {
							v.setX(0);
						} else {
							v.setX(_wWidth - default_width);
						}
					} else {
						showQuickPanel();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					x_cord = (int) event.getRawX();
					y_cord = (int) event.getRawY();
					// Once past the threshold, the button's centre follows the finger, because
					// half the button size is subtracted from the raw point.
					if ((Math.abs(src_x_cord - x_cord) > delta_cord)
							|| (Math.abs(src_y_cord - y_cord) > delta_cord)) {
						v.setX((x_cord - half_default_width));
						v.setY((y_cord - half_default_height));
						isPosChanged = true;
					}
					break;
				}
				// Consuming every event keeps MOVE and UP coming to this view after DOWN.
				return true;
			}
		});

		LayoutInflater layoutInflater = LayoutInflater.from(_activity);
		// Both layouts are inflated with no parent; the views looked up inside them are then
		// detached and added where needed.
		_quickPanelView = layoutInflater.inflate(
				ResourceHelper.getResourceIdentifier(context, "layout",
						"com_rendanex_quickpanel"), null);
		_floatButtonPanelView = layoutInflater.inflate(
				ResourceHelper.getResourceIdentifier(context, "layout",
						"com_rendanex_floatbuttonpanel"), null);
		_quickPanel = (RelativeLayout) _quickPanelView
				.findViewById(ResourceHelper.getResourceIdentifier(_activity,
						"id", "quickPanel"));
		_floatbuttonpanel = (FrameLayout) _floatButtonPanelView
				.findViewById(ResourceHelper.getResourceIdentifier(_activity,
						"id", "floatbuttonpanel"));
		_grpGuest = (RelativeLayout) _quickPanelView
				.findViewById(ResourceHelper.getResourceIdentifier(_activity,
						"id", "grpGuest"));
		_grpAlias = (LinearLayout) _quickPanelView
				.findViewById(ResourceHelper.getResourceIdentifier(_activity,
						"id", "grpAlias"));
		_btnSet_bonusEvents = (RelativeLayout) _quickPanelView
				.findViewById(ResourceHelper.getResourceIdentifier(_activity,
						"id", "btnSet_bonusEvents"));
		_btnIcon_faq = (Button) _quickPanelView
				.findViewById(ResourceHelper.getResourceIdentifier(_activity,
						"id", "btnIcon_faq"));
		_btnIcon_gameInfo = (Button) _quickPanelView
				.findViewById(ResourceHelper.getResourceIdentifier(_activity,
						"id", "btnIcon_gameInfo"));
		_btnIcon_setAlias = (Button) _quickPanelView
				.findViewById(ResourceHelper.getResourceIdentifier(_activity,
						"id", "btnIcon_setAlias"));
		_btnIcon_setPwd = (Button) _quickPanelView
				.findViewById(ResourceHelper.getResourceIdentifier(_activity,
						"id", "btnIcon_setPwd"));
		_btnIcon_bonusEvents = (Button) _quickPanelView
				.findViewById(ResourceHelper.getResourceIdentifier(_activity,
						"id", "btnIcon_bonusEvents"));
		_grpHideQuickButton = (LinearLayout) _quickPanelView
				.findViewById(ResourceHelper.getResourceIdentifier(_activity,
						"id", "grpHideQuickButton"));
		_btnIcon_fbInvite = (Button) _quickPanelView
				.findViewById(ResourceHelper.getResourceIdentifier(_activity,
						"id", "btnIcon_fbInvite"));
		_btnIcon_fbShre = (Button) _quickPanelView
				.findViewById(ResourceHelper.getResourceIdentifier(_activity,
						"id", "btnIcon_fbShre"));

		// Remove quickpanel from container
		((ViewGroup) _quickPanel.getParent()).removeView(_quickPanel);
		// Detaching the panel from its inflated wrapper lets showQuickPanel add it straight to the
		// content root. The background is a dark scrim at alpha 100 of 255, and a tap on it,
		// outside the buttons, closes the panel.
		_quickPanel.setBackgroundColor(Color.argb(100, 0, 0, 0));
		_quickPanel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideQuickPanel();
			}
		});

		_btnIcon_faq.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_SDKProxy.openWebURL(JMFSDKConfig.SDKUrl.URL_FAQ);
				hideQuickPanel();
			}
		});

		_btnIcon_gameInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_SDKProxy.openWebURL(JMFSDKConfig.SDKUrl.URL_GAME_INFO);
				hideQuickPanel();
			}
		});

		_btnIcon_setAlias.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Alias binding needs login data first; without it only a short toast is shown and
				// the panel stays open.
				if (_SDKProxy.getLoginHelper().hasData()) {
					_SDKProxy.setAliasAccount(_SDKProxy.getContext());
					hideQuickPanel();
				} else {
					Toast.makeText(_SDKProxy.getContext(), "請先登入遊戲",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		_btnIcon_setPwd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (_SDKProxy.getLoginHelper().hasData()) {
					_SDKProxy.openWebURL(JMFSDKConfig.SDKUrl.URL_SET_PWD);
					hideQuickPanel();
				} else {
					Toast.makeText(_SDKProxy.getContext(), "請先登入遊戲",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		_btnIcon_bonusEvents.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Bonus events need both login data and a bound alias. Without an alias, a dialog
				// that cannot be cancelled appears, and its only button starts alias binding.
				if (_SDKProxy.getLoginHelper().hasData()) {
					if (_SDKProxy.getLoginHelper().hasAlias()) {
						_SDKProxy
								.openWebURL(JMFSDKConfig.SDKUrl.URL_BONUS_EVENTS);
						hideQuickPanel();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								_SDKProxy.getContext());
						builder.setTitle("訊息");
						builder.setMessage("紅利活動需要先綁定平台帳號才能領取!");
						builder.setNegativeButton("確定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										_SDKProxy
												.setAliasAccount(_SDKProxy.getContext());
										hideQuickPanel();
									}
								});
						builder.setCancelable(false);
						builder.create().show();
					}
				} else {
					Toast.makeText(_SDKProxy.getContext(), "請先登入遊戲",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Closes the panel and asks the proxy to hide the floating button.
		_grpHideQuickButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideQuickPanel();
				_SDKProxy.hideFloatButton();
			}

		});

		_btnIcon_fbInvite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideQuickPanel();
				DoFacebookInvite();
			}

		});

		_btnIcon_fbShre.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideQuickPanel();
				DoFacebookShare();
			}

		});

		tryToGetFloatButtonSetting();
	}

	/**
	 * With no app link loaded yet, this records the invite as pending and fetches the config,
	 * which calls back here on success.
	 */
	protected void DoFacebookInvite() {
		if(FBInviteAppLink.equalsIgnoreCase("")){
			pendingAction = "Invite";
			tryToGetFloatButtonSetting();
		} else{
			_SDKProxy.facebookInvite(FBInviteAppLink, FBInvitePreviewImageUrl, null);
		}
	}

	protected void DoFacebookShare() {
		if(FBShareTitle.equalsIgnoreCase("")){
			pendingAction = "Share";
			tryToGetFloatButtonSetting();
		} else{
			_SDKProxy.facebookShare(FBShareTitle, FBShareDescription, FBShareUrl, null);
		}
	}

	/**
	 * Starts at most one request at a time and at most two in total. Example: a game code of "ABC"
	 * gives the path "/webpage/js/floatpanelconfig_abc.js".
	 */
	protected void tryToGetFloatButtonSetting() {
		if (!isTryToGetFacebookSetting && tryToGetFacebookSettingCnt < 2) {
			isTryToGetFacebookSetting = true;
			tryToGetFacebookSettingCnt++;
			
			JMFSDKConfig config = _SDKProxy
					.getSDKConfig();
			String restURLPath = "/webpage/js/floatpanelconfig_"
					+ config.getConfigValue(JMFSDKConfig.ConfigKey.GAME_CODE)
							.toLowerCase() + ".js";

			final String restURL = config.getSimpleSDKUrl(restURLPath);

			Log.d("fbconfig", restURL);
			final HttpParameters parameters = new HttpParameters();

			HttpAsyncRunner.request(restURL, parameters, "GET",
					new HttpRequestListener() {

						@Override
						public void onIOException(IOException e) {
							// Only clears the in-flight flag; a pending action is not replayed
							// here.
							isTryToGetFacebookSetting = false;
						}

						@Override
						public void onComplete(String response) {
							if (response == null) {
								isTryToGetFacebookSetting = false;
								return;
							}

							Log.d("response", response);

							// Keys are read in order, so a missing key throws and keeps the
							// earlier assignments. Example: without "ShareTitle", the bonus flag,
							// app link and preview URL update while the share fields keep their
							// old values.
							try {
								JSONObject json = new JSONObject(response);

								showBonusButton = json.getString("BonusButton");

								FBInviteAppLink = json.getString("AppLink");
								FBInvitePreviewImageUrl = json
										.getString("PreviewImageUrl");
								FBShareTitle = json.getString("ShareTitle");
								FBShareDescription = json
										.getString("ShareDescription");
								FBShareUrl = json.getString("ShareUrl");
							} catch (JSONException e1) {
							}

							isTryToGetFacebookSetting = false;
							
							
							// If the config still lacks the needed value, the replayed call
							// fetches again, and that stops once the counter reaches two.
							if("Invite".equals(pendingAction)){
								DoFacebookInvite();
							} else if("Share".equals(pendingAction)){
								DoFacebookShare();
							}
						}
					});

		}
	}

	/**
	 * Does nothing while already visible; the window size given here drives all later edge
	 * snapping.
	 */
	public void show(Activity activity, final int windowWidth,
			final int windowHeight) {
		if (!isVisible) {
			this._wWidth = windowWidth;
			this._wHeight = windowHeight;
			this._activity = activity;
			
			_rootView = (ViewGroup) _activity
					.findViewById(android.R.id.content);

			if (_rootView != null) {
				// The view changes run on the UI thread. The button and its container are first
				// detached from any old parent so the same instance can move to a new activity.
				_activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						ViewGroup vgp = (ViewGroup) getParent();
						if (vgp != null) {
							vgp.removeView(SDKQuickButton.this);
						}

						vgp = (ViewGroup) _floatbuttonpanel.getParent();
						if (vgp != null) {
							vgp.removeView(_floatbuttonpanel);
						}
						_rootView.addView(_floatbuttonpanel);
						_floatbuttonpanel.addView(SDKQuickButton.this);

						if (_focusTimeHandler == null) {
							// Created lazily inside the UI runnable, so it is bound to the UI
							// thread's looper.
							_focusTimeHandler = new Handler();
						}
					}
				});

				// These run at once on the calling thread, possibly before the posted runnable has
				// attached the views.
				isVisible = true;
				onLoseFocus();
			} else{
				Log.d("_rootView", "_rootView is null");
			}
		}
	}

	/**
	 * Stops the focus timer, then detaches the button and its container on the UI thread.
	 */
	public void hide() {
		if (isVisible) {
			if (_focusTimeHandler != null) {
				_focusTimeHandler.removeCallbacks(focusHandlerRun);
			}

			_activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ViewGroup vgp = (ViewGroup) getParent();
					if (vgp != null) {
						vgp.removeView(SDKQuickButton.this);
					}
					
					vgp = (ViewGroup) _floatbuttonpanel.getParent();
					if (vgp != null) {
						vgp.removeView(_floatbuttonpanel);
					}
				}
			});

			isVisible = false;
		}
	}

	/**
	 * The counter reset always extends the visible period. Only a faded button also regains full
	 * opacity, restarts the one-second timer and moves from its tucked spot back to the edge.
	 */
	private void onGetFocus() {
		_currentFocusTime = 0;
		if (_currentAlpha != 255) {
			_currentAlpha = 255;
			setImageAlpha(_currentAlpha);

			if (_focusTimeHandler != null) {
				_focusTimeHandler.removeCallbacks(focusHandlerRun);
				_focusTimeHandler.postDelayed(focusHandlerRun, 1000);
			}

			if (getX() <= (_wWidth / 2)) {
				setX(0);
			} else {
				setX(_wWidth - default_width);
			}
		}
	}

	/**
	 * Fades to half opacity and pushes the button 30 px past its nearer edge. Example: width 1080,
	 * button 120 at the right gives setX(990), leaving 90 px on screen.
	 */
	private void onLoseFocus() {
		_currentAlpha = 128;
		setImageAlpha(_currentAlpha);
		if (getX() <= (_wWidth / 2)) {
			setX(-30);
		} else {
			setX(_wWidth - default_width + 30);
		}

		if (_focusTimeHandler != null) {
			_focusTimeHandler.removeCallbacks(focusHandlerRun);
		}
	}

	/**
	 * Ticks once a second: with a max of 3 it reposts after ticks 1 and 2 and fades on tick 3,
	 * about three seconds after the last restore.
	 */
	private final Runnable focusHandlerRun = new Runnable() {

		@Override
		public void run() {
			_currentFocusTime += 1;
			if (_currentFocusTime < _maxFocusTime) {
				if (_focusTimeHandler != null) {
					_focusTimeHandler.postDelayed(this, 1000);
				}
			} else {
				onLoseFocus();
			}
		}

	};

	/**
	 * Looks up the content root lazily when show() has not run. Alias users see the alias group
	 * and others the guest group.
	 */
	public void showQuickPanel() {
		if(_rootView==null){
			_rootView = (ViewGroup) _activity.findViewById(android.R.id.content);
		}
		_rootView.addView(_quickPanel);
		
		if (_SDKProxy.getLoginHelper().hasAlias()) {
			_grpAlias.setVisibility(View.VISIBLE);
			_grpGuest.setVisibility(View.GONE);
		} else {
			_grpAlias.setVisibility(View.GONE);
			_grpGuest.setVisibility(View.VISIBLE);
		}

		// The flag defaults to "F", so the bonus row stays hidden until the config sets any other
		// value; the check ignores case.
		if (showBonusButton.equalsIgnoreCase("F")) {
			_btnSet_bonusEvents.setVisibility(View.GONE);
		} else {
			_btnSet_bonusEvents.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing when the panel is not attached, so every button handler can call it without
	 * checks.
	 */
	public void hideQuickPanel() {
		ViewGroup vgp = (ViewGroup) _quickPanel.getParent();
		if(vgp!=null){
			vgp.removeView(_quickPanel);
		}
	}

}
