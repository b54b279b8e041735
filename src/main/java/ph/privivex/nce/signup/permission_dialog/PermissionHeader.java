package ph.privivex.nce.signup.permission_dialog;

/**
 * A permission group of the permissions dialog (TELEPHONE, CONTACTS, STORAGE) and whether it is
 * granted. The title is also the key of the group's rows.
 */
public class PermissionHeader {

    public String title;
    public boolean granted;

    public PermissionHeader(String title, boolean granted) {
        this.title = title;
        this.granted = granted;
    }
}
