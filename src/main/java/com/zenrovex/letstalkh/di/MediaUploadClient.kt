package com.zenrovex.letstalkh.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Qualificador do cliente OkHttp/Retrofit dedicado a uploads de mídia.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class MediaUploadClient
