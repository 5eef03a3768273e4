package com.zenrovex.letstalkh.ui.screens.settings

// Bound reference to DataMigrationViewModel::report.
internal class ReportRef(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, com.zenrovex.letstalkh.ui.screens.settings.DataMigrationViewModel::class.java, "report", "report(Ljava/lang/String;)V", 0), kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> { override fun invoke(message: kotlin.String): kotlin.Unit { (receiver as com.zenrovex.letstalkh.ui.screens.settings.DataMigrationViewModel).report(message) } }
