/*
 * Runs a membership screen: it shows the account state read from AppConfig, builds expandable
 * cards from a JSON section list, and sends server requests whose callbacks post runnables to the
 * activity's handler. onCreate wires up the toolbar, the pull-to-refresh header and the scroll
 * effects, then calls refreshMembershipUi and loadItems. loadItems builds cards from a cached or
 * fetched section list, and buildSectionViews then calls runOrFetch, which may re-sync membership
 * before refreshing the UI and requesting aux data. Blocking requests share one loading dialog,
 * and showLoadingDialog refuses a second one, so no second such request starts while the dialog is
 * up. requestAuxData and onAuxDataReturned share the auxRetries counter to detect when both
 * replies of a refresh round have arrived.
 */
package net.dornedor.commons;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ButtonBarLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.dornedor.AppConfig;
import net.dornedor.AuxDataRunnable;
import net.dornedor.BaseActivity;
import net.dornedor.BooleanHolder;
import net.dornedor.BoundFunctionReference;
import net.dornedor.BubblePopup;
import net.dornedor.ClassReflection;
import net.dornedor.DeclarationContainer;
import net.dornedor.DeviceInfoClickListener;
import net.dornedor.ExpandableCardView;
import net.dornedor.KeyValuePair;
import net.dornedor.LambdaBase;
import net.dornedor.LoadingDialog;
import net.dornedor.LogoutCallback;
import net.dornedor.MembershipSyncRunnable;
import net.dornedor.MessageDialog;
import net.dornedor.NetworkUtils;
import net.dornedor.VoidResult;
import net.dornedor.NullaryFunction;
import net.dornedor.ParamEncoder;
import net.dornedor.PointsCallback;
import net.dornedor.PopupOkClickListener;
import net.dornedor.PremiumDialogAction;
import net.dornedor.PremiumOptionListener;
import net.dornedor.RemoveDeviceCallback;
import net.dornedor.ScreenUnits;
import net.dornedor.SectionsRunnable;
import net.dornedor.StringHelper;
import net.dornedor.StringUtils;
import net.dornedor.UnaryFunction;
import net.dornedor.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;

//=============================================================================
public final class PremiumActivity extends BaseActivity {
//-----------------------------------------------------------------------------

	//---------------------------------------------------------------------
    public static final class DeviceItem {
	//---------------------------------------------------------------------

		public String deviceName;
		/**
		 * The id decides the row's control: zero or more gets a remove button, -2 gets a restore
		 * button or a this-device badge, and other negative ids show only the name (see
		 * createDeviceRow).
		 */
		public int deviceId;

		//-------------------------------
		public DeviceItem(
			String deviceName,
			int deviceId
		) {
			//-------------------------------

			this.deviceName = deviceName;
			this.deviceId = deviceId;

		}

		@Override
		public boolean equals(Object other) {
			if(this == other)
				return true;
			if(!(other instanceof DeviceItem))
				return false;
			final DeviceItem that = (DeviceItem) other;
			return StringUtils.areEqual(deviceName, that.deviceName) && (deviceId == that.deviceId);
		}

		@Override
		public int hashCode() {
			// Uses the same fields as equals, so equal items hash equally; a null name counts as
			// 0, so (null, 5) hashes to 5.
			return ((deviceName != null) ? deviceName.hashCode() : 0) * 31 + deviceId;
		}

		@Override
		public String toString() {
			return StringHelper.finish(
				StringHelper.builder("DeviceItem(deviceName=").append(deviceName).append(", deviceId="),
				deviceId, ")"
			);
		}

	}



	//---------------------------------------------------------------------
    public static final class OrderItem {
	//---------------------------------------------------------------------

		public String transId;
		public String descChange;
		public String descTrans;
		/**
		 * A drawable resource id, passed to ImageView.setImageResource in addOrderItems.
		 */
		public int icon;

		//-------------------------------
		public OrderItem(
			String transId,
			String descChange,
			String descTrans,
			int icon
		) {
			//-------------------------------

			this.transId    = transId;
			this.descChange = descChange;
			this.descTrans  = descTrans;
			this.icon       = icon;

		}

		@Override
		public boolean equals(Object other) {
			if(this == other)
				return true;
			if(!(other instanceof OrderItem))
				return false;
			final OrderItem that = (OrderItem) other;
			return StringUtils.areEqual(transId, that.transId)
				&& StringUtils.areEqual(descChange, that.descChange)
				&& StringUtils.areEqual(descTrans, that.descTrans)
				&& (icon == that.icon);
		}

		@Override
		public int hashCode() {
			int result = ((transId != null) ? transId.hashCode() : 0) * 31;
			result = (result + ((descChange != null) ? descChange.hashCode() : 0)) * 31;
			// Folds the four fields in order as ((transId*31 + descChange)*31 + descTrans)*31 +
			// icon, with null strings counted as 0; for example, all strings null and icon 7 gives
			// 7.
			return (result + ((descTrans != null) ? descTrans.hashCode() : 0)) * 31 + icon;
		}

		@Override
		public String toString() {
			return StringHelper.finish(
				StringHelper.builder("OrderItem(transId=").append(transId)
					.append(", descChange=").append(descChange)
					.append(", descTrans=").append(descTrans)
					.append(", icon="),
				icon, ")"
			);
		}

	}



	//---------------------------------------------------------------------
	public static final class ColorHintText {
    //---------------------------------------------------------------------

		public String text;
		/**
		 * A packed ARGB int, produced by Color.parseColor in buildSectionViews and applied through
		 * tintBackground.
		 */
		public int hintColor;

		//-------------------------------
		public ColorHintText(
			String text,
			int hintColor
		) {
			//-------------------------------
			this.text = text;
			this.hintColor = hintColor;

		}

		@Override
		public boolean equals(Object other) {
			if(this == other)
				return true;
			if(!(other instanceof ColorHintText))
				return false;
			final ColorHintText that = (ColorHintText) other;
			return StringUtils.areEqual(text, that.text) && (hintColor == that.hintColor);
		}

		@Override
		public int hashCode() {
			// A null text counts as 0, so (null, c) hashes to c.
			return ((text != null) ? text.hashCode() : 0) * 31 + hintColor;
		}

		@Override
		public String toString() {
			return StringHelper.finish(
				StringHelper.builder("ColorHintText(text=").append(text).append(", hintColor="),
				hintColor, ")"
			);
		}

	}



//=============================================================================
// Properties
//=============================================================================

	public boolean skipNextRequest = true;
	/**
	 * Non-null only while the shared blocking dialog is showing; showLoadingDialog sets it and
	 * hideLoadingDialog clears it, and while it is set no new blocking request starts.
	 */
	public LoadingDialog loadingDialog;
	/**
	 * Set when the screen is reached in order to buy (intent action "b", or a result for request
	 * 8); refreshMembershipUi then restores straight away instead of asking first.
	 */
	public boolean openedFromBuy;
	/**
	 * Theme colours read in onCreate through resolveAttrColor; every view helper reads them, so
	 * they must be set before any card is built.
	 */
	public int primaryColor;
	public int secondaryColor;
	public int accentColor;
	/**
	 * The pull-down header offset (already halved) and the clamped scroll offset; the profile
	 * header is translated by their difference so the two effects combine.
	 */
	public int headerOffset;
	public int scrollOffset;
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the activity; server callbacks post their runnables here to update views.
	 */
	public Handler handler = new Handler();

