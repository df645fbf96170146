/*
 * Downloads one URL into a file, splitting it into equal parts, each fetched by a DownloadThread
 * with an HTTP range. Per-thread positions kept in a TBLxdownload record keyed by the URL let a
 * download resume. The constructor connects once for the length and file name, then loads any
 * saved positions. start() runs download_start on its own thread, which sizes the file, saves
 * positions, starts the threads and polls them every 900 ms to restart failed ones and report
 * progress. Threads call update, updateDownloadInfo and append as they write, and stop() clears
 * the run flag and cancels them. A static UnZipFolder unpacks the finished archive.
 */
package com.dordador.games.butterfly.network;

import android.content.Context;

import com.dordador.games.butterfly.data.TBLxdownload;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 多线程的下载类
 * 先声明一个实例Download,
 * 调用Download.start启动下载
 * 
 */

public class Download {
  private Context _ctx = null;
	private TBLxdownload _record = null;
	/**
	 * Total bytes written by all threads; threads add to it through the synchronized append.
	 */
	private int _downloadedCount = 0;
	private int _fileSize = 0;
	/**
	 * Last whole percentage seen by the poll loop; the listener is called only when the percentage
	 * rises.
	 */
	private int _preProgerss = 0;
	/**
	 * Bytes per thread, rounded up so the parts cover the whole file.
	 */
	private int _partSize = 0;
	/**
	 * Set by download_start and cleared by stop(); DownView reads it to avoid starting twice.
	 */
	public volatile boolean _downloadRunFlag = false;
	private DownloadThread[] _threads = null;
	private Thread _startThread = null;
	private File _file = null; //保存文件名全称 ,包括路径
	private String _downloadUrl = null;
	
	
	/**
	 * Maps a 1-based thread id to the bytes that thread has written of its part; threads update it
	 * concurrently.
	 */
	private Map<Integer, Integer> _threadRecord = new ConcurrentHashMap<Integer, Integer>();

