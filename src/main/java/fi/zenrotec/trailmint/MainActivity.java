/*
 * Hosts the Capacitor web app and registers the TrailLocation plugin before the bridge starts.
 */
package fi.zenrotec.trailmint;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(TrailLocationPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
