package ads;

import android.content.Context;

/** The size of the device's screen that ads are fitted to: its width in dp. */
public class DeviceSize {
    public final int width;

    private DeviceSize(int width) {
        this.width = width;
    }

    public static DeviceSize forWidth(Context context, int width) {
        return new DeviceSize(width);
    }
}
