/*
 * Stand-in for the chart2d library (net.sourceforge.chart2d), which no registry
 * serves: only the classes and members that rspweb calls; LBChart2D draws them.
 */
package net.sourceforge.chart2d;

/**
 * Stores the axis texts and value range that LBChart2D reads; setLabelsAxisTicksAlignment ignores
 * its argument here, while chart2d applies the alignment.
 */
public class GraphChart2DProperties {
    String[] labelsAxisLabelsTexts = new String[0];
    String labelsAxisTitleText = "";
    boolean numbersAxisTitleExistence = true;
    String numbersAxisTitleText = "";
    boolean customizeGreatestValue;
    float customGreatestValue;
    boolean customizeLeastValue;
    float customLeastValue;

    public void setLabelsAxisLabelsTexts(String[] texts) {
        labelsAxisLabelsTexts = texts;
    }

    public void setLabelsAxisTicksAlignment(int alignment) {
    }

    public void setLabelsAxisTitleText(String text) {
        labelsAxisTitleText = text;
    }

    public void setNumbersAxisTitleExistence(boolean existence) {
        numbersAxisTitleExistence = existence;
    }

    public void setNumbersAxisTitleText(String text) {
        numbersAxisTitleText = text;
    }

    public void setChartDatasetCustomizeGreatestValue(boolean customize) {
        customizeGreatestValue = customize;
    }

    public void setChartDatasetCustomGreatestValue(float value) {
        customGreatestValue = value;
    }

    public void setChartDatasetCustomizeLeastValue(boolean customize) {
        customizeLeastValue = customize;
    }

    public void setChartDatasetCustomLeastValue(float value) {
        customLeastValue = value;
    }
}
