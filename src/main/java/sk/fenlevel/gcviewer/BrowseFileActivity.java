/*
 * Lets the user walk the external storage tree and pick a track file. The listing shows subfolders
 * plus files whose extension is in endsWith: only .tcx when the intent has a "tcx" extra,
 * otherwise .tcx, .gpx and .fit. getFiles saves both the current folder and its sorted listing,
 * and onItemClick and onUp rely on that shared state to map list positions and to find the parent
 * folder. In TCX mode a picked file opens DetailActivity directly; otherwise its absolute path is
 * returned as the "result" extra with RESULT_OK.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import sk.fenlevel.gcviewer.adapters.FileAdapter;
import sk.fenlevel.gcviewer.components.BaseFragmentActivity;
import sk.fenlevel.gcviewer.components.TrackLoadTask;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;

public class BrowseFileActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener{

    private ArrayList<String> endsWith = new ArrayList<>();

    private FileAdapter fileAdapter;
    private ListView files_lv;

    private File selectedFile;
    private File[] lastFiles;

    private boolean isTCXMode = false;

    /**
     * Sorts files before folders, and each group by name ignoring case: "b.gpx", "dir" and "A.fit"
     * become A.fit, b.gpx, dir.
     */
    private Comparator<File> filesComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.isDirectory() && !rhs.isDirectory())
                return 1;
            else if (!lhs.isDirectory() && rhs.isDirectory())
                return -1;
            else if (lhs.isDirectory() && rhs.isDirectory())
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            else
                return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_file);

        endsWith.add(".tcx");
        Bundle bundle = getIntent().getExtras();
        // TCX mode depends only on whether the key is present, not on its value.
        isTCXMode = bundle != null && bundle.containsKey("tcx");

        if (!isTCXMode) {
            endsWith.add(".gpx");
            endsWith.add(".fit");
        }

        files_lv = (ListView) findViewById(R.id.files_lv);
        files_lv.setOnItemClickListener(this);
        File[] files = getFiles(Environment.getExternalStorageDirectory());

        fileAdapter = new FileAdapter(this, 0, files);
        files_lv.setAdapter(fileAdapter);
    }

    @Override
    protected void onResume() {
        // Clears the static TCX cache in TrackLoadTask on every resume, including when coming back
        // from a file opened in TCX mode.
        TrackLoadTask.cachedTCXActivity = null;
        super.onResume();
    }

    private File[] getFiles(File folder) {
        selectedFile = folder;

        // An unreadable folder gives null here; it is swapped for an empty array so the sort and
        // the adapter still work.
        lastFiles = folder.listFiles(new FilesFilter());
        // unreadable folders give no listing
        if (lastFiles == null)
            lastFiles = new File[0];
        Arrays.sort(lastFiles, filesComparator);

        return lastFiles;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes lastFiles, which matches the adapter currently shown because both
        // come from the same getFiles call.
        File file = lastFiles[position];

        if (file.isDirectory()) {
            FileAdapter fileAdapter = new FileAdapter(this, 0, getFiles(file));
            files_lv.setAdapter(fileAdapter);
        }
        else {
            if (isTCXMode)
                openTCX(file.getAbsolutePath());
            else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", file.getAbsolutePath());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    private void openTCX(String filePath) {
        Intent intent = new Intent(this, DetailActivity.class);
        // Prefs are read fresh from default shared preferences, because this screen does not get a
        // PrefsModel in its intent. DetailActivity gets -1 as "_id", TYPE_TCX as "type" and the
        // path under "extra".
        intent.putExtra("prefs", PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this)));
        intent.putExtra("_id", -1l);
        intent.putExtra("type", AccountModel.TYPE_TCX);
        intent.putExtra("extra", filePath);

        startActivity(intent);
    }

    public void onUp(View view) {
        // At the storage root, or at any folder without a parent, nothing changes.
        if (selectedFile.getParentFile() != null) {
            FileAdapter fileAdapter = new FileAdapter(this, 0, getFiles(selectedFile.getParentFile()));
            files_lv.setAdapter(fileAdapter);
        }
    }

    class FilesFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            boolean ret = false;

            // Folders whose names start with a dot are rejected, but dot-named files still pass if
            // their extension matches.
            if ((!file.isDirectory() || !file.getName().startsWith(".")) ) {
                // A folder passes on the first pass of the loop, and endsWith always holds at
                // least ".tcx". A file passes if its lowercased name ends with any listed
                // extension, so "Ride.GPX" matches ".gpx".
                for (int i = 0; i < endsWith.size(); i++) {
                    if (ret || file.isDirectory() || file.getName().toLowerCase().endsWith(endsWith.get(i).toLowerCase()))
                        ret = true;

                }
            }

            return ret;
        }
    }
}