	/**
	 * Any failure is caught and shown as a network message, leaving later fields at their
	 * defaults. For example, _file stays null when the connection fails, and DownView checks for
	 * that.
	 */
	public Download(Context ctx, String downloadUrl, File fileSaveDir,int threadNum) {
    try {
      this._ctx = ctx;
      this._downloadUrl = downloadUrl;
      this._record = new TBLxdownload(this._ctx);
      
      URL url = new URL(this._downloadUrl);
      if (!fileSaveDir.exists()) {
          fileSaveDir.mkdirs();
      }
      this._threads = new DownloadThread[threadNum];

      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      conn.connect();
      int err_code = conn.getResponseCode();
      // Only a 200 with a positive content length is accepted.
      if (err_code == 200 ) {
        this._fileSize = conn.getContentLength();
        if (this._fileSize <= 0) {
          throw new RuntimeException("err file size ");
        }
      }else {
        throw new RuntimeException("connection err ");
      }
      
      
      String filename = getFileName(conn);
      conn.disconnect();
      this._file = new File(fileSaveDir, filename);
      Map<Integer, Integer> logdata = this._record.getData(downloadUrl);

      if (logdata.size() > 0) {
        for (Map.Entry<Integer, Integer> entry : logdata.entrySet()) {
          this._threadRecord.put(entry.getKey(), entry.getValue());
        }
      }
      // For example, 10,000,001 bytes over 2 threads gives parts of 5,000,001, so the last part
      // ends a byte short.
      this._partSize = (this._fileSize % this._threads.length == 0) ? 
          this._fileSize / this._threads.length : 
            this._fileSize / this._threads.length + 1;
      // Saved counts are summed only when there is an entry for every thread; otherwise
      // download_start restarts every part from zero.
      if (this._threadRecord.size() == this._threads.length) {
        for (int i = 0; i < this._threads.length; i++) {
          this._downloadedCount += this._threadRecord.get(i + 1);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      MainBtf.getInstance().msg(MainBtf.getInstance().getText(R.string.netNotAvailable).toString());
    }    
	}
	
	  /**
	   * Uses the last path segment of the URL, so a URL ending in /pack.zip gives "pack.zip". When
	   * that segment is blank, it uses the lowercased text after filename= in a
	   * Content-Disposition header, or else a random name ending in .tmp.
	   */
	  private String getFileName(HttpURLConnection conn) {
	    String filename = this._downloadUrl.substring(this._downloadUrl.lastIndexOf('/') + 1);

	    if ((filename == null) || ("".equals(filename.trim()))) {
	      // Header fields are walked by index until getHeaderField returns null.
	      for (int i = 0; ; i++) {
	        String head = conn.getHeaderField(i);
	        if (head == null) {
	          break;
	        }
	        if (!"content-disposition".equals(conn.getHeaderFieldKey(i).toLowerCase())) {
	          continue;
	        }

	        Matcher m = Pattern.compile(".*filename=(.*)").matcher(head.toLowerCase());

	        if (m.find()) {
	          return m.group(1);
	        }
	      }

	      filename = UUID.randomUUID() + ".tmp";
	    }
	    return filename;
	  }

	/**
	 * Blocks on _startThread until every part is finished or stop() is called, and returns the
	 * total bytes written.
	 */
	public int download_start(DownloadProgressListener listener) {
	  LogHelper.D.d("4.start to download");
		try {
			this._downloadRunFlag = true;
			// Presizing the file lets each thread seek to its own offset and write there.
			RandomAccessFile randOut = new RandomAccessFile(
					this._file, "rw");
			if (this._fileSize > 0)
				randOut.setLength(this._fileSize);
			randOut.close();
			URL url = new URL(this._downloadUrl);
			// Saved positions that don't match the thread count are discarded and every part
			// starts at zero.
			if (this._threadRecord.size() != this._threads.length) {
				this._threadRecord.clear();
				for (int i = 0; i < this._threads.length; i++) {
					this._threadRecord.put(i + 1, 0);
				}
			}
			// record the positions before the threads start updating them (one TBL, one database at a time)
			this._record.insert(this._downloadUrl, this._threadRecord);
			for (int i = 0; i < this._threads.length; i++) {
				int downLength = this._threadRecord.get(i + 1);
				// A thread is not started for a part that is already done, or when the whole file
				// is already counted.
				if (downLength >= this._partSize || this._downloadedCount >= this._fileSize) {
					this._threads[i] = null;
				} else {
					this._threads[i] = new DownloadThread(this, url, this._file, this._partSize, this._threadRecord.get(i + 1), i + 1);
					this._threads[i].setPriority(9);
					this._threads[i].start();
					LogHelper.D.d("5 new download threads:" + _threads.length);
				}
			}
			boolean notFinish = true;
			while ((notFinish) && (this._downloadRunFlag)) {
				Thread.sleep(900L);
				notFinish = false;
				for (int i = 0; i < this._threads.length; i++) {
					if ((this._threads[i] != null) && (!this._threads[i].isFinish())) {
						notFinish = true;
						// A length of -1 means the thread used up all its attempts; the
						// replacement resumes from the position recorded for that part.
						if (this._threads[i].getDownLength() == -1L) {
							this._threads[i] = new DownloadThread(this, url, this._file, _partSize, 
									this._threadRecord.get(i + 1), i + 1);
							this._threads[i].setPriority(9);
							this._threads[i].start();
							LogHelper.D.d("6.start new" + i);
						}
					}
				}
				// 计算进度并通知
				LogHelper.D.d();
			  int frequency = 100;
				// For example, 3,000,000 of 4,000,000 bytes gives 75, while the listener receives
				// the byte total rather than the percentage.
				int progress = (int) ((float) this._downloadedCount
						/ this._fileSize * frequency);
        int preProgress = this._preProgerss;
				LogHelper.D.d("progress:" + progress + "preProgress:" + preProgress);

				if (progress > preProgress) {
				  LogHelper.D.d();
					if (listener != null){
					  LogHelper.D.d();
	          listener.onProgressChange(this._downloadedCount);
					}
				}
				this._preProgerss = progress;
			}
			
			// The saved record is deleted only when every byte has arrived, so a stopped or failed
			// download can resume later.
			if (this._downloadedCount == this._fileSize) {
			  LogHelper.D.d();
				this._record.delete(this._downloadUrl);
			} 
		} catch (Exception e) {
		  LogHelper.D.d();
			e.printStackTrace();
		}
		LogHelper.D.d("this._downloadedCount:"+this._downloadedCount);
		return this._downloadedCount;
	}

	public void start(DownloadProgressListener ls) {
	  final DownloadProgressListener listener = ls;
	  
		// Only the first call starts a thread until stop() clears _startThread.
		if (this._startThread == null) {
			this._startThread = new Thread(new Runnable() {
				public void run() {
					download_start(listener);
				}
			});
			this._startThread.setName("start_download");
			this._startThread.start();
			LogHelper.D.d("3.dl thread starting");
		}
	}

	public void stop() {
		// Threads see their cancel flag after their current read, and the poll loop ends on its
		// next pass.
		this._downloadRunFlag = false;
		
		if (this._threads != null) {
		  int max = this._threads.length;
			for (int i = 0; i < max; i++) {
				if (this._threads[i] != null) {
					this._threads[i].cancel();
				}
			}
		}
		if (this._startThread != null) {
			this._startThread = null;
		}
	}

	public int getThreadSize() {
		return this._threads.length;
	}

	public int getFileSize() {
		return this._fileSize;
	}

	/**
	 * Synchronized because every download thread adds to the same total.
	 */
	protected synchronized void append(int count) {
		this._downloadedCount += count;
	}

	protected void update(int threadId, int pos) {
		this._threadRecord.put(threadId, pos);
	}

	/**
	 * Synchronized so that only one thread writes the record at a time.
	 */
	protected synchronized void updateDownloadInfo() {
		this._record.update(this._downloadUrl, this._threadRecord);
	}
	public static final int BUFFER_SIZE = 8192;  
	 /**
	  * Streams the archive entry by entry into outPathString, copying each file in 1 KB chunks. A
	  * directory name has its trailing slash removed before its folders are created.
	  */
	 static public void UnZipFolder(String zipFileString, String outPathString)  
	             throws Exception {
	    LogHelper.D.d();
	     ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));  
	     try {
	     // 只允许解压到目标目录之内
	     String outCanonical = new File(outPathString).getCanonicalPath() + File.separator;
	     ZipEntry zipEntry;   
	    String szName = "";    
	    while ((zipEntry = inZip.getNextEntry())!= null) {   
	         szName = zipEntry.getName();    
	         if (zipEntry.isDirectory()) {  
             szName = szName.substring(0, szName.length() - 1);  
             File folder = new File(outPathString + File.separator + szName);  
             // A name with ".." segments resolves outside outCanonical and is skipped; the added
             // separator stops a sibling folder such as res2 from matching res.
             if (!folder.getCanonicalPath().startsWith(outCanonical)) {
               continue;
             }
             folder.mkdirs();    
	         } else {   
	            File file = new File(outPathString + File.separator + szName);  
              if (!file.getCanonicalPath().startsWith(outCanonical)) {
                continue;
              }
              file.createNewFile();    
              FileOutputStream out = new FileOutputStream(file);    
              try {
              int len;    
              byte[] buffer = new byte[1024];    
              while ((len = inZip.read(buffer)) != -1) {   
                out.write(buffer, 0, len);    
                out.flush();    
             }   
              } finally {
             out.close();    
              }
         }   
     }
	     } finally {
	     inZip.close();
	     }
	 }  
	 /**
	  * Null when the constructor failed before the file name was chosen.
	  */
	 public String getFileAbsName() {
	   return _file != null ? _file.getAbsolutePath() : null;
	 }
}
