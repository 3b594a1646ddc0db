package com.garvatix.chart.objects;

/**
 * A point of a chart object in chart coordinates: bar index and price value. A point made with
 * the no-argument constructor is empty until a coordinate is set.
 */
public class ObjectPoint {

    private int index;
    private float value;
    private boolean empty;

    public ObjectPoint() {
        empty = true;
    }

    public ObjectPoint(int index, float value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
        empty = false;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        empty = false;
    }

    public boolean isEmpty() {
        return empty;
    }
}
