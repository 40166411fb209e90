/*
 * Stand-in for the chart2d library (net.sourceforge.chart2d), which no registry
 * serves: only the classes and members that rspweb calls; LBChart2D draws them.
 */
package net.sourceforge.chart2d;

public class GraphProperties {
    boolean graphBarsExistence = true;
    boolean graphLinesExistence = false;
    int graphLinesThicknessModel = 1;

    public void setGraphBarsExistence(boolean existence) {
        graphBarsExistence = existence;
    }

    public void setGraphLinesExistence(boolean existence) {
        graphLinesExistence = existence;
    }

    public void setGraphAllowComponentAlignment(boolean allow) {
    }

    public void setGraphLinesThicknessModel(int thickness) {
        graphLinesThicknessModel = thickness;
    }

    public void setGraphLinesWithinCategoryOverlapRatio(float ratio) {
    }
}
