// Stand-in for the R8 marker annotation com.android.tools.r8.annotations.SynthesizedClassV2, not served
// here (it is not in the r8 jar): the desugared collections4 $-CC classes carry it. It marks nothing at run time.
package com.android.tools.r8.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SynthesizedClassV2 {
    int kind();
    String versionHash();
}
