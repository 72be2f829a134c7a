/*
 * Subscription screen that asks Google Play Billing which subscriptions the user owns, reduces
 * them to a tier string ("Premium", "Light" or "Demo") and stores it in the "system" preferences
 * as "google_sub". onCreate first loads the saved tier and draws the screen with it. It then
 * connects the billing client, whose setup callback and the purchase listener later overwrite
 * mSub, call saveData and then call updateUi. updateUi combines mSub with the tariff read from DB.
 * The premium button fetches the product details and starts the purchase flow, and the result
 * returns through the purchase listener.
 */
package ru.daldatia.assistant;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.utils.LOG;

public class ActivityPayV4 extends Activity {

	static final String LOG_TAG = "ActivityPay";
	/**
	 * Product ids checked against each purchase's SKUs. A SKU that matches neither leaves mSub
	 * unchanged.
	 */
	public static final String SKU_PREMIUM_SUB = "premium_sub_2";
	public static final String SKU_LIGHT_SUB = "light_sub_2";
	TextView description_pay;
	TextView current_sub;
	TextView textview;
	DB db;
	SharedPreferences sPref;

	AccountManager mAccountManager;
	boolean isAccount = false;

	private BillingClient billingClient;
	
	/**
	 * "Demo" is the value updateUi treats as no subscription, for both the billing tier and the DB
	 * tariff.
	 */
	String mSub = "Demo";
	String tarif = "Demo";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate and setContentView so the inflated layout uses
		// it. An unknown value falls back to the grey theme.
		switch (Constants_app.theme)
		{
			case "dark":setTheme(R.style.AppThemeDrawerGrey);break;
			case "light":setTheme(R.style.AppThemeDrawer);break;
			case "black":setTheme(R.style.AppThemeDrawerBlack);break;
			default:setTheme(R.style.AppThemeDrawerGrey);break;
		}

		super.onCreate(savedInstanceState);

		db = new DB(ActivityPayV4.this);

		setContentView(R.layout.activity_pay_3_25);


		Toolbar toolbar = findViewById(R.id.toolbar);

		toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});

		description_pay = (TextView) findViewById(R.id.description_pay_sub);
		current_sub = (TextView) findViewById(R.id.cur_sub);
		description_pay.setText(Html.fromHtml(""));
		current_sub.setText(Html.fromHtml(getResources().getString(R.string.cur_sub)));


		// Loads the tier before billing starts, so the updateUi call at the end of onCreate shows
		// the last saved tier while the async query runs.
		loadData();


		// start setup.

		//---------------------------------------------------------------------
		// Google Play Billing


		billingClient = BillingClient.newBuilder(ActivityPayV4.this)
				.setListener(purchasesUpdatedListener)
				.enablePendingPurchases()
				.build();

		// The connection is asynchronous, so this callback can run after onCreate has returned and
		// its first updateUi has drawn the screen.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				LOG.d("ActivityPay", "startConnections Billing");
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					LOG.d("ActivityPay", "Billing client successfully set up ");
					billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
							// A non-empty list resets nothing. If no purchase is PURCHASED with a
							// known SKU, mSub keeps its loaded value. For example, a saved
							// "Premium" with only a pending purchase stays "Premium".
							if(purchases.size()>0){
								LOG.d("ActivityPay", "PurchaseList: " + Arrays.toString(purchases.toArray()));
								for(Purchase purchase : purchases){
									if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
									for(String sku : purchase.getSkus()){
										LOG.d("ActivityPay", "Подписка: " + sku);
										// Across several purchases the last match wins. A premium
										// purchase followed by a light one ends as "Light".
										if(sku.equals(SKU_PREMIUM_SUB))mSub="Premium";
										if(sku.equals(SKU_LIGHT_SUB))mSub="Light";
									}
								}
							} else {
								LOG.d("ActivityPay", "Подписки отсутствуют.");
								mSub = "Demo";
							}

							saveData();
							// Проверяем подписку.
							updateUi();
						}});
				} else {
					// A failed setup is treated as no subscription and that result is saved.
					mSub = "Demo";
					saveData();
					// Проверяем подписку.
					updateUi();
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
			}
		});

		set_orientation();
		// Проверяем подписку.
		updateUi();

		// Hides the wait screen at once, without waiting for the billing query.
		setWaitScreen(false);

		LOG.d(LOG_TAG, "Initial inventory query finished; enabling main UI.");
	}

	//
	// Обработчик событий.
	//
	private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			// Cancelled or failed results, and a null list, leave mSub and the saved value
			// untouched.
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
				LOG.d(LOG_TAG,"PurchaseList: "+ Arrays.toString(purchases.toArray()));
				for(Purchase purchase : purchases){
					if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
					for(String sku : purchase.getSkus()){
						LOG.d(LOG_TAG, "Подписка: " + sku);
						if(sku.equals(SKU_PREMIUM_SUB))mSub="Premium";
						if(sku.equals(SKU_LIGHT_SUB))mSub="Light";
					}
					// Saves and redraws once per purchased item, not once per callback.
					saveData();
					updateUi();
				}
			}
		}
	};

	//
	// Окно для выбора планов абонемента.
	//
		public void onPremiumSubButtonClicked(View arg0) {

			LOG.d(LOG_TAG, "Launching purchase flow for subscription.");

			// Only the premium SKU is requested, so the single result used below is its details.
			List<String> skuList = new ArrayList<> ();
			skuList.add(SKU_PREMIUM_SUB);

			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

			billingClient.querySkuDetailsAsync(params.build(),
					new SkuDetailsResponseListener() {
						@Override
						public void onSkuDetailsResponse(BillingResult billingResult,
														 List<SkuDetails> skuDetailsList) {
							// No product details returned (e.g. billing unavailable): nothing to launch.
							if (skuDetailsList == null || skuDetailsList.isEmpty()) {
								return;
							}
							BillingFlowParams flowParams = BillingFlowParams.newBuilder()
									.setSkuDetails(skuDetailsList.get(0))
									.build();
							// Only the launch status is logged. The purchase outcome arrives later
							// in purchasesUpdatedListener.
							LOG.d(LOG_TAG,"Billing ResponseCode: "+billingClient.launchBillingFlow(ActivityPayV4.this, flowParams).getResponseCode());
						}

					});
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the connection when the screen is destroyed.
		if (billingClient != null) {
			billingClient.endConnection();
		}
	}


	//
	// Удобные методы вывода на экран.
	//

	public void updateUi() {

		// Re-reads the tariff from DB on every call, so each redraw reflects its current value.
		tarif = db.get_tarif();
		
		current_sub = (TextView) findViewById(R.id.cur_sub);
		current_sub.setText(Html.fromHtml(getResources().getString(R.string.cur_sub) + " <b>"+tarif+"</b>"));

		// Runs when either source is non-Demo. For example, with mSub "Demo" and tarif "Premium",
		// the sub_days text is shown and the premium button is disabled.
		if (!mSub.equals("Demo") || !tarif.equals("Demo")) {
			textview = (TextView)findViewById(R.id.choose_sub);

			textview.setMovementMethod(LinkMovementMethod.getInstance());


			// This string is passed through Html.fromHtml, and the LinkMovementMethod set above
			// makes its links clickable.
			if(!mSub.equals("Demo"))textview.setText(Html.fromHtml(getResources().getString(R.string.cancel_sub)));
			
			if(mSub.equals("Demo") && !tarif.equals("Demo")){
				// isAccount becomes true only with GET_ACCOUNTS granted and at least one account
				// of that type. Nothing here sets it back to false.
				int hasReadContactPermission = checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS);
				mAccountManager = AccountManager.get(this);
				if (hasReadContactPermission == PackageManager.PERMISSION_GRANTED) {
					mAccountManager = AccountManager.get(this);
					if(mAccountManager.getAccountsByType("ru.daldatia").length>0){isAccount=true;}
				}

				sPref = getSharedPreferences("system", MODE_PRIVATE);
				// "sub_days" defaults to "0" when it was never stored.
				String subdays = sPref.getString("sub_days", "0")+" "+getResources().getString(R.string.to_cancel_sub);
				textview = (TextView)findViewById(R.id.choose_sub);
				textview.setText(subdays);
			}
			((Button)findViewById(R.id.btnPremium)).setEnabled(false);
		}
	}

	void setWaitScreen(boolean set) {
		// The main and wait screens are shown in turn, with exactly one visible at a time.
		findViewById(R.id.screen_main).setVisibility(set ? View.GONE : View.VISIBLE);
		findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only logs the message at error level and shows nothing to the user.
	 */
	void complain(String message) {
		LOG.e(LOG_TAG,"**** Error: " + message);
	}
	
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		LOG.d(LOG_TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}


	void saveData() {
		SharedPreferences.Editor spe = getSharedPreferences("system", MODE_PRIVATE).edit();
		spe.putString("google_sub", mSub);
		// apply writes to disk in the background, but the in-memory preferences change at once, so
		// a later loadData sees the new value.
		spe.apply();
		LOG.d(LOG_TAG, "Saved data: google_sub = " + mSub);
	}

	void loadData() {
		SharedPreferences sp = getSharedPreferences("system", MODE_PRIVATE);
		// Falls back to "Demo" until billing has saved a tier.
		mSub = sp.getString("google_sub", "Demo");
		LOG.d(LOG_TAG, "Loaded data: google_sub = " + mSub);
	}
	
    private void set_orientation() {
    	// Phones are locked to portrait. Tablets are locked to whatever orientation they have at
    	// creation time. Any other configuration value leaves the requested orientation unchanged.
    	if (!db.isTablet(this)) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
    	} else {
    		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		}    		
    	}
    }
}
