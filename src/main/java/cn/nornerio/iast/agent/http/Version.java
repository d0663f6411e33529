/*
 * Wraps a dotted numeric version string and orders versions part by part, with equals and hashCode
 * agreeing with that order.
 */
package cn.nornerio.iast.agent.http;

public final class Version implements Comparable {

    public String value;

    public Version(String version) {
        // The length limit applies before quotes are stripped, so "\"1.2.3\"" (7 characters) is
        // accepted and stored as 1.2.3.
        if (version == null || version.length() > 10)
            throw new IllegalArgumentException("Version return value does not match the specification");
        this.value = version.replace("\"", "");
    }

    /**
     * Parts are compared as integers and a missing part counts as 0, so "1.10" ranks above "1.9"
     * and "1.2" equals "1.2.0". A part that is not a number throws NumberFormatException, and a
     * null argument ranks below this version.
     */
    public final int compareVersion(Version that) {
        if (that == null)
            return 1;
        String[] thisParts = this.value.split("\\.");
        String[] thatParts = that.value.split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
        	
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            
            int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
            if (thisPart < thatPart)
                return -1;
            if (thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    public final boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;
        if (getClass() != object.getClass())
            return false;
        return this.compareVersion((Version) object) == 0;
    }

    public final int hashCode() {
        // equal versions may differ in leading zeros and trailing ".0" parts, which add nothing here
        String[] parts = this.value.split("\\.");
        int hash = 0;
        // Example: "1.2.0" gives 0, then 0*31+2 = 2, then 2*31+1 = 63, the same as "1.2".
        for (int i = parts.length - 1; i >= 0; i--)
            hash = hash * 31 + Integer.parseInt(parts[i]);
        return hash;
    }

    public final String toString() {
        return this.value;
    }

    /**
     * Casts directly, so comparing with a non-Version throws ClassCastException.
     */
    public final int compareTo(Object o) {
        return this.compareVersion((Version) o);
    }

}
