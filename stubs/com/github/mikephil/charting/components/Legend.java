/* Stand-in for MPAndroidChart 2.x (served by JitPack, not Maven Central): keeps what it is given, draws nothing. */
package com.github.mikephil.charting.components;

public class Legend {
    /**
     * Ignores the flag, unlike MPAndroidChart.
     */
    public void setEnabled(boolean enabled) {
    }
}
