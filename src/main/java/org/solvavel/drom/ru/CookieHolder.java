package org.solvavel.drom.ru;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Singleton web site cookie storage
 * 
 *
 */
public class CookieHolder {	
	/**
	 * Cookie manager - used to manage cookies in all connections of the program
	 */
	public static final CookieManager cookieManager;
	/** The same cookies as a store that jsoup connections take through cookieStore(). */
	public static final java.net.CookieStore cookieStore;
	static{
		// The sync manager is created before the cookie manager is fetched, an order older
		// platform versions require. The application context must exist on first access.
		CookieSyncManager.createInstance(DromApplication.getAppContext());

		cookieManager = CookieManager.getInstance();
		cookieStore = new WebkitCookieStore(cookieManager);
		
	}	
}
