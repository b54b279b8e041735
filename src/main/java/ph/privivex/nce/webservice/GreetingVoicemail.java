package ph.privivex.nce.webservice;

/**
 * The greeting and voicemail settings the server holds: greeting on/off ("1"/"0"), voicemail
 * on/off, the name of the applied greeting and when the greetings were last updated (ms).
 */
public class GreetingVoicemail {

    private String greeting;
    private String voicemail;
    private String activeName;
    private String updated;
    /** The server id of the applied greeting. */
    public String greetingId;
    /** The applied greeting is the one the server plays. */
    public boolean isActive;

    public GreetingVoicemail() {
    }

    public final String getGreeting() {
        return greeting;
    }

    public final void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public final String getVoicemail() {
        return voicemail;
    }

    public final void setVoicemail(String voicemail) {
        this.voicemail = voicemail;
    }

    public final String getActiveName() {
        return activeName;
    }

    public final void setActiveName(String activeName) {
        this.activeName = activeName;
    }

    public final String getUpdated() {
        return updated;
    }

    public final void setUpdated(String updated) {
        this.updated = updated;
    }
}
