package com.pridavex.bumblebeemobile.ui.fragments;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.adapter.FileListAdapter;
import com.pridavex.bumblebeemobile.adapter.PathListAdapter;
import com.pridavex.bumblebeemobile.ui.views.BumbleBeeBootloaderDialog;
import com.pridavex.bumblebeemobile.utils.FileUtils;
import com.pridavex.bumblebeemobile.utils.ViewUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Fragment for browsing the filesystem.
 */
public class DeviceFileBrowserPage extends Fragment {

	private static final Logger logger = LoggerFactory.getLogger(DeviceFileBrowserPage.class);
	// Fragment TAG.
	private static final String TAG = DeviceFileBrowserPage.class.getSimpleName();
	
	// Specify if we are browsing files.
	public static final int SELECT_FILE = 0;
	// Specify if we are browsing directories.
	public static final int SELECT_DIRECTORY = 1;
	// Extension of binary files.
    public static final String EXTENSION_BIN = ".bin";
    // Extension of log files.
    public static final String EXTENSION_LOG = ".log";

    // Current file path.
   	private File path = null;
   	// Hold the current hierarchical path folder, where each 
    // element is a directory.
    private List<File> pathList = new ArrayList<>();
	// List of files in the current directory.
	private List<File> fileList = new ArrayList<>();
	
	// Default directory to browse.
	private String defaultPath = null;
	
	// RecyclerView for printing the folder hierarchy.
	private RecyclerView pathListView;
	private PathListAdapter pathAdapter;
	// ListView for printing the files in a directory.
	private ListView fileListView;
	private FileListAdapter fileAdapter;
	// Layout shown when the folder is empty.
   	private ConstraintLayout folderEmptyLayout;
    
    // newInstance constructor for creating fragment with arguments.
    public static DeviceFileBrowserPage newInstance(String defaultPath) {
    	// Every instance from here lists files (SELECT_FILE), shows hidden items and uses ".bin";
    	// only the default path varies.
    	DeviceFileBrowserPage fragment = new DeviceFileBrowserPage();
    	Bundle args = new Bundle();
    	args.putInt("select_type", SELECT_FILE);
    	args.putBoolean("show_hidden_file", true);
    	args.putString("default_path", defaultPath);
    	args.putString("file_extension", EXTENSION_BIN);
    	fragment.setArguments(args);
    	return fragment;
    }
    
    /*
	 * TAG getter.
	 */
	public static String getTAG() {
		return TAG;
	}
    