	/**
	 * Inner views of the orders and devices cards, set in buildSectionViews; null means that card
	 * was not in the section list, which changes what requestAuxData and fetchAuxData do.
	 */
	public ViewGroup pointsContainer;
	public ViewGroup devicesContainer;
	/**
	 * Holds only the cards that start hidden until loaded, in creation order; pointsIndex and
	 * devicesIndex are positions in this list, not in the card container.
	 */
	public final ArrayList<ExpandableCardView> expandableCards
		= new ArrayList<ExpandableCardView>();
	/**
	 * -1 means the card does not exist; setCardVisible ignores negative indexes.
	 */
	public int pointsIndex   = -1;
	public int devicesIndex  = -1;
	/**
	 * Counter for one aux-data round, negative when no round is running; onAuxDataReturned
	 * explains its encoding.
	 */
	public int auxRetries    = -1;

	//-------------------------------
	public final boolean showLoadingDialog(
		CharSequence message
	) {
		//-------------------------------

		if(NetworkUtils.isGone(this))
			return false;

		// Returns true only when it has just shown a new dialog, which callers take as permission
		// to start their request; it returns false when the activity check fails or a dialog is
		// already up.
		final ProgressDialog dialog = loadingDialog;
		if(dialog != null)
			return false;

		final LoadingDialog newDialog
			= new LoadingDialog(this);
		newDialog.setTitle(getText(R.string.please_wait));
		newDialog.setMessage(message);
		newDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back presses and outside touches cannot cancel the dialog, and key events go to
		// ConsumeKeyListener.INSTANCE, so the dialog stays until hideLoadingDialog dismisses it.
		newDialog.setOnKeyListener(ConsumeKeyListener.INSTANCE);
		newDialog.setCancelable(false);
		newDialog.setCanceledOnTouchOutside(false);
		newDialog.show();

		loadingDialog = newDialog;
		return true;

	}



	//-------------------------------
	public final boolean hideLoadingDialog() {
		//-------------------------------

		if(NetworkUtils.isGone(this))
			return false;

		// Returns false when no dialog is showing, so any reply path can call it without checking
		// first.
		final ProgressDialog dialog = loadingDialog;
		if(dialog == null)
			return false;

		dialog.dismiss();
		// Clearing the field is what allows the next showLoadingDialog call to succeed.
		loadingDialog = null;
		return true;

	}



	//-------------------------------
	public final void showResultMessage(
		boolean quietly,
		CharSequence message
	) {
		//-------------------------------

		if(quietly)
			((SmartRefreshLayout) findViewCached(ViewIds.refreshLayout)).finishRefresh(false);
		else
			hideLoadingDialog();

		// A toast is shown either way; a null message becomes the network_error text, and a quiet
		// call ends the pull-to-refresh with finishRefresh(false) instead of hiding the dialog.
		Toast.makeText(
			this,
			(message != null) ? message : getText(R.string.network_error),
			Toast.LENGTH_SHORT
		).show();

	}



	//-------------------------------
	public static void showResultOrDefault(
		PremiumActivity _this,
		boolean quietly,
		CharSequence message,
		int mask
	) {
		// Bit 1 forces a quiet result, bit 2 falls back to the default message
		if((mask & 1) != 0)
			quietly = true;
		if((mask & 2) != 0)
			message = null;
		// Example: mask 3 turns any call into a quiet network_error toast that ends the
		// pull-to-refresh. Mask 2 keeps quietly as given but drops the message, so a non-quiet
		// call hides the dialog and shows network_error.
		_this.showResultMessage(quietly, message);

	}



	//-------------------------------
	public static void refreshMembershipUiOrDefault(
		PremiumActivity _this,
		boolean showDialog,
		int mask
	) {
		// Bit 1 skips the membership dialog
		_this.refreshMembershipUi((mask & 1) != 0 ? false : showDialog);

	}



	//-------------------------------
	public final void requestAuxData() {
		//-------------------------------

		auxRetries = 2;

		//-------------------------------
		class AuxDataFunction extends BoundFunctionReference
			implements UnaryFunction
		{

			/**
			 * Adapter that lets fetchAuxData report back into onAuxDataReturned through the static
			 * accessor, using the receiver given to super. auxRetries is set to 2 before
			 * fetchAuxData runs because fetchAuxData may call this synchronously. The round's
			 * second reply comes from the "pm" request, or is a direct false when there is no
			 * orders card.
			 */
			@Override
			public Object invoke(Object result) {
				PremiumActivity.accessOnAuxDataReturned((PremiumActivity) receiver, (Boolean) result);
				return VoidResult.INSTANCE;
			}

			AuxDataFunction(PremiumActivity _this) {
				super(1, _this);
			}

			/**
			 * getName, getOwner and getSignature only describe the wrapped method; the work
			 * happens in invoke.
			 */
			@Override
			public final String getName() {
				return "auxDataRet";
			}

			@Override
			public final DeclarationContainer getOwner() {
				return ClassReflection.classOf(PremiumActivity.class);
			}

			@Override
			public final String getSignature() {
				return "auxDataRet(Ljava/lang/Boolean;)V";
			}

		}

		//-------------------------------
		fetchAuxData(new AuxDataFunction(this));

		//-------------------------------

		if(pointsContainer == null)
			onAuxDataReturned(false);
		else AppConfig.request("pm", Collections.singletonMap("i", "x"), new PointsCallback(this));

	}



	//-------------------------------
	public final void onAuxDataReturned(Boolean result) {
		//-------------------------------

		final int roundState = auxRetries;
		// A negative value means no round is running, so a reply that arrives after a null reply
		// has ended the round is ignored.
		if(roundState < 0)
			return;

		// A null reply ends the round at once and shows a quiet network_error toast, which also
		// ends the pull-to-refresh.
		if(result == null) {
			auxRetries = -1;
			showResultOrDefault(this, false, null, 3);
			return;
		}

		// The ones digit counts pending replies; each successful reply adds ten
		auxRetries = roundState - 1;
		// Trace from 2: a success gives 2-1+10 = 11, then a failure gives 11-1 = 10. Two successes
		// give 20, and two failures give 0.
		if(result)
			auxRetries += 10;

		// A non-zero ones digit means a reply is still pending, for example 11 after the first of
		// two replies.
		if((auxRetries % 10) != 0)
			return;

		// Only a total of 0, meaning two false replies, passes true as the third argument to
		// finishRefresh; a total of 10 or 20 passes false. auxRetries keeps that value and is not
		// reset to -1.
		final boolean bothFailed = (auxRetries == 0);
		((SmartRefreshLayout) findViewCached(ViewIds.refreshLayout))
			.finishRefresh(1000, true, bothFailed);

	}



	//-------------------------------
	public final void fetchAuxData(
		UnaryFunction<? super Boolean, VoidResult> callback
	) {
		//-------------------------------

		if((devicesContainer == null) || (AppConfig.getMembershipType() == 0)) {
			// With no devices card, or with membership type 0, the callback gets false
			// synchronously, before requestAuxData sends its second request.
			callback.invoke(false);
			return;
		}

		//-------------------------------
		AppConfig.request("um", Collections.singletonMap("a", "o"), new AppConfig.Callback() {
			@Override
			public void onResult(Object response) {

				// The reply is only cast here, so a null reply reaches AuxDataRunnable as null.
				final JSONObject responseObj = (JSONObject) response;
				// The reply is handled later on the handler's thread; the runnable receives the
				// activity, the caller's callback and the raw reply.
				PremiumActivity.this.handler.post(new AuxDataRunnable(PremiumActivity.this, callback, responseObj));

			}
		});

	}



