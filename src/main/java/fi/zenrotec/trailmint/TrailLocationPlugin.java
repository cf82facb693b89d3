/*
 * Bridges the web layer to the background GPS tracker. start requests fine-location permission if
 * needed, then launches TrailLocationService with a start intent, and stop sends it a stop intent.
 * getTrack and clear work directly on walk_track.json, the file the service rewrites while
 * recording, and read it through AtomicFile.
 */
package fi.zenrotec.trailmint;

import android.Manifest;
import android.content.Intent;
import android.util.AtomicFile;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

@CapacitorPlugin(name="TrailLocation", permissions={@Permission(alias="location", strings={Manifest.permission.ACCESS_FINE_LOCATION})})
public class TrailLocationPlugin extends Plugin {
 // When permission is not granted, the same call is parked and handed to permissionResult after
 // the user answers.
 @PluginMethod public void start(PluginCall call){if(getPermissionState("location")!=PermissionState.GRANTED){requestPermissionForAlias("location", call, "permissionResult");return;}startService(call);}
 @PermissionCallback private void permissionResult(PluginCall call){if(getPermissionState("location")==PermissionState.GRANTED)startService(call);else call.reject("Location permission denied");}
 // Resolves as soon as the intent is accepted, so success does not mean recording began; the
 // service can still stop at once, for example when GPS is off.
 private void startService(PluginCall call){Intent i=new Intent(getContext(),TrailLocationService.class);i.setAction(TrailLocationService.ACTION_START);try{ContextCompat.startForegroundService(getContext(),i);call.resolve();}catch(Exception e){call.reject("Unable to start foreground tracking",e);}}
 @PluginMethod public void stop(PluginCall call){Intent i=new Intent(getContext(),TrailLocationService.class);i.setAction(TrailLocationService.ACTION_STOP);try{getContext().startService(i);call.resolve();}catch(Exception e){call.reject("Unable to stop tracking",e);}}
 // A missing file resolves with an empty object. Reading fails once the buffer would pass
 // 10,000,000 bytes, e.g. 9,995,000 bytes buffered plus an 8,192-byte chunk.
 @PluginMethod public void getTrack(PluginCall call){File f=new File(getContext().getFilesDir(),"walk_track.json");if(!f.exists()){call.resolve(new JSObject());return;}try(FileInputStream stream=new AtomicFile(f).openRead()){ByteArrayOutputStream o=new ByteArrayOutputStream();byte[] b=new byte[8192];int n;while((n=stream.read(b))!=-1){if(o.size()+n>10_000_000)throw new IOException("Track too large");o.write(b,0,n);}call.resolve(new JSObject(o.toString("UTF-8")));}catch(Exception e){call.reject("Could not read track",e);}}
 private String readAtomicTrack(File f)throws IOException{try(FileInputStream stream=new AtomicFile(f).openRead();ByteArrayOutputStream o=new ByteArrayOutputStream()){byte[] b=new byte[8192];int n;while((n=stream.read(b))!=-1){if(o.size()+n>10_000_000)throw new IOException("Track too large");o.write(b,0,n);}return o.toString("UTF-8");}}
 // Clearing is refused while the stored state still says tracking, so a live session's file is not
 // deleted under the service.
 @PluginMethod public void clear(PluginCall call){File f=new File(getContext().getFilesDir(),"walk_track.json");try{if(f.exists()){if(new JSONObject(readAtomicTrack(f)).optBoolean("tracking",false)){call.reject("Stop tracking before clearing");return;}new AtomicFile(f).delete();if(f.exists()){call.reject("Could not delete track");return;}} call.resolve();}catch(Exception e){call.reject("Could not clear track",e);}}
}
