/*
 * Hosts the app's single screen: a stack of pages, each a fragment tagged "fragment" plus its
 * index, whose views are the children of a ViewFlipper, plus an optional navigation drawer and a
 * banner ad. Sidebar, list, filter and edit callbacks arrive through the implemented listener
 * interfaces and become pushes (showFragment), pops (onBackPressed, clearTopFragments) or resets
 * (clearFragmentStack) of that stack, with pages built by the provider looked up in
 * ProviderRegistry. The top tag is always derived from the flipper's child count, so each push and
 * pop executes its transaction at once before the count is read again. updateActionBar then syncs
 * subtitle, drawer indicator, options menu, visible child and ad with the new top. A purchased
 * license, stored in default preferences and checked against an RSA signature, sets the static
 * licensed flag that hides ads and the upgrade menu item.
 */
package org.solvavel.drom.ru;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.ClipboardManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBarSherlockDrawerToggle;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

public class MainActivity
        extends SherlockFragmentActivity
        implements AdListener, SimpleCallback, OnResultClickListener,
        CriteriaListener, FilterClickListener, SidebarItemListener,
        OnGalleryListener, EditRequestListener {

    /**
     * Public and static so other classes can read it. storeLicense sets it to true early, but
     * loadLicense re-checks the signature and can reset it to false.
     */
    public static boolean licensed = false;
    private DrawerLayout drawerLayout;

    /**
     * Null when nothing is stored, an empty string when stored values failed verification,
     * otherwise the stored purchase data and signature.
     */
    public static String licenseData;
    public static String licenseSignature;
    /**
     * Set at the start of onCreate and never cleared here.
     */
    public static MainActivity instance;

    /**
     * The container R.id.main_view: its child count is the number of stacked pages, and the top
     * page's tag is "fragment" + (count - 1).
     */
    private ViewFlipper viewFlipper = null;

    /**
     * Null when the layout has no drawer; updateActionBar, onPostCreate and the Home item branch
     * on that.
     */
    ActionBarSherlockDrawerToggle drawerToggle = null;

    /**
     * Null until the connection supplies the service; startPurchase returns silently and onDestroy
     * skips unbinding while it is null.
     */
    IInAppBillingService billingService = null;
    ServiceConnection billingConnection = new BillingConnection(this);

    private void showSavedFilters(String providerName)
    {
        // Pops any search form, saved filters or favourites page first, so opening saved filters
        // from one of those replaces it instead of stacking; a results list or card underneath
        // stays.
        clearTopFragments();
        SavedFiltersFragment fragment = new SavedFiltersFragment();
        Bundle args = new Bundle();
        args.putString("provider", providerName);
        fragment.setArguments(args);
        showFragment(fragment);
    }

    private void openNewItems(SavedSearch item)
    {
        Criteria criteria = item.criteria;
        SiteProvider provider = ProviderRegistry.getInstance()
                                            .getProvider(criteria.getCode());
        BaseResultsFragment fragment = provider.createNewItemsPage(this,
                                                                   item.id);
        // A null page leaves the stack as it is; otherwise the whole stack is replaced by the
        // new-items list of the provider named by the saved search's criteria code.
        if (fragment != null) {
            clearFragmentStack();
            showFragment(fragment);
        }
    }

    private void openNewSearch(String name)
    {
        SiteProvider provider = ProviderRegistry.getInstance()
                                            .getProvider(name);

        // An unknown provider name returns null, so the request is ignored; otherwise fresh
        // criteria open a search form through openCategory.
        if (provider != null) {
            openCategory(provider.createCriteria());
        }
    }

    private void openOwnListings(String name,
                                 OwnListingsTag listings)
    {
        SiteProvider provider = ProviderRegistry.getInstance()
                                            .getProvider(name);
        BaseResultsFragment fragment = provider.createOwnListingsPage(this, listings);
        if (fragment != null) {
            clearFragmentStack();
            showFragment(fragment);
        }
    }

    private void showFavourites(String name)
    {
        // Unlike showSavedFilters, this clears the whole stack, so the favourites page becomes the
        // only page. The cast assumes the provider returns a FavouritesFragment.
        clearFragmentStack();

        SiteProvider provider = ProviderRegistry.getInstance().getProvider(name);
        FavouritesFragment page = (FavouritesFragment)provider.createFavouritesPage(this);
        Bundle args = new Bundle();
        args.putString("provider", name);
        page.setArguments(args);

        showFragment(page);
    }

    /* Starts the purchase of the full version. */
    final void startPurchase()
    {
        if (billingService == null) {
            return;
        }
        try {
            // Asks billing API version 3 for a buy intent for the in-app product "upgrade".
            // Request id 2 marks this as a purchase, so a code-3 response shows the purchase error
            // and returns false.
            Bundle response = billingService.getBuyIntent(3,
                                                         getPackageName(),
                                                         "upgrade", "inapp",
                                                         "");
            if (handleBillingResponse(getResponseCode(response), 2)) {
                PendingIntent buyIntent = response.getParcelable("BUY_INTENT");
                if (buyIntent != null) {
                    // Request code 1001 is passed, but onActivityResult checks only resultCode,
                    // not this number.
                    startIntentSenderForResult(buyIntent.getIntentSender(),
                                               1001, new Intent(), 0, 0, 0);
                }
            }
        } catch (RemoteException e) {
            // Failures are only logged; the user sees no message.
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    int getIntentResponseCode(Intent data)
    {
         return getResponseCode(data.getExtras());
    }

    int getResponseCode(Bundle data)
    {
        // The code can arrive boxed as Integer or Long. A missing code counts as 0, and any other
        // type maps to 3, the one value handleBillingResponse treats as an error. Example: Long 7
        // becomes 7, a String becomes 3.
        Object responseCode = data.get("RESPONSE_CODE");
        int result = 0;

        if (responseCode == null) {
            result = 0;
        } else if (responseCode instanceof Integer) {
            result = ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            result = (int)((Long)responseCode).longValue();
        } else {
            result = 3;
        }

        return result;
    }

    boolean handleBillingResponse(int responseCode, int requestId)
    {
        String error_message = null;

        // Only code 3 produces a message. Every other code, including other non-zero ones, falls
        // through and returns true. requestId 1 is the license check, which also wipes the stored
        // license; requestId 2 is a purchase.
        switch (responseCode) {
            case 3: {
                if (requestId == 1) {
                    error_message = "Не удалось проверить лицензию. " +
                                    "Проверьте подключение к интернету. " +
                                    "Если подключение в порядке, обновите" +
                                    " Google Play";
                    clearLicense();
                }
                if (requestId == 2) {
                    error_message = "Не удалось завершить покупку. " +
                                    "Проверьте подключение к интернету. " +
                                    "Если подключение в порядке, обновите" +
                                    " Google Play";
                }
                break;
            }
        }

        if (error_message != null) {
            AlertDialog.Builder messageBox =
                    new AlertDialog.Builder(MainActivity.this);
            messageBox.setMessage(error_message);
            messageBox.setPositiveButton("Закрыть", null);
            messageBox.create().show();
        }

        // True means the caller may go on. Example: (0, 2) shows nothing and returns true; (3, 2)
        // shows the purchase dialog and returns false.
        return error_message == null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result with RESULT_OK is read as a purchase, whatever the request code; a cancelled
        // flow stores nothing.
        if (resultCode == RESULT_OK) {
            if (handleBillingResponse(getIntentResponseCode(data), 2)) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                storeLicense(purchaseData, signature);
            }
        }
    }

    void storeLicense(String data, String signature)
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // A null value passed to putString acts as remove on SharedPreferences, so a missing extra
        // leaves that key absent and loadLicense then treats the app as unlicensed.
        editor.putString("license_data", data);
        editor.putString("license_signature", signature);

        licensed = true;

        // commit writes synchronously, so loadLicense below reads the new values.
        editor.commit();

        loadLicense();
        // Rebuilds the menu so the "Купить" item disappears once the license has been verified.
        this.supportInvalidateOptionsMenu();
    }

    private void loadLicense()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Both keys must exist; if either is missing, the app is unlicensed and both fields become
        // null.
        licensed = prefs.contains("license_data") &&
                prefs.contains("license_signature");
        if (licensed) {
            licenseData = prefs.getString("license_data", null);
            licenseSignature = prefs.getString("license_signature", null);
            String base64EncodedPublicKey =
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA" +
                    "51HRq2Wawwahc9y7+/ckzH1Z+QzShv/cSAIw0ehQyVE/" +
                    "qroMnTvT5RwKk/LZckh7VLjqNYOf+xcCZmKPKtS7KOg3P" +
                    "X1VWWo0ML54EgdQa+qvyFprLm4qx3LI5b5ZUmJZ14RswJ" +
                    "GwKupqXtEej0hvrAUamEeDzM2aDOVJozpNyJH54z/JOZ6" +
                    "gV87+8I0Uv7zrhczCuotPwMZA9bo6yiVJGf2vpy9zZf62" +
                    "UFYGQHAkMJJC4bpUsO5GUqd52XzpCfRTcSVxKFwPewE1R" +
                    "nodHqZgX+Olpu70lNQG4r6T3BUs31G72FOWb9Ph0jI0nK" +
                    "9sm08lSQSXbYSbi+/upK9Z0HCwDQIDAQAB";
            // Flag 0 is Base64.DEFAULT; the decoded bytes are used as an X.509 encoded RSA public
            // key.
            byte[] decodedKey = Base64.decode(base64EncodedPublicKey, 0);
            // Verify the stored purchase data against the license public key.
            try {
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
                PublicKey key = keyFactory.generatePublic(keySpec);
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(key);
                // The signature covers the purchase string's bytes in the platform default
                // charset, so licenseData must be exactly the stored text.
                sig.update(licenseData.getBytes());

                byte[] signature = Base64.decode(licenseSignature, 0);

                if (!sig.verify(signature)) {
                    licensed = false;
                    // Empty strings, not null, mark a stored but rejected license, which keeps
                    // this case apart from the nothing-stored case below.
                    licenseData = licenseSignature = "";
                }

            } catch(Exception e) {
                // Any failure while building the key or verifying, such as a malformed Base64
                // signature, is handled like a signature that does not match.
                licensed = false;
                licenseData = licenseSignature = "";
            }
        } else {
            licenseData = licenseSignature = null;
        }
    }

    final void clearLicense()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // With both keys removed, loadLicense sets licensed to false and both fields to null, and
        // the menu rebuild brings back the upgrade item.
        editor.remove("license_data");
        editor.remove("license_signature");
        licensed = false;
        editor.commit();
        loadLicense();
        this.supportInvalidateOptionsMenu();
    }

    private void openSearch()
    {
        openCategory(null);
    }

    private void shareCurrent()
    {
        // Only a card page (type 5) has a title and URL to share; on any other page this does
        // nothing.
        if (getCurrentPageType() == 5) {
            CardFragment f = (CardFragment)getCurrentFragment();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, f.getTitle() + "\n" + f.getUrl());
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, "Отправить"));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void copyCurrentUrl()
    {
        if (getCurrentPageType() == 5) {
            CardFragment f = (CardFragment)getCurrentFragment();
            String url = f.getUrl();

            ClipboardManager clipboard =
                    (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            // The card's URL is copied as plain text through android.text.ClipboardManager's
            // setText.
            clipboard.setText(url);
        }
    }

    /**
     * Removes the current ad card, refreshes its item, then builds a fresh card from the item's
     * provider. If the provider throws IllegalStateException, the old page stays removed and
     * nothing replaces it.
     */
    private void refreshCurrent()
    {
        if (getCurrentPageType() == 5) {
            CardFragment f = (CardFragment)getCurrentFragment();
            StoredItem item = f.getSelectedItem();
            if (item != null) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment current = fm.findFragmentByTag(
                        "fragment" + (viewFlipper.getChildCount() - 1)
                );

                ft.remove(current);
                ft.commit();

                // Running the removal now lowers the flipper's count, so showFragment below reuses
                // the same tag. Example: with three pages, "fragment2" is removed and the rebuilt
                // card is added as "fragment2".
                fm.executePendingTransactions();

                // refresh() is called before the new card is built and handed the item.
                item.refresh();

                try {
                    // getId() supplies the provider name here, as in onResultClick.
                    String provider = item.getId();
                    CardFragment page = ProviderRegistry
                            .getInstance()
                            .getProvider(provider)
                            .createCardPage();
                    page.onItemSelected(item);
                    showFragment(page);
                } catch (IllegalStateException ignored) { }
            }
        }
    }

    @Override
    public void onDone()
    {
        // The callback's completion rebuilds the current card; on any other page refreshCurrent
        // does nothing.
        refreshCurrent();
    }

    private void showSortDialog()
    {
        if (getCurrentPageType() == 1) {
            final BaseResultsFragment page = (BaseResultsFragment)getCurrentFragment();
            if (page.isSortable()) {
                 AlertDialog.Builder alert = new AlertDialog.Builder(this);
                 alert.setTitle("Сортировка");

                 // The checked entry is the current search's selection index; the page is passed
                 // to SortChoiceListener together with the choice.
                 alert.setSingleChoiceItems(page.getSortNames(),
                         page.getCurrentSearch().getSelection(),
                         new SortChoiceListener(this, page));

                 alert.create().show();
            }
        }
    }

    @Override
    public void onResultClick(int position, final StoredItem i)
    {
        // Null or deleted results are ignored. If the provider throws IllegalStateException while
        // building the card, the list stays on top and no message is shown.
        if (i != null && !i.isDeleted()) {
            try {
                final String id = i.getId();
                CardFragment page = ProviderRegistry
                        .getInstance()
                        .getProvider(id)
                        .createCardPage();
                page.onItemSelected(i);
                showFragment(page);
            } catch (IllegalStateException ignored) { }
        }
    }

    @Override
    public void onGalleryRequested(int index, String[] images, String title)
    {
        // The arguments carry the start index, the image array and the title for the photo viewer
        // pushed on top of the current page.
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putStringArray("images", images);
        args.putString("title", title);
        PhotoViewerFragment gallery = new PhotoViewerFragment();
        gallery.setArguments(args);
        showFragment(gallery);
    }

    /**
     * Pops pages while the top is a search form, saved filters or favourites. It stops at a results
     * list, an ad card or an empty flipper. Each pass must shrink the flipper's child count,
     * because the next top tag is derived from it.
     */
    private void clearTopFragments()
    {
        FragmentManager fm = getSupportFragmentManager();
        // Example: with a results list, a search form and saved filters stacked, this removes
        // "fragment2", then "fragment1", and stops at the results list "fragment0".
        for(int type = getCurrentPageType();
            type == 4 || type == 3 || type == 2;
            type = getCurrentPageType())
        {
            FragmentTransaction ft = fm.beginTransaction();
            Fragment current = fm.findFragmentByTag(
                    "fragment" + (viewFlipper.getChildCount() - 1)
            );

            ft.remove(current);
            ft.commit();

            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void clearFragmentStack()
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Goes from the top tag down to "fragment0" and removes every page in one transaction; the
        // sidebar, tagged "Sidebar" in the navigator, is not touched. Executing at once leaves the
        // flipper empty, so the next push gets tag "fragment0".
        for(int i = viewFlipper.getChildCount(); i > 0; --i) {
            Fragment f = fm.findFragmentByTag("fragment" + (i - 1));
            ft.remove(f);
        }

        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    final void updateActionBar()
    {
        FragmentManager fm = getSupportFragmentManager();
        boolean isFullScreen = false;

        if (viewFlipper.getChildCount() > 0) {
            // The cast assumes every stacked page is a BaseFragment.
            BaseFragment page = (BaseFragment)fm.findFragmentByTag("fragment" +
                    (viewFlipper.getChildCount() - 1));
            getSupportActionBar().setSubtitle(page.getTitle());
            // A full-screen page, the photo gallery, hides the action bar and,
            // below, the navigator too.
            isFullScreen = page.isFullScreen();
        } else {
            getSupportActionBar().setSubtitle(null);
        }

        if (isFullScreen) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }

        // With a drawer, its indicator shows only while at most one page is stacked, so deeper
        // pages show Up instead; without a drawer, Up is enabled from the second page on. Example:
        // two pages show Up, one page shows the drawer icon.
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(viewFlipper.getChildCount() < 2);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(viewFlipper
                    .getChildCount() > 1);
        }

        // Rebuilds the options menu, whose items depend on the top page type and on licensed.
        this.supportInvalidateOptionsMenu();



        // The navigator is hidden for full-screen pages only when it has LinearLayout params; in
        // other layouts its visibility is left alone.
        if ((findViewById(R.id.navigator).getLayoutParams() instanceof
                LinearLayout.LayoutParams)) {
            findViewById(R.id.navigator).setVisibility(isFullScreen ? View.GONE :
                   View.VISIBLE);
        }

        // On an empty flipper the tag is "fragment-1", the lookup returns null, and the visible
        // child is not changed.
        Fragment current = fm.findFragmentByTag("fragment" + (viewFlipper.getChildCount() - 1));

        if (current != null) {
            for (int i = 0; i < viewFlipper.getChildCount(); ++i) {
                if (viewFlipper.getChildAt(i) == current.getView()) {
                    viewFlipper.setDisplayedChild(i);
                    break;
                }
            }
        }

        // Each update closes the drawer, so a sidebar choice that changes the page also dismisses
        // the drawer.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }

        View ad = findViewById(R.id.ad1);

        if (ad != null) {
            // No ad is shown on search forms, nor to licensed users (loadBanner hides it).
            if (getCurrentPageType() == 2) {
                ad.setVisibility(View.GONE);
            } else if (!licensed) {
                ad.setVisibility(View.VISIBLE);
            }
        }
    }

    // Type of the top page: 0 none, 1 results list, 2 search form, 3 saved filters,
    // 4 favourites, 5 ad card.
    private int pageTypeOf(FragmentManager fm)
    {
        if (viewFlipper.getChildCount() < 1) {
            return 0;
        }

        BaseFragment top = (BaseFragment)fm.findFragmentByTag("fragment" +
                                                      (viewFlipper
                                                               .getChildCount()
                                                               - 1));

        // The checks run in order and the first match wins, so a page that is an instance of
        // several of these classes gets the earliest listed number; an unknown top page also gives
        // 0.
        if (top instanceof FavouritesFragment) {
            return 4;
        } else if (top instanceof SearchFragment) {
            return 2;
        } else if (top instanceof BaseResultsFragment) {
            return 1;
        } else if (top instanceof SavedFiltersFragment) {
            return 3;
        } else if (top instanceof CardFragment) {
            return 5;
        }

        return 0;
    }

    private int getCurrentPageType()
    {
        return pageTypeOf(getSupportFragmentManager());
    }

    private BaseFragment getCurrentFragment()
    {
        // Returns null on an empty flipper; the callers that cast the result first check the page
        // type, which is 0 in that case.
        if (viewFlipper.getChildCount() < 1) {
            return null;
        }

        FragmentManager fm = getSupportFragmentManager();
        return (BaseFragment)fm.findFragmentByTag("fragment" +
                                            (viewFlipper.getChildCount()-1));
    }

    /**
     * When a search form is already on top and the request is null or has the same code as its
     * subtitle, the page is kept and only the bar is updated. A null request takes its criteria
     * from the current results list. Without one, nothing opens.
     */
    private void openCategory(Criteria category)
    {
        if (getCurrentPageType() == 2) {
            final BaseFragment current = getCurrentFragment();
            final boolean different_flag = category != null &&
                                           !category.getCode().equals(
                                                   current.getSubtitle());
            if (!different_flag) {
                updateActionBar();
                return;
            }
        }

        Criteria target_category = category;
        if (category == null) {
            BaseFragment current = getCurrentFragment();
            if (current instanceof BaseResultsFragment) {
                target_category = ((BaseResultsFragment)current)
                        .getCurrentSearch();
            }
        }
        if (target_category != null) {
            // The search form, saved filters or favourites on top are popped before the new form
            // is pushed. Example: with a results list and a form for another code, the old form
            // "fragment1" is removed and the new one is added as "fragment1".
            clearTopFragments();
            String provider = target_category.getCode();
            SearchFragment fragment = ProviderRegistry.getInstance()
                                                        .getProvider(provider)
                                                        .createSearchPage();
            fragment.setCriteria(target_category);
            showFragment(fragment);
        }

    }

    private void confirmExit()
    {
        // Reads the default preferences through the application context; when the setting is
        // missing, confirmation is asked.
        boolean askBeforeClosing = PreferenceManager.getDefaultSharedPreferences
                (DromApplication.getAppContext())
                .getBoolean("pref_confirm_exit", true);
        if (!askBeforeClosing) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Выйти из приложения?")
                    .setNegativeButton("Нет", null)
                    .setPositiveButton("Да", new FinishOnClick(this));
            builder.create().show();
        }
    }

    private void showFragment(BaseFragment f)
    {
        // The count before the add names the new page, so with n pages it becomes "fragment" + n,
        // which matches count - 1 once the page is added.
        final int count = viewFlipper.getChildCount();
        FragmentManager fm = getSupportFragmentManager();
        FragmentManager.enableDebugLogging(true);
        FragmentTransaction trans = fm.beginTransaction();
        trans.add(R.id.main_view, f, "fragment" + count);
        trans.commit();
        // Executing now attaches the view to the flipper, and updateActionBar and loadBanner
        // depend on that because they find the new top through the child count.
        fm.executePendingTransactions();

        updateActionBar();
        loadBanner();
        MainActivity.this.getWindow()
                .setBackgroundDrawableResource(R.drawable.white);
    }

    void loadBanner()
    {
        BaseFragment current = getCurrentFragment();
        if (current != null) {
            AdView ad = (AdView)findViewById(R.id.ad1);
            if (ad != null) {
                // Only unlicensed users get a banner request; for licensed users the banner is
                // hidden. The listener is attached only when the page returns keywords, and each
                // keyword is passed to the request.
                if (!MainActivity.licensed) {
                    AdRequest adRequest = new AdRequest();
                    List<String> adParams =
                            current.getAdKeywords();

                    if (adParams != null) {
                        ad.setAdListener(this);
                        for (String key : adParams) {
                            adRequest.a(key);
                        }
                    }
                    ad.loadAd(adRequest);
                } else {
                    ad.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onFilterClicked(SavedSearch item)
    {
        // The saved filter's updated flag is cleared first, then its new-items list replaces the
        // stack.
        ProviderRegistry.getInstance()
                        .getProvider(item.criteria.getCode())
                        .getFilterStore()
                        .clearUpdated(item.id);
        openNewItems(item);
    }

    @Override
    public void onEditRequested(Criteria category)
    {
        openCategory(category);
    }

    @Override
    public void onSidebarItemSelected(SidebarItem event)
    {
        // States are compared by reference with the SiteProvider constants, then checked by type.
        // Each check is a separate if, and in every branch that uses getQuery() it holds the
        // provider name.
        if (event.getState() == SiteProvider.OPEN_SEARCH) {
            openNewSearch(event.getQuery());
        }

        if (event.getState() == SiteProvider.TOGGLE_LOGIN) {
            toggleLogin(event.getQuery());
        }

        if (event.getState() == SiteProvider.SHOW_FILTERS) {
            showSavedFilters(event.getQuery());
        }

        if (event.getState() == SiteProvider.SHOW_FAVOURITES) {
            showFavourites(event.getQuery());
        }

        if (event.getState() instanceof Criteria) {
            Criteria category = (Criteria)event.getState();
            onCriteriaChanged(category);
        }

        // Updated saved searches open their own list and are marked seen. Others open a new search
        // on their criteria.
        if (event.getState() instanceof SavedSearch) {
            SavedSearch item = (SavedSearch)event.getState();
            if (item.updated) {
                onFilterClicked(item);
            } else {
                onCriteriaChanged(item.criteria);
            }
        }

        if (event.getState() instanceof OwnListingsTag) {
            OwnListingsTag listings = (OwnListingsTag)event.getState();
            openOwnListings(event.getQuery(), listings);
        }
    }

    private void toggleLogin(String provider)
    {
        // Any state other than logged in or logged out does nothing.
        if (LoginManager.getState(provider) == LoginState.LOGGED_IN) {
            LoginManager.getInstance().logout(provider);
        } else if (LoginManager.getState(provider) == LoginState.LOGGED_OUT) {
            LoginDialog t = new LoginDialog(provider);
            t.showDialog(MainActivity.this);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back never pops the bottom page; with one page or none, exit confirmation runs instead.
        // updateActionBar runs in both cases.
        if (viewFlipper.getChildCount() > 1) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.remove(fm.findFragmentByTag("fragment" + (viewFlipper.getChildCount() - 1)));
            trans.commit();
            fm.executePendingTransactions();
        } else {
            confirmExit();
        }
        updateActionBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Syncing after the activity's state is restored matches the drawer icon to whether
            // the drawer is open.
            drawerToggle.syncState();
        }

        // Requests a banner for whichever page is on top after creation or restore.
        loadBanner();
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        // Fragments brought back by the system are resumed by this point, so the bar and the
        // visible child are synced with them here.
        updateActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingService != null) {
            // The billing connection is unbound only once a service has been received through it.
            unbindService(billingConnection);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // These are set before super.onCreate, which can recreate saved fragments.
        MainActivity.instance = this;
        System.loadLibrary("drom");
        ProviderRegistry.setAppContext(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadLicense();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout)findViewById(R.id.layout_wrapper_with_drawer);
        if (drawerLayout != null) {
            drawerToggle = new ActionBarSherlockDrawerToggle(
                    this,
                    drawerLayout,
                    R.drawable.ic_drawer,
                    R.string.app_name,
                    R.string.app_name);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerListener(new DrawerListenerProxy(this));
        }

        viewFlipper = (ViewFlipper)findViewById(R.id.main_view);

        FragmentManager fm = getSupportFragmentManager();
        FragmentManager.enableDebugLogging(true);

        // The sidebar and the first results page are created only on a fresh start; after a
        // restore, the fragment manager brings back the saved pages.
        if (savedInstanceState == null) {
            FragmentTransaction trans = fm.beginTransaction();
            SidebarFragment sidebar = new SidebarFragment();
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            trans.add(R.id.navigator, sidebar, "Sidebar");
            trans.commit();

            updateActionBar();

            // getPreferences is this activity's private file, separate from the default
            // preferences that hold the license; when default_provider is missing, "auto" is used.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            String firstProvider = prefs.getString("default_provider", "auto");
            SiteProvider p = ProviderRegistry
                    .getInstance()
                    .getProvider(firstProvider);
            if (p != null) {
                // An unknown provider name leaves the flipper empty.
                showFragment(p.createResultsPage(this, true));
            }
        }

        LoginManager.ensureRunning();

        // The explicit package limits the bind intent to the com.android.vending package;
        // billingConnection receives the service.
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                billingConnection, Context.BIND_AUTO_CREATE);

        MainActivity.this.getWindow()
                .setBackgroundDrawableResource(R.drawable.white);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.main, menu);

        // Every updateActionBar rebuilds the menu, so these items follow the top page: sort and
        // search on results lists that support them, and refresh, copy and share on a card.
        if (getCurrentPageType() == 1) {
            BaseResultsFragment page = (BaseResultsFragment)getCurrentFragment();
            if (page.isSortable()) {
                menu.add(0, R.id.menu_item_sort, 0, "Сортировка")
                    .setIcon(R.drawable.ic_action_collections_sort_by_size)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (page.hasSearchForm()) {
                menu.add(0, R.id.menu_item_search, 0, "Поиск")
                        .setIcon(R.drawable.ic_action_action_search)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        if (getCurrentPageType() == 5) {
            menu.add(0, R.id.menu_item_refresh, 0, "Обновить")
                .setIcon(R.drawable.ic_action_navigation_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, R.id.menu_item_copy_url, 0, "Скопировать ссылку")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, R.id.menu_item_share, 0, "Отправить")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // The upgrade item stays until licensed is true after a verified license.
        if (!licensed) {
            menu.add(0, R.id.menu_item_upgrade, 0, "Купить")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts as Back while more than one page is stacked and as the drawer toggle
                // on the bottom page; with no drawer it is consumed and does nothing.
                if (viewFlipper.getChildCount() > 1) {
                    onBackPressed(); // navigate back to previous page
                } else if (drawerToggle != null){
                    return drawerToggle.onOptionsItemSelected(item);
                }
                return true;
            case R.id.menu_item_search:
                openSearch();
                return true;
            case R.id.menu_item_upgrade:
                startPurchase();
                return true;
            case R.id.menu_item_refresh:
                refreshCurrent();
                return true;
            case R.id.menu_item_copy_url:
                copyCurrentUrl();
                return true;
            case R.id.menu_item_share:
                shareCurrent();
                return true;
            case R.id.menu_item_sort:
                showSortDialog();
                return true;
            case R.id.action_settings:
                // Settings opens SettingsActivity and still passes the item on to super.
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void showUpgradeDialog(android.content.Context context, boolean limitedFiltersMode)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The flag picks the message, either the saved-filters limit or the favourites limit, both
        // 2 in the free version; Yes is handled by PurchaseOnClick.
        if (limitedFiltersMode) {
            builder.setMessage("В бесплатной версии можно сохранить " +
                                       "только 2 фильтра. Хотите купить " +
                                       "полную версию?");
        } else {
            builder.setMessage("В бесплатной версии можно сохранить в " +
                                       "избранном не более 2 элементов. " +
                                       "Хотите купить полную версию?");
        }
        builder.setPositiveButton("Да", new PurchaseOnClick(this));
        builder.setNegativeButton("Нет", null);
        builder.create().show();
    }

    /**
     * These ad listener callbacks, onFailedToReceiveAd included, have empty bodies, so ad events
     * change nothing here.
     */
    @Override
    public void a(Ad ad) {

    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {

    }

    @Override
    public void b(Ad ad) {

    }

    @Override
    public void c(Ad ad) {

    }

    @Override
    public void d(Ad ad) {

    }

    @Override
    public void onCriteriaChanged(Criteria criteria)
    {
        // The whole stack is replaced by a new results list. startSearch runs only after
        // showFragment has attached the page, and the bar is refreshed again once the search has
        // started.
        clearFragmentStack();
        String provider = criteria.getCode();
        BaseResultsFragment p = ProviderRegistry.getInstance()
                                              .getProvider(provider)
                                              .createResultsPage(this, false);
        showFragment(p);
        p.startSearch(criteria);
        this.updateActionBar();
    }
}
