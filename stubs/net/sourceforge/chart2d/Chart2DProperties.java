/*
 * Stand-in for the chart2d library (net.sourceforge.chart2d), which no registry
 * serves: only the classes and members that rspweb calls; LBChart2D draws them.
 */
package net.sourceforge.chart2d;

public class Chart2DProperties {
    /** 0 whole numbers, -1 one decimal, -2 two decimals. */
    int chartDataLabelsPrecision = 0;

    public void setChartDataLabelsPrecision(int precision) {
        chartDataLabelsPrecision = precision;
    }
}