	//-------------------------------
	public final void runOrFetch(
		boolean ensureFailsafe,
		NullaryFunction<VoidResult> callback
	) {
		//-------------------------------

		if(skipNextRequest) {
			// skipNextRequest starts true, so the first call runs the callback at once without a
			// membership sync and clears the flag; every later call syncs first.
			skipNextRequest = false;
			callback.invoke();
		} else AppConfig.syncMembership(true, new AppConfig.Callback() {
			@Override
			public void onResult(Object response) {

				final Boolean responseFlag = (Boolean) response;
				// The sync result arrives as a Boolean and is passed, together with the callback,
				// to MembershipSyncRunnable on the handler's thread.
				PremiumActivity.this.handler.post(new MembershipSyncRunnable(PremiumActivity.this, callback, responseFlag));

			}
		});

	}



	//-------------------------------
	public static final void setCardVisible(
		PremiumActivity _this,
		int index,
		boolean visible
	) {
		//-------------------------------

		if(index >= 0) {
			// Negative indexes, including the -1 default for a card that was never built, are
			// ignored; a valid index points into expandableCards.
			_this.expandableCards.get(index)
				.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

	}



	//-------------------------------
	public final void refreshMembershipUi(
		boolean showResultOrDefault
	) {
		//-------------------------------

		final String mExpiry = AppConfig.getExpiry();
		// Membership type 0 means not premium. Type 2 with no expiry is shown as a membership that
		// exists but is not on this device, and may trigger a restore further down.
		final int mType      = AppConfig.getMembershipType();

		//-------------------------------

		final boolean premium = (mType != 0);

		final TextView mButton = (RoundTextView) findViewCached(ViewIds.btn_logout);
		mButton.setText(getText(
			premium ?
				R.string.logout
			:
				R.string.login
		));
		// Action 1 logs out when premium, otherwise action 0 opens login; each refresh replaces
		// the previous listener with a new one.
		mButton.setOnClickListener(new ActionClickListener(premium ? 1 : 0, this));

		//-------------------------------

		String email = getString(R.string.not_logged_in);
		// The "m_e" setting is shown only for a premium account; otherwise the not_logged_in text
		// stays, and it is also the fallback when the setting is missing.
		if(mType != 0)
			email = AppConfig.getString("m_e", email);
		((TextView) findViewCached(ViewIds.txt_user_email)).setText(email);

		//-------------------------------

		if(mExpiry == null) {
			// With no expiry, type 2 gets the pending colour and a hint about restoring (action
			// 2); every other type gets the warning colour and a hint about buying (action 3).
			if(mType == 2) {
				((TextView) findViewCached(ViewIds.txt_exp_time)).setText(
					getString(R.string.premium_not_on_this_device)
				);
				tintBackground(
					(LinearLayout) findViewCached(ViewIds.txt_membership_time),
					ContextCompat.getColor(this, R.color.premium_state_pending)
				);
				((TextView) findViewCached(ViewIds.hintText)).setVisibility(View.VISIBLE);
				((TextView) findViewCached(ViewIds.hintText)).setText(
					getString(R.string.premium_how_restore)
				);
				((TextView) findViewCached(ViewIds.hintText)).setOnClickListener(
					new ActionClickListener(2, this)
				);
			} else {
				((TextView) findViewCached(ViewIds.txt_exp_time)).setText(
					getText(R.string.premium_none)
				);
				tintBackground(
					(LinearLayout) findViewCached(ViewIds.txt_membership_time),
					ContextCompat.getColor(this, R.color.premium_state_warning)
				);
				((TextView) findViewCached(ViewIds.hintText)).setVisibility(View.VISIBLE);
				((TextView) findViewCached(ViewIds.hintText)).setText(
					getString(R.string.premium_how_get)
				);
				((TextView) findViewCached(ViewIds.hintText)).setOnClickListener(
					new ActionClickListener(3, this)
				);
			}
		} else {
			((TextView) findViewCached(ViewIds.txt_exp_time)).setText(
				String.format(getString(R.string.premium_expires_on), mExpiry)
			);
			// When an expiry date exists, the state is shown in the ok colour and the hint is
			// hidden, whatever the type.
			tintBackground(
				(LinearLayout) findViewCached(ViewIds.txt_membership_time),
				ContextCompat.getColor(this, R.color.premium_state_ok)
			);
			((TextView) findViewCached(ViewIds.hintText)).setVisibility(View.GONE);
		}

		// For a type 2 account the parameter requests a follow-up: if the screen was opened to
		// buy, a restore starts at once; otherwise a dialog asks first, and its proceed button
		// runs PremiumDialogAction.
		if(showResultOrDefault && (mType == 2)) {

			if(openedFromBuy) {
				startRestore();
			} else {

				final MessageDialog dialog
					= new MessageDialog(this, null);
				dialog.title = getText(R.string.premium_membership);
				dialog.positiveText = getText(R.string.proceed);
				dialog.negativeText = getText(R.string.cancel);
				dialog.message = getText(R.string.premium_restore_message);
				dialog.positiveListener = NetworkUtils.toButtonListener(new PremiumDialogAction(this));
				dialog.show();

			}

		}

		//-------------------------------

		final CharSequence iMsg = AppConfig.getCharSequence("m_i", "");
		final TextView iView = (TextView) findViewCached(ViewIds.txt_special_inst);
		// An empty "m_i" value, which is also the default, hides the instruction view.
		if(iMsg.length() == 0)
			iView.setVisibility(View.GONE);
		else iView.setText(iMsg);

	}



	//-------------------------------
	public static final void showPremiumOptions(
		PremiumActivity _this
	) {
		//-------------------------------

		final MessageDialog dialog
			= new MessageDialog(_this, null);
		// Buttons are added to the dialog's lists in order, so the optional "other" choice comes
		// before the buy choice; neither cancel nor an outside touch dismisses the dialog.
		dialog.title = _this.getText(R.string.premium_membership);
		dialog.positiveText = _this.getText(R.string.proceed);
		dialog.negativeText = _this.getText(R.string.cancel);
		dialog.message = _this.getText(R.string.premium_options_message);
		dialog.cancelable = false;
		dialog.cancelableOnTouchOutside = false;

		// Option 0 is offered only when the "sumo" setting is exactly "1".
		if(StringUtils.areEqual(AppConfig.getString("sumo"), "1")) {
			final PremiumOptionListener option = new PremiumOptionListener(0, _this);
			final CharSequence text = _this.getText(R.string.premium_option_other);
			final MessageDialog.ButtonListener listener = NetworkUtils.toButtonListener(option);
			dialog.buttonTexts.add(text);
			dialog.buttonListeners.add(listener);
		}

		final PremiumOptionListener option = new PremiumOptionListener(1, _this);
		final CharSequence text = _this.getText(R.string.premium_option_buy);
		final MessageDialog.ButtonListener listener = NetworkUtils.toButtonListener(option);
		dialog.buttonTexts.add(text);
		dialog.buttonListeners.add(listener);

		dialog.show();

	}



	//-------------------------------
	public static final void openLinkOrFinish(
		PremiumActivity _this,
		String link
	) {
		//-------------------------------

		final ComponentName caller = _this.getCallingActivity();
		// getCallingActivity is non-null only when this screen was started for a result; this
		// branch runs when that caller is MainActivity.
		if(StringUtils.areEqual(
			(caller != null) ? caller.getClassName() : null,
			MainActivity.class.getName()
		)) {

			// The caller's own intent is reused as the result data, with extra "u" set from the
			// "ums" setting; link is not used on this path.
			final Intent intent = _this.getIntent();
			final Bundle extras = new Bundle();
			extras.putString("u", AppConfig.getString("ums"));
			intent.putExtras(extras);

			_this.setResult(RESULT_OK, intent);

		} else {

			// Otherwise MainActivity is started with ACTION_VIEW and the link parsed as a Uri.
			final Intent intent = new Intent();
			intent.setClass(_this, MainActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(link));
			_this.startActivity(intent);

		}

		// Both paths finish this screen.
		_this.finish();

	}



	//-------------------------------
	public final void startRestore() {
		//-------------------------------

		if(!showLoadingDialog(getString(R.string.processing)))
			return;

		// Does nothing while a loading dialog is already up; the reply goes to AuxDataCallback,
		// which posts a RestoreResultRunnable.
		AppConfig.request("um", Collections.singletonMap("a", "b"), new AuxDataCallback(this));

	}



	//-------------------------------
	public static final void logout(
		PremiumActivity _this
	) {
		//-------------------------------

		if(!_this.showLoadingDialog(_this.getString(R.string.logging_out)))
			return;

		// Uses the same dialog guard as startRestore; the reply goes to LogoutCallback, and the
		// dialog stays up until hideLoadingDialog is called.
		AppConfig.request("um", Collections.singletonMap("a", "x"), new LogoutCallback(_this));

	}



	//-------------------------------
	public static final void onRequestDone(
		PremiumActivity _this,
		Boolean result
	) {
		//-------------------------------

		if(result == null)
			showResultOrDefault(_this, false, null, 2);
		else _this.hideLoadingDialog();

	}



	//-------------------------------
	public final void loadItems() {
		//-------------------------------

		try {

			// Once the cards exist (the points card or any other), a refresh only re-syncs
			// membership and reloads aux data; sections are not rebuilt.
			if(pointsContainer != null
				|| ((ViewGroup) findViewCached(ViewIds.ExpandableCardViewContainer)).getChildCount() > 0) {
				// Refresh path: redraws the membership UI without the restore follow-up (mask 1),
				// then starts a new aux-data round; runOrFetch decides whether a membership sync
				// runs first.
				final class RefreshFunction extends LambdaBase implements NullaryFunction {
					public Object invoke() {

						PremiumActivity.refreshMembershipUiOrDefault(PremiumActivity.this, false, 1);
						PremiumActivity.this.requestAuxData();
						return VoidResult.INSTANCE;

					}
					RefreshFunction() {
						super(0);
					}
				}
				runOrFetch(true, new RefreshFunction());
				// Returning here skips the section-list request below, so existing cards are never
				// rebuilt on refresh.
				return;
			}

			//-------------------------------
			// Build from the fresh reply only when nothing was cached
			final BooleanHolder state = new BooleanHolder();
			// True means the cards should be built from the server reply; it is cleared once the
			// cached list has been built here.
			state.value = true;

			// The cached list is the JSON array text that an earlier reply stored under "/um/a/j".
			final String cachedSections = AppConfig.getString("/um/a/j", null);
			if(cachedSections != null) {
				// Built synchronously, so cards appear before the network answers; a malformed
				// cache string throws a JSONException, which reaches the catch below.
				buildSectionViews(new JSONArray(cachedSections));
				state.value = false;
			}

			//-------------------------------
			AppConfig.request("um", Collections.singletonMap("a", "j"), new AppConfig.Callback() {
				@Override
				public void onResult(Object response) {

					final JSONObject responseObj = (JSONObject) response;
					// A missing reply, or one without a "d" array, changes neither the cache nor
					// the cards.
					if(responseObj == null)
						return;

					final JSONArray responseJson
						= responseObj.optJSONArray("d");
					if(responseJson == null)
						return;

					// The cache is updated on every good reply, even when the cards came from the
					// old cache, so the new list is used the next time the screen is built from
					// cache.
					AppConfig.putString("/um/a/j", responseJson.toString());

					// The build is posted as a SectionsRunnable so that views are touched on the
					// handler's thread, not the callback's thread.
					if(state.value)
						handler.post(new SectionsRunnable(responseJson, PremiumActivity.this));

				}
			});

		} catch(Throwable th) {
			// sneakyThrow rethrows the original throwable unchanged, whether it is checked or not.
			throw sneakyThrow(th);
		}

	}



	//-------------------------------
	public static final ViewGroup addDeviceSection(
		PremiumActivity _this,
		List<DeviceItem> list,
		ViewGroup container,
		String infoMessage,
		String infoDetail
	) {
		//-------------------------------

		container.addView(_this.createDivider());

		// There is a leading divider and one after each row, so n devices give n+1 dividers.
		for(final DeviceItem item : list) {
			container.addView(_this.createDeviceRow(item));
			container.addView(_this.createDivider());
		}

		//-------------------------------

		final LinearLayout infoBar = _this.createLinearLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Gravity.CENTER, LinearLayout.VERTICAL);

		// Primary-colour message with the info button after it in a vertical, centred bar.
		final TextView mText = _this.createTextView(infoMessage, _this.primaryColor, 12.0f);
		// Padding is in dp: 16 above the message and 4 below it.
		_this.setPaddingDp(mText, 0, 16, 0, 4);
		infoBar.addView(mText);

		//-------------------------------

		infoBar.addView(_this.createInfoButton(
			_this.getString(R.string.premium_devices_info),
			new DeviceInfoClickListener(_this, infoMessage, infoDetail)
		));
		// The info button opens the details through DeviceInfoClickListener, which is given both
		// the message and the detail text.
		container.addView(infoBar);

		// Returns the same container it was given, now filled.
		return container;

	}



