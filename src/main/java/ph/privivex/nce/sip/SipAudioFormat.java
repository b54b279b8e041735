package ph.privivex.nce.sip;

/**
 * One RTP audio format offered in SDP: payload type, encoding name and clock rate.
 */
public class SipAudioFormat {
    private final int payloadType;
    private final String name;
    private final int clockRate;

    public SipAudioFormat(int payloadType, String name, int clockRate) {
        this.payloadType = payloadType;
        this.name = name;
        this.clockRate = clockRate;
    }

    public final int getPayloadType() {
        return payloadType;
    }

    public final String getName() {
        return name;
    }

    public final int getClockRate() {
        return clockRate;
    }

    /** The SDP rtpmap value, e.g. "speex/16000". */
    public final String getRtpMap() {
        return name + "/" + clockRate;
    }
}
