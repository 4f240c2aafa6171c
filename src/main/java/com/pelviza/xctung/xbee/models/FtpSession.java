package com.pelviza.xctung.xbee.models;

import com.pelviza.xctung.ftp.core.FTPTransferCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-client FTP state: a fixed host, a download path, the cached listing and the transfer
 * callback. Nothing here is synchronized.
 */
public final class FtpSession {
  
  // VARIABLES
  
  /** The host of the FTP session */
  private final String host;
  
  /** The path of the FTP session */
  private String path;
  
  /** The map of files for the given session */
  private Map files = new LinkedHashMap();
  
  /** The callback of data transferences through an FTP connection */
  private FTPTransferCallback callback;
  
  /** The flag indicating whether or not the FTP session is ready */
  private boolean ready;
  
  // CONSTRUCTORS
  
  public FtpSession(final String host, final String path) {
    this.host = host;
    // The path may be null; readFtpContents then computes it from the firmware.
    this.path = path;
  }
  
  // GETTERS & SETTERS
  
  /**
   * Returns the host for this FTP session.
   * 
   * @return The host for this FTP session.
   */
  public final String getHost() {
    return host;
  }
  
  /**
   * Returns whether or not this FTP session is ready.
   * 
   * @return {@code true} if this FTP session is ready, {@code false} otherwise.
   */
  public final boolean isReady() {
    return ready;
  }
  
  /**
   * Marks the FTP session as ready.
   * 
   * @param ready Ignored, the session is always marked as ready.
   */
  public final void markReady(final boolean ready) {
    // Ready can only become true, so a session's listing is read from the server at most once.
    this.ready = true;
  }
  
  /**
   * Returns the path for this FTP session.
   * 
   * @return The path for this FTP session.
   */
  public final String getPath() {
    return path;
  }
  
  /**
   * Sets the path for this FTP session.
   * 
   * @param path The path for this FTP session.
   */
  public final void setPath(final String path) {
    this.path = path;
  }
  /**
   * Returns the callback for this FTP session.
   * 
   * @return The callback for this FTP session.
   */
  public final FTPTransferCallback getCallback() {
    return callback;
  }
  
  /**
   * Sets the callback for this FTP session.
   * 
   * @param callback The callback for this FTP session.
   */
  public final void setCallback(final FTPTransferCallback callback) {
    this.callback = callback;
  }
  
  /**
   * Returns the map of files for this FTP session.
   * 
   * @return The map of files for this FTP session.
   */
  public final Map getFiles() {
    // Returns the stored map itself; changes made by callers alter the cached listing.
    return files;
  }
  
  /**
   * Sets the map of files for this FTP session.
   * 
   * @param files The map of files for this FTP session.
   */
  public final void setFiles(final Map files) {
    // Stored as given; the map type decides the iteration order that lookups follow.
    this.files = files;
  }
  
}
