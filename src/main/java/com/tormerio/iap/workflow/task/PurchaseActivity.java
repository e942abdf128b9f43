package com.tormerio.iap.workflow.task;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * PurchaseLaunchpad's screen: opens the store's buy intent and hands the store's answer back.
 */
public class PurchaseActivity extends Activity {
	private static final int REQUEST_PURCHASE = 10001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated screen waits for the answer of the store screen already open.
		if (savedInstanceState == null) {
			PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
			try {
				startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				PurchaseLaunchpad.fail(-1004);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PURCHASE) {
			PurchaseLaunchpad.onResult(resultCode, data);
		}
		finish();
	}
}
