// Stand-in for Media3's AudioCapabilitiesReceiver listener (AppBroadcastReceiver kind 1).
package app.intents;

public abstract class IntentListener {
    public Object parseConfig;
    public Object parseTarget;

    public abstract void onParsed(Object parsed);
}