	//-------------------------------
	public final ViewGroup addOrderItems(
		List<OrderItem> list,
		ViewGroup container
	) {
		//-------------------------------

		container.addView(createDivider());

		// Each row has a 48dp icon, then a column that takes the remaining width, holding the
		// transaction id on one line above a row with the two descriptions.
		for(final OrderItem item : list) {

			// Horizontal, full-width row, vertically centred.
			final LinearLayout itemLayout = createLinearLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Gravity.CENTER_VERTICAL, LinearLayout.HORIZONTAL);

			final ImageView mImage = new ImageView(this);
			mImage.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
			mImage.setImageResource(item.icon);
			setPaddingDp(mImage, 4, 4, 4, 4);
			itemLayout.addView(mImage);

			// Zero width with weight 1 makes this column take whatever width the icon leaves.
			final LinearLayout textLayout = createLinearLayout(0, ViewGroup.LayoutParams.MATCH_PARENT, 1, Gravity.NO_GRAVITY, LinearLayout.VERTICAL);
			textLayout.setPaddingRelative(dpToPx(12), dpToPx(0), dpToPx(0), dpToPx(0));

			final TextView mTransId = createTextView(item.transId, primaryColor, 16.0f);
			mTransId.setMaxLines(1);
			setPaddingDp(mTransId, 0, 4, 0, 4);
			textLayout.addView(mTransId);

			final LinearLayout informationLayout = createLinearLayout(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1, Gravity.NO_GRAVITY, LinearLayout.HORIZONTAL);
			setPaddingDp(informationLayout, 0, 0, 0, 4);

			informationLayout.addView(createTextView(item.descChange, secondaryColor, 12.0f));

			final TextView mDescTrans = createTextView(item.descTrans, secondaryColor, 12.0f);
			// descTrans gets zero width and weight 1 (density times 0 is 0), so it fills the space
			// descChange leaves and starts 8dp after it.
			mDescTrans.setLayoutParams(
				new LinearLayout.LayoutParams(
					(int) (getResources().getDisplayMetrics().density * 0.0f),
					ViewGroup.LayoutParams.WRAP_CONTENT,
					1.0f
				)
			);
			mDescTrans.setPaddingRelative(dpToPx(8), dpToPx(0), dpToPx(0), dpToPx(0));
			informationLayout.addView(mDescTrans);
			textLayout.addView(informationLayout);
			itemLayout.addView(textLayout);
			container.addView(itemLayout);
			// With the leading divider plus one after each row, every order sits between two
			// dividers.
			container.addView(createDivider());

		}

