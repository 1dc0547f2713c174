/*
 * Holds one ticket's fields as plain public strings. The title and status getters fall back to the
 * raw name and status when the display fields are unset.
 */
package tickets;

import app.core2.MainApplication;

/**
 * One mobile lift ticket ("Direct-To-Lift") as the ticket service describes it.
 */
public class Ticket {
    /**
     * Built from the app's resource package, so a package x.y gives x.y.ticketsUpdated.
     */
    public static final String UPDATED_ACTION = MainApplication.resourcePackage + ".ticketsUpdated";

    public String name;
    public String resort;
    public String status;
    public String codeText;
    public String codeNumber;
    public String centerText;
    public String title;
    public String statusText;

    public String getTitle() {
        return title != null ? title : name;
    }

    public String getStatusText() {
        return statusText != null ? statusText : status;
    }

    public String getCodeText() {
        return codeText;
    }
}
