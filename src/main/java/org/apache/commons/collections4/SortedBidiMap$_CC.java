/*
 * Two static helpers forward to the given SortedBidiMap's own inverseBidiMap() call and differ
 * only in their declared return type.
 */
package org.apache.commons.collections4;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash = "e694eb0f451250a160502658293f575d5b1df0579ba735ad0f54ee9a7cac42a1")
public final /* synthetic */ class SortedBidiMap$_CC<K, V> {
    public static /* synthetic */ BidiMap $default$inverseBidiMap(SortedBidiMap sortedBidiMap) {
        return sortedBidiMap.inverseBidiMap();
    }

    /**
     * Makes the same call as the helper above but declares the result as OrderedBidiMap, so
     * callers needing that type need no cast.
     */
    public static /* synthetic */ OrderedBidiMap $default$inverseBidiMap_2(SortedBidiMap sortedBidiMap) {
        return sortedBidiMap.inverseBidiMap();
    }
}
