/*
 * Singleton that builds the site providers once and hands them out by key or as an array. The
 * constructor reads the static appContext, so setAppContext must be called before the first
 * getInstance, or each provider is built with a null context.
 */
package org.solvavel.drom.ru;

import android.content.Context;

import org.solvavel.drom.ru.auto.AutoSection;
import org.solvavel.drom.ru.moto.BulletinSection;

import java.util.HashMap;
import java.util.Iterator;

public final class ProviderRegistry {

	private static ProviderRegistry instance = null;
	private static Context appContext = null;
	private SiteProvider[] providers = null;
	
	private final HashMap providersByName = new HashMap();
	
	public static ProviderRegistry getInstance() {
		if (instance == null) {
			instance = new ProviderRegistry();
		}
		return instance;
	}
	
	public static void setAppContext(Context context) {
		appContext = context;
	}
	
	/**
	 * Keys "auto" and "moto" are the names getProvider resolves, and LoginManager uses them as
	 * account ids; a provider exists only if it is added here.
	 */
	private ProviderRegistry() {
		AutoSection automobile = new AutoSection(appContext);
		providersByName.put("auto", automobile);
		BulletinSection motorcycle = new BulletinSection(appContext);
		providersByName.put("moto", motorcycle);
	}
	
	/**
	 * Returns null for an unknown name, which SearchTask handles by delivering no items.
	 */
	public SiteProvider getProvider(String name) {
		return (SiteProvider)providersByName.get(name);
	}
	
	/**
	 * The array is built once and cached; callers on other threads wait until it is filled. Its
	 * order follows HashMap iteration and is not defined.
	 */
	public synchronized SiteProvider[] getProviders() {
		if (providers == null) {
			providers = new SiteProvider[providersByName.size()];
			int index = 0;
			Iterator it = providersByName.values().iterator();
			for (; it.hasNext(); index++) {
				providers[index] = (SiteProvider)it.next();
			}
		}
		return providers;
	}
}
