package ph.privivex.nce.more.settings;

/**
 * Told by NceAppSettings when settings change.
 */
public interface ISettingsChangeListener {

    void onPrivacySettingsChanged();

    void onInfoSettingsChanged(boolean changed);

    void onGeneralSettingsChanged();
}