		//-------------------------------

		container.addView(createInfoButton(getString(R.string.premium_orders_info), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPopup(
					PremiumActivity.this,
					getString(R.string.premium_orders_help),
					view, BubblePopup.Direction.TOP, true
				);
			}
		}));
		// The info button is added last, below all rows, and its popup points up and has an OK
		// button.
		return container;

	}



	//-------------------------------
	public final void buildSectionViews(
		JSONArray sectionsJson
	) {
		//-------------------------------

		try {

			//-------------------------------
			final LinearLayout cardContainer
				= (LinearLayout) findViewCached(ViewIds.ExpandableCardViewContainer);

			//-------------------------------

			final ArrayList<ColorHintText> hints = new ArrayList<ColorHintText>();

			//-------------------------------

			for(
				int sectionIndex = 0, sectionCount = sectionsJson.length();
				sectionIndex < sectionCount; ++sectionIndex
			) {
				//-------------------------------

				final JSONObject sectionObj
					= sectionsJson.getJSONObject(sectionIndex);

				// Each recognised section sets this: the orders and devices cards start hidden
				// until their data arrives, while info and colour cards show at once.
				boolean hiddenUntilLoaded;
				ViewGroup innerView;

				// Keys are checked in the order c, b, p, d, so a section with more than one of
				// them is built by the first match; a section with none is skipped.
				if(sectionObj.has("c")) {
					//-------------------------------

					hiddenUntilLoaded = false;

					//-------------------------------

					innerView = createInfoCard(sectionObj.getString("c"));

					//-------------------------------
				} else if(sectionObj.has("b")) {
					//-------------------------------

					hiddenUntilLoaded = false;

					//-------------------------------

					final JSONArray hintsJson = sectionObj.getJSONArray("b");

					//-------------------------------

					hints.clear();

					// hints is reused across colour sections; it is cleared first and fully read
					// by createColorHintCard before the next section can clear it.
					for(int hintIndex = 0, hintCount = hintsJson.length();
						hintIndex < hintCount; ++hintIndex
					) {

						final JSONArray hintJson = hintsJson.getJSONArray(hintIndex);
						// Each hint is a two-element array holding text and a hex colour without
						// the '#'; for example ["Note", "FF8800"] becomes parseColor("#FF8800"). A
						// malformed colour throws IllegalArgumentException, which the catch below
						// handles.
						hints.add(
							new ColorHintText(
								hintJson.getString(0),
								Color.parseColor("#" + hintJson.getString(1))
							)
						);

					}

					//-------------------------------

					innerView = createColorHintCard(hints);

					//-------------------------------
				} else if(sectionObj.has("p")) {
					//-------------------------------

					hiddenUntilLoaded = true;

					//-------------------------------

					final List<OrderItem> orderItems = new ArrayList<OrderItem>();

					//-------------------------------

					innerView = createCardContainer();
					// The orders card is built from an empty list, so it has just a divider and
					// the info button; pointsContainer keeps the inner view for later use.
					addOrderItems(orderItems, innerView);
					pointsContainer = innerView;
					// Read before addExpandableCard appends this hidden card, so the current size
					// equals the card's index in expandableCards.
					pointsIndex     = expandableCards.size();

					//-------------------------------
				} else if(sectionObj.has("d")) {
					//-------------------------------

					hiddenUntilLoaded = true;

					//-------------------------------

					final List<DeviceItem> deviceItems = new ArrayList<DeviceItem>();

					//-------------------------------

					innerView = createCardContainer();
					// The device list is empty, so the devices card starts with a single divider.
					innerView.addView(createDivider());
					for(final DeviceItem item : deviceItems) {
						innerView.addView(createDeviceRow(item));
						innerView.addView(createDivider());
					}
					devicesContainer = innerView;
					// Read before the hidden card is appended, just like pointsIndex.
					devicesIndex     = expandableCards.size();

					//-------------------------------
				} else {
					// A section with none of the known keys adds no card.
					continue;
				}

				//-------------------------------

				addExpandableCard(
					cardContainer,
					innerView,
					sectionObj.getString("t"),
					sectionObj.has("x"),
					hiddenUntilLoaded
				);

			}

			//-------------------------------

			final class RefreshFunction extends LambdaBase implements NullaryFunction {
				/**
				 * Same refresh as in loadItems: a UI update without the restore follow-up, then a
				 * new aux-data round, after runOrFetch's optional membership sync.
				 */
				public Object invoke() {

					PremiumActivity.refreshMembershipUiOrDefault(PremiumActivity.this, false, 1);
					PremiumActivity.this.requestAuxData();
					return VoidResult.INSTANCE;

				}
				RefreshFunction() {
					super(0);
				}
			}
			runOrFetch(true, new RefreshFunction());

			//-------------------------------
		} catch(Exception ex) {
			// Any JSON or colour error stops the loop but keeps the cards already built, skips the
			// refresh function, and shows a quiet network_error toast that ends the
			// pull-to-refresh.
			showResultOrDefault(this, false, null, 3);
		}

	}



	//-------------------------------
	public static final void removeDevice(
		PremiumActivity _this,
		int deviceId
	) {
		//-------------------------------

		if(!_this.showLoadingDialog(_this.getString(R.string.processing)))
			return;

		// Parameters are a=k then i=device id, encoded by ParamEncoder; for example, device 7
		// sends i="7".
		final KeyValuePair[] params = new KeyValuePair[2];
		params[0] = new KeyValuePair<String, String>("a", "k");
		params[1] = new KeyValuePair<String, String>("i", String.valueOf(deviceId));

		// Because of the dialog guard above, no second removal starts while one is pending.
		AppConfig.request("um",
			ParamEncoder.encode(params),
			new RemoveDeviceCallback(_this)
		);

	}



