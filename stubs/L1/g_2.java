// Stand-in for androidx.preference ListPreferenceDialogFragmentCompat's item-click state (library internal; GenericClickListener default case).
package L1;

public class g_2 {
    public int i;
    public int h;
}
