/*
 * Orders search names by their extension text, placing names without an extension first and
 * sorting the rest with String.compareTo; a single shared instance is provided.
 */
package com.galrodor.map.geomap.feature.ebmd;

import java.util.Comparator;

class EBMDNativeNameExtComparator implements Comparator<EBMDNativeName>
{
    static final EBMDNativeNameExtComparator INSTANCE = new EBMDNativeNameExtComparator();

    public int compare(EBMDNativeName n1, EBMDNativeName n2) {
        String ext1 = n1.getNameExtension();
        String ext2 = n2.getNameExtension();
        return ext1 == null ? ext2 == null ? 0 : -1 :
                              ext2 == null ? 1 : ext1.compareTo(ext2);
    }
}
