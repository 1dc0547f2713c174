// Stand-in for androidx.preference ListPreferenceDialogFragmentCompat's item-click state (library internal; GenericClickListener default case).
package preference;

public class ListPreferenceDialog {
    public int clickedDialogEntryIndex;
    public int whichButtonClicked;
}
