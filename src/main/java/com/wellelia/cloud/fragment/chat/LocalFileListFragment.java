/*
 * Lists the entries of one local directory and lets the user open subdirectories, each in a new
 * instance of this fragment pushed onto LocalFileListActivity. The directory path and title arrive
 * as arguments from newInstance and are read in onCreate. The loader started in onActivityCreated
 * then lists rootDir. The fragment and NetdiskFileAdapter share the same files list:
 * onLoadFinished refills it in place and notifies the adapter, and row clicks index into it by
 * position.
 */
package com.wellelia.cloud.fragment.chat;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.LocalFileListActivity;
import com.wellelia.cloud.adapter.chat.NetdiskFileAdapter;
import com.wellelia.cloud.callback.ResultCallback;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.loader.FileManagerFileListLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFileListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<List<File>>{

    private RecyclerView recyclerView;
    private NetdiskFileAdapter adapter;

    private String rootDir;
    private String rootTitle;//Title.

    /**
     * Handed to the adapter by reference, so it is changed in place rather than reassigned.
     */
    private List<File> files = new ArrayList<>();

    /**
     * The argument keys written here must match the ones read in onCreate.
     */
    public static LocalFileListFragment newInstance(String rootDir, String rootTitle) {
        LocalFileListFragment f = new LocalFileListFragment();
        Bundle args = new Bundle();
        args.putString("bundle_key_root_dir", rootDir);
        args.putString("bundle_key_file_manager_file_list_root_title", rootTitle);
        f.setArguments(args);
        return f;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_backup_file_choose_folder, container, false);
    }


    public List<String> getSelectedPaths(){
        // Returns null until onViewReady has created the adapter.
        return adapter != null ? adapter.getSelectedPaths() : null;
    }

    @Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {
        // Called once per loader id; rootDir has already been read in onCreate by the time
        // initLoader runs.
        return new FileManagerFileListLoader(getContext(), rootDir);
    }

    @Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> data) {
        // Clearing and refilling keeps the same list object that the adapter holds.
        files.clear();
        files.addAll(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<File>> loader) {
    }

    @Override
    public void onViewReady() {
        getBaseActivity().getSupportActionBar().setTitle(rootTitle);
        recyclerView =  findView( R.id.list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity(),LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new NetdiskFileAdapter(files);
        adapter.setHasStableIds(true);
        adapter.setFileSelectionListener(new FileItemClickListener());
        recyclerView.setAdapter(adapter);
        if (adapter != null) {
            // A freshly shown view starts with no selected rows.
            adapter.clearSelection();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is local to this fragment's own loader manager, so each pushed instance loads its
        // own directory.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() returns null for an instance not made through newInstance, so that
        // factory is the required way to create this fragment.
        rootDir = args.getString("bundle_key_root_dir");
        rootTitle = args.getString("bundle_key_file_manager_file_list_root_title");//Title.
    }

    private class FileItemClickListener implements ResultCallback {

        @Override
        public void onResult(int position) {
            // Plain files are ignored; a directory opens a child list titled with its name. For
            // example, picking Pictures under /sdcard pushes a fragment for /sdcard/Pictures
            // titled Pictures. The host must be a LocalFileListActivity for the cast to succeed.
            if (files.get(position).isDirectory()) {
                String dir = files.get(position).getAbsolutePath();
                LocalFileListFragment f = LocalFileListFragment.newInstance(dir, files.get(position).getName());
                ((LocalFileListActivity)getBaseActivity()).pushFragment(f, dir);
            }
        }
    }

}
