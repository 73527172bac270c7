/*
 * Scans two storage roots for folio folders when created, shows their absolute paths in a plain
 * list (or a text message when none are found), and passes the picked folder to
 * FolioOpenController. The adapter's names and _folioDirs share index order, which the click
 * handler relies on.
 */
package com.valnezo.cosmicoriginsandroid.placeholder;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.library.FolioOpenController;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Lists the folio folders (folders holding a Folio.xml) found on shared storage and in the app's
 * own external files folder, each at the top or one level down, and opens the one picked.
 */
public class SdcardBrowserActivity extends DpsActivity
{
    @Inject
    FolioOpenController _folioOpenController;

    private final List<File> _folioDirs = new ArrayList<File>();

    public SdcardBrowserActivity()
    {
        // Injected in the constructor, so _folioOpenController is set before onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sdcard_browser_title);

        addFolioDirs(Environment.getExternalStorageDirectory());
        // getExternalFilesDir can return null when storage is unavailable; addFolioDirs skips a
        // null root.
        addFolioDirs(getExternalFilesDir(null));

        // With no folio found, the activity shows only a message and no list.
        if (_folioDirs.isEmpty())
        {
            TextView empty = new TextView(this);
            empty.setText(R.string.sdcard_browser_empty);
            setContentView(empty);
            return;
        }

        List<String> names = new ArrayList<String>();
        for (File dir : _folioDirs)
        {
            names.add(dir.getAbsolutePath());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes _folioDirs directly, since names was built from it in the
                // same order.
                _folioOpenController.openFolio(_folioDirs.get(position));
            }
        });
        setContentView(list);
    }

    private void addFolioDirs(File root)
    {
        if (root == null || !root.isDirectory())
        {
            return;
        }
        addIfFolio(root);
        // listFiles gives null when the folder can't be read, and the loop is skipped then.
        File[] children = root.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                addIfFolio(child);
            }
        }
    }

    private void addIfFolio(File dir)
    {
        // File.equals compares paths, so a folder reached from both roots is listed once; a plain
        // file, or a folder without the manifest, is ignored.
        if (dir.isDirectory() && new File(dir, Folio.DEFAULT_MANIFEST).isFile() && !_folioDirs.contains(dir))
        {
            _folioDirs.add(dir);
        }
    }
}
