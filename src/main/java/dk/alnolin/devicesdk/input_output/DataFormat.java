/*
 * Holds a description of one input mode: its name, mode number, unit, and data set size and count.
 * It is created only through the static factory. Two formats are equal when their mode and unit
 * match, whatever their name or data set fields.
 */
package dk.alnolin.devicesdk.input_output;

public class DataFormat {

    String modeName;
    int mode;
    InputFormat.InputFormatUnit unit;
    int dataSetSize;
    int dataSetCount;

    public static DataFormat create(String modeName, int mode, InputFormat.InputFormatUnit unit, int dataSetSize, int dataSetCount) {
        return new DataFormat(modeName, mode, unit, dataSetSize, dataSetCount);
    }

    private DataFormat(String modeName, int mode, InputFormat.InputFormatUnit unit, int dataSetSize, int dataSetCount) {

        this.modeName = modeName;
        this.mode = mode;
        this.unit = unit;
        this.dataSetSize = dataSetSize;
        this.dataSetCount = dataSetCount;
    }

    public String getModeName() { return modeName; }

    public int getMode() { return mode; }

    public InputFormat.InputFormatUnit getUnit() { return unit; }

    public int getDataSetSize() { return dataSetSize; }

    public int getDataSetCount() { return dataSetCount; }

    @Override
    public String toString() {
        // The output leaves out the mode number and calls unit.name(), so it needs a non-null
        // unit.
        return "DataFormat{" +
                "modeName='" + modeName + '\'' +
                ", unit='" + unit.name() + '\'' +
                ", dataSetSize=" + dataSetSize +
                ", dataSetCount=" + dataSetCount +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataFormat that = (DataFormat) o;

        // Only mode and unit decide equality, matching hashCode, so formats that differ only in
        // name or data set size count as equal.
        if (mode != that.mode) return false;
        return unit == that.unit;

    }

    @Override
    public int hashCode() {
        int result = mode;
        // A null unit hashes as 0, so hashCode does not fail where toString would.
        result = 31 * result + (unit != null ? unit.hashCode() : 0);
        return result;
    }
}
