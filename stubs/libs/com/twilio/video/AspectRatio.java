// Stand-in for Twilio Video Android (com.twilio.video), which cannot load its native WebRTC on the JVM: no media; rooms connect locally.
package com.twilio.video;

public class AspectRatio {
    public static final AspectRatio ASPECT_RATIO_16_9 = new AspectRatio(16, 9);

    public final int numerator;
    public final int denominator;

    public AspectRatio(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }
}
