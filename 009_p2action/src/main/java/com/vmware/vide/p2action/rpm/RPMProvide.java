/*
 * Identifies a package by name, version and release. fullName joins them as name-version-release,
 * for example foo-1.2-3, and equality and a precomputed hash cover the three parts, which lets it
 * serve as a HashMap key.
 */
package com.vmware.vide.p2action.rpm;

public class RPMProvide {
    final String name;
    final String version;
    final String release;

    // compared(equals) like 'rpm -q NAME-VERSION-RELEASE'
    final String fullName;
    
    private final int hash; // for Map performance improvement

    RPMProvide(String name, String version, String release) {
        this.name = name;
        this.version = version;
        this.release = release;
        this.fullName = 
                new StringBuilder(name).append('-')
                                       .append(version).append('-')
                                       .append(release).toString();
        this.hash = calcHash();
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj instanceof RPMProvide) == false) {
            return false;
        }

        final RPMProvide other = (RPMProvide) obj;

        if (name.equals(other.name)
                && version.equals(other.version)
                && release.equals(other.release)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    private int calcHash()
    {
        int value = calcHash(name.hashCode(), version.hashCode());
        return calcHash(value, release.hashCode());
    }

    /**
     * Multiplies the running value by 37, since the shifts add 32, 4 and 1 times base, then adds v
     * and wraps on overflow; hashes 1, 2 and 3 give 37*1+2=39, then 39*37+3=1446.
     */
    private int calcHash(int base, int v) {
        return (base << 5) + (base << 2) + base + v;
    }
}
