// Stand-in for the measurement SDK's campaign thread runnable (merged class, kind 3).
package app.analytics;

public final class CampaignTask implements Runnable {
    public final Campaign campaign;
    public final int kind;

    public CampaignTask(Campaign campaign, int kind) {
        this.campaign = campaign;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
