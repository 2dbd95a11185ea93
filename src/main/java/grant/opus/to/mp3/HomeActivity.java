/*
 * Runs the app's main screen: a three-page ViewPager with a file list, a directory view and a
 * conversions view, plus a bottom menu bar of actions on selected files. The shared selection is
 * the selected_files list of the FileList singleton. updateListMode reads its size and then sets
 * the action bar colour and title, the menu bar, the options menu and the list fragments to match.
 * onCreate wires the pager, menu bar and processors and starts pending requests. When the app is
 * launched with a VIEW or SEND intent, it asks for storage access and then passes the received
 * opus file to the convert dialog. The fragment fields are set only by the pager adapter, so every
 * use checks them for null.
 */
package grant.opus.to.mp3;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import grant.opus.to.mp3.adapter.FileListAdapter;
import grant.opus.to.mp3.cache.Checks;
import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.cache.HomeActivityContext;
import grant.opus.to.mp3.core.ConvertProcessor;
import grant.opus.to.mp3.core.RequestManager;
import grant.opus.to.mp3.file.FileFinder;
import grant.opus.to.mp3.file.FileFolderPicker;
import grant.opus.to.mp3.file.FileHelper;
import grant.opus.to.mp3.file.StorageAccess;
import grant.opus.to.mp3.fragment.ConversionsFragment;
import grant.opus.to.mp3.fragment.DirectoryFragment;
import grant.opus.to.mp3.fragment.FileListFragment;
import grant.opus.to.mp3.menubar.MenuManager;
import grant.opus.to.mp3.rating.AppRater;
import grant.opus.to.mp3.revenue.Revenue;
import grant.opus.to.mp3.slidingtab.SlidingTabLayout;
import grant.opus.to.mp3.utility.DeleteUtility;
import grant.opus.to.mp3.utility.DeviceInfo;
import grant.opus.to.mp3.utility.Language;
import grant.opus.to.mp3.utility.MenuOptions;
import grant.opus.to.mp3.utility.RenameUtility;
import grant.opus.to.mp3.utility.UriToFile;

import java.util.ArrayList;
import java.util.Locale;

public class HomeActivity extends AppCompatActivity {
    /**
     * Static, so code can reach it without an activity reference; each onCreate overwrites it with
     * the newest activity's manager.
     */
    public static FragmentManager fragmentManager;
    /**
     * Stored without the dot: the URI handlers append "." and compare it with the lowercased
     * display name, so "Song.OPUS" also matches.
     */
    public static final String FILE_EXTENSION = "opus";
    public MenuItem myActionMenuItem;
    public SearchView searchView;
    /**
     * Index of the visible page: 0 is files, 1 is directories, 2 is conversions. updateMenu and
     * onCreateOptionsMenu read it to decide which actions to show.
     */
    int tab_position = 0;
    /**
     * Last search text. onCreateOptionsMenu runs again after every invalidateOptionsMenu, and it
     * uses this value to re-expand the search view and re-submit the query.
     */
    String query = "";
    /**
     * Mirrors whether selected_files was non-empty at the last updateListMode or clearSelection;
     * the options menu switches its item set on it.
     */
    boolean selection_mode = false;
    public FileFolderPicker picker;
    MenuManager mm = null;
    ConvertProcessor cp = null;
    RenameUtility ru = null;
    DeleteUtility du = null;
    //Revenue
    Revenue revenue = null;
    AppRater app_rater = null;
    /**
     * Counts interstitials shown from tab swipes; a swipe to the conversions page shows one only
     * while this is still 0.
     */
    int show_ads = 0;

    private ViewPager pager;
    private SlidingTabLayout tabs;

    /**
     * Assigned in MyPagerAdapter.getItem. FragmentPagerAdapter calls getItem only when no fragment
     * is attached for that position, so these fields can stay null.
     */
    private FileListFragment fileListFragment;
    private DirectoryFragment directoryFragment;
    private ConversionsFragment conversionsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before content is added, so this has to stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // createMenu reads this activity back from HomeActivityContext, so the assignment must
        // come before createMenu runs.
        HomeActivityContext.instance().activity = this;

        fragmentManager = getSupportFragmentManager();
        setContentView(R.layout.activity_home);

