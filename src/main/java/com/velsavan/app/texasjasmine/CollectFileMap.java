/*
 * Joins the CRC files on disk for the current account with their upload records, which come from
 * the shared answers store and the local scan database. reload clears everything and takes the
 * account, context and database from the current main activity. It then sorts each file into one
 * of three groups: shared, locally recorded, or orphaned (no record at all), and recomputes the
 * summary stats. deleteOrphans removes orphaned files from disk and from every collection.
 * deleteOrphansIfDue runs that cleanup on a fresh map, guarded by a static flag and a timestamp.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/** Tracks the local CRC files and their upload records **/
class CollectFileMap {

	/**
	 * Set while a cleanup runs, so that a nested call returns at once instead of starting a second
	 * cleanup.
	 */
	private static boolean cleaning;
	/**
	 * Starts at 0, so the first deleteOrphansIfDue call is always overdue.
	 */
	private static long lastCleanupTime;

	private Context context;
	private AppSettings account;
	private SQLiteDatabase database;

	private SharedQaStore fileIndex;
	/**
	 * Holds the result of loading the local records. deleteOrphans does nothing while it is false,
	 * because files would otherwise look orphaned only because their records failed to load.
	 */
	private boolean indexed;

	private LinkedList<CollectedFile> files;
	private LinkedHashMap<String, CollectedFile> filesByName;
	private LinkedHashMap<String, CollectedFile> orphans; // files without a record, can be deleted
	private LinkedHashMap<String, CollectedFile> shared; // references from shared dataset

	private FileStats stats = new FileStats();


	CollectFileMap() {
		super();
		files = new LinkedList<>();
		filesByName = new LinkedHashMap<>();
		orphans = new LinkedHashMap<>();
		shared = new LinkedHashMap<>();
	}


	private void clearCaches() {
		files.clear();
		filesByName.clear();
		orphans.clear();
		shared.clear();
		stats.reset();
		// The context is reloaded on every clear. With no current main activity, the account,
		// context and database all become null, and reload then stops with empty collections.
		loadContext();
	}


	/** Show summary text like "Files uploaded (5/7)" **/
	private class FileStats {
		long totalBytes;
		int totalFiles;
		int uploadedFiles;

		void reset() {
			totalBytes = 0;
			totalFiles = 0;
			uploadedFiles = 0;
		}

		void computeStats() {
			reset();
			// Works on an array snapshot of the list. totalFiles is counted before anything can
			// throw, so a file that fails is still counted but adds no bytes.
			CollectedFile[] array = CollectFileMap.this.files.toArray(new CollectedFile[CollectFileMap.this.files.size()]);
			for(CollectedFile collectedFile : array) {
				try {
					totalFiles++;
					if(collectedFile.getState() == CollectedFile.UploadState.UPLOADED) {
						uploadedFiles++;
					}
					File file = collectedFile.getFile();
					if(file != null) totalBytes += file.length();
				} catch(Exception e) {
					Log.e("readr", "Trouble calculating FilterStats", e);
				}
			}
		}

		@Override
		public String toString() {
			// Builds the text as uploaded/total files, then the used bytes against the available
			// bytes, both formatted for display.
			return CollectFileMap.this.context.getString(R.string.crcfile_files_uploaded)
				+ " (" + uploadedFiles + "/" + totalFiles + ")   -  "
				+ CollectFileMap.this.context.getString(R.string.crcfile_memory)
				+ "  (" + Formatter.formatFileSize(CollectFileMap.this.context, totalBytes)
				+ " / " + Formatter.formatFileSize(CollectFileMap.this.context, OfflineDbQuery.getAvailableBytes(CollectFileMap.this.context)) + ")";
		}
	}


	/** Delete orphaned files, at most every 20 minutes unless forced. **/
	static void deleteOrphansIfDue(boolean forceDelete) {
		if(cleaning) return;
		cleaning = true;
		long msSinceCleanup = System.currentTimeMillis() - lastCleanupTime;
		// 1000 * 60 * 20 = 1,200,000 ms, which is 20 minutes.
		if(forceDelete || msSinceCleanup > 1000 * 60 * 20) {
			try {
				CollectFileMap files = new CollectFileMap();
				// A new map is reloaded on each run, so the cleanup uses the records as they stand
				// at that moment.
				files.reload();
				files.deleteOrphans();
				lastCleanupTime = System.currentTimeMillis();
			} catch(Exception e) {
				Log.e("readr", "Trouble deleting orphans file", e);
			}
		}
		// Cleared after the try block, which catches every exception, so a failed cleanup does not
		// block later ones.
		cleaning = false;
	}


