package ph.privivex.nce.softwareupdate;

import ph.privivex.nce.VoopeeAboutActivity;

/**
 * The software update prompt the service and the update alarm open. It is the about screen,
 * which shows the installed and the latest version and, when they differ, the update button.
 */
public class SoftwareUpdateDialog extends VoopeeAboutActivity {
}