        picker = new FileFolderPicker(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Set up the ViewPager with the sections adapter.
        pager = findViewById(R.id.pager);
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        pager.setKeepScreenOn(true);

        this.tabs = findViewById(R.id.tab);
        tabs.setDistributeEvenly(true);
        tabs.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        tabs.setSelectedIndicatorColors(getResources().getColor(R.color.base));
        tabs.setViewPager(pager);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Records the new page and rebuilds the options menu, which hides filter, search and
            // refresh on pages 1 and 2. It then resumes the fragment now shown and reapplies the
            // selection UI for the new tab.
            public void onPageSelected(int position) {
                tab_position = position;
                invalidateOptionsMenu();

                if (tab_position == 0) {
                    if (fileListFragment != null) fileListFragment.resume();
                } else if (tab_position == 1) {
                    if (directoryFragment != null) directoryFragment.resume();
                } else if (tab_position == 2) {
                    if (conversionsFragment != null) conversionsFragment.resume();
                    //show interstitial
                    if (show_ads == 0) {
                        show_ads++; //show it once
                        if (revenue != null)
                            revenue.onShowInterstitial(true);
                    }
                }

                updateListMode();
            }

            public void onPageScrollStateChanged(int state) {

            }
        });

        // Order matters here. updateMenu needs mm from createMenu, and convert needs cp from
        // createProcessors. Both must exist before the storage-access callback can reach convert.
        createMenu();
        createProcessors();
        handlePendingRequests();

        Intent intent = getIntent();

        //File opened or shared from another app
        if (intent != null && intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_VIEW) || intent.getAction().equals(Intent.ACTION_SEND))) {
            //request storage access to get the uri
            requestStorageAccessToProcessUri();
        }

        // This extra opens the conversions page. revenue is still null at this point, so
        // openConversions skips its interstitial on this path.
        if (getIntent() != null && getIntent().hasExtra("RequestServiceChannel")) {
            openConversions();
        }

        //Revenue
        revenue = new Revenue(this, findViewById(R.id.ad_layout));
        revenue.setAdSpace(findViewById(R.id.ad_space));
        revenue.initializeAdMobSDK(true);
        revenue.initialize();
    }

    //opening of opus file from SAF
    private void requestStorageAccessToProcessUri() {
        // On success, legacy devices take the copy-to-file path and newer ones keep the content
        // URI. If access is refused, nothing happens and the activity stays open.
        StorageAccess.requestStorageAccess(this, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean success) {
                if (success) {
                    if(DeviceInfo.isLegacyDevice()) {
                        //process uri
                        processUriLegacy();
                    } else {
                        //process uri
                        processUri();
                    }
                }
            }
        });
    }

    /**
     * Takes a single URI from the intent. Without ClipData it uses getData. With ClipData the loop
     * keeps the URI of the last non-null item, which can itself be null. Only one file is handled
     * per launch. A missing URI or document, a missing name, or a non-opus name finishes the
     * activity.
     */
    private void processUriLegacy() {
        Intent intent = getIntent();

        if (intent != null) {
            Uri uri = null;

            if (intent.getClipData() == null) {
                uri = intent.getData();
            } else {
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        if (item != null) uri = item.getUri();
                    }
                }
            }

            if (uri != null) {
                DocumentFile doc = DocumentFile.fromSingleUri(this, uri);
                if (doc != null) {
                    if (doc.exists()) {
                        String name = doc.getName();
                        if (name != null) {
                            // The extension check uses the default locale's lowercasing, so an
                            // upper-case extension still passes.
                            if (name.toLowerCase(Locale.getDefault()).endsWith("." + HomeActivity.FILE_EXTENSION)) {
                                // On legacy devices the content is copied through UriToFile, and
                                // the path it returns is what joins the selection.
                                String result = UriToFile.copy(this, uri, name);
                                FileList.instance().selected_files.add(result);
                                convert(ConvertProcessor.FILE_SELECTION.CLICK);
                                // Clears the data URI of the held intent, so a later
                                // getIntent().getData() finds null; the ClipData is left as is.
                                intent.setData(null);
                            } else {
                                finish();
                            }
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Follows the same steps as processUriLegacy, with two differences. It also requires the
     * document to be readable. It adds the URI string itself to the selection, so no copy is made.
     */
    private void processUri() {
        Intent intent = getIntent();

        if (intent != null) {
            Uri uri = null;

            if (intent.getClipData() == null) {
                uri = intent.getData();
            } else {
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        if (item != null) uri = item.getUri();
                    }
                }
            }

            if (uri != null) {
                DocumentFile doc = DocumentFile.fromSingleUri(this, uri);
                if (doc != null) {
                    if (doc.exists()) {
                        if(doc.canRead()) {
                            String name = doc.getName();
                            if (name != null) {
                                if (name.toLowerCase(Locale.getDefault()).endsWith("." + HomeActivity.FILE_EXTENSION)) {
                                    // The selection holds a content URI string here, not a file
                                    // path, so later steps receive whichever form the device path
                                    // produced.
                                    FileList.instance().selected_files.add(uri.toString());
                                    convert(ConvertProcessor.FILE_SELECTION.CLICK);
                                    intent.setData(null);
                                } else {
                                    finish();
                                }
                            } else {
                                finish();
                            }
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Starts the request flow only when RequestManager has at least one stored user request.
     */
    private void handlePendingRequests() {
        if (RequestManager.getUserRequests(this).size() > 0) {
            RequestManager.startRequest(this);
        }
    }

    /**
     * Order matters: directory data is regenerated before the fragments reload it, and
     * updateListMode runs last so the menus match the reloaded lists.
     */
    public void refreshFileList() {
        //find all files
        FileFinder.generateDirectoryData(this);
        //list files (a new adapter: the current one holds a copy of the old list)
        if (fileListFragment != null) fileListFragment.loadCache();
        //list directories
        if (directoryFragment != null) directoryFragment.resume();
        //show results
        updateListMode();
    }

    /**
     * Builds the rater once, with a one-day and two-launch threshold; later calls do nothing
     * because app_rater is already set.
     */
    public void showRating() {
        if (app_rater == null) {
            app_rater = new AppRater(this).setMinDays(1).setMinLaunches(2)
                    .setAppTitle(getString(R.string.app_name).toLowerCase(Locale.getDefault())).init();
        }
    }

    /**
     * Delegates to the ConvertProcessor built in createProcessors. CLICK marks a single externally
     * chosen file, and the menu bar uses ADAPTER.
     */
    public void convert(ConvertProcessor.FILE_SELECTION fs) {
        cp.convertDialog(fs);
    }

    /**
     * Unlike the tab swipe, this shows an interstitial on every call whenever revenue exists. The
     * show_ads counter is not consulted here.
     */
    public void openConversions() {
        if (conversionsFragment != null) conversionsFragment.resume();
        if (pager != null)
            pager.setCurrentItem(2);
        //show interstitial
        if (revenue != null)
            revenue.onShowInterstitial(true);
    }

    public void loadDirectories() {
        if (directoryFragment != null) directoryFragment.scanStorage();
    }

    /**
     * Derives the whole selection UI from the list size. Size 1 gives a title of "1 " plus the
     * singular string; size 3 gives "3 " plus the plural. Any non-zero size paints the bar dark
     * red, and 0 restores the primary colour and app name.
     */
    public void updateListMode() {
        int size = FileList.instance().selected_files.size();
        updateMenu(size);

        if (size > 0) {
            selection_mode = true;

            ColorDrawable newColor = new ColorDrawable(Color.parseColor("#470303"));
            getSupportActionBar().setBackgroundDrawable(newColor);

            getSupportActionBar().setTitle(size + " " + (size == 1 ?
                    getString(R.string.selection) : getString(R.string.selections)));

        } else {
            selection_mode = false;

            ColorDrawable newColor = new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary));
            getSupportActionBar().setBackgroundDrawable(newColor);

            getSupportActionBar().setTitle(getString(R.string.app_name));
        }
        // Makes the framework call onCreateOptionsMenu again, which reads the selection_mode just
        // set.
        invalidateOptionsMenu();

        if (fileListFragment != null) fileListFragment.resume();
        if (directoryFragment != null) directoryFragment.resume();
    }

    /**
     * Resets the bar before clearing the list. The updateListMode call at the end then sees size
     * 0, hides the menu bar and shows fab_holder again.
     */
    private void clearSelection() {
        selection_mode = false;

        ColorDrawable newColor = new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary));
        getSupportActionBar().setBackgroundDrawable(newColor);

        getSupportActionBar().setTitle(getString(R.string.app_name));
        invalidateOptionsMenu();

        FileList.instance().selected_files.clear();

        //list files
        if (fileListFragment != null)
            fileListFragment.updateSelection();
        //list directories
        if (directoryFragment != null)
            directoryFragment.updateSelection();

        updateListMode();
    }

    /**
     * The selection is cleared first and then refilled from file_list, skipping null and empty
     * entries and paths FileListAdapter reports as already selected.
     */
    private void selectAll() {

        FileList.instance().selected_files.clear();
        ArrayList<String> temp = new ArrayList<>();

        //collect all non-empty file paths
        for (String target : FileList.instance().file_list) {
            if (target != null && !target.isEmpty()) {
                temp.add(target);
            }
        }

        //select all files
        for (int i = 0; i < temp.size(); i++) {
            String filePath = temp.get(i);
            //if file is not selected, select it
            if (!FileListAdapter.isSelected(filePath)) {
                FileList.instance().selected_files.add(filePath);
            }
        }
        //list files
        if (fileListFragment != null)
            fileListFragment.updateSelection();
        //list directories
        if (directoryFragment != null)
            directoryFragment.updateSelection();

        // updateListMode then overwrites this title. With exactly one file, "1 " plus the plural
        // string here becomes the singular form.
        getSupportActionBar().setTitle(FileList.instance().selected_files.size() + " " + getString(R.string.selections));
        updateListMode();

    }

    /**
     * Reflects the last updateListMode or clearSelection, not a live count of selected_files.
     */
    public boolean getSelectionMode() {
        return selection_mode;
    }

    /**
     * Each helper gets the activity twice: once as a context, and once through setHomeActivity so
     * it can call back into this activity.
     */
    private void createProcessors() {
        cp = new ConvertProcessor(this);
        cp.setHomeActivity(this);
        ru = new RenameUtility(this);
        ru.setHomeActivity(this);
        du = new DeleteUtility(this);
        du.setHomeActivity(this);
    }

    /**
     * Click positions are 1-based in adding order: convert 1, rename 2, play 3, share 4, delete 5.
     * The four EMPTY slots fill the remaining bar places and have no case.
     */
    private void createMenu() {
        mm = new MenuManager(HomeActivityContext.instance().activity, findViewById(R.id.menu_bar));
        mm.addMenu(R.string.menu_convert, R.drawable.ic_convert);
        mm.addMenu(R.string.rename, R.drawable.rename);
        mm.addMenu(R.string.play, R.drawable.play);
        mm.addMenu(R.string.share, R.drawable.share);
        mm.addMenu(R.string.delete, R.drawable.trash);
        mm.addMenu(MenuManager.EMPTY, MenuManager.EMPTY);
        mm.addMenu(MenuManager.EMPTY, MenuManager.EMPTY);
        mm.addMenu(MenuManager.EMPTY, MenuManager.EMPTY);
        mm.addMenu(MenuManager.EMPTY, MenuManager.EMPTY);

        mm.setMenuClickListener(new MenuManager.MenuClickListener() {
            @Override
            public void onMenuItemClicked(int position) {
                switch (position) {
                    case 1:
                        //convert
                        cp.convertDialog(ConvertProcessor.FILE_SELECTION.ADAPTER);
                        break;
                    case 2:
                        //rename
                        ru.renameFile(FileList.instance().selected_files.get(0));
                        break;
                    case 3:
                        //play
                        if (FileList.instance().selected_files.size() > 0) {
                            // Play and share act only on the first selected path and do nothing on
                            // an empty selection.
                            MenuOptions.playMediaFile(HomeActivity.this, FileList.instance().selected_files.get(0), MediaPlayerActivity.MediaType.AUDIO);
                        }
                        break;
                    case 4:
                        //share
                        if (FileList.instance().selected_files.size() > 0) {

                            MenuOptions.shareFile(HomeActivity.this, FileList.instance().selected_files.get(0));
                        }
                        break;
                    case 5:
                        //delete
                        du.deleteFileDialog(FileList.instance().selected_files);
                        break;
                }
            }
        });

        // The bar starts hidden; updateMenu shows it once something is selected.
        mm.hideMenu();
    }

    /**
     * Shows the menu bar only while something is selected and hides fab_holder in that case.
     * Rename, play and share (2 to 4) need exactly one selection.
     */
    private void updateMenu(int selectedNumber) {
        if (selectedNumber > 0) {
            if (findViewById(R.id.fab_holder) != null)
                findViewById(R.id.fab_holder).setVisibility(View.GONE);
            mm.showMenu();
            if (selectedNumber == 1) {
                mm.showMenu(2);
                mm.showMenu(3);
                mm.showMenu(4);
            } else if (selectedNumber > 1) {
                mm.hideMenu(2);
                mm.hideMenu(3);
                mm.hideMenu(4);
            }

            // The directory tab never offers share. In directory mode it also hides rename and
            // play.
            if (tab_position == 1) {
                mm.hideMenu(4);
                if (directoryFragment != null) {
                    if (directoryFragment.isDirectoryMode()) {
                        mm.hideMenu(2);
                        mm.hideMenu(3);
                    } else if (selectedNumber == 1) {
                        mm.showMenu(2);
                        mm.showMenu(3);
                    } else if (selectedNumber > 1) {
                        mm.hideMenu(2);
                        mm.hideMenu(3);
                    }
                }
            }

            // Hides the whole bar on the conversions page even while files are selected.
            if (tab_position == 2) {
                mm.hideMenu();
            }

        } else {
            if (findViewById(R.id.fab_holder) != null)
                findViewById(R.id.fab_holder).setVisibility(View.VISIBLE);
            mm.hideMenu();
        }

        // Applied after the tab rules, so on non-legacy devices convert and share stay hidden in
        // every case. For example, one selection on page 1 in directory mode on such a device
        // leaves only delete visible.
        if(!DeviceInfo.isLegacyDevice()) {
            mm.hideMenu(1);
            mm.hideMenu(4);
        }

    }

    /**
     * Only the file list page refreshes; on the other pages the refresh action does nothing.
     */
    public void refresh() {
        if (tab_position == 0 && fileListFragment != null)
            fileListFragment.refresh();
    }

    /**
     * The dialog item index is used directly as an index into Language.getLanguages(), so
     * R.array.languages must list the same languages in the same order.
     */
    private void setLanguage() {
        ArrayList<Language.Data> data = Language.getLanguages();

        final String[] array = getResources().getStringArray(R.array.languages);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int choice) {
                d.dismiss();
                // Applies the locale of the chosen entry right after the dialog closes.
                Language.changeLanguage(HomeActivity.this, data.get(choice).LOCALE);
            }
        }).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int choice) {
                d.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each lifecycle callback forwards to Revenue after super, with a null check because revenue
     * is created at the end of onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (revenue != null)
            revenue.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (revenue != null)
            revenue.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is reset before openConversions runs, so each request set elsewhere switches
        // pages only once.
        if (Checks.instance().openConversions) {
            Checks.instance().openConversions = false;
            openConversions();
        }

        if (conversionsFragment != null)
            conversionsFragment.resume();

        if (revenue != null)
            revenue.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();
        if (revenue != null)
            revenue.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (revenue != null)
            revenue.onDestroy();
        // Clears the URI cache kept by FileHelper when the activity is destroyed.
        FileHelper.clearUriCache(this);
    }

    /**
     * Rebuilt after every invalidateOptionsMenu. Selection mode shows only cancel and select-all,
     * and normal mode shows everything else.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);

        if (selection_mode) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
            menu.findItem(R.id.remove_ads).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
            menu.findItem(R.id.action_rate_us).setVisible(false);
            menu.findItem(R.id.action_more_apps).setVisible(false);
            menu.findItem(R.id.action_privacy_policy).setVisible(false);
            menu.findItem(R.id.action_exit).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
            menu.findItem(R.id.action_language).setVisible(false);
            menu.findItem(R.id.action_contact_us).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_select_all).setVisible(true);
        } else {
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.action_refresh).setVisible(true);
            menu.findItem(R.id.remove_ads).setVisible(true);
            menu.findItem(R.id.action_share).setVisible(true);
            menu.findItem(R.id.action_rate_us).setVisible(true);
            menu.findItem(R.id.action_more_apps).setVisible(true);
            menu.findItem(R.id.action_privacy_policy).setVisible(true);
            menu.findItem(R.id.action_exit).setVisible(true);
            menu.findItem(R.id.action_filter).setVisible(true);
            menu.findItem(R.id.action_language).setVisible(true);
            menu.findItem(R.id.action_contact_us).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_select_all).setVisible(false);
        }

        // After the mode rules, so a recorded purchase keeps "remove ads" hidden.
        if (revenue != null)
            revenue.manageMenuList(menu);

        // Runs after the mode and revenue rules, so pages 1 and 2 never show filter, search or
        // refresh, whatever the mode.
        if (tab_position == 1 || tab_position == 2) {
            menu.findItem(R.id.action_filter).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
        }


        myActionMenuItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) myActionMenuItem.getActionView();

        // Closing the search collapses it and searches again with the stored query.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                myActionMenuItem.collapseActionView();

                if (fileListFragment != null) fileListFragment.search(query);
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public boolean onQueryTextSubmit(String query) {
                HomeActivity.this.query = query;
                if (fileListFragment != null) fileListFragment.search(HomeActivity.this.query);
                return false;
            }

            // Typing only stores the text; the list is filtered on submit, on close, or when the
            // menu is rebuilt.
            public boolean onQueryTextChange(String query) {
                HomeActivity.this.query = query;

                return false;
            }
        });

        // Restores a non-empty search after a menu rebuild. Passing true to setQuery submits it,
        // which runs onQueryTextSubmit and filters the list again.
        if (!query.isEmpty()) {
            myActionMenuItem.expandActionView();
            searchView.setIconified(false);
            searchView.setQuery(query, true);
        }

        return true;
    }

    /**
     * Each known id returns true once handled, and unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_cancel) {
            clearSelection();
            return true;
        } else if (id == R.id.action_select_all) {
            selectAll();
            return true;
        } else if (id == R.id.action_contact_us) {
            MenuOptions.contactUs(this);
            return true;
        } else if (id == R.id.action_refresh) {
            refresh();
            return true;
        } else if (id == R.id.action_filter) {
            // Sorting applies only to the file list; on other pages the item is hidden anyway, and
            // a click does nothing.
            if (tab_position == 0) {
                if (fileListFragment != null)
                    fileListFragment.sortDialog();
            }
            return true;
        } else if (id == R.id.remove_ads) {
            if (revenue != null)
                revenue.removeAds();
            return true;
        } else if (id == R.id.action_share) {
            MenuOptions.shareApp(this);
            return true;
        } else if (id == R.id.action_rate_us) {
            MenuOptions.rateUs(this);
            return true;
        } else if (id == R.id.action_more_apps) {
            MenuOptions.moreApps(this);
            return true;
        } else if (id == R.id.action_privacy_policy) {
            MenuOptions.showPrivacyPolicy(this);
            return true;
        } else if (id == R.id.action_language) {
            setLanguage();
            return true;
        } else if (id == R.id.action_exit) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An inner, non-static class, so getItem can store each new fragment in the activity's fields.
     */
    class MyPagerAdapter extends FragmentPagerAdapter {

        String[] tab_names;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);

            tab_names = getResources().getStringArray(R.array.tab_names);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tab_names[position];
        }

        /**
         * Only positions 0 to 2 are built, while getCount comes from the tab_names array, so that
         * array must hold exactly three names.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;
            switch (position) {
                case 0:
                    fileListFragment = new FileListFragment();
                    frag = fileListFragment;
                    break;
                case 1:
                    directoryFragment = new DirectoryFragment();
                    frag = directoryFragment;
                    break;
                case 2:
                    conversionsFragment = new ConversionsFragment();
                    frag = conversionsFragment;
                    break;
            }

            return frag;
        }

        @Override
        public int getCount() {
            return tab_names.length;
        }
    }

}
