/*
 * Records a walk in a foreground service. A start intent opens a session and subscribes to GPS,
 * and each accepted fix is appended to a JSON array, with the whole state rewritten to
 * walk_track.json. On creation the service reloads that file, so the session id and points survive
 * restarts, but an interrupted session returns as not tracking. A stop intent, a full track or a
 * failure all go through finish, which unsubscribes and leaves the foreground.
 */
package fi.zenrotec.trailmint;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.util.AtomicFile;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrailLocationService extends Service implements LocationListener {
  public static final String ACTION_START = "fi.zenrotec.trailmint.START", ACTION_STOP = "fi.zenrotec.trailmint.STOP";
  private static final String CHANNEL = "trailmint_walk";
  private static final int MAX_POINTS = 50_000;
  private static final long MAX_TRACK_BYTES = 9_000_000L;
  private LocationManager manager; private boolean tracking = false; private String sessionId = ""; private JSONArray points = new JSONArray(); private long startedAt=0, lastFixTime=0;
  private boolean foregroundStarted=false;

  @Override public void onCreate() { super.onCreate(); manager=(LocationManager)getSystemService(LOCATION_SERVICE); restore(); createChannel(); }

  @Override public int onStartCommand(Intent intent,int flags,int startId){
   // A null intent or a missing action matches neither action and falls through to stopSelfResult
   // below.
   String action=intent==null?"":intent.getAction();
   if(ACTION_STOP.equals(action)){ finish(); stopSelfResult(startId); return START_NOT_STICKY; }
   if(ACTION_START.equals(action)){
    if(!tracking){
     // A stored track with points has to be cleared before a new session can start
     if(points.length()>0){ startForeground(2109,notification()); stopSelf(); return START_NOT_STICKY; }
     // Session data left without points is stale, so it is reset and saved before GPS is checked.
     if(!sessionId.isEmpty()){ sessionId=""; startedAt=0; lastFixTime=0; persist(); }
     if(manager==null||!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){ startForeground(2109,notification()); stopSelf(); return START_NOT_STICKY; }
     sessionId=UUID.randomUUID().toString(); startedAt=System.currentTimeMillis(); points=new JSONArray(); tracking=true; persist();
    }
    // This also runs when tracking is already on, so a repeated start re-posts the notification
    // and registers the same listener again.
    try { startForeground(2109,notification()); foregroundStarted=true; } catch (RuntimeException exception) { Log.e("TrailMintGPS", "Cannot enter foreground", exception); finish(); stopSelf(); return START_NOT_STICKY; }
    // Updates are requested at most every 5000 ms and 5 metres; a missing permission or a rejected
    // provider ends the session through finish.
    try { if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){ finish(); stopSelf(); return START_NOT_STICKY;} manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000,5f,this);}catch(SecurityException|IllegalArgumentException e){ finish(); stopSelf(); return START_NOT_STICKY;}
   }
   if(!ACTION_START.equals(action)) stopSelfResult(startId);
   return START_NOT_STICKY;
  }
  /**
   * A fix is kept only if its accuracy is present and at most 80 m and it is not mocked. Its time
   * must also be after the last kept fix and no more than 60 s ahead of the clock; with
   * lastFixTime 1000, a fix at 1000 is dropped. At 50,000 points or a 9,000,000-byte file, the
   * session ends and the fix is not stored.
   */
  @Override public void onLocationChanged(Location loc){if(!tracking||!loc.hasAccuracy()||loc.getAccuracy()>80f||loc.isFromMockProvider())return;try{JSONObject p=new JSONObject();p.put("lat",loc.getLatitude());p.put("lon",loc.getLongitude());p.put("accuracy",loc.getAccuracy());p.put("timestamp",loc.getTime());if(loc.getTime()<=lastFixTime||loc.getTime()>System.currentTimeMillis()+60_000)return; if(points.length()>=MAX_POINTS||file().length()>=MAX_TRACK_BYTES){finish();stopSelf();return;}lastFixTime=loc.getTime();points.put(p);persist();}catch(JSONException ignored){}}
  /**
   * Session metadata is cleared only when no points were recorded, so a recorded track keeps its
   * id and start time, which blocks a new start until it is cleared.
   */
  private void finish(){tracking=false;if(manager!=null)manager.removeUpdates(this);if(points.length()==0){sessionId="";startedAt=0;lastFixTime=0;}persist();if(foregroundStarted){stopForeground(STOP_FOREGROUND_REMOVE);foregroundStarted=false;}}
  @Override public IBinder onBind(Intent i){return null;}
  private Notification notification(){Intent open=new Intent(this,MainActivity.class);PendingIntent pi=PendingIntent.getActivity(this,0,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);return new NotificationCompat.Builder(this,CHANNEL).setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("TrailMint GPS").setContentText("Kävelyn seuranta käynnissä / Tracking walk").setContentIntent(pi).setOngoing(true).build();}
  private void createChannel(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){NotificationChannel ch=new NotificationChannel(CHANNEL,"TrailMint GPS",NotificationManager.IMPORTANCE_LOW);getSystemService(NotificationManager.class).createNotificationChannel(ch);}}
  private File file(){return new File(getFilesDir(),"walk_track.json");}
  /**
   * AtomicFile swaps in the new content only on finishWrite, and failWrite discards a partial
   * write. Errors are logged, not thrown, so memory and disk can differ after a failure.
   */
  private void persist(){try{JSONObject state=new JSONObject();state.put("tracking",tracking);state.put("sessionId",sessionId);state.put("startedAt",startedAt);state.put("points",points);AtomicFile atomic=new AtomicFile(file());FileOutputStream out=null;try{out=atomic.startWrite();out.write(state.toString().getBytes(StandardCharsets.UTF_8));atomic.finishWrite(out);}catch(Exception e){if(out!=null)atomic.failWrite(out);throw e;}}catch(Exception e){Log.e("TrailMintGPS","Unable to persist GPS evidence",e);}}
  /**
   * Files above 10,000,000 bytes (MAX_TRACK_BYTES plus 1,000,000) are ignored, and a read or parse
   * error stops restoring. A stored tracking flag is reset and saved, because this path registers
   * no location listener.
   */
  private void restore(){try{if(!file().exists()||file().length()>MAX_TRACK_BYTES+1_000_000)return;byte[] data;try(FileInputStream stream=new AtomicFile(file()).openRead();ByteArrayOutputStream buffer=new ByteArrayOutputStream()){byte[] b=new byte[8192];int n;while((n=stream.read(b))!=-1){if(buffer.size()+n>MAX_TRACK_BYTES+1_000_000)return;buffer.write(b,0,n);}data=buffer.toByteArray();}JSONObject state=new JSONObject(new String(data,StandardCharsets.UTF_8));sessionId=state.optString("sessionId","");startedAt=state.optLong("startedAt",0);points=state.optJSONArray("points");if(points==null)points=new JSONArray();if(points.length()>0)lastFixTime=points.optJSONObject(points.length()-1).optLong("timestamp",0);tracking=state.optBoolean("tracking",false);if(tracking){tracking=false;persist();}}catch(Exception ignored){}}
  /**
   * Marks the session stopped on disk so the plugin's clear is not blocked after the service dies.
   */
  @Override public void onDestroy(){if(manager!=null)manager.removeUpdates(this);if(tracking){tracking=false;persist();}super.onDestroy();}
}