	private void loadContext() {
		context = null;
		account = null;
		database = null;
		if(MainActivities.currentInstance != null) {
			context = MainActivities.currentInstance.getApplicationContext();
			account = MainActivities.currentInstance.activeService;
			database = MainActivities.currentInstance.scansDatabase;
		}
	}


	boolean deleteOrphans() {
		if(!indexed) return false;
		int deleted = 0;
		// Iterates over a snapshot because matching entries are removed from orphans inside the
		// loop.
		Map.Entry[] array = orphans.entrySet().toArray(new Map.Entry[0]);
		for(Map.Entry entry : array) {
			String crcFileId = (String) entry.getKey();
			CollectedFile collectedFile = (CollectedFile) entry.getValue();
			File file = collectedFile.getFile();
			// Deletes only if the file still has no record, still exists and is actually deleted.
			// Files that fail stay in every collection, and the method returns true if at least
			// one file was deleted.
			if(collectedFile.getRecord() == null && file.exists() && file.delete()) {
				orphans.remove(crcFileId);
				filesByName.remove(crcFileId);
				files.remove(collectedFile);
				++deleted;
			}
		}
		return deleted > 0;
	}


	// lookup by crcfileid
	CollectedFile getFile(String crcfileid) {
		return filesByName.get(crcfileid);
	}


	LinkedList<CollectedFile> getFiles() {
		return files;
	}


	AppSettings getAccount() {
		return account;
	}


	SharedQaStore getFileIndex() {
		return fileIndex;
	}


	boolean hasShared() {
		return shared.size() > 0;
	}


	/** Lists the local files and joins them with the shared and local file records. **/
	void reload() {
		clearCaches(); // before any early returns
		// Runs after clearCaches, so an early return leaves empty collections and zeroed stats.
		if(account == null || context == null || database == null) return;

		// This local map keeps parsed shared records by CRC file id, and shadows the field of the
		// same name, which holds CollectedFile objects.
		LinkedHashMap<String, CollectFileInfo> shared = new LinkedHashMap<>();
		fileIndex = SharedQaStore.load(account);
		if(fileIndex != null) {
			Map.Entry[] fileIndexArray = fileIndex.answers.entrySet().toArray(new Map.Entry[0]);
			for(Map.Entry entry : fileIndexArray) {
				CollectFileInfo crInfo = OfflineDbQuery.parseFileInfo(entry.getValue().toString());
				// Entries that fail to parse are skipped. If two entries share an id, the later
				// one replaces the earlier.
				if(crInfo != null) shared.put(crInfo.getCrcFileId(), crInfo);
			}
		}

		LinkedHashMap<String, CollectFileInfo> nonsharedFileInfo = new LinkedHashMap<>();
		indexed = ScanDataReader.loadFileInfo(database, nonsharedFileInfo);
		File[] crcFiles = OfflineDbQuery.listCrcFiles(context, account.getUserId(), account.id);
		for(File file : crcFiles) {
			String fileName = file.getName();
			CollectedFile collectedFile;
			// The file name is used as the CRC file id. A shared record takes precedence over a
			// local record for the same file.
			CollectFileInfo record = shared.get(fileName);
			if(record != null) {
				collectedFile = new CollectedFile(file, record);
				this.shared.put(fileName, collectedFile);
			} else {
				record = nonsharedFileInfo.get(fileName);
				collectedFile = new CollectedFile(file, record);
			}
			// A file becomes an orphan only when neither the shared nor the local source has a
			// record for it.
			if(record == null) orphans.put(fileName, collectedFile);
			filesByName.put(fileName, collectedFile);
			files.add(collectedFile);
		}
		updateStats();
	}


	void updateStats() {
		stats.computeStats();
	}


	String getStatsText() {
		return stats.toString();
	}


	@Override
	public String toString() {
		return "CRCollectFileListMap: all["
			+ filesByName.size() + "], shared["
			+ shared.size() + "], orphan["
			+ orphans.size() + "]";
	}
}