//=============================================================================
// Accessors
//=============================================================================

	public static final void accessOnAuxDataReturned(PremiumActivity _this, Boolean result) {
		// These static forwarders let inner classes and helper objects reach the instance methods;
		// each one passes its arguments through unchanged.
		_this.onAuxDataReturned(result);
	}

	public static final boolean accessHideLoadingDialog(PremiumActivity _this) {
		return _this.hideLoadingDialog();
	}

	public static final void accessLoadItems(PremiumActivity _this) {
		_this.loadItems();
	}

	public static final void accessStartRestore(PremiumActivity _this) {
		_this.startRestore();
	}

	public static final void accessFetchAuxData(PremiumActivity _this, UnaryFunction callback) {
		_this.fetchAuxData(callback);
	}

	public static final void accessShowResultMessage(PremiumActivity _this, boolean quietly, CharSequence message) {
		_this.showResultMessage(quietly, message);
	}

	public static final void accessRefreshMembershipUi(PremiumActivity _this, boolean showDialog) {
		_this.refreshMembershipUi(showDialog);
	}

	public static final void accessRunOrFetch(PremiumActivity _this, boolean ensureFailsafe, NullaryFunction callback) {
		_this.runOrFetch(ensureFailsafe, callback);
	}

	public static final void accessBuildSectionViews(PremiumActivity _this, JSONArray sectionsJson) {
		_this.buildSectionViews(sectionsJson);
	}



//=============================================================================
// Overrides
//=============================================================================

	//-------------------------------
	@Override
	public void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data
	) {
		//-------------------------------

		super.onActivityResult(requestCode, resultCode, data);

		//-------------------------------

		boolean meh = true;
		// Acts only on request code 8 with RESULT_OK and a result intent whose boolean extra "b"
		// is true; a null intent counts as false.
		if(requestCode != 8)
			meh = false;
		else if(resultCode != RESULT_OK)
			meh = false;
		else if((data == null) || !data.getBooleanExtra("b", false))
			meh = false;

		// Handled like arriving to buy: the membership UI refresh may start a restore, then a new
		// aux-data round begins.
		if(meh) {
			openedFromBuy = true;
			refreshMembershipUi(true);
			requestAuxData();
		}

	}



	//-------------------------------
	@Override
	public void onCreate(
		Bundle savedInstanceState
	) {
		//-------------------------------

		super.onCreate(savedInstanceState);

		// The theme is chosen from the "dm" setting before setContentView, because views take
		// their theme when they are inflated.
		if(AppConfig.getBoolean("dm", false))
			setTheme(R.style.App_Theme_Dark_NoActionBar);
		else setTheme(R.style.App_Theme_Light_NoActionBar);

		setContentView(R.layout.activity_premium);

		//-------------------------------

		final Toolbar toolbar
			= (Toolbar) findViewCached(ViewIds.toolbar);
		// The title is hidden and the up arrow shown; a click on the arrow goes to
		// ToolbarClickListener action 0, which finishes the activity.
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		toolbar.setNavigationOnClickListener(new ToolbarClickListener(0, this));
		// The toolbar starts transparent, and the scroll listener below fades in the accent
		// colour.
		toolbar.setBackgroundColor(Color.TRANSPARENT);

		// These are resolved before loadItems builds any card, because the view helpers read these
		// fields.
		primaryColor   = resolveAttrColor(R.attr.premiumPrimaryColor);
		secondaryColor = resolveAttrColor(R.attr.premiumSecondaryColor);
		accentColor    = resolveAttrColor(R.attr.premiumAccentColor);

		final TextView wtf = (TextView) findViewCached(ViewIds.wtf_text);
		wtf.setOnClickListener(new ToolbarClickListener(1, this));

		//-------------------------------

		final ImageView profileHeader  = (ImageView) findViewCached(ViewIds.profile_header);

		//-------------------------------

		final ButtonBarLayout miniTitle
			= (ButtonBarLayout) findViewCached(ViewIds.mini_title);
		// The small title starts invisible and is faded in by the scroll listener.
		miniTitle.setAlpha(0.0f);

		((SmartRefreshLayout) findViewCached(ViewIds.refreshLayout)).multiPurposeListener
			= new OnMultiPurposeListener() {
				// Each pull-to-refresh goes through loadItems, which after the first build only
				// re-syncs and refreshes aux data.
				@Override
				public void onRefresh(RefreshLayout refreshLayout) {
					PremiumActivity.accessLoadItems(PremiumActivity.this);
				}
				@Override
				public void onHeaderMoving(
					RefreshHeader style,
					boolean isDragging,
					float percent,
					int offset,
					int headerHeight,
					int maxDragHeight
				) {

					// The header moves half as far as the pull, minus the current scroll offset,
					// so the pull and scroll effects add up.
					headerOffset = offset / 2;
					profileHeader.setTranslationY(headerOffset - scrollOffset);
					// percent can exceed 1 when pulled past the header height; it is capped so the
					// toolbar alpha stays between 0 and 1, for example 0.4 gives alpha 0.6.
					percent = (percent > 1) ? 1 : percent;
					toolbar.setAlpha(1 - percent);

				}
			}
		;

		//-------------------------------

		final NestedScrollView scrollView
			= (NestedScrollView) findViewCached(ViewIds.scrollView);

		scrollView.setOnScrollChangeListener(
			new NestedScrollView.OnScrollChangeListener() {
				//-------------------------------

				private final int threshold
					= ScreenUnits.toPx(200.0f);
				// The accent colour with its alpha byte cleared, so a computed alpha can be ORed
				// in.
				private final int colorBase
					= accentColor & 0x00ffffff;
				// The previous scrollY. Updates happen only while it was below the threshold, so
				// the first event past the threshold still runs once and clamps everything to the
				// final state.
				private int lastScrollY;

				@Override
				public void onScrollChange(
					NestedScrollView scrollView,
					int scrollX,
					int scrollY,
					int oldScrollX,
					int oldScrollY
				) {
					//-------------------------------

					if(lastScrollY < threshold) {
						// Example with a 400px threshold: scrollY 100 gives offset 100, a title
						// alpha of 0.25 and a toolbar alpha of 100*255/400 = 63 shifted into the
						// top byte; any scrollY of 400 or more gives full opacity.
						scrollOffset = (threshold > scrollY) ? scrollY : threshold;
						miniTitle.setAlpha(scrollOffset * 1.0f / threshold);

						final int alpha = (scrollOffset * 255 / threshold) << 24;
						toolbar.setBackgroundColor(alpha | colorBase);

						// Keeps the header translation in step with the pull-down offset set by
						// onHeaderMoving.
						profileHeader.setTranslationY(headerOffset - scrollOffset);
					}

					lastScrollY = scrollY;

				}
			}
		);

		//-------------------------------

		((RoundTextView) findViewCached(ViewIds.btn_buy)).setOnClickListener(
			new ToolbarClickListener(2, this)
		);

		//-------------------------------

		Intent intent = getIntent();
		// A null intent or a null action counts as not opened to buy.
		final String action = (intent != null) ? intent.getAction() : null;
		openedFromBuy = StringUtils.areEqual(action, "b");

		// The membership UI is set up first, with the follow-up allowed, and then the cards are
		// loaded.
		refreshMembershipUi(true);
		loadItems();

		//-------------------------------

		final SmartRefreshLayout mRefreshLayout
			= (SmartRefreshLayout) findViewCached(ViewIds.refreshLayout);

		// The divisor falls back to 1 when headerHeight is 0, keeping the quotient finite.
		mRefreshLayout.autoRefresh(
			mRefreshLayout.attachedToWindow ? 0 : 400,
			mRefreshLayout.reboundDuration,
			(mRefreshLayout.headerMaxDragRate / 2.0f + 0.5f)
				* mRefreshLayout.headerHeight * 1.0f /
			((mRefreshLayout.headerHeight == 0) ?
				1
			:
				mRefreshLayout.headerHeight
			),
			true
		);

	}



	//-------------------------------
	@Override
	public void onDestroy()
	{
		//-------------------------------

		super.onDestroy();
		// Tries to dismiss any dialog still showing as the activity goes away.
		hideLoadingDialog();

	}



	//-------------------------------
	@Override
	public void onNewIntent(
		Intent inputIntent
	) {
		//-------------------------------

		super.onNewIntent(inputIntent);

		//-------------------------------

		final String action = (inputIntent != null) ? inputIntent.getAction() : null;
		// Handles an intent with action "b" delivered to the running instance the same way
		// onActivityResult handles a buy result.
		if(StringUtils.areEqual(action, "b")) {
			openedFromBuy = true;
			refreshMembershipUi(true);
			requestAuxData();
		}

	}



