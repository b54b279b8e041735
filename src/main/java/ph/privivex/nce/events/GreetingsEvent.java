/*
 * Carries a greeting event: the two-argument constructor stores a timestamp and a file and sets
 * type 3, and the no-argument one sets only type 1.
 */
package ph.privivex.nce.events;

import java.io.File;

public class GreetingsEvent {



    public int type;
    public long timestamp;
    public File file;

    public GreetingsEvent(long timestamp, File file)
    {
        this.timestamp = timestamp;
        this.type = 3;
        this.file = file;
        if(this.type != 3)
            throw new IllegalArgumentException("Please pass a Type.RESEND when the third argument is supplied");
    }

    public GreetingsEvent()
    {
        this.type = 1;
    }
}
