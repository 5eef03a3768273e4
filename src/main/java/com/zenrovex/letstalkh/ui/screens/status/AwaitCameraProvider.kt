package com.zenrovex.letstalkh.ui.screens.status

import androidx.camera.lifecycle.ProcessCameraProvider

import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Waits for the camera provider future off the calling thread, as StatusCaptureScreen does
suspend fun awaitCameraProvider(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>): ProcessCameraProvider =
    withContext(Dispatchers.IO) { cameraProviderFuture.get() }