    // Show only directories or files.
    private int selectType = -1;
    // Show hidden files and folders.
    private boolean isShowHidden = true;
    // Filename extension.
    private String fileExtension = EXTENSION_BIN;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The order below matters: setDefaultPath sets path, which updateFileList dereferences. A
    	// fragment created without newInstance has null arguments and fails at getInt.
    	super.onCreate(savedInstanceState);
    	// Retrieve arguments from the starting activity.
    	Bundle arguments = getArguments();
    	selectType = arguments.getInt("select_type");
    	defaultPath = arguments.getString("default_path");
    	fileExtension = arguments.getString("file_extension");
    	isShowHidden = arguments.getBoolean("show_hidden_file");
    	// Set the current file path.
        setDefaultPath();
        // Fill the file list.
        updateFileList();
    }
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_browser, container, false);
        
        // Get the reference of the RecyclerView.
        pathListView = (RecyclerView) view.findViewById(R.id.file_browser_path_list);
        // Initialize the adapter.
        pathAdapter = new PathListAdapter(pathList, new OnPathItemClickListenerImpl());
        // Make the layout manager for proper visualization of RecyclerViews.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // Specify the layout manager to be used.
        pathListView.setLayoutManager(layoutManager);
        // Attach the adapter to the RecyclerView and populate items.
        pathListView.setAdapter(pathAdapter);
        
        // Get the reference of the ListView.
        fileListView = (ListView) view.findViewById(R.id.file_browser_list);
        // Click event.
        fileListView.setOnItemClickListener(new OnFileItemClickListenerImpl());
        // Initialize the adapter.
        fileAdapter = new FileListAdapter(getActivity(), fileList);
        // Attach the adapter to the ListView and populate items.
        fileListView.setAdapter(fileAdapter);
        
        // Get the layout reference.
        folderEmptyLayout = (ConstraintLayout) view.findViewById(R.id.bootloader_page_folder_empty_layout);
        
        // Update the values according to the directory update.
        updateFilePath();
        // Update the layout according to the data update.
        refreshFileList();
        
        return view;
    }
    
    /*
	 * Set the default path.
	 */
	private void setDefaultPath() {
		// A null, empty or non-directory default path falls through to Downloads/BumbleBee. If
		// that folder cannot be read, "/" is used.
		if (defaultPath != null && defaultPath.length() > 0) {
			File directory = new File(defaultPath);
			if (directory.isDirectory()) {
				path = directory;
			}
		} 
		if (path == null) {
			// Create "Downloads/BumbleBee" folder.
			File folder = FileUtils.createDir(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.toString(), "BumbleBee");
			// Verify that the created (under the standard Download folder) is available.
			if (folder != null && folder.isDirectory() && folder.canRead()) {
				path = folder;
			} else {
				// Use the root folder if the BumbleBee folder is not available.
				path = new File("/");
			}
		}
	}
	
	/*
	 * Go back.
	 */
	public boolean goBack() {
		// At the top element this returns false so the caller handles Back itself. Otherwise only
		// path changes, for example "/a/b" becomes "/a". The caller must then rebuild both lists
		// and refresh the layout.
		if (pathList.size() == 1) {
			return false;
		} else {
    		// Move to the parent folder.
    		path = new File(path.toString().substring(0, path.toString().lastIndexOf("/")));
    		return true;
		}
	}
	
    /*
	 * Update the current file list of files (and folders).
	 */
    public void updateFileList() {
        // Create the folder.
        path.mkdir();
        // Clear the previous list of files.
        fileList.clear();
        
        // Verify if the current directory exists and it is readable.
        if (path.exists() && path.canRead()) {
        	/*
        	 * Directory filter class (inner class) for the File.list.
        	 */
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                	// With isShowHidden true, showReadable is always true, so unreadable entries
                	// are listed too.
                	File sel = new File(dir, filename);
                	// Show the item if hidden items are allowed or it is readable.
                	boolean showReadable = isShowHidden || sel.canRead();
                	// List only directories if selectType is set to SELECT_DIRECTORY.
                	if (selectType == SELECT_DIRECTORY) {
                		return (sel.isDirectory() && showReadable);
                	// List files only if they have the given extension and 
                	// if selectType is set to SELECT_FILE.
                	} else if (selectType == SELECT_FILE) {
                		// Verify if item is a file.
                		if (sel.isFile() && fileExtension != null) {
                			String fileName = sel.getName();
                			// The match uses the .bin and .log constants, not fileExtension.
                			// fileExtension only has to be non-null; when it is null, files pass
                			// on showReadable alone.
                			return (showReadable && (fileName.endsWith(EXTENSION_BIN) || fileName.endsWith(EXTENSION_LOG)));
                		}
                		// Verify if item is a folder.
                		return showReadable;
                	}
                    return true;
                }
            };
            
            // Get the list of files matching the current directory, and the class
            // filter for avoiding listing non readable folders/files.
            String[] fileList = path.list(filter);
            
            for (int i = 0; i < fileList.length; i++) {
                // The folder/file can be added to lists.
                File file = new File(path, fileList[i]);
                // The list was cleared above, so insertion at index i is the same as appending;
                // sorting happens afterwards.
                this.fileList.add(i, file);
            }
            // Verify that the list is not empty.
            if (!this.fileList.isEmpty()) {
	            // Finally, sort the list.
	            Collections.sort(this.fileList, new FileNameComparator());
            }
        } else {
        	logger.error("path does not exist or cannot be read");
        }
    }
    
    /*
	 * Update the hierarchical folder path.
	 */
	public void updateFilePath() {
    	// Clear the previous list of path.
		pathList.clear();
		// Take the path substring.
		if (path.toString().equals("/")) {
			File file = new File("/");
			// The path list contains only the root folder.
			pathList.add(file);
		} else {
			// Split the path tokens.
			String[] pathToken = path.toString().split("/");
			// Initialize the path string.
			StringBuilder pathBuilder = new StringBuilder("/");
			// The first element joins tokens 1 to 3. "/storage/emulated/0/Download/BumbleBee"
			// gives "/storage/emulated/0", then "Download", then "BumbleBee". For "/data" the
			// second token is missing: the exception is logged and the builder holds "/data/",
			// which File reads as "/data".
			try {
				// Build the path string, assuming to be under the Download folder.
				pathBuilder.append(pathToken[1])
					.append("/").append(pathToken[2])
					.append("/").append(pathToken[3]);
			} catch (ArrayIndexOutOfBoundsException e) {
				logger.error("ArrayIndexOutOfBoundsException: {}", e);
			}
			// Now start populating the list of path folders.
			File file = new File(pathBuilder.toString());
			// Create folders only if needed.
			if (!file.isDirectory()) {
				// mkdirs creates any missing parent folders as well.
				file.mkdirs();
			}
			// The first element is built from the first three path tokens.
			pathList.add(file);
			// Verify if there are additional tokens (subfolders).
			if (pathToken.length > 4) {
				// Each token from index 4 adds one level, so the last element always equals path.
				for (int i = 4; i < pathToken.length; i++) {
					file = new File(file, pathToken[i]);
					// Create folders only if needed.
					if (!file.isDirectory()) {
						file.mkdirs();
					}
					pathList.add(file);
				}
			}
		}
    }
    
    /*
	 * Update the layout.
	 */
    public void refreshFileList() {
		// Verify if the file list is empty.
		if (fileList.isEmpty()) {
    		// Hide the fileListView.
    		ViewUtils.setViewGone(fileListView);
    		// Display the empty-file layout.
    		ViewUtils.setViewVisible(folderEmptyLayout);
		} else {
    		// Hide the empty-file layout.
    		ViewUtils.setViewGone(folderEmptyLayout);
    		// Display the fileListView.
    		ViewUtils.setViewVisible(fileListView);
    		// Notify adapter about updates.
			fileAdapter.notifyDataSetChanged();
		}
		// Notify adapter about updates.
		pathAdapter.notifyDataSetChanged();
		// Scroll to the last added item.
        pathListView.scrollToPosition(pathAdapter.getItemCount() - 1);
    }
    
    /**
     * Compares names case-insensitively, so folders and files are mixed in one alphabetical order.
     * toLowerCase uses the default locale.
     */
    private class FileNameComparator implements Comparator<File>{
        public int compare(File one, File two) {
            return one.getName().toLowerCase().compareTo(
                two.getName().toLowerCase());
        }
    }
    
    /*
	 * Class to handle click events on each path element.
	 */
	private class OnPathItemClickListenerImpl implements PathListAdapter.OnItemClickListener {
        
        @Override
        public void onItemClick(File file) {
        	// Verify if the path exists and is readable.
			if (file.exists() && file.canRead()) {
				// Clicks on path elements that are not directories do nothing; unreadable elements
				// are only logged.
				if (file.isDirectory()) {
					// Set the selected path as the new current path.
					path = file;
					// Update the file list.
					updateFileList();
					// Update the path list.
					updateFilePath();
					// Update the layout according to the data update.
		        	refreshFileList();
		        }
			} else {
				logger.error("path does not exist or cannot be read");
			}
        }
    }
	
	/*
	 * Class to handle click events of files.
	 */
	private class OnFileItemClickListenerImpl implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// The item clicked.
			String item = fileList.get(position).getName();
			// Get the selected file.
			File file = new File(path, item);
        	// Verify if the path is a folder or a file.
			if (file.isDirectory()) {
				// The order matters: refreshFileList draws both lists, so the file and path lists
				// must be rebuilt first.
				if (file.canRead()) {
					// Set the selected path as the new current path.
					path = file;
					// Update the file list.
					updateFileList();
					// Update the path list.
					updateFilePath();
					// Update the layout according to the data update.
			        refreshFileList();
				} else {
		    		// Display SnackBar notification.
		            Snackbar.make(getActivity().getWindow().findViewById(android.R.id.content), 
		                		R.string.snackbar_file_browser_page_folder_cannot_read, 
		                		Snackbar.LENGTH_LONG)
		            	.show();
				}
	        } else if (file.isFile()) {
	        	// Only readable .bin files open the bootloader dialog. Listed .log files get the
	        	// "cannot read" message.
	        	if (file.canRead() && file.getName().endsWith(EXTENSION_BIN)) {
	        		logger.info("Selected file path: {}", file.getAbsolutePath());
	        		// Show the bootloader dialog.
	        		new BumbleBeeBootloaderDialog(getActivity(), file).show();
	        	} else {
		    		// Display SnackBar notification.
		            Snackbar.make(getActivity().getWindow().findViewById(android.R.id.content), 
		                		R.string.snackbar_file_browser_page_file_cannot_read, 
		                		Snackbar.LENGTH_LONG)
		            	.show();
	        	}
	        }
		}
	}
}
