/*
 * Collects a device's firmware, hardware and software revisions and its manufacturer name as they
 * arrive. Revisions are given as strings and stored parsed through Revision.createFromString.
 * isComplete reports when the required subset is present. Equality and hashing cover all four
 * values null-safely.
 */
package dk.alnolin.devicesdk.device;

public class DeviceInfo {
    /**
     * Every field starts null and stays null until its setter runs, so readers must expect null.
     */
    private Revision firmwareRevision = null;
    private Revision hardwareRevision = null;
    private Revision softwareRevision = null;
    private String manufacturerName = null;

    //region Get values

    public Revision getFirmwareRevision() {
        return firmwareRevision;
    }

    public Revision getHardwareRevision() {
        return hardwareRevision;
    }

    public Revision getSoftwareRevision() {
        return softwareRevision;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    //endregion

    //region Set values

    public void setFirmwareRevisionString(String firmwareRevision) {
        // Overwrites any earlier value; the stored object is whatever createFromString returns for
        // the given string.
        this.firmwareRevision = Revision.createFromString(firmwareRevision);
    }

    public void setHardwareRevisionString(String hardwareRevision) {
        this.hardwareRevision = Revision.createFromString(hardwareRevision);
    }

    public void setSoftwareRevisionString(String softwareRevision) {
        this.softwareRevision = Revision.createFromString(softwareRevision);
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    //endregion

    //region General methods

    public boolean isComplete() {
        // The hardware revision is not required: with firmware, software and manufacturer set this
        // is true even if hardware is null, and with only firmware and software set it is false.
        return firmwareRevision != null && softwareRevision != null && manufacturerName != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfo that = (DeviceInfo) o;

        // Each field is compared null-safely, so two fresh instances with all fields null are
        // equal.
        if (firmwareRevision != null ? !firmwareRevision.equals(that.firmwareRevision) : that.firmwareRevision != null)
            return false;
        if (hardwareRevision != null ? !hardwareRevision.equals(that.hardwareRevision) : that.hardwareRevision != null)
            return false;
        if (manufacturerName != null ? !manufacturerName.equals(that.manufacturerName) : that.manufacturerName != null)
            return false;
        if (softwareRevision != null ? !softwareRevision.equals(that.softwareRevision) : that.softwareRevision != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances hash equally.
        int result = firmwareRevision != null ? firmwareRevision.hashCode() : 0;
        result = 31 * result + (hardwareRevision != null ? hardwareRevision.hashCode() : 0);
        result = 31 * result + (softwareRevision != null ? softwareRevision.hashCode() : 0);
        result = 31 * result + (manufacturerName != null ? manufacturerName.hashCode() : 0);
        return result;
    }

    //endregion
}
