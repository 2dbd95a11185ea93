/*
 * Lets the user collect .opus files, seeded from the FILES extra or added through the toolbar
 * action, lists them in a RecyclerView and offers one convert menu entry. pickFile requests
 * storage access, then uses a plain-file picker on legacy devices and a document picker otherwise.
 * Both pickers filter by the .opus suffix and append matches to the list the adapter displays. The
 * convert entry copies that list into FileList's selected set and hands it to ConvertProcessor.
 * Revenue is created at the end of onCreate and receives each lifecycle call.
 */
package grant.opus.to.mp3;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import grant.opus.to.mp3.adapter.FilePickerAdapter;
import grant.opus.to.mp3.cache.Checks;
import grant.opus.to.mp3.cache.FileList;
import grant.opus.to.mp3.core.ConvertProcessor;
import grant.opus.to.mp3.file.FileFolderPicker;
import grant.opus.to.mp3.file.FileFolderPickerLegacy;
import grant.opus.to.mp3.file.StorageAccess;
import grant.opus.to.mp3.menubar.MenuManager;
import grant.opus.to.mp3.revenue.Revenue;
import grant.opus.to.mp3.utility.DeviceInfo;
import grant.opus.to.mp3.utility.DialogUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilePickerActivity extends AppCompatActivity {

    public static final String FILE_EXTENSION = "opus";
    /**
     * Intent extra key for an ArrayList of paths or URI strings that seeds the list.
     */
    public static final String FILES = "FILES";
    public FileFolderPicker picker;

    /**
     * The same list object goes to the adapter, so each add or remove here, followed by
     * notifyDataSetChanged, updates the rows.
     */
    ArrayList<String> files = null;
    RecyclerView rv = null;
    FilePickerAdapter adapter = null;

    // menu
    MenuManager mm = null;

    // processor
    ConvertProcessor cp = null;

    // ad
    Revenue revenue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_file_picker);

        picker = new FileFolderPicker(this);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(this.getString(R.string.file_picker));

        // The caller must supply this extra: the adapter and updateMenu use the list right away,
        // and updateMenu reads its size.
        files = this.getIntent().getStringArrayListExtra(FILES);

        // createMenu must run before updateMenu, which needs mm, and createProcessors must run
        // before any menu click, which uses cp.
        createMenu();
        createProcessors();

        rv = this.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setHasFixedSize(true);
        adapter = new FilePickerAdapter(this,files);
        rv.setAdapter(adapter);
        updateMenu();

        // Created last, so the lifecycle overrides below forward to it only when it exists.
        revenue = new Revenue(this,this.findViewById(R.id.ad_layout));
        revenue.setAdSpace(this.findViewById(R.id.ad_space));
        revenue.initialize();
    }

    /**
     * The shared Checks flag is set before finish(), so it is already in place when this screen
     * closes.
     */
    public void closeAndOpenConversions(){

        Checks.instance().openConversions = true;

        finish();
    }

    private void createProcessors(){
        this.cp = new ConvertProcessor(this);
        this.cp.setFilePickerActivity(this);
    }

    private void createMenu(){
        this.mm = new MenuManager(this,this.findViewById(R.id.menu_bar));
        this.mm.addMenu(R.string.menu_convert,R.drawable.ic_convert);
        this.mm.setMenuClickListener(new MenuManager.MenuClickListener() {
            @Override
            public void onMenuItemClicked(int index) {
                // Only index 1 starts a conversion. The selection is replaced rather than merged,
                // so three listed files always become exactly three selected ones.
                if (index == 1){
                    FileList.instance().selected_files.clear();
                    FileList.instance().selected_files.addAll(files);
                    cp.convertDialog(ConvertProcessor.FILE_SELECTION.CLICK);
                }
            }
        });
        // Hidden at first; updateMenu shows it once the list holds at least one file.
        this.mm.hideMenu();
    }

    private void updateMenu(){
        if (files.size() > 0){
            mm.showMenu();
        }else{
            mm.hideMenu();
        }
    }

    public void removeFile(int index){
        // Null lists and out-of-range indexes are ignored; with two files, only 0 and 1 are
        // removed.
        if (files == null || index > files.size() - 1 || index < 0){
            return;
        }
        files.remove(index);
        adapter.notifyDataSetChanged();
        updateMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.revenue != null){
            this.revenue.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.revenue != null){
            this.revenue.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.revenue != null){
            this.revenue.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.revenue != null){
            this.revenue.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.revenue != null){
            this.revenue.onDestroy();
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_picker_menu, menu);
        return true;
    }

    // file picker.
    public void pickFile(){
        // A denied request does nothing, with no message.
        StorageAccess.requestStorageAccess(this, new StorageAccess.OnStorageAccessListener() {
            public void onStorageAccessResult(boolean was_granted) {
                if (was_granted) {
                    if (DeviceInfo.isLegacyDevice()) {
                        pickFilesLegacy();
                    }else{
                        pickFiles();
                    }
                }
            }
        });
    }

    private void pickFilesLegacy(){
        FileFolderPickerLegacy.pickFile(this, FileFolderPickerLegacy.FilePickerMode.MULTIPLE, new FileFolderPickerLegacy.OnFileSelectedListener() {
            @Override
            public void onFileSelected(List<File> files) {

                if (files != null) {

                    ArrayList<String> picked_files = new ArrayList<>();
                    for (File file : files) {
                        // The suffix test ignores case, so song.OPUS passes. Other files are
                        // dropped silently unless none pass, which brings up the wrong-file dialog
                        // instead. Duplicates are not checked, so picking a file twice lists it
                        // twice.
                        if (file.getAbsolutePath().toLowerCase(Locale.getDefault()).endsWith(".opus")) {
                            picked_files.add(file.getAbsolutePath());
                        }
                    }

                    if (picked_files.size() > 0) {
                        FilePickerActivity.this.files.addAll(picked_files);
                        adapter.notifyDataSetChanged();
                        updateMenu();
                    }else{
                        DialogUtility.showDialog(FilePickerActivity.this,getString(R.string.prompt_wrong_file));
                    }
                }
            }
        });
    }

    private void pickFiles(){
        // The MIME type only narrows the system picker, and audio/ogg also covers .ogg files, so
        // each name is still checked for the .opus suffix.
        picker.pickFile(FileFolderPicker.FilePickerMode.MULTIPLE,"audio/ogg",new FileFolderPicker.OnFileSelectedListener() {
            @Override
            public void onFileSelected(ArrayList<String> uris) {
                if (uris != null){
                    ArrayList<String> picked_files = new ArrayList<>();
                    for (String uri : uris) {
                        DocumentFile df = DocumentFile.fromSingleUri(FilePickerActivity.this,Uri.parse(uri));
                        // Unresolvable or missing documents are skipped, and a null display name
                        // becomes empty, which fails the suffix test.
                        if (df != null && df.exists()) {
                            String name = df.getName();
                            if (name == null){
                                name = "";
                            }
                            if (name.toLowerCase(Locale.getDefault()).endsWith(".opus")) {
                                picked_files.add(uri);
                            }
                        }
                    }
                    if (picked_files.size() > 0){
                        FilePickerActivity.this.files.addAll(picked_files);
                        adapter.notifyDataSetChanged();
                        updateMenu();
                    }else{
                        DialogUtility.showDialog(FilePickerActivity.this,getString(R.string.prompt_wrong_file));
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {

            // Up-navigation always closes the screen; the interstitial is requested afterwards and
            // only when Revenue exists.
            finish();
            if (revenue != null) {
                revenue.onShowInterstitial();
            }
            return true;
        }
        if (id == R.id.action_add_files) {

            pickFile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
