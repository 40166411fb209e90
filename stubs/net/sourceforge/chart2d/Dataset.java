/*
 * Stand-in for the chart2d library (net.sourceforge.chart2d), which no registry
 * serves: only the classes and members that rspweb calls; LBChart2D draws them.
 */
package net.sourceforge.chart2d;

/**
 * Values by set, category (one x-axis label) and item within the category.
 */
public class Dataset {
    private float[][][] data;

    public Dataset(int sets, int categories, int items) {
        data = new float[sets][categories][items];
    }

    public void set(int set, int category, int item, float value) {
        data[set][category][item] = value;
    }

    public float get(int set, int category, int item) {
        return data[set][category][item];
    }

    int numSets() {
        return data.length;
    }

    int numCategories() {
        return data.length == 0 ? 0 : data[0].length;
    }

    int numItems() {
        return numCategories() == 0 ? 0 : data[0][0].length;
    }

    public float getGreatest() {
        float greatest = -Float.MAX_VALUE;
        for (int s = 0; s < numSets(); s++)
            for (int c = 0; c < numCategories(); c++)
                for (int i = 0; i < numItems(); i++)
                    greatest = Math.max(greatest, data[s][c][i]);
        return greatest;
    }

    public float getLeast() {
        float least = Float.MAX_VALUE;
        for (int s = 0; s < numSets(); s++)
            for (int c = 0; c < numCategories(); c++)
                for (int i = 0; i < numItems(); i++)
                    least = Math.min(least, data[s][c][i]);
        return least;
    }

    /**
     * The average over the given indices; a negative index stands for all of
     * that dimension.
     */
    public float getAverage(int set, int category, int item) {
        float sum = 0;
        int count = 0;
        for (int s = 0; s < numSets(); s++)
            for (int c = 0; c < numCategories(); c++)
                for (int i = 0; i < numItems(); i++)
                    if ((set < 0 || s == set) && (category < 0 || c == category)
                            && (item < 0 || i == item)) {
                        sum += data[s][c][i];
                        count++;
                    }
        return count == 0 ? 0 : sum / count;
    }
}
