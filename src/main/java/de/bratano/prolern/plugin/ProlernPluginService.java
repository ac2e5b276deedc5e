/*
 * Android service that hands every binding client one shared TurtlePlugin binder, but only when
 * the bind action ends with the plugin interface's simple name. The plugin is created on the first
 * matching bind and kept for the service's lifetime, so all clients share one turtle state.
 * onStartCommand asks to be restarted sticky, and start and stop are announced by toasts.
 */
package de.bratano.prolern.plugin;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import de.bratano.prolern.plugin.turtleplugin.R;

/**
 * Dies ist der Service, der ein ProLern Plugin implementiert.
 * 
 * Er gibt in onBind() ein Objekt eines Stubs des ProLern-Plugin-Interfaces
 * zurueck.
 */
public class ProlernPluginService extends Service {
	NotificationManager mNM;
	TurtlePlugin plugin = null;

	@Override
	public IBinder onBind(Intent intent) {
		// The check compares the text from the last dot onward, dot included. For example, action
		// "x.IProlernPlugin" and the interface class name both give ".IProlernPlugin" and bind. A
		// name without a dot, or with its only dot at index 0, never binds.
		final String pluginInterface = IProlernPlugin.class.getName();
		final String pluginInterfaceAction = intent.getAction();
		final int lastDotInInterface = pluginInterface.lastIndexOf('.');
		final int lastDotInAction = pluginInterfaceAction.lastIndexOf('.');
		
		// only bind if the action ends with the simple name of the plugin interface
		if (lastDotInInterface > 0 && lastDotInAction>0 &&
				pluginInterface.substring(lastDotInInterface).equals(pluginInterfaceAction.substring(lastDotInAction))) {
			if (plugin == null){
				plugin = new TurtlePlugin(getAssets());
			}
			return plugin;
		}
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Toast.makeText(this, "Turtle Plugin gestartet", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy() {
		mNM.cancel(R.string.app_name);
		Toast.makeText(this, "Beende Turtle Plugin", Toast.LENGTH_SHORT).show();
	}
}
