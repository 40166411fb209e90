/*
 * Stand-in for the chart2d library (net.sourceforge.chart2d), which no registry
 * serves: only the classes and members that rspweb calls; LBChart2D draws them.
 */
package net.sourceforge.chart2d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * A labels-bottom chart: draws each dataset's values, category after category,
 * as lines or bars, with the title, the axis labels and the axis titles.
 */
public class LBChart2D {
    private Object2DProperties object2DProperties = new Object2DProperties();
    private Chart2DProperties chart2DProperties = new Chart2DProperties();
    private GraphChart2DProperties graphChart2DProperties = new GraphChart2DProperties();
    private LegendProperties legendProperties = new LegendProperties();
    private List graphProperties = new ArrayList();
    private List datasets = new ArrayList();
    private Dimension size = new Dimension(490, 180);

    public void setObject2DProperties(Object2DProperties props) {
        object2DProperties = props;
    }

    public void setChart2DProperties(Chart2DProperties props) {
        chart2DProperties = props;
    }

    public void setGraphChart2DProperties(GraphChart2DProperties props) {
        graphChart2DProperties = props;
    }

    /**
     * The legend properties are stored, but getImage never draws a legend, whereas chart2d draws
     * one when legendExistence is true.
     */
    public void setLegendProperties(LegendProperties props) {
        legendProperties = props;
    }

    public void addGraphProperties(GraphProperties props) {
        graphProperties.add(props);
    }

    /**
     * The argument is ignored: datasets are coloured from the fixed three-colour list in getImage,
     * while chart2d takes dataset colours from these properties.
     */
    public void addMultiColorsProperties(MultiColorsProperties props) {
    }

    public void addDataset(Dataset dataset) {
        datasets.add(dataset);
    }

    public void removeDataset(Dataset dataset) {
        datasets.remove(dataset);
    }

    public void setSize(Dimension size) {
        this.size = size;
    }

    public void setPreferredSize(Dimension size) {
        this.size = size;
    }

    /**
     * True when there is something to draw: a dataset with values and its
     * graph properties.
     */
    public boolean validate(boolean debug) {
        boolean valid = !datasets.isEmpty() && datasets.size() <= graphProperties.size();
        for (int d = 0; valid && d < datasets.size(); d++)
            valid = ((Dataset)datasets.get(d)).numItems() > 0;
        if (!valid && debug)
            System.err.println("LBChart2D: no dataset, no values or no graph properties");
        return valid;
    }

    private String format(float value) {
        int decimals = Math.max(0, -chart2DProperties.chartDataLabelsPrecision);
        return String.format("%." + decimals + "f", new Object[] {new Float(value)});
    }

    public BufferedImage getImage() {
        int width = size.width, height = size.height;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        FontMetrics fm = g.getFontMetrics();
        int lineHeight = fm.getHeight();

        String title = object2DProperties.objectTitleText;
        g.drawString(title, (width - fm.stringWidth(title)) / 2, fm.getAscent() + 2);

        float greatest = 0, least = 0;
        boolean first = true;
        for (int d = 0; d < datasets.size(); d++) {
            Dataset ds = (Dataset)datasets.get(d);
            if (ds.numItems() == 0)
                continue;
            greatest = first ? ds.getGreatest() : Math.max(greatest, ds.getGreatest());
            least = first ? ds.getLeast() : Math.min(least, ds.getLeast());
            first = false;
        }
        least = Math.min(least, 0);
        if (graphChart2DProperties.customizeGreatestValue)
            greatest = graphChart2DProperties.customGreatestValue;
        if (graphChart2DProperties.customizeLeastValue)
            least = graphChart2DProperties.customLeastValue;
        if (greatest <= least)
            greatest = least + 1;

        int left = Math.max(fm.stringWidth(format(greatest)), fm.stringWidth(format(least))) + 8;
        if (graphChart2DProperties.numbersAxisTitleExistence)
            left += lineHeight;
        int top = lineHeight + 8, right = width - 10;
        int bottom = height - 2 * lineHeight - 6;
        int plotHeight = bottom - top, plotWidth = right - left;

        // numbers axis: least, middle and greatest value
        for (int t = 0; t <= 2; t++) {
            float v = least + (greatest - least) * t / 2;
            int y = bottom - plotHeight * t / 2;
            String s = format(v);
            g.setColor(Color.LIGHT_GRAY);
            g.drawLine(left, y, right, y);
            g.setColor(Color.BLACK);
            g.drawString(s, left - 4 - fm.stringWidth(s), y + fm.getAscent() / 2);
        }
        if (graphChart2DProperties.numbersAxisTitleExistence) {
            AffineTransform old = g.getTransform();
            String s = graphChart2DProperties.numbersAxisTitleText;
            g.rotate(-Math.PI / 2);
            g.drawString(s, -(top + bottom + fm.stringWidth(s)) / 2, fm.getAscent());
            g.setTransform(old);
        }
        g.drawLine(left, top, left, bottom);
        g.drawLine(left, bottom, right, bottom);

        // labels axis: one label per category, thinned where they would overlap
        String[] labels = graphChart2DProperties.labelsAxisLabelsTexts;
        if (labels.length > 0) {
            int widest = 1;
            for (int l = 0; l < labels.length; l++)
                widest = Math.max(widest, fm.stringWidth(labels[l]) + 6);
            int step = Math.max(1, (int)Math.ceil((double)widest * labels.length / plotWidth));
            for (int l = 0; l < labels.length; l += step) {
                int x = left + (int)((l + 0.5) * plotWidth / labels.length);
                g.drawLine(x, bottom, x, bottom + 3);
                g.drawString(labels[l], x - fm.stringWidth(labels[l]) / 2, bottom + fm.getAscent() + 4);
            }
        }
        String axisTitle = graphChart2DProperties.labelsAxisTitleText;
        g.drawString(axisTitle, left + (plotWidth - fm.stringWidth(axisTitle)) / 2, height - 4);

        Color[] colors = {new Color(0, 80, 200), new Color(200, 40, 40), new Color(0, 150, 60)};
        for (int d = 0; d < datasets.size(); d++) {
            Dataset ds = (Dataset)datasets.get(d);
            GraphProperties gp = d < graphProperties.size()
                ? (GraphProperties)graphProperties.get(d) : new GraphProperties();
            for (int s = 0; s < ds.numSets(); s++) {
                g.setColor(colors[(d + s) % colors.length]);
                g.setStroke(new BasicStroke(gp.graphLinesThicknessModel));
                int count = ds.numCategories() * ds.numItems();
                // a long series is thinned to at most one value per pixel
                int points = Math.min(count, plotWidth);
                int lastX = -1, lastY = -1;
                for (int p = 0; p < points; p++) {
                    int index = (int)((long)p * count / points);
                    float v = ds.get(s, index / ds.numItems(), index % ds.numItems());
                    v = Math.max(least, Math.min(greatest, v));
                    int x = left + (int)((p + 0.5) * plotWidth / points);
                    int y = bottom - (int)((v - least) * plotHeight / (greatest - least));
                    if (gp.graphBarsExistence) {
                        int w = Math.max(1, plotWidth / points - 1);
                        g.fillRect(x - w / 2, y, w, bottom - y);
                    }
                    if (gp.graphLinesExistence && lastX >= 0)
                        g.drawLine(lastX, lastY, x, y);
                    lastX = x;
                    lastY = y;
                }
            }
        }
        g.dispose();
        return image;
    }
}
