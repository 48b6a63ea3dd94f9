package evdara.midlet;

import javax.microedition.io.PushRegistry;

import unnamed.SmsSender;

final class SmsPushRegistrar implements Runnable {
	public final void run() {
		String[] entries;
		// Register the SMS push connection only if none is registered yet
		if ((entries = PushRegistry.listConnections(true)) == null || entries.length == 0) {
			try {
				PushRegistry.registerConnection("sms://:" + SmsSender.smsPort, "evdara.midlet.EvdaraMidlet", "*");
			} catch (Exception e) {
			}
		}
	}

	SmsPushRegistrar(AppController controller) {}
}
