/*
 * Pairs a local file with an optional upload record and an uploading flag. It derives an upload
 * state from them and orders files by modification time.
 */
package com.velsavan.app.texasjasmine;

import android.graphics.drawable.Drawable;

import java.io.File;

public class CollectedFile implements Comparable<CollectedFile> {

	enum UploadState {
		UPLOADED,
		UPLOADING,
		WAITING,
		REMOVABLE,
		ERROR
	}

	private File file;

	private CollectFileInfo record;
	Drawable icon;
	private boolean uploading;

	CollectedFile(File file, CollectFileInfo record) {
		this.file = file;
		this.record = record;
	}

	@Override
	public int compareTo(CollectedFile other) {
		if(this == other) return 0;
		if(file == null) return 1;
		if(other.file == null) return -1;
		long lastModified = file.lastModified();
		long otherModified = other.file.lastModified();
		int difference = Long.compare(lastModified, otherModified);
		if(difference == 0) {
			return file.getName().compareTo(other.file.getName());
		}
		return difference;
	}

	public File getFile() {
		return file;
	}

	public CollectFileInfo getRecord() {
		return record;
	}

	UploadState getState() {
		// The checks run in order. A missing record means REMOVABLE. An unset status counts as
		// UPLOADED even while the uploading flag is set. The missing CRC file id is checked only
		// when the file is not uploading.
		if(record == null) {
			return UploadState.REMOVABLE;
		}
		if(record.isStatusUnset()) {
			return UploadState.UPLOADED;
		} else if(uploading) {
			return UploadState.UPLOADING;
		} else if(!record.hasCrcFileId()) {
			return UploadState.ERROR;
		} else {
			return UploadState.WAITING;
		}
	}

	public boolean isUploading() {
		return uploading;
	}

	public void setRecord(CollectFileInfo record) {
		this.record = record;
	}

	public void setUploading(boolean uploading) {
		this.uploading = uploading;
	}
}
