/*
 * Shows a dialog for picking a firmware image, browsing folders from the external storage root.
 * The firmware name given to the constructor is split at the first "_V" into a name pattern and a
 * version, parsed into four digit characters in cfwVersion. While listing a folder, FileListView
 * shows every subfolder plus only files whose name contains "install.img", matches the pattern,
 * carries a "_V" version, and is not older in its first two version digits. Clicking a folder
 * relists it in place; clicking a file hands it to the listener and dismisses the dialog.
 */
package com.selrinor.tcl.tv1link;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirmwareFileDialog extends AlertDialog {
	/**
	 * Both arrays hold version digits as characters, '0' meaning missing or non-digit; fileVersion
	 * is scratch space overwritten for each file during listing.
	 */
	private char[] cfwVersion = {'0','0','0','0'};
	private char[] fileVersion = {'0','0','0','0'};
	private String rawName;
	private String mfwPattern;
	private String mfwVersion;
	private FileListView listView;

	public FirmwareFileDialog(Context context, final String fwName, final FileSelectListener listener) {
		super(context);

		this.rawName = fwName;
		this.mfwPattern = null;
		this.mfwVersion = null;
		// if _V is not found, mfwVersion is null, else get "mfwPattern" and "mfwVersion"
		if ((rawName != null) && rawName.contains("_V")) {
			// The limit of 2 splits only at the first "_V", e.g. "ABC_V1.2.3" gives pattern "ABC"
			// and version "1.2.3"; without "_V" both stay null.
			String[] strName = rawName.split("_V", 2);
			for (int i = 0; i < strName.length; i++) {
				if (i == 0) {
					this.mfwPattern = strName[0];
				} else {
					this.mfwVersion = strName[1];
				}
			}
		}
		Log.d("TVLinkFileDialog","mfwPattern: " + this.mfwPattern + " mfwVersion: " + this.mfwVersion );

		// get current firmware version and save it in cfwVersion[]
		this.cfwVersion[3] = this.cfwVersion[2] = this.cfwVersion[1] = this.cfwVersion[0] = '0';
		// Parsing needs at least five characters with dots at indexes 1 and 3: "1.2.3" gives
		// 1,2,3,0 and "1.2.34" gives 1,2,3,4; any other shape leaves all '0', so no file is later
		// hidden for being older.
		if ((this.mfwVersion != null) && (this.mfwVersion.length() >= 5) && 
				(this.mfwVersion.charAt(1) == '.') && (this.mfwVersion.charAt(3) == '.')) {
			if ((this.mfwVersion.charAt(0) >= '0') && (this.mfwVersion.charAt(0) <= '9')) {this.cfwVersion[0] = this.mfwVersion.charAt(0);}
			if ((this.mfwVersion.charAt(2) >= '0') && (this.mfwVersion.charAt(2) <= '9')) {this.cfwVersion[1] = this.mfwVersion.charAt(2);}
			if ((this.mfwVersion.charAt(4) >= '0') && (this.mfwVersion.charAt(4) <= '9')) {this.cfwVersion[2] = this.mfwVersion.charAt(4);}
			if ((this.mfwVersion.length()>5) && (this.mfwVersion.charAt(5) >= '0') && (this.mfwVersion.charAt(5) <= '9')) {this.cfwVersion[3] = this.mfwVersion.charAt(5);}
		}
		
		Log.d("TVLinkFileDialog","cfwVersion: " + this.cfwVersion[0] + this.cfwVersion[1] + this.cfwVersion[2] + this.cfwVersion[3]);

		this.listView = new FileListView(context, listener);
		setView(listView);
	}

	private class FileListView extends ListView implements AdapterView.OnItemClickListener {
		private final String logTag = "TVLinkFileDialogClass";
		private FileSelectListener listener;
		/**
		 * Browsing starts at the external storage directory; the parent entry lets the user climb
		 * up to "/".
		 */
		private File currentDir = new File(Environment.getExternalStorageDirectory()+"//");
		private List<Map<String, Object>> entries;
		private SimpleAdapter adapter;
		private final String firmwareFileName = "install.img";

		public FileListView(Context context, final FileSelectListener listener) {
			super(context);

			this.listener = listener;

			//Set the adapter to be used by this list view
			this.entries = new ArrayList<Map<String, Object>>();
			// Only icon, name and detail are bound to views; each entry's "path" key is read back
			// by onItemClick.
			this.adapter = new SimpleAdapter(this.getContext(),
					this.entries,
					R.layout.listitem_file, 
					new String[] {"icon", "name","detail"},
					new int[] {R.id.iv_icon, R.id.tv_name, R.id.tv_detail});
			setAdapter(this.adapter);
			setOnItemClickListener(this);
			listDirectory(currentDir);
		}

		private void listDirectory(File dir) {
			Log.d(logTag,"dir = "+dir.getAbsolutePath()+ 
					", is file = " + dir.isFile() + 
					", is dir = " + dir.isDirectory() + 
					", date = " + dir.lastModified());

			//Clear the existing set of entries in our list view
			this.entries.clear();

			//Add the parent directory unless we are already at the top
			if (!dir.getAbsolutePath().equals("/")) {
				Map<String, Object> entry = new HashMap<String, Object>();
				entry.put("icon", R.drawable.ic_parent);
				entry.put("path", dir.getParent());
				entry.put("name", "..");
				entry.put("detail", "");
				this.entries.add(entry);
			}

			// Now add all the files contained in this directory
			if (dir.listFiles() != null) {
				for (File file : dir.listFiles()) {
					String modDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified()));
					Map<String, Object> entry = new HashMap<String, Object>();
					if (file.isDirectory()) {
						entry.put("icon", R.drawable.ic_folder);
						entry.put("path", file.getAbsolutePath());
						entry.put("name", file.getName());
						entry.put("detail",modDate);
						this.entries.add(entry);
					} else if (file.isFile() && (file.getName().contains(firmwareFileName))) {
						// The file's version is whatever follows its first "_V", e.g.
						// "M_V1.3.0_install.img" gives "1.3.0_install.img", parsed as 1,3,0,0
						// because '_' is not a digit.
						String[] strName = file.getName().split("_V", 2);
						String filePattern = null;
						String fileVersion = null;
						for (int i = 0; i < strName.length; i++) {
							if (i == 0) {
								filePattern = strName[0];
							} else {
								fileVersion = strName[1];
							}
						}
						Log.d("TVLinkrefreshFileList","filePattern: " + filePattern + " fileVersion: " + fileVersion);
						// With no pattern from the firmware name, every install.img file passes
						// this check; otherwise the name must contain the pattern anywhere.
						if ((mfwPattern == null) || file.getName().contains(mfwPattern)) {
							FirmwareFileDialog.this.fileVersion[3] = FirmwareFileDialog.this.fileVersion[2] = FirmwareFileDialog.this.fileVersion[1] = FirmwareFileDialog.this.fileVersion[0] = '0';
							// Files whose name has no "_V" never reach the add below, so they are
							// never shown.
							if (fileVersion != null) {
								if ((fileVersion.length() >= 5) && 
										(fileVersion.charAt(1) == '.') && (fileVersion.charAt(3) == '.')) {
									if ((fileVersion.charAt(0) >= '0') && (fileVersion.charAt(0) <= '9')) {FirmwareFileDialog.this.fileVersion[0] = fileVersion.charAt(0);}
									if ((fileVersion.charAt(2) >= '0') && (fileVersion.charAt(2) <= '9')) {FirmwareFileDialog.this.fileVersion[1] = fileVersion.charAt(2);}
									if ((fileVersion.charAt(4) >= '0') && (fileVersion.charAt(4) <= '9')) {FirmwareFileDialog.this.fileVersion[2] = fileVersion.charAt(4);}
									if ((fileVersion.length()>5) && (fileVersion.charAt(5) >= '0') && (fileVersion.charAt(5) <= '9')) {FirmwareFileDialog.this.fileVersion[3] = fileVersion.charAt(5);}
								}
								// Only the first two version parts are compared
								if (FirmwareFileDialog.this.fileVersion[0] < cfwVersion[0]) {
									continue;
								}
								if (FirmwareFileDialog.this.fileVersion[0] == cfwVersion[0]) {
									if (FirmwareFileDialog.this.fileVersion[1] < cfwVersion[1]) {
										continue;
									}
								}
								entry.put("icon", R.drawable.ic_file);
								entry.put("path", file.getAbsolutePath());
								entry.put("name", file.getName());
								entry.put("detail",file.length()+"    "+modDate);
								this.entries.add(entry);
							}
						}
					} 
				}
			}

			// The adapter wraps the same entries list that was rebuilt above, so it only needs to
			// be told the data changed.
			this.adapter.notifyDataSetChanged();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The click position indexes entries directly, because the adapter is backed by that
			// list.
			File file = new File((String)this.entries.get(position).get("path"));
			if (file.isDirectory()) {
				listDirectory(file);
			} else if (file.isFile()) {
				if (listener != null) {
					listener.onFileSelected(file);
				}
				// Dismisses the enclosing dialog after a file click, whether or not a listener was
				// given.
				dismiss();
			}
		}
	}

	public interface FileSelectListener {
		void onFileSelected(File file);
	}
}
