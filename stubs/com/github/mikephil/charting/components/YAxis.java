/* Stand-in for MPAndroidChart 2.x (served by JitPack, not Maven Central): keeps what it is given, draws nothing. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis {
    public enum AxisDependency { LEFT, RIGHT }

    /**
     * Ignored here; MPAndroidChart stores these.
     */
    public void setValueFormatter(YAxisValueFormatter formatter) {
    }

    public void setGranularity(float granularity) {
    }

    public void setGranularityEnabled(boolean enabled) {
    }

    public void setEnabled(boolean enabled) {
    }
}
