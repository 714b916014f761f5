/*
 * Uploads GPS ephemeris data to one device in the background by calling
 * EphemerisUtils.uploadGpsEphemerisSync, then tells an optional listener true after normal
 * completion or false if cancelled. isUpdated lets a caller check whether this task already
 * targets a given serial and device service.
 */
package com.renrinix.freeflight3.ARWelcome.task;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.freeflight3.ephemeris.EphemerisUtils;

public class EphemerisUploadTask extends AsyncTask<Void, Void, Void>
{

  public interface Listener {

    void onComplete(boolean success);
  }

  private final String serial;

  private final Context context;

  @NonNull
  private final ARDiscoveryDeviceService deviceService;

  private final Listener listener;

  public EphemerisUploadTask(@NonNull String deviceSerial, @NonNull Context ctx, @NonNull ARDiscoveryDeviceService service, @Nullable Listener completionListener)
  {
    this.serial = deviceSerial;
    // Keeps the application context so a long upload does not hold on to the caller's own context.
    this.context = ctx.getApplicationContext();
    this.deviceService = service;
    this.listener = completionListener;
  }

  @Override
  protected Void doInBackground(Void... params)
  {
    // Blocking call whose outcome is not inspected, so onPostExecute reports true whenever the
    // task was not cancelled.
    EphemerisUtils.uploadGpsEphemerisSync(context, deviceService, serial);
    return null;
  }

  @Override
  protected void onCancelled(Void aVoid)
  {
    if (listener != null)
    {
      listener.onComplete(false);
    }
  }

  @Override
  protected void onPostExecute(Void aVoid)
  {
    if (listener != null)
    {
      listener.onComplete(true);
    }
  }

  @UiThread
  public boolean isUpdated(@Nullable String deviceSerial, @Nullable ARDiscoveryDeviceService service)
  {
    return this.serial.equals(deviceSerial) && this.deviceService.equals(service);
  }

}