//=============================================================================
// Helpers
//=============================================================================

	//-------------------------------
	public final void tintBackground(
		LinearLayout layout,
		int color
	) {
		//-------------------------------

		final Drawable bgDrawable
			= layout.getBackground();

		// Only shape, gradient and colour drawables are recoloured; any other background is left
		// unchanged.
		if(bgDrawable instanceof ShapeDrawable)
			((ShapeDrawable) bgDrawable).getPaint().setColor(color);
		else if(bgDrawable instanceof GradientDrawable)
			((GradientDrawable) bgDrawable).setColor(color);
		else if(bgDrawable instanceof ColorDrawable)
			((ColorDrawable) bgDrawable).setColor(color);

	}



	//-------------------------------
	public final int resolveAttrColor(
		int attr
	) {
		//-------------------------------

		final TypedArray array
			= obtainStyledAttributes(0, new int[] { attr });
		// Reads the attribute from the activity theme and falls back to premium_default_text if
		// the theme lacks it; the TypedArray is recycled after this single read.
		final int resColor = array.getColor(0, ContextCompat.getColor(this, R.color.premium_default_text));
		array.recycle();

		return resColor;

	}



	//-------------------------------
	public final int dpToPx(
		int padding
	) {
		// The int cast drops any fractional pixels.
		return (int) NetworkUtils.dipToPixels(this, padding);
	}



	//-------------------------------
	public final TextView createTextView(
		String text,
		int textColor,
		float textSize
	) {
		//-------------------------------

		final TextView mTextView = new TextView(this);
		mTextView.setText(text);
		mTextView.setTextColor(textColor);
		// setTextSize(float) takes scaled-pixel units.
		mTextView.setTextSize(textSize);
		return mTextView;

	}



	//-------------------------------
	public final RoundTextView createRoundButton(
		String text,
		int fillColor,
		float textSize
	) {
		//-------------------------------

		RoundTextView button = new RoundTextView(this);

		// fillColor colours both the text and the 1-unit stroke, drawn on a white background with
		// 8-unit corners.
		button.setText(text);
		button.setTextColor(fillColor);
		button.setTextSize(textSize);
		button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

		// update() is called after each delegate field is set, so the drawn state follows each
		// change.
		final RoundViewDelegate mDelegate = button.getDelegate();
		mDelegate.backgroundColor = ContextCompat.getColor(this, R.color.premium_white);
		mDelegate.update();
		mDelegate.strokeColor = fillColor;
		mDelegate.update();
		mDelegate.strokeWidth = mDelegate.toPixels(1);
		mDelegate.update();
		mDelegate.cornerRadius = mDelegate.toPixels(8);
		mDelegate.update();

		setPaddingDp(button, 20, 6, 20, 6);

		RelativeLayout.LayoutParams layoutParams
			= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4));
		// RelativeLayout params aligned to the parent's right side, which suit the RelativeLayout
		// rows built by createDeviceRow.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		button.setLayoutParams(layoutParams);

		return button;

	}



	//-------------------------------
	public final LinearLayout createLinearLayout(
		int width,
		int height,
		int weight,
		int gravity,
		int orientation
	) {
		//-------------------------------

		LinearLayout mLinearLayout
			= new LinearLayout(this);

		LinearLayout.LayoutParams params
			= new LinearLayout.LayoutParams(width, height);
		// weight is an int here, widened to the float that LinearLayout.LayoutParams stores.
		params.weight  = weight;
		params.gravity = gravity;

		mLinearLayout.setLayoutParams(params);
		mLinearLayout.setOrientation(orientation);

		return mLinearLayout;

	}



	//-------------------------------
	public final void addExpandableCard(
		ViewGroup viewGroup,
		ViewGroup card,
		String title, 
		boolean startExpanded,
		boolean hiddenUntilLoaded
	) {
		//-------------------------------

		final ExpandableCardView exViewGroup
			= new ExpandableCardView(this, null, 0, 6);
		// The title comes from the section's "t" key, and startExpanded is true when the "x" key
		// is present (see buildSectionViews).
		exViewGroup.setTitle(title);
		exViewGroup.setExpandable(true);
		exViewGroup.setInnerView(card);
		exViewGroup.setStartExpanded(startExpanded);

		if(hiddenUntilLoaded) {
			exViewGroup.setVisibility(View.GONE);
			// Only hidden cards are recorded, which keeps pointsIndex and devicesIndex equal to
			// their positions in expandableCards.
			expandableCards.add(exViewGroup);
		}

		//-------------------------------

		final LinearLayout.LayoutParams cardParams
			= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cardParams.setMargins(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));
		// Margins of 20dp at the sides and 10dp above and below separate the cards.
		viewGroup.addView(exViewGroup, cardParams);

	}



	//-------------------------------
	public final LinearLayout createInfoCard(
		String text
	) {
		//-------------------------------

		LinearLayout mLinearLayout
			= createCardContainer();

		// The notice text is 18sp in the primary colour, followed by an info button whose popup
		// points up and has an OK button.
		mLinearLayout.addView(createTextView(text, primaryColor, 18.0f));
		mLinearLayout.addView(createInfoButton(getString(R.string.premium_notice_info), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPopup(
					PremiumActivity.this,
					getString(R.string.premium_notice_help),
					view, BubblePopup.Direction.TOP, true
				);
			}
		}));

		return mLinearLayout;

	}



	//-------------------------------
	public final LinearLayout createColorHintCard(
		ArrayList<ColorHintText> hintTexts
	) {
		//-------------------------------

		LinearLayout cardContainer
			= createCardContainer();

		// Each hint becomes a padded vertical box with white 16sp text on its own tinted
		// background.
		for(final ColorHintText hintText : hintTexts) {

			final LinearLayout itemLayout = new LinearLayout(this);

			LinearLayout.LayoutParams params
				= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(dpToPx(5), dpToPx(8), dpToPx(5), dpToPx(8));

			itemLayout.setLayoutParams(params);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			setPaddingDp(itemLayout, 6, 8, 6, 8);
			itemLayout.setBackground(getDrawable(R.drawable.premium_tint_background));
			// tintBackground changes the colour only if this drawable is a shape, gradient or
			// colour drawable.
			tintBackground(itemLayout, hintText.hintColor);

			itemLayout.addView(createTextView(
				hintText.text,
				ContextCompat.getColor(this, R.color.premium_white),
				16.0f
			));

			cardContainer.addView(itemLayout);

		}

		//-------------------------------

		cardContainer.addView(createInfoButton(getString(R.string.premium_colors_info), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPopup(
					PremiumActivity.this,
					getString(R.string.premium_colors_help),
					view, BubblePopup.Direction.TOP, true
				);
			}
		}));

		return cardContainer;

	}



	//-------------------------------
	public final View createDivider() {
		//-------------------------------

		final View mDivider = new View(this);

		// A 1px-high, full-width grey line that separates rows in the order and device lists.
		LinearLayout.LayoutParams params
			= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
		setPaddingDp(mDivider, 0, 5, 0, 5);
		mDivider.setLayoutParams(params);
		mDivider.setBackgroundColor(Color.parseColor("#B3B3B3"));

		return mDivider;

	}



	//-------------------------------
	public final RelativeLayout createDeviceRow(
		DeviceItem deviceItem
	) {
		//-------------------------------

		RelativeLayout deviceLayout
			= new RelativeLayout(this);

		deviceLayout.setLayoutParams(
			new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			)
		);

		//-------------------------------

		final String deviceName = deviceItem.deviceName;
		// The id selects the control added below: a remove button for 0 or more, a restore button
		// or badge for -2, and nothing for other negative ids.
		final int deviceId      = deviceItem.deviceId;

		final TextView mDeviceName = createTextView(deviceName, primaryColor, 14.0f);

		mDeviceName.setMaxLines(2);
		setPaddingDp(mDeviceName, 0, 4, 0, 4);
		final RelativeLayout.LayoutParams params
			= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The name is aligned left and centred in the row, and wraps to at most two lines.
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mDeviceName.setLayoutParams(params);
		deviceLayout.addView(mDeviceName);

		//-------------------------------

		if(deviceId >= 0) {
			//-------------------------------

			final RoundTextView removeButton
				= createRoundButton(
					getString(R.string.premium_remove),
					ContextCompat.getColor(this, R.color.premium_state_warning),
					16.0f
				);
			// The listener is given the id, so removeDevice sends that id to the server.
			removeButton.setOnClickListener(
				new DeviceClickListener(deviceId, this, deviceItem)
			);
			deviceLayout.addView(removeButton);

			//-------------------------------
		} else if(deviceId == -2) {
			//-------------------------------

			if(AppConfig.getMembershipType() == 2) {

				// With membership type 2 this row offers a restore button that runs startRestore;
				// any other type shows a this-device badge with no click listener.
				final RoundTextView restoreButton
					= createRoundButton(
						getString(R.string.premium_restore),
						ContextCompat.getColor(this, R.color.premium_state_pending),
						16.0f
					);
				restoreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startRestore();
					}
				});
				deviceLayout.addView(restoreButton);

			} else {
				deviceLayout.addView(createRoundButton(
					getString(R.string.premium_this_device),
					ContextCompat.getColor(this, R.color.premium_state_ok),
					16.0f
				));
			}

			//-------------------------------
		}

		return deviceLayout;

	}



	//-------------------------------
	public final LinearLayout createCardContainer() {
		//-------------------------------

		LinearLayout mLinearLayout
			= createLinearLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.NO_GRAVITY, LinearLayout.VERTICAL);
		// 20dp padding on every side; this serves as the inner view of each card.
		setPaddingDp(mLinearLayout, 20, 20, 20, 20);

		return mLinearLayout;

	}



	//-------------------------------
	private TextView createInfoButton(
		String text,
		View.OnClickListener clickListener
	) {
		//-------------------------------

		final TextView infoButton = createTextView(
			text,
			ContextCompat.getColor(this, R.color.premium_link),
			14.0f
		);
		infoButton.setOnClickListener(clickListener);
		setPaddingDp(infoButton, 0, 4, 0, 4);

		final LinearLayout.LayoutParams mediumParams
			= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Gravity.END puts the button at the trailing edge.
		mediumParams.gravity = Gravity.END;
		// Its width is WRAP_CONTENT so that END gravity can place it at the trailing edge; the
		// text is 14sp in the link colour.
		infoButton.setLayoutParams(mediumParams);

		return infoButton;

	}



	//-------------------------------
	public final void setPaddingDp(
		View view,
		int left,
		int top,
		int right,
		int bottom
	) {
		// All four values are dp and are converted separately, so rounding happens per side.
		view.setPadding(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
	}



	//-------------------------------
	public static final void showPopup(
		PremiumActivity _this,
		String message,
		View anchorView,
		BubblePopup.Direction pos,
		boolean withOkButton
	) {
		//-------------------------------

		final BubblePopup popup = new BubblePopup(_this);

		// The popup content is the message in the primary colour, followed by an optional OK link.
		final LinearLayout layout
			= _this.createLinearLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Gravity.NO_GRAVITY, LinearLayout.VERTICAL);

		//-------------------------------

		final TextView text = _this.createTextView(message, _this.primaryColor, 16.0f);
		_this.setPaddingDp(text, 4, 4, 4, 4);
		layout.addView(text);

		if(withOkButton) {

			final TextView ok
				= _this.createTextView(
					_this.getString(R.string.ok),
					ContextCompat.getColor(_this, R.color.premium_link),
					14.0f
				);
			_this.setPaddingDp(ok, 4, 16, 4, 4);

			// PopupOkClickListener receives the popup and every argument of this call.
			ok.setOnClickListener(new PopupOkClickListener(
				popup, _this,
				message,
				withOkButton,
				anchorView,
				pos
			));

			layout.addView(ok);

		}

		popup.contentView = layout;
		// anchorRect holds only the anchor's size, at origin 0,0; the anchor's screen position is
		// written separately into anchorLocation.
		popup.anchorRect = new Rect(
			0,0,
			anchorView.getWidth(),
			anchorView.getHeight()
		);
		anchorView.getLocationOnScreen(popup.anchorLocation);

		// Measuring and positioning need the root view that prepare sets up, so they run only when
		// it exists.
		popup.prepare();
		if(popup.rootView != null) {
			popup.measureContent();
			popup.updatePosition();
		}

		// A given direction is used as is; a missing one goes into the fallback list
		final BubblePopup.Direction[] directions = { pos };

		// If pos is null, the direction field keeps its value and the fallback list holds a single
		// null.
		if(directions[0] != null) {
			popup.direction = directions[0];
		} else {
			popup.directions = directions;
		}

		popup.show();

	}



	//-------------------------------
	public View findViewCached(
		int viewId
	) {
		//-------------------------------

		if(viewCache == null)
			viewCache = new HashMap();

		//-------------------------------

		final Integer key = Integer.valueOf(viewId);
		// A view that is not found is stored as null, which reads back as a miss, so it is looked
		// up again on the next call.
		View view = (View) viewCache.get(key);

		if(view == null) {
			view = findViewById(viewId);
			viewCache.put(key, view);
		}

		return view;

	}

	/**
	 * Keyed by view id and created on first use; nothing removes entries, so it keeps them for the
	 * activity's lifetime.
	 */
	public HashMap viewCache;



	// Rethrows a checked throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable leaves unchanged; the declared
		// RuntimeException return type only lets callers write throw sneakyThrow(th).
		throw (T) thrown;
	}

}
