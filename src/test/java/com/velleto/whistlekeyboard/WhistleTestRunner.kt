package com.velleto.whistlekeyboard

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * libwhistle.so binds to one class loader per JVM, and Robolectric makes one per sandbox: the two
 * classes that load it stay with the app class loader, shared by every sandbox.
 */
class WhistleTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("com.velleto.whistlekeyboard.engine.NativeNeedle")
            .doNotAcquireClass("com.velleto.whistlekeyboard.engine.NativeTranslate")
            .build()
}
