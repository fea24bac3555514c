/*
 * Holds a four-part version number (major, minor, bug fix and build) that is built either from a
 * dotted decimal string or from up to four raw bytes, with missing parts left at zero. Instances
 * can only be created through the two static factories and have no setters. Equality and hashing
 * use all four parts.
 */
package dk.alnolin.devicesdk.device;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Revision {

    /**
     * Any part the input does not supply stays at Java's default value of 0.
     */
    private int majorVersion;
    private int minorVersion;
    private int bugFixVersion;
    private int buildNumber;

    public static Revision createFromString(String revisionString) {
        return new Revision(revisionString);
    }

    public static Revision createFromData(byte[] data) {
        return new Revision(data);
    }

    private Revision(String revisionString) {
        parseRevision(revisionString);
    }

    private Revision(byte[] byteArray) {
        // Each byte is read as a signed value, so 0xFF gives -1; bytes after the fourth are
        // ignored, and an empty array gives 0.0.0.0.
        if(byteArray.length >= 1) { majorVersion = byteArray[0]; }
        if(byteArray.length >= 2) { minorVersion = byteArray[1]; }
        if(byteArray.length >= 3) { bugFixVersion = byteArray[2]; }
        if(byteArray.length >= 4) { buildNumber = byteArray[3]; }
    }

    private void parseRevision(String revisionString) {

        // The pattern is anchored, so the whole string must be digits separated by single dots,
        // such as 1.2.3; strings like v1.2 or 1.2. do not match.
        Pattern pattern = Pattern.compile("(^\\d+(\\.\\d+)*$)");
        Matcher match = pattern.matcher(revisionString);

        if(match.find()) {

            String[] components = match.group(1).split("\\.");

            if(components.length >= 1) { majorVersion = Integer.parseInt(components[0]); }
            if(components.length >= 2) { minorVersion = Integer.parseInt(components[1]); }
            if(components.length >= 3) { bugFixVersion = Integer.parseInt(components[2]); }
            if(components.length >= 4) { buildNumber = Integer.parseInt(components[3]); }

        } else {

            majorVersion = 0;
            minorVersion = 0;
            bugFixVersion = 0;
            buildNumber = 0;
        }
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getBugFixVersion() {
        return bugFixVersion;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    @Override
    public String toString() {
        // Always prints all four parts, so a revision parsed from 1.2 prints as 1.2.0.0.
        return String.format("%d.%d.%d.%d", majorVersion, minorVersion, bugFixVersion, buildNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Revision revision = (Revision) o;

        if (bugFixVersion != revision.bugFixVersion) return false;
        if (buildNumber != revision.buildNumber) return false;
        if (majorVersion != revision.majorVersion) return false;
        if (minorVersion != revision.minorVersion) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = majorVersion;
        result = 31 * result + minorVersion;
        result = 31 * result + bugFixVersion;
        result = 31 * result + buildNumber;
        return result;
    }
}
