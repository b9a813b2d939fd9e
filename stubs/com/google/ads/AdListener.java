// Stand-in for the ad service's listener: not rebuilt here; the stand-in AdView never calls it.
package com.google.ads;

public interface AdListener {
	void a(Ad ad);

	void b(Ad ad);

	void c(Ad ad);

	void d(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);
}
