/*
 * Fetches one part of the file with an HTTP Range request and writes it at that part's offset. A
 * download runs in up to _retryCount + 1 attempts, with a 5 s pause after each failure. Each chunk
 * written is reported to the owning Download through update, updateDownloadInfo and append. When
 * the last attempt fails, the downloaded length becomes -1, which Download's poll loop takes as
 * the signal to start a replacement thread. cancel() clears the run flag, and any attempt then in
 * progress stops after its current read.
 */
package com.dordador.games.butterfly.network;

import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**下载线程
 */
public class DownloadThread extends Thread {
  private static int BUFFER_SIZE = 20480;
	
  private int _partSize = -1;
	private int _threadId = -1;
	/**
	 * Bytes of this part already written, starting from the saved position; it is set to -1 after
	 * the final failed attempt.
	 */
	private volatile int _downloadedSize = -1;
	private volatile boolean _finishFlag = false;
	private volatile boolean _runFlag = true;
	
	private File _saveFile = null;
	private URL _downUrl = null;
	private Download _downloader = null;
	
	public int _retryCount = 5;
	public int _timeOut = 5000;
	
	public DownloadThread(Download downloader, URL downUrl, File saveFile, int block, 
	    int downLength, int threadId) {
	  
	  this._downUrl = downUrl;
	  this._saveFile = saveFile;
	  this._partSize = block;
	  this._downloader = downloader;
	  this._threadId = threadId;
	  this._downloadedSize = downLength;
	  
	}

	public void run() {
	  // With _retryCount 5 this makes 6 attempts, ending early once cancelled.
	  for (int loop = 0, i = _retryCount + 1; loop < i && _runFlag; ++loop) {// retry::retryCount
      LogHelper.D.d("_downloadedSize"+_downloadedSize+"_partSize"+_partSize);
      // An attempt on a part that is already complete only logs.
      if (_downloadedSize < _partSize) {
        InputStream inStream = null;
        RandomAccessFile threadfile = null;
        HttpURLConnection http = null;
        try {
          this.setName("download_Thread" + _threadId);
          http = (HttpURLConnection) this._downUrl.openConnection();
          http.setConnectTimeout(_timeOut);
          http.setReadTimeout(_timeOut);
          
          // For example, with partSize 5,000,001 and thread 2 having 1,000 bytes, the range is
          // 5,001,001 to 10,000,001. For the last part the end may pass the file's end, which HTTP
          // servers clamp to the last byte.
          int start = _partSize * (_threadId - 1) + _downloadedSize;
          int end = _partSize * _threadId - 1;
          http.setRequestProperty("Range", "bytes=" + start + "-" + end);
          
          int resultCode = http.getResponseCode();
          // a 200 is the whole file: right only when the whole file was asked for
          if ((200 > resultCode) || (resultCode > 300)
              || (resultCode == 200 && (start > 0 || end + 1 < _downloader.getFileSize()))) {
            LogHelper.D.d("fail:" + http.getResponseCode());
            throw new Exception("net error");
          }

          inStream = http.getInputStream();
          byte[] buffer = new byte[BUFFER_SIZE];          
          // "rwd" writes content straight to storage, and the seek continues the part at its
          // resumed offset.
          threadfile = new RandomAccessFile(this._saveFile, "rwd");
          threadfile.seek(start);

          int offset;
          while ( ((offset = inStream.read(buffer, 0, BUFFER_SIZE)) != -1) && (_runFlag)) {
            threadfile.write(buffer, 0, offset);
            _downloadedSize += offset;

            // The position is recorded and saved before the shared total grows.
            _downloader.update(_threadId, _downloadedSize);
            _downloader.updateDownloadInfo();

            _downloader.append(offset);
          }
          // Setting loop to the limit ends the retries once cancelled.
          if(!_runFlag)loop = i;
          // finished when the part, or the file, is all there (not when cancelled or cut short)
          _finishFlag = _downloadedSize >= _partSize
              || _partSize * (_threadId - 1) + _downloadedSize >= _downloader.getFileSize();
          if (_runFlag && !_finishFlag) {
            throw new Exception("cut short");
          }
        } catch (Exception e) {
          e.printStackTrace();
          LogHelper.D.d();
          // After the last attempt the length becomes -1 for Download to restart the part;
          // otherwise the thread waits 5 s before retrying.
          if (loop == _retryCount) {// 最后一次重试也失败
            MainBtf.getInstance().msg("努力尝试连接。。。");
            _downloadedSize = -1;
          }else{
            try {
              Thread.sleep(5000) ;
            } catch (InterruptedException e1) {
              e1.printStackTrace();
            }
          }
        } finally {
          try {
            if (inStream != null) inStream.close();
            if (threadfile != null) threadfile.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (http != null) http.disconnect();
        }
      }else{
        LogHelper.D.d("return");  
      }
    }
	}

	public void cancel() {
		_runFlag = false;
	}

	public boolean isFinish() {
		return _finishFlag;
	}

	public long getDownLength() {
		return _downloadedSize;
	}
}
