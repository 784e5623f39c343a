/*
 * Keeps a simple moving mean over the last period inputs. Each newNum adds to a running sum and
 * list, evicts the oldest value past period, and returns sum over count.
 */
package sk.fenlevel.gcviewer.utils;

import java.util.ArrayList;

public class MovingAverage {

    private double sum = 0;
    private final ArrayList<Double> values = new ArrayList<Double>();
    private final int period;

    public MovingAverage(int period) {
        assert period > 0 : "Period must be a positive integer";
        this.period = period;
    }

    public double newNum(double num) {
        sum += num;
        values.add(num);
        if (values.size() > period) {
            sum -= values.remove(0);
        }
        return (!values.isEmpty() ? sum / (double) values.size() : num);
    }
}
