/*
 * Performs HTTP downloads and uploads. Static helpers fetch a URL into bytes or files, posting any
 * form fields URL-encoded. TransferTask runs one Transfer on an AsyncTask and drives a progress
 * dialog through coded progress updates posted to the attached activity's UI thread. Tasks live in
 * a static map keyed by URL until cleanup removes them. A download streams into a timestamped temp
 * file that is renamed onto the destination only if the Transfer's isValid check passes; an upload
 * sends a multipart body of form fields, then the file, and keeps the server's reply in
 * Transfer.result.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class WebLoader
{
	static
	{
		// A static initializer, so keep-alive is turned off for the whole process as soon as this
		// class loads.
		System.setProperty("http.keepAlive", "false");
	}
	
	/**
	 * Only its length is read elsewhere; each copy loop allocates its own array of that size.
	 */
	private static byte[] buffer = new byte[10240];
	
	/**
	 * Keyed by URL. An entry stays until the task's cleanup removes it.
	 */
	private static HashMap<String,TransferTask<Transfer,Long,Long>> transfers = new HashMap<String,TransferTask<Transfer,Long,Long>>();
	
	
	/** Downloads the URL into a private app file; returns the file name, or null if the download is incomplete.
	 * @throws IOException */

	public static String downloadToNamedFile(Context context, String url, String filename) throws IOException
	{
		
		// The Content-Length header must hold an integer. If it is missing, parseInt throws
		// NumberFormatException out of this method.
		HttpURLConnection urlConnection;
		InputStream is;
		FileOutputStream fos;
		URL u = new URL(url);
		urlConnection = (HttpURLConnection) u.openConnection();
		
		String cl = urlConnection.getHeaderField("Content-Length");
		int size = Integer.parseInt(cl);
		
		urlConnection.connect();
		is = new BufferedInputStream(urlConnection.getInputStream());

		fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
    	// Resolves the same private file so that a failed download can be deleted.
    	File storageFile = context.getFileStreamPath(filename);
			
		BufferedOutputStream baos = new BufferedOutputStream(fos);
		
		final byte[] buffer = new byte[10240];
		int bytesRead = 0;
		int total = 0;
		while((bytesRead = is.read(buffer)) > 0)
		{
			baos.write(buffer, 0, bytesRead);
			total += bytesRead;
			baos.flush();
		}
		
		boolean error = (urlConnection.getErrorStream()!=null);
		closeOutput(baos);
		closeInput(is);
		
		// A byte count that differs from Content-Length, or an error stream, deletes the file and
		// returns null. E.g. a header of 5000 with 4096 bytes read gives null.
		boolean okay = size==total && !error;
		if(!okay)
		{
			storageFile.delete();
			return null;
		}
		
		return filename;
	}

	/**
	 * Does no length check. Success means only that no error stream was present, and the file is
	 * kept either way.
	 */
	public static boolean downloadToFile(String url, File file) throws IOException
	{
		
		HttpURLConnection urlConnection;
		InputStream is;
		FileOutputStream fos;
		URL u = new URL(url);
		urlConnection = (HttpURLConnection) u.openConnection();
		urlConnection.connect();
		is = new BufferedInputStream(urlConnection.getInputStream());

		fos = new FileOutputStream(file);
			
		BufferedOutputStream baos = new BufferedOutputStream(fos);
		
		final byte[] buffer = new byte[10240];
		int bytesRead = 0;
		while((bytesRead = is.read(buffer)) > 0)
		{
			baos.write(buffer, 0, bytesRead);
			baos.flush();
		}
		
		boolean error = (urlConnection.getErrorStream()!=null);
		closeOutput(baos);
		closeInput(is);
		
		return !error;
	}
	
	static byte[] fetchBytes(String url,LinkedHashMap<String,String> formFields) throws IOException
	{
		
		HttpURLConnection urlConnection;
		InputStream is;
		URL u = new URL(url);
		urlConnection = (HttpURLConnection) u.openConnection();

		// Must run before getHeaderField, because reading a header sends the request.
		writeFormData(urlConnection,formFields);
		
		String cl = urlConnection.getHeaderField("Content-Length");
		int size = -1;
		try
		{
			size = Integer.parseInt(cl);
		}
		catch (Exception e)
		{
			Log.e("loader","Bad Content-Length '" + cl + "'");
			// Clearing cl marks the length as unknown, so the size check below passes.
			cl = null;
		}
		
		is = new BufferedInputStream(urlConnection.getInputStream());
		byte [] fileBytes = readAll(is);
		closeInput(is);
		
		// The size is compared only when the header parsed and the read worked. E.g. a header of
		// 2048 with 1500 bytes read returns null, and no header returns whatever was read.
		boolean okay = cl==null || fileBytes==null || size==fileBytes.length;
		if(!okay)
		{
			return null;
		}
		return fileBytes;
	}

	public static boolean hasTransfer(String url)
	{
		return transfers.containsKey(url);
	}
	
	/**
	 * Creates and registers a task only when none exists for the URL. Repeat calls get the same
	 * instance, and an AsyncTask can be executed only once.
	 */
	public static TransferTask<Transfer,Long,Long> getTransfer(String url)
	{
		TransferTask<Transfer,Long,Long> task = transfers.get(url);
		if(null==task)
		{
			task = new TransferTask<Transfer,Long,Long>(url);
			transfers.put(url,task);
		}
		return task;
	}
	
	public static void writeFormData(HttpURLConnection urlConnection,LinkedHashMap<String,String> formFields)
	{
		// With no fields the connection stays a plain request and nothing is written.
		if(null==formFields || formFields.isEmpty())
		{
			return;
		}
		
		try
		{
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("charset", "utf-8");			
			urlConnection.setUseCaches(false);
			urlConnection.setDefaultUseCaches(false);
			
			
			final DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
			
			final List<NameValuePair> postEntries = new ArrayList<NameValuePair>(2);
			Set<Entry<String, String>> entries = formFields.entrySet();
			for (Entry<String, String> entry : entries)
			{
				postEntries.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
			}

			// Encodes each pair as name=value and joins the pairs with '&'.
			final String paramString = URLEncodedUtils.format(postEntries,"utf-8");
			
			if(paramString!=null && !paramString.trim().equals(""))
			{
				dos.write(paramString.getBytes("utf-8"));
				dos.flush();
			}
		}
		catch (Throwable e)
		{
			// Rethrows the original exception, e.g. an IOException from getOutputStream, even
			// though this method declares none.
			throw sneakyThrow(e);
		}
	}
	

	/**
	 * Accepts null, and logs and swallows any close failure; closeOutput does the same.
	 */
	private static void closeInput(InputStream in)
	{
		if(in!=null)
		{
			try
			{
				in.close();
			}
			catch(Exception e)
			{
				Log.e("loader","Quietly Closing Stream",e);
			}
		}
	}

	private static void closeOutput(OutputStream out)
	{
		if(out!=null)
		{
			try
			{
				out.close();
			}
			catch(Exception e)
			{
				Log.e("loader","Quietly Closing Stream",e);
			}
		}
	}


	/**
	 * Returns null on any failure, including a missing file.
	 */
	static byte[] readFileBytes(File file)
	{
		try
		{
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
			byte [] bytes = readAll(is);
			closeInput(is);
			return bytes;
		}
		catch(Exception e)
		{
			Log.e("loader","Failed to read byte[] from file",e);
			return null;
		}
	}
	
	private static byte[] readAll(InputStream is)
	{
		byte [] bytes;
	    final byte[] buffer = new byte[10240];
	    int bytesRead = 0;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		try
		{
			// Stops at the first read that returns zero or less. An empty stream gives an empty
			// array, and an IOException gives null.
			while((bytesRead = is.read(buffer))>0)
			{
				baos.write(buffer, 0, bytesRead);
			}
			baos.flush();
			bytes = baos.toByteArray();
		}
		catch(IOException io)
		{
			Log.e("loader","Failed to read byte[] from stream",io);
			return null;
		}
		closeOutput(baos);
		return bytes;
	}

	/**
	 * Replaces any existing content of the file. Returns false on IOException.
	 */
	static boolean writeBytesToFile(byte[] bytes, File file)
	{
		try
		{
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
			os.write(bytes);
			os.flush();
			closeOutput(os);
			return true;
		}
		catch(IOException e)
		{
			Log.e("loader","Failed to write byte[] to file",e);
			return false;
		}
	}
	
	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is to an erased type variable, so it does no runtime check. The
		// RuntimeException return type lets callers write "throw sneakyThrow(e)" to end a branch.
		throw (T) thrown;
	}
	

	/**
	 * The class's own type parameters are independent of AsyncTask's, which are fixed to Transfer,
	 * Long, Long. Progress arrays are (done, total, code).
	 */
	static class TransferTask<Params, Progress, Result> extends AsyncTask<Transfer, Long, Long> {
		
		/* Progress codes passed as the third value to onProgressUpdate. */
		private static final long PROGRESS_DOWNLOAD_CONNECT = 1L;
		private static final long PROGRESS_DOWNLOAD = 2L;
		private static final long PROGRESS_DOWNLOAD_COMPLETE_SUCCESS = 3L;
		private static final long PROGRESS_DOWNLOAD_COMPLETE_FAIL = 4L;
		private static final long PROGRESS_UPLOAD_SCAN = 5L;
		private static final long PROGRESS_UPLOAD = 6L;
		private static final long PROGRESS_UPLOAD_COMPLETE_SUCCESS = 7L;
		private static final long PROGRESS_UPLOAD_COMPLETE_FAIL = 8L;
		private static final long PROGRESS_UPLOAD_PRINT_MESSAGE = 9L;
		
		String url;
		Transfer transfer = null;
		/**
		 * The streams are kept in fields so that cleanup can close them from outside the copy
		 * loops.
		 */
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		InputStream responseStream = null;
		/**
		 * Deleted by cleanup unless a rename attempt has cleared it.
		 */
		File tempFile = null;
		
		private Activity activity = null;
		
		AlertDialog dialog = null;
		ProgressBar progressBar = null;
		TextView messageView = null;
		TextView progressText = null;
		
		/**
		 * Clearing running stops the copy loops. started is set by the first cleanup, so later
		 * calls do nothing.
		 */
		boolean running = false;
		boolean started = false;
		
		/**
		 * Set after the onPostExecute posted by notifyDone has run. Any later onPostExecute then
		 * skips the completion callbacks and only repeats cleanup, which its guard turns into a
		 * no-op.
		 */
		private boolean finished = false;
		
		
		public TransferTask(String url)
		{
			this.url = url;
		}
		
		/**
		 * The dialog must be attached; this is called only from onProgressUpdate after its null
		 * check.
		 */
		private void setDialogButtons(int messageResId,boolean positive,boolean neutral,boolean negative)
		{
			this.showMessageRes(messageResId);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(positive ? View.VISIBLE : View.GONE);
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(negative ? View.VISIBLE : View.GONE);
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(neutral ? View.VISIBLE : View.GONE);
		}
		
		private void showMessageRes(int resId)
		{
			if(activity!=null)
			{
				final String msg = activity.getString(resId);
				setMessage(msg);
			}
		}
		
		/**
		 * Posts to the view, so it can be called from the background thread. A null msg hides the
		 * view.
		 */
		private void setMessage(final String msg)
		{
			if(messageView!=null)
			{
				messageView.post(new Runnable()
				{
					public void run()
					{
						if(msg==null)
						{
							messageView.setVisibility(View.GONE);
						}
						else
						{
							messageView.setVisibility(View.VISIBLE);
							messageView.setText(CustomWebView.toSpanned(msg));
						}
					}
				});
			}
		}
		
		/**
		 * Closing happens on a new thread, so UI-thread callers such as onPostExecute and
		 * cancelTransfer do not wait on it. Removing the map entry lets the next getTransfer for
		 * this URL create a fresh task.
		 */
		protected void cleanup()
		{
			if(!started)
			{
				started = true;
				
				final InputStream in = input;
				final OutputStream out = output;
				final InputStream response = responseStream;
				Runnable r = new Runnable(){
					public void run()
					{
						closeInput(in);
						closeOutput(out);
						closeInput(response);
					}
				};
				
				Thread th = new Thread(r);
				th.start();
				input = null;
				output = null;
				responseStream = null;
				
				if(tempFile!=null)
				{
					try
					{
						tempFile.delete();
					}
					catch(Exception ignored)
					{
						Log.e("loader","Delete Failed: File - " + tempFile,ignored);
					}
				}
				
				transfers.remove(url);
			}
		}
		
		@Override
		protected Long doInBackground(Transfer... transfers)
		{
			running = true;
			
			// Only the first argument is used, so at least one must be passed.
			transfer = transfers[0];
			
			try
			{
				int transferringMessageId = transfer.getStatus();
				if(transferringMessageId!=-1)
				{
					showMessageRes(transferringMessageId);
				}
				
				transfer.onStart();
				
				if(transfer.upload)
				{
					upload(transfer);
				}
				else
				{
					download(transfer);
				}
				// Succeeds only with no error and all bytes counted. E.g. an unparseable
				// Content-Length leaves totalBytes 1 and bytesDone 0, and a missing upload file
				// leaves totalBytes -1, so both fail.
				transfer.succeeded = transfer.error==null && transfer.bytesDone==transfer.totalBytes;
			}
			catch (Exception e)
			{
				Log.e("loader","Trouble doing transfer in the background.",e);
				postProgress(-1L,0L,transfer.upload ? PROGRESS_UPLOAD_COMPLETE_FAIL : PROGRESS_DOWNLOAD_COMPLETE_FAIL);
				transfer.error = e;
			}
			running = false;
			// Runs onPostExecute through the activity's UI thread right away. The AsyncTask's own
			// call follows later.
			notifyDone(0L);
			return 0L;
		}
		
		public double download(Transfer transfer) throws IOException
		{
			final File destFile = transfer.file;
			final String urlString = transfer.url;
			
			// A placeholder that makes an early return below count as incomplete: bytesDone 0 is
			// not equal to 1.
			transfer.totalBytes = 1;
			postProgress(0L,0L,PROGRESS_DOWNLOAD_CONNECT);
			
			URL u = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
			
			
			writeFormData(urlConnection,transfer.formFields);
			
			String cl = urlConnection.getHeaderField("Content-Length");
			
			try
			{
				transfer.totalBytes = Long.parseLong(cl);
			}
			catch (NumberFormatException e1)
			{
				// Returns without creating a temp file, and the error field stays null.
				return 0.0;
			}
			
	
			// An activity must be attached before a download runs, because getDir is called on it.
			final File webloader = activity.getDir("webloader",Context.MODE_PRIVATE);
			tempFile = new File(webloader,"tmp" + System.currentTimeMillis());
			
			input = new BufferedInputStream(urlConnection.getInputStream());
			
			FileOutputStream fos = new FileOutputStream(tempFile);
			output = new BufferedOutputStream(fos);
			
			final byte[] buf = new byte[buffer.length];
			int bytesRead = 0;
			long totalRead = 0;
			int nextPrintPercent = 0;
			
			transfer.bytesDone = 0;
			
			// Stops at end of stream, or early when running is cleared or the task is cancelled,
			// which leaves bytesDone below the total.
			while(running && !isCancelled())
			{
				bytesRead = input.read(buf);
				
				if(bytesRead<=0)
				{
					break;
				}
				
				output.write(buf, 0, bytesRead);
				
				totalRead += bytesRead;
				
				transfer.bytesDone = totalRead;
				
				// Progress is posted only when the whole percent rises. E.g. with 200000 total,
				// the first 10240-byte read gives 5, so 5 is posted and becomes the threshold.
				final int percent = (int)(((float)totalRead/(float)transfer.totalBytes) * 100);
				if(percent > nextPrintPercent)
				{
					postProgress(totalRead,transfer.totalBytes,PROGRESS_DOWNLOAD);
					nextPrintPercent = percent;
				}
				output.flush();				
			}
			

			closeInput(input);
			closeOutput(output);
			
			// A fraction from 0 to 1, not a percentage.
			double percentCompleteTotal = transfer.totalBytes==0 ? 0 : (double)transfer.bytesDone / (double)transfer.totalBytes;
			
			Exception invalidTransferException = null;
			
			// The default isValid compares the counts; subclasses can also inspect the file.
			if(transfer.isValid(tempFile))
			{
				try
				{
					// A failed or throwing rename becomes the transfer error, and bytesDone is
					// reset to 0, so succeeded ends up false.
					final boolean success = StringUtils.renameWithRetries(tempFile, destFile, 2);
					if(!success)
					{
						throw new RuntimeException("Failed to rename database.");
					}
				}
				catch (Exception e)
				{
					invalidTransferException = e;
					transfer.bytesDone = 0;
				}
				// Cleared whether or not the rename worked, so cleanup will not delete the file.
				tempFile = null;
			}
			else
			{
				if(transfer.error==null)
				{
					invalidTransferException = new Exception("The transferred data is not valid.");
				}
				// Zeroing a complete count makes succeeded false when validation fails. E.g. 5000
				// of 5000 bytes rejected by isValid ends with bytesDone 0.
				if(transfer.bytesDone == transfer.totalBytes)
				{
					transfer.bytesDone=0;
				}
				if(tempFile!=null)
				{
					tempFile.delete();
				}
			}
			
			// Keeps the first error recorded and does not overwrite it.
			if(invalidTransferException != null && transfer.error==null)
			{
				transfer.error = invalidTransferException;
			}
			
			if(transfer.error!=null)
			{
				Log.e("loader", "Trouble completing download!",transfer.error);
			}
			
			return percentCompleteTotal;
		}
		
	
		/**
		 * cancel(true) marks the task cancelled, and clearing running stops the copy loops at
		 * their next check.
		 */
		protected void cancelTransfer()
		{
			this.cancel(true);
			running = false;
			cleanup();
		}
		
		@Override
		protected void onPostExecute(Long result)
		{
			// Callbacks run only once, guarded by finished. An exception from onComplete is logged
			// so that cleanup still runs.
			if(transfer!=null && !finished)
			{
				try
				{
					transfer.onComplete();
				}
				catch (Exception e1)
				{
					Log.e("loader","Error executing Transfer.onComplete",e1);
				}
				if(transfer.succeeded)
				{
					postProgress(transfer.bytesDone,transfer.totalBytes,transfer.upload ? PROGRESS_UPLOAD_COMPLETE_SUCCESS : PROGRESS_DOWNLOAD_COMPLETE_SUCCESS);
				}
				else
				{
					postProgress(transfer.bytesDone,transfer.totalBytes,transfer.upload ? PROGRESS_UPLOAD_COMPLETE_FAIL : PROGRESS_DOWNLOAD_COMPLETE_FAIL);
				}
				// The server reply is shown only for uploads that stored a result and have a
				// dialog.
				if(transfer.result!=null && dialog!=null)
				{
					postProgress(-1L,-1L, PROGRESS_UPLOAD_PRINT_MESSAGE);
				}
			}
			cleanup();
		}
		
		@Override
		protected void onProgressUpdate(Long... progs)
		{
			try
			{
				if(dialog==null || !dialog.isShowing() || transfer==null)
				{
					return;
				}
				
				final boolean upload = transfer.upload;
				
				// Connect and scan codes switch the bar to indeterminate and return. The other
				// codes fall through so the numbers in progs[0] and progs[1] update the bar.
				if(progs.length>2)
				{
					switch(progs[2].intValue())
					{
						case (int) PROGRESS_DOWNLOAD_CONNECT:
						case (int) PROGRESS_UPLOAD_SCAN:
							progressBar.setIndeterminate(true);
							progressBar.setMax(100);
							progressBar.setProgress(0);
							dialog.setTitle(activity.getString(upload ? R.string.db_upload_scan_title : R.string.db_download_db_down_title));
							setDialogButtons(R.string.global_loading, false, false, true);
							return;
							
						case (int) PROGRESS_DOWNLOAD:
						case (int) PROGRESS_UPLOAD:
							progressBar.setIndeterminate(false);
							break;
							
						case (int) PROGRESS_DOWNLOAD_COMPLETE_SUCCESS:
						case (int) PROGRESS_UPLOAD_COMPLETE_SUCCESS:
							dialog.setTitle(R.string.global_success);
							setDialogButtons(upload ? R.string.db_upload_db_upload_complete : R.string.db_download_db_down_success, true, false, false);
							break;
							
						case (int) PROGRESS_DOWNLOAD_COMPLETE_FAIL:
						case (int) PROGRESS_UPLOAD_COMPLETE_FAIL:
							setDialogButtons(upload ? R.string.db_upload_fail : R.string.db_download_db_down_fail, false, true, true);
							break;
							
						case (int) PROGRESS_UPLOAD_PRINT_MESSAGE:
							setMessage(transfer.result);
							return;
							
						default:
							break;
					}
				}
				
				if(progs.length>1)
				{
					// Totals under 1024 are shown in bytes, otherwise in KB. E.g. 102400 of 204800
					// gives max 200, progress 100, and "50%   (100/200 KB)".
					final boolean showProgressByBytes = progs[1]<1024;
					progressBar.setMax((int) (showProgressByBytes ? progs[1] : progs[1]/1024));
					progressBar.setProgress((int) (showProgressByBytes ? progs[0] : progs[0]/1024));
					
					int percent = (int) (progressBar.getProgress() / (float) progressBar.getMax() * 100);
					progressText.setText(percent + "%" + "   (" + progressBar.getProgress() + "/" + progressBar.getMax() + (showProgressByBytes ? " Bytes)" : " KB)"));
				}
			}
			catch (Exception e)
			{
				Log.e("loader", "Trouble during progress update of an IO Task!", e);
			}
		}
		
		
		
		/**
		 * Runs onProgressUpdate on the activity's UI thread. Without an attached activity nothing
		 * is shown.
		 */
		protected void postProgress(final Long... progs)
		{
			if(activity!=null)
			{
				Runnable progressRunnable = new Runnable(){
					public void run()
					{
						onProgressUpdate(progs);
					}
				};
				activity.runOnUiThread(progressRunnable);
			}
		}
		
		protected void notifyDone(final Long result)
		{
			if(activity!=null)
			{
				Runnable doneRunnable = new Runnable(){
					public void run()
					{
						onPostExecute(result);
						finished = true;
					}
				};
				activity.runOnUiThread(doneRunnable);
			}
		}
		
		/**
		 * The dialog must contain these three views. LinkMovementMethod makes links in the message
		 * clickable.
		 */
		public void attachDialog(AlertDialog dialog)
		{
			this.dialog = dialog;
			this.progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
			this.messageView = (TextView) dialog.findViewById(R.id.progressMessage);
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
			this.progressText = (TextView) dialog.findViewById(R.id.progressBarText);
		}
		
		public void attachActivity(Activity activity)
		{
			this.activity = activity;
		}


		public double upload(Transfer transfer) throws IOException
		{
			final File sourceFile = transfer.file;
			final String urlString = transfer.url;
			
			postProgress(0L,0L,PROGRESS_UPLOAD_SCAN);
			
			// A missing file returns before totalBytes is set, so it stays -1 and the transfer
			// fails.
			if(!sourceFile.exists())
			{
				return 0;
			}
			
			int chunkSizeBytes = 1024;
			transfer.totalBytes = sourceFile.length();
		
			URL u = new URL(urlString);
			
			System.setProperty("http.keepAlive", "false");
	
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
	
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
	
			// Chunked mode sends the body without a preset length, in 1024-byte chunks.
			conn.setChunkedStreamingMode(chunkSizeBytes);
			
			conn.setRequestMethod("POST");
			
			conn.setRequestProperty("Connection", "Keep-Alive");
			// The declared boundary already starts with "--". Each delimiter adds another "--",
			// giving "----7d021a37605f0", and the closing one adds a trailing "--".
			conn.setRequestProperty("Content-Type",	"multipart/form-data; boundary=--" + "7d021a37605f0");
	
	
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			
			output = new BufferedOutputStream(dos,buffer.length);
	
	
			StringBuffer sb = new StringBuffer();
			
			if(transfer.formFields!=null)
			{			
				Set<Entry<String, String>> entrySet = transfer.formFields.entrySet();
				for (Entry<String,String> entry : entrySet)
				{
					sb.append("----" + "7d021a37605f0" + "\r\n");
	    			sb.append("Content-Disposition: form-data; ");
	    			sb.append("name=\"" + entry.getKey() + "\"");
	    			sb.append("\r\n\r\n");
	    			sb.append(entry.getValue());
	    			sb.append("\r\n");
				}
			}
			
			sb.append("----" +  "7d021a37605f0" + "\r\n" +
	    	          "Content-Disposition: form-data; name=\"dbfile\";" +
	    	          " filename=\"" + sourceFile + "\"" +
	    	          "\r\n" +
	    	          "Content-Type: application/octet-stream" +
	    	          "\r\n\r\n");
	    	 
			output.write(sb.toString().getBytes());
			output.flush();    	
	    	        
	    	FileInputStream fis = new FileInputStream(sourceFile);
	    	input = new BufferedInputStream(fis);

			int lengthRemaining = 0;
			int bytesRead = 0;
			int nextPrintPercent = 0;
			
			final int bytesToRead = buffer.length;
			final byte[] buf = new byte[bytesToRead];
	
			while (running && !isCancelled())
			{
				// Reads are sized from available(), capped at the buffer length. E.g. 25000 bytes
				// reported remaining gives reads of 10240, 10240 and 4520.
				lengthRemaining = input.available();
	
				if (lengthRemaining <= 0)
				{
					break;
				}
	
				int nextRead = lengthRemaining < bytesToRead ? lengthRemaining
						: bytesToRead;
				
				input.read(buf, 0, nextRead);
				output.write(buf, 0, nextRead);
				
				transfer.bytesDone += nextRead;
				
				final int percent = (int)(((float)transfer.bytesDone/(float)transfer.totalBytes) * 100);
				
				if(percent > nextPrintPercent)
				{
					postProgress(transfer.bytesDone,transfer.totalBytes,PROGRESS_UPLOAD);
					nextPrintPercent = percent;
				}
				output.flush();
			}
			
			// The CRLF ends the file part before the closing delimiter.
			output.write("\r\n----7d021a37605f0--\r\n".getBytes());
	
			output.flush();
			
			closeOutput(output);
			closeInput(input);
			
			
			// The whole reply is read as text into result, which onPostExecute displays through
			// the print-message code.
			responseStream = conn.getInputStream();
			StringBuilder builder = new StringBuilder();
			do
			{
				bytesRead = responseStream.read(buf);
				
				if(bytesRead<0)
				{
					break;
				}
				
				String readMore = new String(buf,0,(int)bytesRead);
				builder.append(readMore);
			}
			while(true);
			this.transfer.result = builder.toString();						
			closeInput(responseStream);
			
			double percentCompleteTotal = this.transfer.totalBytes==0 ? 0 : (double)this.transfer.bytesDone / (double)this.transfer.totalBytes;

			return percentCompleteTotal;
		}

		/**
		 * Called on the UI thread after a cancel. It stops the loops and releases streams and the
		 * temp file.
		 */
		@Override
		public void onCancelled() {
			running = false;
			super.onCancelled();
			cleanup();
		}
	}
	
	public static class Transfer
	{
		String url;
		String result;
		File file;
		long totalBytes;
		long bytesDone;
		boolean succeeded;
		boolean upload;
		Exception error;
		LinkedHashMap<String, String> formFields;
		
		/**
		 * The two three-argument constructors differ only in argument order: url first builds a
		 * download, file first builds an upload.
		 */
		public Transfer(String urlString,File file,LinkedHashMap<String,String> formFields)
		{
			this(file,urlString,formFields,false);
		}
		
		public Transfer(File file,String urlString,LinkedHashMap<String, String> formFields)
		{
			this(file,urlString,formFields,true);
		}
		
		public Transfer(File file,String urlString,LinkedHashMap<String, String> formFields,boolean upload)
		{
			this.file = file;
			this.url = urlString;
			this.upload = upload;
			this.formFields = formFields;
			reset();
		}
		
		/**
		 * Called once the transfer has finished.
		 */
		public void onComplete()
		{
			
		}
		
		/**
		 * String resource of a status message to show when the transfer starts. -1 for nothing.
		 */
		public int getStatus()
		{
			return -1;
		}
		
		/**
		 * Return true if the transfer passed the validation test (in terms of successful transfer).
		 */
		public boolean isValid(File downloadedFile)
		{
			// Valid only with no error and bytesDone equal to totalBytes.
			return error==null && totalBytes == bytesDone;
		}

		/**
		 * Called at the beginning of the transfer
		 */
		public void onStart() throws MainActivities.UploadException
		{
			
		}
		
		/**
		 * totalBytes is -1 until a transfer sets it, so a reset transfer never counts as complete.
		 */
		public void reset()
		{
			result = null;
			bytesDone = 0;
			totalBytes = -1;
			succeeded = false;
			error = null;
		}
		
		@Override
		public String toString()
		{
			return "Transfer[" + (upload ? "Upload File=" + file + " to URL=" + url : "Download URL=" + url + " to File=" + file) + "]";
		}
	}
}
