/*
 * Base activity that wires together an action bar with tabs, a ViewPager, an options menu with an
 * optional search view, confirm dialogs, timed ticks and external-storage monitoring. onCreate
 * creates the Handler, stores display metrics and shared AppConstants flags, takes the support
 * action bar, then calls initContent, where subclasses add tabs, pages and menu items. Tabs and
 * pager are kept in step by index: selecting a tab moves the pager, and swiping selects the
 * matching tab. Both paths end in onPageChanged with the page's id. The Handler delivers tick
 * messages and debounced search changes.
 */
package com.privilia.mobile.android.util21v7.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.privilia.mobile.android.util21.AppConstants;
import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;
import com.privilia.mobile.android.util21v7.adapter.ViewListAdapter;

import java.io.File;
import java.util.ArrayList;

public abstract class StartupActionBarActivity extends ActionBarActivity
        implements DialogInterface.OnCancelListener, Handler.Callback,
        ViewPager.OnPageChangeListener, ActionBar.TabListener, SearchView.OnQueryTextListener,
        ConfirmDialog.ConfirmListener {
    /**
     * Delays are in milliseconds. firstDelay is the wait before onFirstTick; repeatDelay is the
     * wait from the first tick to onRepeatTick. Both default to 100.
     */
    private long firstDelay = 100;
    private long repeatDelay = 100;

    protected ActionBar actionBar;

    /**
     * Recorded by addMenuItem and turned into real menu entries only in onCreateOptionsMenu.
     */
    private ArrayList<MenuItemInfo> menuItems = new ArrayList<MenuItemInfo>();
    /**
     * When set, onCreateOptionsMenu adds it as a search action view. Its delay debounces
     * onQueryTextChange.
     */
    private SearchItem searchItem;

    /**
     * addPage appends to this list and to pageViews together, so index i refers to the same page
     * in both. getCurrentPageId and selectPageById depend on the pager index matching the index in
     * this list.
     */
    private ArrayList<PageEntry> pageEntries = new ArrayList<PageEntry>();
    private ArrayList<View> pageViews = new ArrayList<View>();
    /**
     * setupPager hands pageViews to this adapter, so the adapter reads the same list that
     * addPageView appends to.
     */
    private ViewListAdapter pagerAdapter = new ViewListAdapter();
    private ViewPager pager;

    protected Handler handler;

    /**
     * Refilled by updateMetrics on create and on every configuration change.
     */
    protected DisplayMetrics metrics = new DisplayMetrics();

    private boolean externalReadable = false;
    private boolean externalWritable = false;
    private BroadcastReceiver mediaReceiver;

    /**
     * Consulted for every recorded menu item and for the search item each time the menu is built.
     * Returning false leaves the item out.
     */
    protected abstract boolean shouldShowMenuItem(int id);

    @Override
    public void onPageSelected(int position) {
        if (actionBar != null) {
            // Keeps the tab at the same index selected as the user swipes. Without an action bar,
            // the page change is not reported either.
            actionBar.getTabAt(position).select();
            onLicenseClick();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    protected void setLayoutSize(int w, int h) {
        // Stores in the shared AppConstants.largeScreen flag the result of
        // NumberParser.fitsDesignSize for the current pixel size against the w by h design size.
        AppConstants.largeScreen = NumberParser.fitsDesignSize(metrics.widthPixels, metrics.heightPixels, w, h);
    }

    protected void showDialog(int code, int positiveTextRes, int titleRes) {
        showDialog(code, getResources().getString(positiveTextRes), titleRes, null);
    }

    protected void addMenuItem(int groupId, int id, int titleRes, int icon, int showAsAction) {
        menuItems.add(new MenuItemInfo(groupId, id, titleRes, icon, showAsAction));
    }

    /**
     * Requires a non-null actionBar. setupPager must already have run, because addPageView uses
     * the pager. position is the caller's page id, not a pager index.
     */
    protected void addTab(int position, int titleRes, View view) {
        ActionBar.Tab tab = actionBar.newTab();
        tab.setTabListener(this);
        // A resource id of 0 means the tab gets no text.
        if (titleRes != 0) tab.setText(titleRes);
        actionBar.addTab(tab);
        addPage(position, tab, view);
    }

    protected void addPage(int position, ActionBar.Tab tab, View view) {
        // position is stored as the page id, which is later returned by getCurrentPageId and
        // matched by selectPageById.
        pageEntries.add(new PageEntry(position, tab, view));
        addPageView(view);
    }

    protected void showDialog(int code, String positiveText, int titleRes, Object tag) {
        showDialog(code, positiveText, titleRes, null, tag);
    }

    protected void showDialog(int code, String positiveText, int titleRes, String message, Object tag) {
        showDialogInternal(code, positiveText, getResources().getString(titleRes), message, tag);
    }

    protected void addTab(int position, String title, View view) {
        ActionBar.Tab tab = actionBar.newTab();
        tab.setTabListener(this);
        // Unlike the resource overload, this one skips the text when the string is empty.
        if (!NumberParser.isEmpty(title)) tab.setText(title);
        actionBar.addTab(tab);
        addPage(position, tab, view);
    }

    /**
     * Holds the most recently shown confirm dialog; each call to showDialogInternal replaces it.
     */
    private ConfirmDialog dialog;

    protected void showDialogInternal(int code, String positiveText, String title, String message, Object tag) {
        dialog = new ConfirmDialog(this);
        dialog.setListener(this);
        dialog.setCode(code);
        dialog.setTag(tag);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Only null suppresses the button here, so an empty string still adds a positive button.
        if (positiveText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText);
        }
        dialog.show();
    }

    /**
     * Negative values keep the current delay. For example, setDelays(-1, 500) leaves firstDelay at
     * 100 and sets repeatDelay to 500. Every call posts another first tick, and it needs the
     * handler, so call it after onCreate.
     */
    protected void setDelays(long firstDelay, long repeatDelay) {
        if (firstDelay >= 0) this.firstDelay = firstDelay;
        if (repeatDelay >= 0) this.repeatDelay = repeatDelay;
        postFirstMessage();
    }

    /**
     * Must run before any addTab, addPage or addPageView, because addPageView calls
     * pager.setCurrentItem on the first page.
     */
    protected void setupPager(ViewPager pager) {
        this.pager = pager;
        pagerAdapter.setViews(pageViews);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        if (pager != null) {
            // The tab's position in the action bar is used directly as the pager index, so tabs
            // must be added in page order.
            pager.setCurrentItem(tab.getPosition());
            onLicenseClick();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onPositive(ConfirmDialog dialog, int code) {
    }

    @Override
    public void onNegative(ConfirmDialog dialog, int code) {
    }

    @Override
    public void onNeutral(ConfirmDialog dialog, int code) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    protected void onQuerySubmitted(String query) {
    }

    /**
     * Reports the current page's id, or -1 when the pager index has no matching page entry.
     */
    private void onLicenseClick() {
        onPageChanged(getCurrentPageId());
    }

    private void postFirstMessage() {
        // The handler is created in onCreate, so this can only post after onCreate has run.
        handler.sendEmptyMessageDelayed(MSG_FIRST_TICK, firstDelay);
    }

    private void updateMetrics() {
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Portrait means strictly taller than wide; a square display counts as landscape.
        AppConstants.portrait = metrics.heightPixels > metrics.widthPixels;
        // Compares the display with a fixed 1024 by 600 design size.
        setLayoutSize(1024, 600);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateMetrics();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created first, and initContent is called last. This way subclass setup
        // already sees the handler, the metrics and the action bar.
        handler = new Handler(this);
        updateMetrics();
        // This can be null when the theme has no action bar. onPageSelected checks for that, but
        // addTab, setActionBarShown, setNavigationMode and setHomeButtonEnabled do not.
        actionBar = super.getSupportActionBar();
        initContent();
    }

    /**
     * Maps the storage state to flags: mounted gives readable and writable, mounted read-only
     * gives readable only, and any other state gives neither. The result is then reported together
     * with the external storage directory.
     */
    private void previous() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalWritable = true;
            externalReadable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            externalReadable = true;
            externalWritable = false;
        } else {
            externalWritable = false;
            externalReadable = false;
        }
        onExternalStorageChanged(externalReadable, externalWritable, Environment.getExternalStorageDirectory());
    }

    protected void onExternalStorageChanged(boolean readable, boolean writable, File dir) {
    }

    /**
     * Listens for mount and removal broadcasts, then checks once right away, so the subclass gets
     * the current state without waiting for a broadcast. Each call creates a new receiver and
     * overwrites the field.
     */
    protected void registerMediaReceiver() {
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                previous();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        registerReceiver(mediaReceiver, filter);
        previous();
    }

    protected void unregisterMediaReceiver() {
        // Unregisters the receiver stored by the last registerMediaReceiver call, so it must
        // follow a registration.
        unregisterReceiver(mediaReceiver);
    }

    // Handler message codes: the first tick schedules a repeat tick; the query change is debounced
    private static final int MSG_FIRST_TICK = -100000;
    private static final int MSG_REPEAT_TICK = -100001;
    private static final int MSG_QUERY_CHANGE = -100002;

    @Override
    public boolean handleMessage(Message msg) {
        // Codes not listed here return false, which lets the Handler's own handling run.
        switch (msg.what) {
            case MSG_FIRST_TICK:
                onFirstTick();
                // Each first tick schedules exactly one repeat tick. The repeat case posts nothing
                // further.
                handler.sendEmptyMessageDelayed(MSG_REPEAT_TICK, repeatDelay);
                return true;
            case MSG_REPEAT_TICK:
                onRepeatTick();
                return true;
            case MSG_QUERY_CHANGE:
                // obj carries the query text that onQueryTextChange attached when it queued the
                // message.
                onDelayedQueryChange((String) msg.obj);
                return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The search item is added before the other items and always shown as an action, with a
        // SearchView built on the action bar's themed context.
        if (searchItem != null && shouldShowMenuItem(searchItem.id)) {
            SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
            searchView.setOnQueryTextListener(this);
            menu.add(searchItem.groupId, searchItem.id, 0, searchItem.titleRes)
                    .setIcon(searchItem.icon)
                    .setActionView(searchView)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        for (MenuItemInfo menuItem : menuItems) {
            if (shouldShowMenuItem(menuItem.id)) {
                // Every item uses order 0, so items keep the order in which addMenuItem recorded
                // them.
                MenuItem item = menu.add(menuItem.groupId, menuItem.id, 0, menuItem.titleRes);
                item.setIcon(menuItem.icon);
                item.setShowAsAction(menuItem.showAsAction);
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Drops any pending debounced change, so stale text is not delivered after the submit.
        handler.removeMessages(MSG_QUERY_CHANGE);
        onQuerySubmitted(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Without a delay the change is delivered at once, otherwise only the latest text is delivered
        if (searchItem.delay <= 0) {
            onDelayedQueryChange(newText);
        } else {
            // Example with a delay of 300: typing "a" and then "ab" 100 ms apart removes the
            // queued "a", and only "ab" arrives, 300 ms after the second keystroke.
            handler.removeMessages(MSG_QUERY_CHANGE);
            Message msg = new Message();
            msg.what = MSG_QUERY_CHANGE;
            msg.obj = newText;
            handler.sendMessageDelayed(msg, searchItem.delay);
        }
        return true;
    }

    protected void onDelayedQueryChange(String query) {
    }

    protected abstract boolean shouldInterceptBack();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is consumed when the subclass asks for it.
        // Auto-repeat events and non-back keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && shouldInterceptBack()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected abstract void onPageChanged(int position);

    protected void setActionBarShown(boolean shown) {
        if (shown) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    protected void setNavigationMode(int mode) {
        actionBar.setNavigationMode(mode);
    }

    /**
     * Called at the end of onCreate, after the handler, metrics and action bar are ready.
     */
    protected abstract void initContent();

    protected void onFirstTick() {
    }

    protected void onRepeatTick() {
    }

    protected void setHomeButtonEnabled(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    protected void addPageView(View view) {
        pageViews.add(view);
        // The adapter is told about the new view. For the first page only, the pager is then moved
        // explicitly to item 0.
        pagerAdapter.notifyDataSetChanged();
        if (pageViews.size() == 1) {
            pager.setCurrentItem(0);
        }
    }

    /**
     * Searches by page id in insertion order and smooth-scrolls to the first match. An unknown id
     * leaves the pager where it is.
     */
    protected void selectPageById(int id) {
        for (PageEntry pageEntry : pageEntries) {
            if (pageEntry.position == id) {
                pager.setCurrentItem(pageEntries.indexOf(pageEntry), true);
                break;
            }
        }
    }

    protected int getCurrentPageId() {
        int item = pager.getCurrentItem();
        // Example: with three page entries and the pager on index 3, which can only hold a view
        // added through addPageView alone, the result is -1.
        return item >= pageEntries.size() ? -1 : pageEntries.get(item).position;
    }

    /**
     * Starts with every value at 0. delay is in milliseconds, and 0 or less delivers query changes
     * immediately.
     */
    class SearchItem extends MenuItemInfo {
        int delay;

        protected SearchItem() {
            super(0, 0, 0, 0, 0);
        }
    }

    /**
     * Holds the arguments for one Menu.add call until the menu is built.
     */
    class MenuItemInfo {
        int groupId;
        int id;
        int titleRes;
        int icon;
        int showAsAction;

        public MenuItemInfo(int groupId, int id, int titleRes, int icon, int showAsAction) {
            this.groupId = groupId;
            this.id = id;
            this.titleRes = titleRes;
            this.icon = icon;
            this.showAsAction = showAsAction;
        }
    }

    /**
     * position is the caller's page id, and the entry's place in pageEntries is its pager index.
     */
    class PageEntry {
        public PageEntry(int position, ActionBar.Tab tab, View view) {
            this.position = position;
            this.tab = tab;
            this.view = view;
        }

        int position;
        ActionBar.Tab tab;
        View view;
    }
}
