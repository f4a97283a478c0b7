/*
 * Runs on its own thread to feed ECG sample data into a LeadSampleStream by handing an input
 * stream to stream.readData. In live mode it loops, reopening the bundled demo asset after each
 * pass, until isStop is set. In playback mode it reads once, from the demo data bundle when the
 * session id is "demo" or else from a file found by DataManager, then marks itself stopped.
 * stopDownload is called from another thread: it sets isStop and, for live streams, either posts a
 * stop request to the server or closes the current input stream, then shuts the HTTP client down.
 * Failures set the stream's error flag and message and go to the application logger.
 */
package com.torvevik.alert.services;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.entity.LeadSampleStream;
import com.torvevik.alert.entity.PatientInfo;
import com.torvevik.alert.util.DataManager;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DownloadStreamService extends Thread {
  private LeadSampleStream stream;
  private DataManager dataManager;
  /**
   * Written by stopDownload or setIsStop on other threads and read by the run loop; volatile so
   * the loop sees the change without locking.
   */
  private volatile boolean isStop = false;
  private PatientInfo patient;
  /**
   * Chooses between the endless live loop and a single read of a stored file in run, and whether
   * stopDownload does any network or close work.
   */
  private boolean isLiveStreaming = false;
  private AssetManager assetManager;
  private HttpClient httpClient = new DefaultHttpClient();
  private Context context = null;
  private String fileName;
  /**
   * Current data source, shared by run and stopDownload; each new source replaces it after the
   * previous one is closed.
   */
  private InputStream is = null;

  /**
   * Only stores its inputs and prepares the asset manager and DataManager; no data is read until
   * the thread is started.
   */
  public DownloadStreamService(Context ctx, LeadSampleStream stream, String fileName, boolean liveStream, PatientInfo patient) {
    super("Download Ecg File");
    isStop = false;
    this.stream = stream;
    this.fileName = fileName;
    this.isLiveStreaming = liveStream;
    this.patient = patient;
    this.context = ctx;
    assetManager = ctx.getAssets();
    dataManager = new DataManager(ctx);
  }

  public boolean isStop() {
    return isStop;
  }

  public void setIsStop() {
    isStop = true;
  }

  /**
   * Sets the flag first so the live loop exits at its next check; for a non-live download nothing
   * else happens.
   */
  public void stopDownload() {
    this.isStop = true;
    if (isLiveStreaming) {
      try {
        if(!patient.showDemoLiveStream) {
          
          // URL is the scheme picked from the ssl setting plus the configured address plus the
          // patient's stop path.
          HttpPost httpPost = new HttpPost((TorvevikAlertApplication.settings.ssl ? "https://" : "http://") + TorvevikAlertApplication.settings.ipAddress + patient.streamStopUrl);

          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
          nameValuePairs.add(new BasicNameValuePair("SessionId", TorvevikAlertApplication.loginUser.sessionId));
          nameValuePairs.add(new BasicNameValuePair("Bed", patient.bedName));
          nameValuePairs.add(new BasicNameValuePair("Unit", patient.unitName));
          
          // Sent form-encoded, as SessionId=...&Bed=...&Unit=..., the same fields run posts to the
          // start URL.
          httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
          try {
            if (httpPost == null) {
              throw new Exception("httpPost is null.");
            }
            HttpResponse stopResponse = httpClient.execute(httpPost);
            // Consuming the body lets the client release the connection.
            if (stopResponse.getEntity() != null) {
              stopResponse.getEntity().consumeContent();
            }
          } catch (Exception e) {
            Log.d("EcgLiveStreamActivity", "Inner Try-Catch");
            // Rethrown so the outer handler marks the stream with "Network Error".
            throw e;
          }
        } else {
          // Closing the shared stream ends a readData call that is blocked reading it on the run
          // thread.
          closeConnections(is);
        }
      } catch (Exception e) {
        this.stream.isErrorOccured = true;
        this.stream.errorMessage = "Network Error";
        TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while stopping download", 
            "DownloadStreamService", "stopDownload", e);
      } finally {
        closeConnections(is);
        // After shutdown this client cannot send more requests.
        httpClient.getConnectionManager().shutdown();
      }
    }
  }

  public boolean isLiveStreaming() {
    return isLiveStreaming;
  }

  public void run() {
    HttpPost httpPost = null;
    HttpResponse httpResponse = null;
    try {

      // The start request is built once before the loop and reused on every pass.
      if (isLiveStreaming) {
        httpPost = new HttpPost((TorvevikAlertApplication.settings.ssl ? "https://" : "http://")+ TorvevikAlertApplication.settings.ipAddress + patient.streamStartUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("SessionId", TorvevikAlertApplication.loginUser.sessionId));
        nameValuePairs.add(new BasicNameValuePair("Bed", patient.bedName));
        nameValuePairs.add(new BasicNameValuePair("Unit", patient.unitName));
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        // The live stream is always played from the bundled demo data.
        while (true) {
          // Checked only between passes; a pass still inside readData ends when stopDownload
          // closes the stream it reads.
          if (isStop) {
            return;
          }
          // Releases the previous pass's stream before a new one is opened.
          closeConnections(is);
          try {
            patient.showDemoLiveStream = true;
            if (patient.showDemoLiveStream) {
              is = assetManager.open("StaticDemoData.txt");
            } else {
              
              if (httpPost == null) {
                throw new Exception("httpPost is null.");
              }
              httpResponse = httpClient.execute(httpPost);
              if (httpResponse.getEntity() == null) {
                throw new Exception("Response is null.");
              }
              is = httpResponse.getEntity().getContent();
            }
              
            this.stream.readData(this, is);
          } catch(EOFException eof) {
            if (patient.showDemoLiveStream) {
              is = assetManager.open("StaticDemoData.txt");
            }
            TorvevikAlertApplication.torvevikLogger.writeErrorLog("End of file occurred. Retrying...", 
                "DownloadStreamService", "run()", eof);
          } catch (Exception e) {
            this.stream.isErrorOccured = true;
            this.stream.errorMessage = "Network Error";
            TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception occured while starting live stream", 
                "DownloadStreamService", "run()", e);
          }
        }
      } else {
        // A session id of "demo", in any letter case, reads the named file from the bundled demo
        // data instead of local storage.
        if (TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
          closeConnections(is);
          is = TorvevikAlertApplication.demoData.getEcgFile(assetManager, fileName);
        
          try {
            stream.readData(this, is);
            // Set after a full read so callers of isStop() see that playback finished.
            isStop = true;
          } catch (EOFException e) {
            isStop = true;
            Log.d("EcgLiveStreamActivity", "end of file is reached start new one ");
          }
        } else {
          // If no local file is found the thread returns without setting any error on the stream.
          File ecgFile = dataManager.getDataFile(fileName);
          if(ecgFile != null) {
            closeConnections(is);
            is = new FileInputStream(ecgFile);
          } else {
            return;
          }
  
          try {
            
            stream.readData(this, is);
            isStop = true;
            
            TorvevikAlertApplication.torvevikLogger.writeInfoLog("Stream Data is complete...Stopping", 
                "DownloadStreamService", "run()");
          } catch (EOFException e) {
            isStop = true;
          }
        }
      }
    } catch(IOException e) {
      this.stream.isErrorOccured = true;
      this.stream.errorMessage = "Network Error";
      TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception occured while starting live stream", 
          "DownloadStreamService", "run()", e);
    } catch (Exception e) {
      this.stream.isErrorOccured = true;
      this.stream.errorMessage = "Error Occurred on Acme Server. Please Contact Administrator";
      TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception occured while starting live stream", 
          "DownloadStreamService", "run()", e);
      e.printStackTrace();
    } finally {
      // Closes whichever stream was opened last, on every exit path.
      closeConnections(is);
    }
  }
  
  /**
   * Skips a null stream and ignores errors on close; it closes the argument but does not clear the
   * field.
   */
  private void closeConnections(InputStream is) {
    if(is != null)
      try {
        is.close();
      } catch (Exception ex) {
      }
      
  }
}
