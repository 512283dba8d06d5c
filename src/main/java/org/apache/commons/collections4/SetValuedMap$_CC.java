/*
 * Static helpers that take a SetValuedMap as their first argument and forward get or remove to
 * that map's own methods.
 */
package org.apache.commons.collections4;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.util.Collection;

@SynthesizedClassV2(kind = 8, versionHash = "e694eb0f451250a160502658293f575d5b1df0579ba735ad0f54ee9a7cac42a1")
public final /* synthetic */ class SetValuedMap$_CC<K, V> {
    public static /* synthetic */ Collection $default$get(SetValuedMap setValuedMap, Object obj) {
        return setValuedMap.get(obj);
    }

    public static /* synthetic */ Collection $default$remove(SetValuedMap setValuedMap, Object obj) {
        // The key is passed on unchanged, so a null or absent key gets whatever the map's own
        // remove does with it.
        return setValuedMap.remove(obj);
    }
}
