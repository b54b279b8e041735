package ph.privivex.nce.signup.permission_dialog;

/**
 * One row of the sign-up permissions pop-up: the permission's name and what it is used for.
 */
public class PermissionItem {

    public String title;
    public String subtitle;

    public PermissionItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
