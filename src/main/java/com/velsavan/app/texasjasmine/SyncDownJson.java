/*
 * Streams a downloaded sync file as JSON and hands its change records to a SyncListener one at a
 * time, instead of building them all in memory. parse opens the file and walks the root object for
 * status, message and data; data yields the SyncDetails and then the changes array. The listener
 * receives onDetails, then onValue for each change, then onSyncFinished. After parsing, the
 * getters expose the status, the message and details such as the version and download URL.
 */
package com.velsavan.app.texasjasmine;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SyncDownJson {
	/**
	 * Set by readData when syncDetails is read; readChanges and the getters depend on it.
	 */
	private SyncDetails details;
	
	private SyncListener listener;
	private String message;
	private JsonReader reader;
	private String status;
	/**
	 * True only while parse is running; isOpen reports it.
	 */
	private boolean active;

	private void readRoot() throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equalsIgnoreCase("status")) {
				status = reader.nextString();
			} else if (name.equalsIgnoreCase("message")) {
				message = reader.nextString();
			} else if (name.equalsIgnoreCase("data")) {
				readData();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}
	
	/**
	 * Needs details to be read already, since it passes them to onDetails and compares the change
	 * count with details.totalChanges. syncDetails is therefore expected before changes in the
	 * data object.
	 */
	private void readChanges() {
		listener.onDetails(details);
		long t = System.currentTimeMillis();
		long count = 0;
		boolean failed = false;
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				SyncValue sv = readValue();
				listener.onValue(sv);
				count++;
			}
			reader.endArray();
		} catch (Exception e) {
			failed = true;
			listener.onSyncFinished(false);
			throw new RuntimeException(e);
		} finally {
			// The count check only runs when parsing did not fail
			if (!failed) {
				// Success needs the exact expected count. For example, 98 values read against
				// totalChanges 100 reports false and then throws.
				boolean ok = count == details.totalChanges;
				listener.onSyncFinished(ok);
				if (!ok) {
					throw new RuntimeException("Unable to apply the expected number of sync operations: (" + 
							count + " / " + details.totalChanges + ")");
				}
			}
		}
	}

	private void readData() throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equalsIgnoreCase("syncDetails")) {
				details = readDetails();
			} else if (name.equalsIgnoreCase("changes")) {
				readChanges();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}
	
	private SyncValue readValue() throws IOException {
		reader.beginObject();
		SyncValue sv = new SyncValue();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equalsIgnoreCase("value")) {
				sv.value = reader.nextString();
			} else if (name.equalsIgnoreCase("message")) {
				sv.message = reader.nextString();
			} else if (name.equalsIgnoreCase("validity")) {
				sv.validity = reader.nextInt();
			} else if (name.equalsIgnoreCase("deleted")) {
				// deleted may arrive as a number, a boolean or a string. nextInt is tried first,
				// and the token type decides the fallback. A string counts as deleted when it
				// reads true in any letter case or is exactly 1; any other token is skipped and
				// leaves false.
				boolean deleted = false;
				try {
					deleted = reader.nextInt() != 0;
				} catch (Exception e1) {
					JsonToken token = reader.peek();
					if (token == JsonToken.NUMBER) {
						deleted = reader.nextInt() != 0;
					} else if (token == JsonToken.BOOLEAN) {
						deleted = reader.nextBoolean();
					} else if (token == JsonToken.STRING) {
						String del = reader.nextString();
						deleted = Boolean.parseBoolean(del) || del.equals("1");
					} else {
						reader.skipValue();
					}
				}
				sv.deleted = deleted;
			} else if (name.equalsIgnoreCase("scanCount")) {
				sv.scanCount = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return sv;
	}

	private SyncDetails readDetails() throws IOException {
		reader.beginObject();
		SyncDetails sd = new SyncDetails();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equalsIgnoreCase("name")) {
				sd.name = reader.nextString();
			} else if (name.equalsIgnoreCase("versionId")) {
				sd.versionId = reader.nextString();
			} else if (name.equalsIgnoreCase("versionTimestamp")) {
				sd.versionTimestamp = reader.nextString();
			} else if (name.equalsIgnoreCase("downloadUrl")) {
				sd.downloadUrl = reader.nextString();
			} else if (name.equalsIgnoreCase("isCaseSensitive")) {
				sd.caseSensitive = reader.nextBoolean();
			} else if (name.equalsIgnoreCase("isFullDownload")) {
				sd.fullDownload = reader.nextBoolean();
			} else if (name.equalsIgnoreCase("totalChanges")) {
				sd.totalChanges = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return sd;
	}

	/**
	 * IOExceptions from closing are ignored, and the call also works after parse has already
	 * closed the reader.
	 */
	public void close() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException ex) {
				//Ignore
			}
		}
		active = false;
	}

	public String getVersionId() {
		return details == null ? null : details.versionId;
	}

	public String getVersionTimestamp() {
		return details == null ? null : details.versionTimestamp;
	}
	
	/**
	 * Only a successful response with fullDownload set yields a URL; every other case returns
	 * null.
	 */
	public String getDownloadUrl() {
		String dl = null;
		if (isSuccess() && details != null) {
			if (details.fullDownload)
				dl = details.downloadUrl;
		}
		return dl;
	}
	
	public String getMessage() {
		return message;
	}

	/**
	 * Replaces any earlier listener and reader. The file is read as UTF-8, and the reader is
	 * closed in every case, so read errors still reach the caller after cleanup.
	 */
	public void parse(File syncFile, SyncListener sl) throws IOException {
		listener = sl;
		reader = new JsonReader(new InputStreamReader(
				new FileInputStream(syncFile), "UTF-8"));
		try {
			active = true;
			readRoot();
		} finally {
			active = false;
			if (reader != null) {
				reader.close();
			}
		}
	}

	public boolean isCaseSensitive() {
		return details != null && details.caseSensitive;
	}

	public boolean isOpen() {
		// After parse returns, active is false, so this reports false even though reader stays
		// set.
		return reader != null && active;
	}

	public boolean isSuccess() {
		// The status comparison ignores case, so SUCCESS also counts.
		return status != null
				&& status.equalsIgnoreCase("success");
	}

	@Override
	public String toString() {
		return "CRSyncDownJSON {\n\tstatus: "
				+ status
				+ "\n\tmessage: "
				+ message + "\n\t"
				+ details + "\n}";
	}

	static class SyncDetails {
		String name;
		String versionId;
		String versionTimestamp;
		String downloadUrl;
		boolean fullDownload;
		boolean caseSensitive;
		
		int totalChanges;

		/**
		 * True when a full download is flagged but no URL was supplied.
		 */
		public boolean needsFullDownload() {
			return fullDownload
					&& downloadUrl == null;
		}

		@Override
		public String toString() {
			return "CRSyncDetails { \n\tname: " + name
					+ ", \n\tversionId: " + versionId
					+ ", \n\tversionTimestamp: " + versionTimestamp
					+ ", \n\tisFullDownload: " + fullDownload
					+ ", \n\tisCaseSensitive: " + caseSensitive
					+ ", \n\ttotalChanges: " + totalChanges
					+ ", \n\tdownloadUrl: " + downloadUrl + "\n}";
		}
	}

	static class SyncValue {
		String value;
		String message;
		int validity;
		int scanCount;
		boolean deleted;

		@Override
		public String toString() {
			return "CRSyncValue { \n\tvalue: " + value
					+ ", \n\tmessage: " + message
					+ ", \n\tvalidity: " + validity
					+ ", \n\tscanCount: " + scanCount
					+ ", \n\tdeleted: " + deleted + "\n}";

		}
	}

	/**
	 * Calls arrive in order: onDetails, then onValue for each change, then onSyncFinished with the
	 * outcome.
	 */
	interface SyncListener {
		void onDetails(SyncDetails details);
		void onSyncFinished(boolean success);
		void onValue(SyncValue value);
	}
}
