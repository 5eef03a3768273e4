package com.zenrovex.letstalkh.ui.screens.settings

// Bound reference to DataMigrationViewModel::generate.
internal class GenerateRef(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.zenrovex.letstalkh.ui.screens.settings.DataMigrationViewModel::class.java, "generate", "generate()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> { override fun invoke(): kotlin.Unit { (receiver as com.zenrovex.letstalkh.ui.screens.settings.DataMigrationViewModel).generate() } }
