// Stand-in for the measurement SDK's app metadata parcel (zzo-like).
package app.analytics;

public class ClientInfo {
}
