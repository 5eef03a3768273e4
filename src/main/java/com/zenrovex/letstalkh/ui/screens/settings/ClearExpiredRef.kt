package com.zenrovex.letstalkh.ui.screens.settings

// Bound reference to DataMigrationViewModel::clearExpired.
internal class ClearExpiredRef(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.zenrovex.letstalkh.ui.screens.settings.DataMigrationViewModel::class.java, "clearExpired", "clearExpired()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> { override fun invoke(): kotlin.Unit { (receiver as com.zenrovex.letstalkh.ui.screens.settings.DataMigrationViewModel).clearExpired() } }
