/*
 * Stand-in for the chart2d library (net.sourceforge.chart2d), which no registry
 * serves: only the classes and members that rspweb calls; LBChart2D draws them.
 */
package net.sourceforge.chart2d;

public class LegendProperties {
    boolean legendExistence = true;

    public void setLegendExistence(boolean existence) {
        legendExistence = existence;
    }
}
