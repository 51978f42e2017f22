package com.briravia.mignon2019;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Store link helpers for Market42135 and Market42136. */
public class MarketHelper {
	private static final String DETAILS = "details?id=";

	static boolean isAmazon() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** "details?id=PKG" gives "android?p=PKG"; Amazon has no id for any other sublink. */
	static String extractAmazonId(String sublink) {
		return sublink.startsWith(DETAILS) ? "android?p=" + sublink.substring(DETAILS.length()) : "";
	}

	/** The maker ships its own store instead of Google Play. */
	static boolean hasAlternateStore() {
		return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static String resolveAlternateLink(Context context, String sublink) {
		return sublink.startsWith(DETAILS) ? "appmarket://" + sublink : "";
	}

	/** Opens uri, else fallbackUri, else shows a short toast. */
	static void openLink(Context context, String uri, String fallbackUri) {
		try {
			view(context, uri);
		} catch (ActivityNotFoundException e) {
			try {
				view(context, fallbackUri);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static void view(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
