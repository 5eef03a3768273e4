/*
 * Supplies app-wide singletons for calls: a shared coroutine scope, the call state manager and the
 * voice call manager. The voice call manager provider also builds a CallPhotoCoordinator. That
 * coordinator is handed the same state manager and scope, plus functions that resolve caller
 * photos and refresh the call notification.
 */
package com.zenrovex.letstalkh.di

import android.content.Context
import com.zenrovex.letstalkh.call.CallNotificationService
import com.zenrovex.letstalkh.call.CallPhotoCoordinator
import com.zenrovex.letstalkh.call.CallStateManager
import com.zenrovex.letstalkh.call.CallHistoryRepository
import com.zenrovex.letstalkh.call.CallerPhotoRepository
import com.zenrovex.letstalkh.call.VoiceCallManager
import com.zenrovex.letstalkh.data.network.IdentityRepairCoordinator
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Hilt module for app-level dependencies.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Application-scoped coroutine scope.
     */
    @Provides
    @Singleton
    fun provideApplicationScope(): CoroutineScope {
        // SupervisorJob keeps one failing child coroutine from cancelling the scope and the other
        // jobs launched in it, and Dispatchers.Default runs that work off the main thread.
        return CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    @Provides
    @Singleton
    fun provideCallStateManager(history: CallHistoryRepository): CallStateManager {
        // A single CallStateManager backed by the call history repository; the voice call manager
        // and the photo coordinator below receive this same instance.
        return CallStateManager(history)
    }

    @Provides
    @Singleton
    fun provideVoiceCallManager(
        @ApplicationContext context: Context,
        callStateManager: CallStateManager,
        scope: CoroutineScope,
        api: LetsTalkhApi,
        identityRepair: IdentityRepairCoordinator,
        photos: CallerPhotoRepository
    ): VoiceCallManager {
        val callManager = VoiceCallManager(
            context = context,
            callStateManager = callStateManager,
            scope = scope,
            api = api,
            identityRepair = identityRepair
        )
        // The coordinator gets photos::resolve and photos::notificationIcon as function
        // references. Its notify lambda reads callStateManager.currentCall.value each time the
        // lambda runs, not once when the coordinator is built.
        CallPhotoCoordinator(
            state = callStateManager,
            scope = scope,
            resolve = photos::resolve,
            icon = photos::notificationIcon,
            notify = { call, bitmap ->
                CallNotificationService.refreshCallerPhoto(
                    context = context,
                    activeCall = call,
                    callerIcon = bitmap,
                    currentCall = { callStateManager.currentCall.value }
                )
            }
        )
        return callManager
    }

}
