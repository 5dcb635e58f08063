package device;

/** The reader's LEDs: keeps their state and sends it with every change. */
public class StatusLights {
    public static final int RED = 1;
    public static final int GREEN = 2;
    public static final int ALL = RED | GREEN;

    private static int state = 0;

    public static void on(int lights) {
        state |= lights;
        send();
    }

    public static void off(int lights) {
        state &= ~lights;
        send();
    }

    private static void send() {
        // a failure (no reader, no card) leaves the LEDs as they are
        CardReader.getInstance("").call(String.format("FF0040%02X0400000000", state));
    }
}
