/*
 * Holds one gateway endpoint with its HTTP client, session id and the health flags that selection
 * strategies read through isEnabled, needCheck and isMaster. markFail counts failures until the
 * server disables itself, while setEnbaled sets the state directly and clears the counter.
 */
package com.selmelin.client;

import com.selmelin.client.strategy.AvailableStrategy;
import com.selmelin.client.strategy.MasterBackupStrategy;

import okhttp3.OkHttpClient;

public class Server implements AvailableStrategy.AvailableServer ,MasterBackupStrategy.MasterBackupServer{

  private OkHttpClient client;
  private String server;
  private boolean enabled  = true;
  private boolean master  = true;
  private String sessionId = "";
  /**
   * Starts at construction time, so needCheck stays false for the first 30 seconds.
   */
  private long failDateTime = System.currentTimeMillis();
  /**
   * Thirty seconds in milliseconds: the wait after failDateTime before needCheck turns true.
   */
  private long recoveryPeroid = 1000*30L;
  private int failCount = 0;

  public OkHttpClient getClient() {
    return client;
  }

  public Server(OkHttpClient client,String server) {
    this.client = client;
    this.server = server;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getServer() {
    return server;
  }

  public Server setEnbaled(boolean enbaled) {
    this.enabled = enbaled;
    if(enbaled == false) {
      failDateTime = System.currentTimeMillis();
      failCount = 0;
    } else {
      // Zero makes needCheck true at once after the server is re-enabled.
      failDateTime = 0;
      failCount = 0;
    }
    return this;
  }

  public Server markFail() {
    this.failCount ++;
    // The third call disables the server and records the time. For example, counts 1 and 2 pass,
    // and 3 trips it; the counter then restarts at 0.
    if(failCount >= 3) {
      failDateTime = System.currentTimeMillis();
      enabled = false;
      failCount = 0;
    }
    return this;
  }

  public Server setMaster(boolean master) {
    this.master = master;
    return this;
  }

  @Override
  public boolean isEnabled() {
      return enabled;
  }

  //是否需要重新检查状态
  @Override
  public boolean needCheck() {
    return   failDateTime + recoveryPeroid  <  System.currentTimeMillis();
  }

  @Override
  public boolean isMaster() {
    return master;
  }

  @Override
  public String toString() {
    return "Client{" +
            "client=" + client +
            ", server='" + server + '\'' +
            ", enabled=" + enabled +
            ", master=" + master +
            ", sessionId='" + sessionId + '\'' +
            '}';
  }
}
