package com.zenrovex.letstalkh.ui.screens.status

import androidx.camera.lifecycle.ProcessCameraProvider

import com.google.common.util.concurrent.ListenableFuture

// Blocks the calling thread until the camera provider future completes
suspend fun awaitCameraProvider(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>): ProcessCameraProvider =
    cameraProviderFuture.get()
