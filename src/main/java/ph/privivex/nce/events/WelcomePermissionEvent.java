package ph.privivex.nce.events;

/**
 * Posted by the sign-up screen with the result of a permission request: a code (the permission's
 * place in the welcome list, -1 when refused, 99 to close the list) and the permission's name.
 */
public class WelcomePermissionEvent {

    public int code;
    public String name;

    public WelcomePermissionEvent(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
