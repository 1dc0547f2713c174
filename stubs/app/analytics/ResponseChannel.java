// Stand-in for the library-internal owner type of SwitchTask's merged constructor (kind 6); nothing calls it.
package app.analytics;

public class ResponseChannel {
}
