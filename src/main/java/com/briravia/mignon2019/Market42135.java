/*
 * Reads a store sublink from string resources and opens it in the store the helper detects: Amazon
 * by extracted id, an alternate store by resolved link, otherwise Google Play.
 */
package com.briravia.mignon2019;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market42135 {
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		Resources res = appContext.getResources();
		String sublink = res.getString(R.string.Market42135_sublink);
		if (MarketHelper.isAmazon()) {
			String amazonId = MarketHelper.extractAmazonId(sublink);
			// An empty id means no Amazon id came out of the sublink, so a short toast is shown
			// instead of opening anything.
			if (amazonId.length() > 0) {
				MarketHelper.openLink(context,
						"amzn://apps/" + amazonId,
						"http://www.amazon.com/gp/mas/dl/" + amazonId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketHelper.hasAlternateStore()){
			sublink = MarketHelper.resolveAlternateLink(context, sublink);
			if (sublink != null && !sublink.equals("")) {
				MarketHelper.openLink(context,
					sublink,
					sublink);
			}
		} else {
			MarketHelper.openLink(context,
					"market://" + sublink,
					!(sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/" + sublink
							: "http://play.google.com/store/apps/" + sublink);
		}
	}
}
