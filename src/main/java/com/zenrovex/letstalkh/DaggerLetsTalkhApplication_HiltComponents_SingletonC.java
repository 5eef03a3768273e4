/*
 * Wires the application's object graph with Dagger and Hilt as a chain of nested components:
 * singleton, activity-retained, activity, fragment, view, view-with-fragment, view model and
 * service. Each component has a small builder that collects its one required Android object and
 * passes its parent components down. SingletonCImpl holds the application-wide providers, most of
 * them wrapped in DoubleCheck so each dependency is created once and then shared. Narrower
 * components reach back into SingletonCImpl for every binding they inject. Provider fields must be
 * assigned in dependency order, because each factory captures the provider fields it is given; the
 * chat repository's cycles with the group and status repositories are closed through a
 * DelegateFactory. The application, activities, services and receivers get their fields set
 * through member injectors, while view models come from provider maps keyed by class name.
 */
package com.zenrovex.letstalkh;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import coil.ImageLoader;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.zenrovex.letstalkh.call.CallActionReceiver;
import com.zenrovex.letstalkh.call.CallActionReceiver_MembersInjector;
import com.zenrovex.letstalkh.call.CallAnswerActivity;
import com.zenrovex.letstalkh.call.CallAnswerActivity_MembersInjector;
import com.zenrovex.letstalkh.call.CallHistoryRepository;
import com.zenrovex.letstalkh.call.CallHistoryRepository_Factory;
import com.zenrovex.letstalkh.call.CallNotificationService;
import com.zenrovex.letstalkh.call.CallNotificationService_MembersInjector;
import com.zenrovex.letstalkh.call.CallStateManager;
import com.zenrovex.letstalkh.call.CallUiController;
import com.zenrovex.letstalkh.call.CallUiController_Factory;
import com.zenrovex.letstalkh.call.CallerPhotoRepository;
import com.zenrovex.letstalkh.call.CallerPhotoRepository_Factory;
import com.zenrovex.letstalkh.call.GroupCallManager;
import com.zenrovex.letstalkh.call.GroupCallManager_Factory;
import com.zenrovex.letstalkh.call.ScreenShareService;
import com.zenrovex.letstalkh.call.ScreenShareService_MembersInjector;
import com.zenrovex.letstalkh.call.VoiceCallManager;
import com.zenrovex.letstalkh.crypto.group.GroupKeyRotationManager;
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistribution;
import com.zenrovex.letstalkh.crypto.group.SenderKeyProtocol;
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator;
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader;
import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet;
import com.zenrovex.letstalkh.crypto.x3dh.X3DHKeyAgreement;
import com.zenrovex.letstalkh.data.ChatBackupRepository;
import com.zenrovex.letstalkh.data.ChatBackupRepository_Factory;
import com.zenrovex.letstalkh.data.LetsTalkhDatabase;
import com.zenrovex.letstalkh.data.LocalMigrationTransfer;
import com.zenrovex.letstalkh.data.LocalMigrationTransfer_Factory;
import com.zenrovex.letstalkh.data.MessageDao;
import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.contacts.ContactRequestDao;
import com.zenrovex.letstalkh.data.db.entities.CallDao;
import com.zenrovex.letstalkh.data.group.GroupDao;
import com.zenrovex.letstalkh.data.group.GroupSettingsDao;
import com.zenrovex.letstalkh.data.network.AuthInterceptor;
import com.zenrovex.letstalkh.data.network.AuthInterceptor_Factory;
import com.zenrovex.letstalkh.data.network.IdentityProofClient;
import com.zenrovex.letstalkh.data.network.IdentityProofClient_Factory;
import com.zenrovex.letstalkh.data.network.IdentityRepairCoordinator;
import com.zenrovex.letstalkh.data.network.IdentityRepairCoordinator_Factory;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.data.repository.BroadcastRepository;
import com.zenrovex.letstalkh.data.repository.BroadcastRepository_Factory;
import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.data.repository.ChatRepository_Factory;
import com.zenrovex.letstalkh.data.repository.GroupRepository;
import com.zenrovex.letstalkh.data.repository.GroupRepository_Factory;
import com.zenrovex.letstalkh.data.repository.ProfileRepository;
import com.zenrovex.letstalkh.data.repository.ProfileRepository_Factory;
import com.zenrovex.letstalkh.data.status.StatusDao;
import com.zenrovex.letstalkh.data.status.StatusRepository;
import com.zenrovex.letstalkh.data.status.StatusRepository_Factory;
import com.zenrovex.letstalkh.di.AppModule_ProvideApplicationScopeFactory;
import com.zenrovex.letstalkh.di.AppModule_ProvideCallStateManagerFactory;
import com.zenrovex.letstalkh.di.AppModule_ProvideVoiceCallManagerFactory;
import com.zenrovex.letstalkh.di.CoilModule_ProvideImageLoaderFactory;
import com.zenrovex.letstalkh.di.CryptoModule_ProvideDoubleRatchetFactory;
import com.zenrovex.letstalkh.di.CryptoModule_ProvideGroupKeyRotationManagerFactory;
import com.zenrovex.letstalkh.di.CryptoModule_ProvideKeyStoreManagerFactory;
import com.zenrovex.letstalkh.di.CryptoModule_ProvideLazySodiumFactory;
import com.zenrovex.letstalkh.di.CryptoModule_ProvidePinKeyDerivationFactory;
import com.zenrovex.letstalkh.di.CryptoModule_ProvidePreKeyGeneratorFactory;
import com.zenrovex.letstalkh.di.CryptoModule_ProvidePreKeyUploaderFactory;
import com.zenrovex.letstalkh.di.CryptoModule_ProvideSecurePreferencesFactory;
import com.zenrovex.letstalkh.di.CryptoModule_ProvideSenderKeyDistributionFactory;
import com.zenrovex.letstalkh.di.CryptoModule_ProvideSenderKeyProtocolFactory;
import com.zenrovex.letstalkh.di.CryptoModule_ProvideX3DHKeyAgreementFactory;
import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.di.DatabaseModule_ProvideCallDaoFactory;
import com.zenrovex.letstalkh.di.DatabaseModule_ProvideContactDaoFactory;
import com.zenrovex.letstalkh.di.DatabaseModule_ProvideContactRequestDaoFactory;
import com.zenrovex.letstalkh.di.DatabaseModule_ProvideDatabaseHolderFactory;
import com.zenrovex.letstalkh.di.DatabaseModule_ProvideGroupDaoFactory;
import com.zenrovex.letstalkh.di.DatabaseModule_ProvideGroupSettingsDaoFactory;
import com.zenrovex.letstalkh.di.DatabaseModule_ProvideMessageDaoFactory;
import com.zenrovex.letstalkh.di.DatabaseModule_ProvideOpenDatabaseFactory;
import com.zenrovex.letstalkh.di.DatabaseModule_ProvideStatusDaoFactory;
import com.zenrovex.letstalkh.di.NetworkModule_ProvideLetsTalkhApiFactory;
import com.zenrovex.letstalkh.di.NetworkModule_ProvideMediaLetsTalkhApiFactory;
import com.zenrovex.letstalkh.di.NetworkModule_ProvideMediaOkHttpClientFactory;
import com.zenrovex.letstalkh.di.NetworkModule_ProvideMediaRetrofitFactory;
import com.zenrovex.letstalkh.di.NetworkModule_ProvideOkHttpClientFactory;
import com.zenrovex.letstalkh.di.NetworkModule_ProvideRetrofitFactory;
import com.zenrovex.letstalkh.media.GroupPhotoUploader;
import com.zenrovex.letstalkh.media.GroupPhotoUploader_Factory;
import com.zenrovex.letstalkh.media.LocalMessageTranslator;
import com.zenrovex.letstalkh.media.LocalMessageTranslator_Factory;
import com.zenrovex.letstalkh.media.TalkAndFlipEngine;
import com.zenrovex.letstalkh.media.TalkAndFlipEngine_Factory;
import com.zenrovex.letstalkh.security.KeyStoreManager;
import com.zenrovex.letstalkh.security.PinKeyDerivation;
import com.zenrovex.letstalkh.security.SecurePreferences;
import com.zenrovex.letstalkh.security.SelfDestructManager;
import com.zenrovex.letstalkh.security.SelfDestructManager_Factory;
import com.zenrovex.letstalkh.service.BackgroundSessionInitializer;
import com.zenrovex.letstalkh.service.BackgroundSessionInitializer_Factory;
import com.zenrovex.letstalkh.service.BackgroundSyncService;
import com.zenrovex.letstalkh.service.BackgroundSyncService_MembersInjector;
import com.zenrovex.letstalkh.service.ChatBackupJob;
import com.zenrovex.letstalkh.service.ChatBackupJob_MembersInjector;
import com.zenrovex.letstalkh.service.LiveLocationService;
import com.zenrovex.letstalkh.service.LiveLocationService_MembersInjector;
import com.zenrovex.letstalkh.service.MessageNotificationActionReceiver;
import com.zenrovex.letstalkh.service.MessageNotificationActionReceiver_MembersInjector;
import com.zenrovex.letstalkh.service.MessageNotificationManager;
import com.zenrovex.letstalkh.service.MessageNotificationManager_Factory;
import com.zenrovex.letstalkh.ui.ChatViewModel;
import com.zenrovex.letstalkh.ui.ChatViewModel_Factory;
import com.zenrovex.letstalkh.ui.ChatViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.components.ChatPrivacyViewModel;
import com.zenrovex.letstalkh.ui.components.ChatPrivacyViewModel_Factory;
import com.zenrovex.letstalkh.ui.components.ChatPrivacyViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.components.ChatPrivacyViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.components.ChatPrivacyViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.components.HiddenChatRecoveryViewModel;
import com.zenrovex.letstalkh.ui.components.HiddenChatRecoveryViewModel_Factory;
import com.zenrovex.letstalkh.ui.components.HiddenChatRecoveryViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.components.HiddenChatRecoveryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.components.HiddenChatRecoveryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.navigation.CallSignalingCoordinator;
import com.zenrovex.letstalkh.ui.navigation.CallSignalingCoordinator_Factory;
import com.zenrovex.letstalkh.ui.navigation.GlobalCallViewModel;
import com.zenrovex.letstalkh.ui.navigation.GlobalCallViewModel_Factory;
import com.zenrovex.letstalkh.ui.navigation.GlobalCallViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.navigation.GlobalCallViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.navigation.GlobalCallViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.auth.AccountRecoveryViewModel;
import com.zenrovex.letstalkh.ui.screens.auth.AccountRecoveryViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.auth.AccountRecoveryViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.auth.AccountRecoveryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.auth.AccountRecoveryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.auth.DisplayPictureViewModel;
import com.zenrovex.letstalkh.ui.screens.auth.DisplayPictureViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.auth.DisplayPictureViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.auth.DisplayPictureViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.auth.DisplayPictureViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.auth.PinEntryViewModel;
import com.zenrovex.letstalkh.ui.screens.auth.PinEntryViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.auth.PinEntryViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.auth.PinEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.auth.PinEntryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.auth.RegistrationViewModel;
import com.zenrovex.letstalkh.ui.screens.auth.RegistrationViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.auth.RegistrationViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.auth.RegistrationViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.auth.RegistrationViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.auth.SetBioViewModel;
import com.zenrovex.letstalkh.ui.screens.auth.SetBioViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.auth.SetBioViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.auth.SetBioViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.auth.SetBioViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.auth.SplashViewModel;
import com.zenrovex.letstalkh.ui.screens.auth.SplashViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.auth.SplashViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.auth.SplashViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.auth.SplashViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.broadcast.BroadcastChatViewModel;
import com.zenrovex.letstalkh.ui.screens.broadcast.BroadcastChatViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.broadcast.BroadcastChatViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.broadcast.BroadcastChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.broadcast.BroadcastChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.broadcast.NewBroadcastViewModel;
import com.zenrovex.letstalkh.ui.screens.broadcast.NewBroadcastViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.broadcast.NewBroadcastViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.broadcast.NewBroadcastViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.broadcast.NewBroadcastViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.call.GroupCallViewModel;
import com.zenrovex.letstalkh.ui.screens.call.GroupCallViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.call.GroupCallViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.call.GroupCallViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.call.GroupCallViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.calls.CallDetailViewModel;
import com.zenrovex.letstalkh.ui.screens.calls.CallDetailViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.calls.CallDetailViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.calls.CallDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.calls.CallDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.calls.CallsViewModel;
import com.zenrovex.letstalkh.ui.screens.calls.CallsViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.calls.CallsViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.calls.CallsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.calls.CallsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.community.CommunityViewModel;
import com.zenrovex.letstalkh.ui.screens.community.CommunityViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.community.CommunityViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.community.CommunityViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.community.CommunityViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.contacts.AddContactViewModel;
import com.zenrovex.letstalkh.ui.screens.contacts.AddContactViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.contacts.AddContactViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.contacts.AddContactViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.contacts.AddContactViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.contacts.ContactsViewModel;
import com.zenrovex.letstalkh.ui.screens.contacts.ContactsViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.contacts.ContactsViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.contacts.ContactsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.contacts.ContactsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.contacts.IncomingRequestDetailViewModel;
import com.zenrovex.letstalkh.ui.screens.contacts.IncomingRequestDetailViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.contacts.IncomingRequestDetailViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.contacts.IncomingRequestDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.contacts.IncomingRequestDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.contacts.QrDisplayViewModel;
import com.zenrovex.letstalkh.ui.screens.contacts.QrDisplayViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.contacts.QrDisplayViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.contacts.QrDisplayViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.contacts.QrDisplayViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.contacts.RequestUpdatesViewModel;
import com.zenrovex.letstalkh.ui.screens.contacts.RequestUpdatesViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.contacts.RequestUpdatesViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.contacts.RequestUpdatesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.contacts.RequestUpdatesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.elite.ReferralCodeViewModel;
import com.zenrovex.letstalkh.ui.screens.elite.ReferralCodeViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.elite.ReferralCodeViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.elite.ReferralCodeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.elite.ReferralCodeViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.group.AddMembersViewModel;
import com.zenrovex.letstalkh.ui.screens.group.AddMembersViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.group.AddMembersViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.group.AddMembersViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.group.AddMembersViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.group.GroupChatViewModel;
import com.zenrovex.letstalkh.ui.screens.group.GroupChatViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.group.GroupChatViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.group.GroupChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.group.GroupChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.group.GroupInfoViewModel;
import com.zenrovex.letstalkh.ui.screens.group.GroupInfoViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.group.GroupInfoViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.group.GroupInfoViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.group.GroupInfoViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.group.GroupSettingsViewModel;
import com.zenrovex.letstalkh.ui.screens.group.GroupSettingsViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.group.GroupSettingsViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.group.GroupSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.group.GroupSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.group.NewGroupViewModel;
import com.zenrovex.letstalkh.ui.screens.group.NewGroupViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.group.NewGroupViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.group.NewGroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.group.NewGroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.home.FutureMessageViewModel;
import com.zenrovex.letstalkh.ui.screens.home.FutureMessageViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.home.FutureMessageViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.home.FutureMessageViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.home.FutureMessageViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.home.HomeViewModel;
import com.zenrovex.letstalkh.ui.screens.home.HomeViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.home.HomeViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.home.HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.home.HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.home.LetsLinkDevicesViewModel;
import com.zenrovex.letstalkh.ui.screens.home.LetsLinkDevicesViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.home.LetsLinkDevicesViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.home.LetsLinkDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.home.LetsLinkDevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.home.StarredMessagesViewModel;
import com.zenrovex.letstalkh.ui.screens.home.StarredMessagesViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.home.StarredMessagesViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.home.StarredMessagesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.home.StarredMessagesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.home.TrashChatsViewModel;
import com.zenrovex.letstalkh.ui.screens.home.TrashChatsViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.home.TrashChatsViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.home.TrashChatsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.home.TrashChatsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.settings.BackupSettingsViewModel;
import com.zenrovex.letstalkh.ui.screens.settings.BackupSettingsViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.settings.BackupSettingsViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.settings.BackupSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.settings.BackupSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.settings.DataMigrationViewModel;
import com.zenrovex.letstalkh.ui.screens.settings.DataMigrationViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.settings.DataMigrationViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.settings.DataMigrationViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.settings.DataMigrationViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.settings.DeleteAccountViewModel;
import com.zenrovex.letstalkh.ui.screens.settings.DeleteAccountViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.settings.DeleteAccountViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.settings.DeleteAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.settings.DeleteAccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.settings.MigrationImportViewModel;
import com.zenrovex.letstalkh.ui.screens.settings.MigrationImportViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.settings.MigrationImportViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.settings.MigrationImportViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.settings.MigrationImportViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.settings.SettingsViewModel;
import com.zenrovex.letstalkh.ui.screens.settings.SettingsViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.settings.SettingsViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.settings.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.settings.SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.status.StatusViewModel;
import com.zenrovex.letstalkh.ui.screens.status.StatusViewModel_Factory;
import com.zenrovex.letstalkh.ui.screens.status.StatusViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.status.StatusViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.zenrovex.letstalkh.ui.screens.status.StatusViewModel_HiltModules_KeyModule_Provide_LazyMapKey;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;
import java.util.Set;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Top-level component class. The private constructor means it is never instantiated, so the only
 * way in is builder() followed by build() with an ApplicationContextModule.
 */
public final class DaggerLetsTalkhApplication_HiltComponents_SingletonC {
  private DaggerLetsTalkhApplication_HiltComponents_SingletonC() {
  }

  /**
   * Returns a new Builder on every call and caches nothing, so building twice yields two
   * independent graphs, each with its own set of DoubleCheck singletons.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the ApplicationContextModule, the only external input the singleton graph needs;
   * every other binding inside SingletonCImpl is derived from it.
   */
  public static final class Builder {
    /**
     * Stays null until applicationContextModule() is called; build() checks it before constructing
     * anything.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      // checkNotNull throws NullPointerException at once on null, so a bad argument fails here and
      // not later inside a factory; a second call simply replaces the stored module.
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Produces the singleton component. The constructor assigns every provider field but only
     * wraps factories, so scoped objects are built on their first get(), not during build().
     */
    public LetsTalkhApplication_HiltComponents.SingletonC build() {
      // Throws IllegalStateException naming ApplicationContextModule if the module was never
      // supplied, so a half-configured builder cannot produce a component.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Builds one activity-retained component for a given SavedStateHandleHolder. The singleton
   * component is fixed at construction, so the child can resolve application-wide bindings through
   * it.
   */
  private static final class ActivityRetainedCBuilder implements LetsTalkhApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    /**
     * Required input; left null until savedStateHandleHolder() is called, and build() refuses to
     * continue without it.
     */
    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      // Null is rejected immediately with NullPointerException; repeated calls keep the last
      // holder.
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public LetsTalkhApplication_HiltComponents.ActivityRetainedC build() {
      // Throws IllegalStateException if the holder was never set; otherwise the holder is handed
      // to the new ActivityRetainedCImpl together with the singleton parent.
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Builds an activity component. It carries both ancestors so the activity can inject singleton
   * bindings and create view model builders whose parent is the retained component.
   */
  private static final class ActivityCBuilder implements LetsTalkhApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * The one required input; build() fails while it is still null.
     */
    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      // Null rejected with NullPointerException; calling it again overwrites the stored activity.
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public LetsTalkhApplication_HiltComponents.ActivityC build() {
      // Same requirement check as the other builders: IllegalStateException when activity() was
      // skipped.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Builds a fragment component under a specific activity component. All three ancestors are kept
   * so the fragment can later start view-with-fragment components of its own.
   */
  private static final class FragmentCBuilder implements LetsTalkhApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    /**
     * Must be supplied through fragment() before build() is called.
     */
    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      // Null rejected with NullPointerException, matching every other builder setter in this
      // class.
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public LetsTalkhApplication_HiltComponents.FragmentC build() {
      // IllegalStateException if no fragment was set; otherwise the new component receives every
      // ancestor reference held here.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Builds the view-with-fragment component, the deepest level, which keeps references to every
   * ancestor up to the singleton.
   */
  private static final class ViewWithFragmentCBuilder implements LetsTalkhApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    /**
     * Required input; null until view() is called.
     */
    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      // Rejects null at once; the stored view is checked again in build().
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public LetsTalkhApplication_HiltComponents.ViewWithFragmentC build() {
      // Throws IllegalStateException if view() was never called.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Builds a view component attached directly to an activity component, with no fragment component
   * in between.
   */
  private static final class ViewCBuilder implements LetsTalkhApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    /**
     * Required input; build() checks it.
     */
    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      // Rejects null at once with NullPointerException.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public LetsTalkhApplication_HiltComponents.ViewC build() {
      // IllegalStateException if view() was skipped.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Collects the two inputs a view model component needs. Its parents are the singleton and the
   * activity-retained component, never an activity component, so the view model component keeps no
   * reference to an activity-level component.
   */
  private static final class ViewModelCBuilder implements LetsTalkhApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * One SavedStateHandle per built component; it becomes the handle that every view model
     * provider in that component receives.
     */
    private SavedStateHandle savedStateHandle;

    /**
     * Required alongside the handle; both must be set before a ViewModelCImpl can be constructed.
     */
    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // Null rejected with NullPointerException before the handle is stored.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      // Null rejected with NullPointerException before the lifecycle is stored.
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public LetsTalkhApplication_HiltComponents.ViewModelC build() {
      // The two requirements are checked in this order, so when neither was set the
      // IllegalStateException names SavedStateHandle first.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Builds a service component from a Service. Only the singleton is carried, because service
   * components sit directly under the singleton, with no retained or activity layer.
   */
  private static final class ServiceCBuilder implements LetsTalkhApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    /**
     * Required input; null until service() is called.
     */
    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      // Null rejected with NullPointerException.
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public LetsTalkhApplication_HiltComponents.ServiceC build() {
      // IllegalStateException if service() was skipped.
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Deepest component in the chain. It declares no bindings or injection methods of its own and
   * only keeps references to its ancestors.
   */
  private static final class ViewWithFragmentCImpl extends LetsTalkhApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }
  }

  /**
   * Fragment-level component. It adds no bindings, reuses the enclosing activity's view model
   * factory, and can start view-with-fragment components.
   */
  private static final class FragmentCImpl extends LetsTalkhApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    /**
     * Passed as the parent when viewWithFragmentComponentBuilder() creates a builder.
     */
    private final FragmentCImpl fragmentCImpl = this;

    FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Delegates to the activity component, so a fragment's view models are checked against the
      // same 38-class key map. They are built through a ViewModelCBuilder tied to the same
      // activity-retained component as the activity's own view models.
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // Returns a new builder on every call, carrying this fragment component and all three
      // ancestors.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * View-level component under an activity. It keeps its ancestors and declares nothing else.
   */
  private static final class ViewCImpl extends LetsTalkhApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }
  }

  /**
   * Activity-level component. It sets fields on MainActivity and CallAnswerActivity, exposes the
   * set of view model classes this activity may create, and hands out builders for view model,
   * fragment and view components.
   */
  private static final class ActivityCImpl extends LetsTalkhApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Passed as the parent to FragmentCBuilder and ViewCBuilder so children can reach this
     * activity component.
     */
    private final ActivityCImpl activityCImpl = this;

    ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      // Public interface method; the field setting happens in the private injectMainActivity2,
      // which also returns the instance.
      injectMainActivity2(mainActivity);
    }

    @Override
    public void injectCallAnswerActivity(CallAnswerActivity callAnswerActivity) {
      // Forwards to the private helper in the same way as injectMainActivity.
      injectCallAnswerActivity2(callAnswerActivity);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Combines the key map from getViewModelKeys with a new ViewModelCBuilder. Both are rebuilt
      // on each call, so every caller gets a fresh factory object and nothing is cached here.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    /**
     * Lists the 38 view model classes this activity may request, each paired with the Boolean from
     * its KeyModule.provide(); builderWithExpectedSize(38) matches those 38 put calls exactly.
     * Keys are class-name strings that LazyClassKeyMap matches against Class lookups. A class
     * should appear both here and in getHiltViewModelMap to be listed and constructible. A
     * duplicated key would make ImmutableMap's build() throw IllegalArgumentException.
     */
    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(38)
          .put(AccountRecoveryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AccountRecoveryViewModel_HiltModules.KeyModule.provide())
          .put(AddContactViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AddContactViewModel_HiltModules.KeyModule.provide())
          .put(AddMembersViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AddMembersViewModel_HiltModules.KeyModule.provide())
          .put(BackupSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, BackupSettingsViewModel_HiltModules.KeyModule.provide())
          .put(BroadcastChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, BroadcastChatViewModel_HiltModules.KeyModule.provide())
          .put(CallDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CallDetailViewModel_HiltModules.KeyModule.provide())
          .put(CallsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CallsViewModel_HiltModules.KeyModule.provide())
          .put(ChatPrivacyViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChatPrivacyViewModel_HiltModules.KeyModule.provide())
          .put(ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChatViewModel_HiltModules.KeyModule.provide())
          .put(CommunityViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CommunityViewModel_HiltModules.KeyModule.provide())
          .put(ContactsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ContactsViewModel_HiltModules.KeyModule.provide())
          .put(DataMigrationViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DataMigrationViewModel_HiltModules.KeyModule.provide())
          .put(DeleteAccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DeleteAccountViewModel_HiltModules.KeyModule.provide())
          .put(DisplayPictureViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DisplayPictureViewModel_HiltModules.KeyModule.provide())
          .put(FutureMessageViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FutureMessageViewModel_HiltModules.KeyModule.provide())
          .put(GlobalCallViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GlobalCallViewModel_HiltModules.KeyModule.provide())
          .put(GroupCallViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GroupCallViewModel_HiltModules.KeyModule.provide())
          .put(GroupChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GroupChatViewModel_HiltModules.KeyModule.provide())
          .put(GroupInfoViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GroupInfoViewModel_HiltModules.KeyModule.provide())
          .put(GroupSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GroupSettingsViewModel_HiltModules.KeyModule.provide())
          .put(HiddenChatRecoveryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HiddenChatRecoveryViewModel_HiltModules.KeyModule.provide())
          .put(HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HomeViewModel_HiltModules.KeyModule.provide())
          .put(IncomingRequestDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, IncomingRequestDetailViewModel_HiltModules.KeyModule.provide())
          .put(LetsLinkDevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, LetsLinkDevicesViewModel_HiltModules.KeyModule.provide())
          .put(MigrationImportViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MigrationImportViewModel_HiltModules.KeyModule.provide())
          .put(NewBroadcastViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, NewBroadcastViewModel_HiltModules.KeyModule.provide())
          .put(NewGroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, NewGroupViewModel_HiltModules.KeyModule.provide())
          .put(PinEntryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PinEntryViewModel_HiltModules.KeyModule.provide())
          .put(QrDisplayViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, QrDisplayViewModel_HiltModules.KeyModule.provide())
          .put(ReferralCodeViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ReferralCodeViewModel_HiltModules.KeyModule.provide())
          .put(RegistrationViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, RegistrationViewModel_HiltModules.KeyModule.provide())
          .put(RequestUpdatesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, RequestUpdatesViewModel_HiltModules.KeyModule.provide())
          .put(SetBioViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SetBioViewModel_HiltModules.KeyModule.provide())
          .put(SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsViewModel_HiltModules.KeyModule.provide())
          .put(SplashViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SplashViewModel_HiltModules.KeyModule.provide())
          .put(StarredMessagesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, StarredMessagesViewModel_HiltModules.KeyModule.provide())
          .put(StatusViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, StatusViewModel_HiltModules.KeyModule.provide())
          .put(TrashChatsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, TrashChatsViewModel_HiltModules.KeyModule.provide())
          .build());
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // Returns a new builder on every call, each bound to this activity's retained component, so
      // every view model component created from here shares that one parent.
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // Passes this activity component down so fragment components resolve through it and its
      // ancestors.
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      // Same as the fragment builder, but for views attached directly to the activity.
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Sets six fields on MainActivity in a fixed order. Every value comes from a
     * DoubleCheck-wrapped singleton provider, so all MainActivity instances receive the same
     * shared objects rather than per-activity copies. A first get() here may construct an object
     * together with its whole dependency chain.
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      // provideCallStateManagerProvider is built from callHistoryRepositoryProvider, so its first
      // get() can also bring up the call history repository and the application coroutine scope
      // that repository takes.
      MainActivity_MembersInjector.injectCallStateManager(instance, singletonCImpl.provideCallStateManagerProvider.get());
      // groupCallManagerProvider captures chatRepositoryProvider, the DelegateFactory. Injection
      // only runs after SingletonCImpl's constructor has finished, so the delegate has been set by
      // the time this get() reaches it.
      MainActivity_MembersInjector.injectGroupCallManager(instance, singletonCImpl.groupCallManagerProvider.get());
      MainActivity_MembersInjector.injectCallUi(instance, singletonCImpl.callUiControllerProvider.get());
      // Main-chain API instance, not the media one, built from the interceptor, main OkHttp client
      // and Retrofit providers.
      MainActivity_MembersInjector.injectAppApi(instance, singletonCImpl.provideLetsTalkhApiProvider.get());
      MainActivity_MembersInjector.injectSecurePreferences(instance, singletonCImpl.provideSecurePreferencesProvider.get());
      MainActivity_MembersInjector.injectSelfDestruct(instance, singletonCImpl.selfDestructManagerProvider.get());
      return instance;
    }

    /**
     * Sets two singleton-backed fields. injectCalls receives the shared VoiceCallManager, and the
     * self-destruct manager is the same instance MainActivity receives.
     */
    private CallAnswerActivity injectCallAnswerActivity2(CallAnswerActivity instance) {
      CallAnswerActivity_MembersInjector.injectCalls(instance, singletonCImpl.provideVoiceCallManagerProvider.get());
      CallAnswerActivity_MembersInjector.injectSelfDestruct(instance, singletonCImpl.selfDestructManagerProvider.get());
      return instance;
    }
  }

  /**
   * View-model component. It holds providers for 38 view model classes plus two helpers and
   * exposes them through getHiltViewModelMap, keyed by class name. None of the view model
   * providers is wrapped in DoubleCheck, so each get() constructs a new view model, and this
   * component never keeps an instance alive.
   */
  private static final class ViewModelCImpl extends LetsTalkhApplication_HiltComponents.ViewModelC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    Provider<AccountRecoveryViewModel> accountRecoveryViewModelProvider;

    Provider<AddContactViewModel> addContactViewModelProvider;

    Provider<AddMembersViewModel> addMembersViewModelProvider;

    /**
     * Wraps the single SavedStateHandle passed to the constructor. Every provider below that takes
     * it receives that same handle object.
     */
    Provider<SavedStateHandle> savedStateHandleProvider;

    Provider<BackupSettingsViewModel> backupSettingsViewModelProvider;

    Provider<BroadcastChatViewModel> broadcastChatViewModelProvider;

    Provider<CallDetailViewModel> callDetailViewModelProvider;

    Provider<CallsViewModel> callsViewModelProvider;

    Provider<ChatPrivacyViewModel> chatPrivacyViewModelProvider;

    Provider<ChatViewModel> chatViewModelProvider;

    Provider<CommunityViewModel> communityViewModelProvider;

    Provider<ContactsViewModel> contactsViewModelProvider;

    Provider<DataMigrationViewModel> dataMigrationViewModelProvider;

    Provider<DeleteAccountViewModel> deleteAccountViewModelProvider;

    Provider<DisplayPictureViewModel> displayPictureViewModelProvider;

    Provider<FutureMessageViewModel> futureMessageViewModelProvider;

    Provider<GlobalCallViewModel> globalCallViewModelProvider;

    Provider<GroupCallViewModel> groupCallViewModelProvider;

    Provider<GroupChatViewModel> groupChatViewModelProvider;

    /**
     * Unscoped helper captured by the GroupInfoViewModel and NewGroupViewModel providers. Each
     * get() creates a new GroupPhotoUploader, so this component never hands one shared uploader to
     * both.
     */
    Provider<GroupPhotoUploader> groupPhotoUploaderProvider;

    Provider<GroupInfoViewModel> groupInfoViewModelProvider;

    Provider<GroupSettingsViewModel> groupSettingsViewModelProvider;

    Provider<HiddenChatRecoveryViewModel> hiddenChatRecoveryViewModelProvider;

    Provider<HomeViewModel> homeViewModelProvider;

    Provider<IncomingRequestDetailViewModel> incomingRequestDetailViewModelProvider;

    Provider<LetsLinkDevicesViewModel> letsLinkDevicesViewModelProvider;

    Provider<MigrationImportViewModel> migrationImportViewModelProvider;

    Provider<NewBroadcastViewModel> newBroadcastViewModelProvider;

    Provider<NewGroupViewModel> newGroupViewModelProvider;

    Provider<PinEntryViewModel> pinEntryViewModelProvider;

    Provider<QrDisplayViewModel> qrDisplayViewModelProvider;

    Provider<ReferralCodeViewModel> referralCodeViewModelProvider;

    Provider<RegistrationViewModel> registrationViewModelProvider;

    Provider<RequestUpdatesViewModel> requestUpdatesViewModelProvider;

    Provider<SetBioViewModel> setBioViewModelProvider;

    Provider<SettingsViewModel> settingsViewModelProvider;

    Provider<SplashViewModel> splashViewModelProvider;

    Provider<StarredMessagesViewModel> starredMessagesViewModelProvider;

    Provider<StatusViewModel> statusViewModelProvider;

    Provider<TrashChatsViewModel> trashChatsViewModelProvider;

    /**
     * Stores the two ancestors and then fills the provider fields. initialize must run before
     * initialize2, because newGroupViewModelProvider in initialize2 captures
     * groupPhotoUploaderProvider, which initialize assigns.
     */
    ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;

      initialize(savedStateHandleParam, viewModelLifecycleParam);
      initialize2(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Assigns 25 providers: 23 view model providers plus the SavedStateHandle and
     * GroupPhotoUploader helpers. Each create() captures the provider fields it is given at that
     * moment, so any field passed as an argument must already be assigned earlier in this method.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // With eight singleton inputs this is one of the widest factories here, tied for second
      // after MigrationImportViewModel's nine. It takes no SavedStateHandle, which is why it can
      // be created before savedStateHandleProvider exists.
      this.accountRecoveryViewModelProvider = AccountRecoveryViewModel_Factory.create(singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.providePinKeyDerivationProvider, singletonCImpl.provideDatabaseHolderProvider, singletonCImpl.provideLazySodiumProvider, singletonCImpl.identityProofClientProvider, singletonCImpl.provideLetsTalkhApiProvider, singletonCImpl.providePreKeyUploaderProvider, singletonCImpl.chatBackupRepositoryProvider);
      this.addContactViewModelProvider = AddContactViewModel_Factory.create(singletonCImpl.provideLetsTalkhApiProvider, singletonCImpl.provideSecurePreferencesProvider);
      // Assigned ahead of the first provider that needs it, addMembersViewModelProvider. Moving it
      // lower would hand that factory a null field. InstanceFactory.create rejects a null handle,
      // though the builder has already checked for one.
      this.savedStateHandleProvider = InstanceFactory.create(savedStateHandleParam);
      this.addMembersViewModelProvider = AddMembersViewModel_Factory.create(savedStateHandleProvider, singletonCImpl.provideContactDaoProvider, singletonCImpl.groupRepositoryProvider, singletonCImpl.provideSecurePreferencesProvider);
      this.backupSettingsViewModelProvider = BackupSettingsViewModel_Factory.create(singletonCImpl.chatBackupRepositoryProvider, singletonCImpl.provideSecurePreferencesProvider);
      // BroadcastChatViewModel takes the broadcast and chat repositories, both of which reach the
      // chat repository through the singleton's DelegateFactory.
      this.broadcastChatViewModelProvider = BroadcastChatViewModel_Factory.create(singletonCImpl.broadcastRepositoryProvider, singletonCImpl.chatRepositoryProvider, savedStateHandleProvider);
      // Like CallsViewModel, CallDetailViewModel reads the call, contact and group DAOs. Those DAO
      // providers are unscoped, so each get() goes back to the shared DatabaseHolder.
      this.callDetailViewModelProvider = CallDetailViewModel_Factory.create(savedStateHandleProvider, singletonCImpl.provideCallDaoProvider, singletonCImpl.provideContactDaoProvider, singletonCImpl.provideGroupDaoProvider, singletonCImpl.provideContextProvider);
      this.callsViewModelProvider = CallsViewModel_Factory.create(singletonCImpl.provideCallDaoProvider, singletonCImpl.provideContactDaoProvider, singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.provideGroupDaoProvider, singletonCImpl.provideContextProvider);
      this.chatPrivacyViewModelProvider = ChatPrivacyViewModel_Factory.create(singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.provideContactDaoProvider, singletonCImpl.provideContextProvider);
      // The chat repository passed here is the singleton's DelegateFactory, so every ChatViewModel
      // reaches the one cached ChatRepository through that extra indirection.
      this.chatViewModelProvider = ChatViewModel_Factory.create(singletonCImpl.chatRepositoryProvider, singletonCImpl.provideContactDaoProvider, singletonCImpl.profileRepositoryProvider, singletonCImpl.groupRepositoryProvider, singletonCImpl.talkAndFlipEngineProvider, singletonCImpl.provideSecurePreferencesProvider, savedStateHandleProvider);
      this.communityViewModelProvider = CommunityViewModel_Factory.create(savedStateHandleProvider, singletonCImpl.provideLetsTalkhApiProvider, singletonCImpl.groupRepositoryProvider, singletonCImpl.provideContactDaoProvider, singletonCImpl.provideSecurePreferencesProvider);
      this.contactsViewModelProvider = ContactsViewModel_Factory.create(singletonCImpl.provideContactDaoProvider, singletonCImpl.provideLetsTalkhApiProvider, singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.chatRepositoryProvider);
      this.dataMigrationViewModelProvider = DataMigrationViewModel_Factory.create(singletonCImpl.chatBackupRepositoryProvider, singletonCImpl.localMigrationTransferProvider, singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.provideLetsTalkhApiProvider);
      // DeleteAccountViewModel takes the self-destruct manager and the PIN key derivation, which
      // are the same cached instances PinEntryViewModel and the background session initializer
      // use.
      this.deleteAccountViewModelProvider = DeleteAccountViewModel_Factory.create(singletonCImpl.provideContextProvider, singletonCImpl.provideLetsTalkhApiProvider, singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.providePinKeyDerivationProvider, singletonCImpl.provideDatabaseHolderProvider, singletonCImpl.selfDestructManagerProvider);
      this.displayPictureViewModelProvider = DisplayPictureViewModel_Factory.create(singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.profileRepositoryProvider);
      this.futureMessageViewModelProvider = FutureMessageViewModel_Factory.create(singletonCImpl.provideContactDaoProvider, singletonCImpl.provideGroupDaoProvider, singletonCImpl.provideMessageDaoProvider, singletonCImpl.chatRepositoryProvider, singletonCImpl.provideSecurePreferencesProvider);
      // Reads only call-related singletons, so every GlobalCallViewModel instance observes the
      // same signaling coordinator and UI controller that BackgroundSyncService and MainActivity
      // hold.
      this.globalCallViewModelProvider = GlobalCallViewModel_Factory.create(singletonCImpl.callSignalingCoordinatorProvider, singletonCImpl.callUiControllerProvider);
      // Single-dependency factory: each GroupCallViewModel wraps the one shared GroupCallManager.
      this.groupCallViewModelProvider = GroupCallViewModel_Factory.create(singletonCImpl.groupCallManagerProvider);
      this.groupChatViewModelProvider = GroupChatViewModel_Factory.create(savedStateHandleProvider, singletonCImpl.groupRepositoryProvider, singletonCImpl.chatRepositoryProvider, singletonCImpl.provideDatabaseHolderProvider, singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.talkAndFlipEngineProvider);
      // Must be assigned before groupInfoViewModelProvider on the following statement and before
      // newGroupViewModelProvider in initialize2, since both capture this field.
      this.groupPhotoUploaderProvider = GroupPhotoUploader_Factory.create(singletonCImpl.provideContextProvider, singletonCImpl.provideLetsTalkhApiProvider, singletonCImpl.provideSecurePreferencesProvider);
      this.groupInfoViewModelProvider = GroupInfoViewModel_Factory.create(savedStateHandleProvider, singletonCImpl.groupRepositoryProvider, singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.chatRepositoryProvider, groupPhotoUploaderProvider);
      this.groupSettingsViewModelProvider = GroupSettingsViewModel_Factory.create(savedStateHandleProvider, singletonCImpl.groupRepositoryProvider, singletonCImpl.provideSecurePreferencesProvider);
      this.hiddenChatRecoveryViewModelProvider = HiddenChatRecoveryViewModel_Factory.create(singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.provideLetsTalkhApiProvider);
      // HomeViewModel takes eight inputs, including the message and contact DAOs and the chat,
      // profile, group and broadcast repositories.
      this.homeViewModelProvider = HomeViewModel_Factory.create(singletonCImpl.provideMessageDaoProvider, singletonCImpl.provideContactDaoProvider, singletonCImpl.provideLetsTalkhApiProvider, singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.chatRepositoryProvider, singletonCImpl.profileRepositoryProvider, singletonCImpl.groupRepositoryProvider, singletonCImpl.broadcastRepositoryProvider);
      this.incomingRequestDetailViewModelProvider = IncomingRequestDetailViewModel_Factory.create(savedStateHandleProvider, singletonCImpl.provideContactRequestDaoProvider, singletonCImpl.provideContactDaoProvider, singletonCImpl.provideLetsTalkhApiProvider, singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.chatRepositoryProvider);
    }

    /**
     * Assigns the remaining 15 view model providers, giving 23 + 15 = 38 in all. None of them
     * takes the SavedStateHandle, and newGroupViewModelProvider is the only one that depends on a
     * field assigned in initialize.
     */
    @SuppressWarnings("unchecked")
    private void initialize2(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.letsLinkDevicesViewModelProvider = LetsLinkDevicesViewModel_Factory.create(singletonCImpl.provideSecurePreferencesProvider);
      // With nine inputs this is the widest view model factory here. It shares the identity proof
      // client, sodium instance and PIN key derivation with the registration and account recovery
      // view models through the same DoubleCheck providers.
      this.migrationImportViewModelProvider = MigrationImportViewModel_Factory.create(singletonCImpl.provideContextProvider, singletonCImpl.localMigrationTransferProvider, singletonCImpl.chatBackupRepositoryProvider, singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.providePinKeyDerivationProvider, singletonCImpl.provideDatabaseHolderProvider, singletonCImpl.provideLetsTalkhApiProvider, singletonCImpl.provideLazySodiumProvider, singletonCImpl.identityProofClientProvider);
      this.newBroadcastViewModelProvider = NewBroadcastViewModel_Factory.create(singletonCImpl.provideContactDaoProvider, singletonCImpl.broadcastRepositoryProvider);
      this.newGroupViewModelProvider = NewGroupViewModel_Factory.create(singletonCImpl.provideContactDaoProvider, singletonCImpl.groupRepositoryProvider, groupPhotoUploaderProvider, singletonCImpl.provideSecurePreferencesProvider);
      // PinEntryViewModel combines the PIN key derivation, preferences, self-destruct manager and
      // database holder. All four are scoped, so every PIN screen sees the same objects.
      this.pinEntryViewModelProvider = PinEntryViewModel_Factory.create(singletonCImpl.providePinKeyDerivationProvider, singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.selfDestructManagerProvider, singletonCImpl.provideDatabaseHolderProvider);
      this.qrDisplayViewModelProvider = QrDisplayViewModel_Factory.create(singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.provideContextProvider);
      this.referralCodeViewModelProvider = ReferralCodeViewModel_Factory.create(singletonCImpl.provideLetsTalkhApiProvider, singletonCImpl.provideSecurePreferencesProvider);
      // RegistrationViewModel draws on the pre-key uploader and the identity proof client, the
      // same cached instances the identity repair coordinator was built with.
      this.registrationViewModelProvider = RegistrationViewModel_Factory.create(singletonCImpl.providePinKeyDerivationProvider, singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.provideLazySodiumProvider, singletonCImpl.provideLetsTalkhApiProvider, singletonCImpl.provideDatabaseHolderProvider, singletonCImpl.providePreKeyUploaderProvider, singletonCImpl.identityProofClientProvider);
      this.requestUpdatesViewModelProvider = RequestUpdatesViewModel_Factory.create(singletonCImpl.provideContactRequestDaoProvider, singletonCImpl.provideContactDaoProvider, singletonCImpl.provideLetsTalkhApiProvider, singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.chatRepositoryProvider);
      this.setBioViewModelProvider = SetBioViewModel_Factory.create(singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.profileRepositoryProvider);
      this.settingsViewModelProvider = SettingsViewModel_Factory.create(singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.profileRepositoryProvider, singletonCImpl.provideLetsTalkhApiProvider, singletonCImpl.provideDatabaseHolderProvider);
      this.splashViewModelProvider = SplashViewModel_Factory.create(singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.providePinKeyDerivationProvider, singletonCImpl.provideDatabaseHolderProvider);
      this.starredMessagesViewModelProvider = StarredMessagesViewModel_Factory.create(singletonCImpl.provideMessageDaoProvider, singletonCImpl.provideContactDaoProvider);
      // StatusViewModel needs only the status repository, which itself captures the chat
      // repository placeholder.
      this.statusViewModelProvider = StatusViewModel_Factory.create(singletonCImpl.statusRepositoryProvider);
      this.trashChatsViewModelProvider = TrashChatsViewModel_Factory.create(singletonCImpl.provideMessageDaoProvider, singletonCImpl.provideContactDaoProvider, singletonCImpl.chatRepositoryProvider, singletonCImpl.provideSecurePreferencesProvider, singletonCImpl.groupRepositoryProvider, singletonCImpl.broadcastRepositoryProvider);
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // Maps each of the 38 view model class names to its provider. The raw (Provider) casts widen
      // each Provider of a concrete view model to Provider<ViewModel>, and every provider here
      // returns a subclass of ViewModel. The size hint 38 matches the entries, and the key set
      // mirrors getViewModelKeys in ActivityCImpl.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(38)
          .put(AccountRecoveryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) accountRecoveryViewModelProvider))
          .put(AddContactViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) addContactViewModelProvider))
          .put(AddMembersViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) addMembersViewModelProvider))
          .put(BackupSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) backupSettingsViewModelProvider))
          .put(BroadcastChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) broadcastChatViewModelProvider))
          .put(CallDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) callDetailViewModelProvider))
          .put(CallsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) callsViewModelProvider))
          .put(ChatPrivacyViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatPrivacyViewModelProvider))
          .put(ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatViewModelProvider))
          .put(CommunityViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) communityViewModelProvider))
          .put(ContactsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) contactsViewModelProvider))
          .put(DataMigrationViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) dataMigrationViewModelProvider))
          .put(DeleteAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) deleteAccountViewModelProvider))
          .put(DisplayPictureViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) displayPictureViewModelProvider))
          .put(FutureMessageViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) futureMessageViewModelProvider))
          .put(GlobalCallViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) globalCallViewModelProvider))
          .put(GroupCallViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupCallViewModelProvider))
          .put(GroupChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupChatViewModelProvider))
          .put(GroupInfoViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupInfoViewModelProvider))
          .put(GroupSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupSettingsViewModelProvider))
          .put(HiddenChatRecoveryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) hiddenChatRecoveryViewModelProvider))
          .put(HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeViewModelProvider))
          .put(IncomingRequestDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) incomingRequestDetailViewModelProvider))
          .put(LetsLinkDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) letsLinkDevicesViewModelProvider))
          .put(MigrationImportViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) migrationImportViewModelProvider))
          .put(NewBroadcastViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) newBroadcastViewModelProvider))
          .put(NewGroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) newGroupViewModelProvider))
          .put(PinEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) pinEntryViewModelProvider))
          .put(QrDisplayViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) qrDisplayViewModelProvider))
          .put(ReferralCodeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) referralCodeViewModelProvider))
          .put(RegistrationViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) registrationViewModelProvider))
          .put(RequestUpdatesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) requestUpdatesViewModelProvider))
          .put(SetBioViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) setBioViewModelProvider))
          .put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) settingsViewModelProvider))
          .put(SplashViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) splashViewModelProvider))
          .put(StarredMessagesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) starredMessagesViewModelProvider))
          .put(StatusViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) statusViewModelProvider))
          .put(TrashChatsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) trashChatsViewModelProvider))
          .build());
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // No assisted-injection view models are bound, so this always returns an empty immutable
      // map.
      return ImmutableMap.<Class<?>, Object>of();
    }
  }

  /**
   * Activity-retained component. It owns one ActivityRetainedLifecycle and builds activity
   * components beneath itself, passing on the singleton it was created with.
   */
  private static final class ActivityRetainedCImpl extends LetsTalkhApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    /**
     * Passed as the parent to each ActivityCBuilder, so activities started under this retained
     * component share it.
     */
    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * DoubleCheck-wrapped, so repeated getActivityRetainedLifecycle() calls on one component
     * return the same lifecycle object; another retained component gets its own.
     */
    Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // The lifecycle factory takes no arguments, so its position relative to other fields does
      // not matter. It is the only binding this component creates.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.create());
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each activity component built here gets this retained component as parent, and through it
      // the parent used by its view model builders.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      // Creates the lifecycle on the first call through DoubleCheck and returns that cached object
      // afterwards.
      return provideActivityRetainedLifecycleProvider.get();
    }
  }

  /**
   * Service-level component. It sits directly under the singleton and sets fields on five service
   * classes, each through a public interface method that forwards to a private helper returning
   * the instance.
   */
  private static final class ServiceCImpl extends LetsTalkhApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public void injectCallNotificationService(CallNotificationService callNotificationService) {
      injectCallNotificationService2(callNotificationService);
    }

    @Override
    public void injectScreenShareService(ScreenShareService screenShareService) {
      injectScreenShareService2(screenShareService);
    }

    @Override
    public void injectBackgroundSyncService(BackgroundSyncService backgroundSyncService) {
      injectBackgroundSyncService2(backgroundSyncService);
    }

    @Override
    public void injectChatBackupJob(ChatBackupJob chatBackupJob) {
      injectChatBackupJob2(chatBackupJob);
    }

    @Override
    public void injectLiveLocationService(LiveLocationService liveLocationService) {
      injectLiveLocationService2(liveLocationService);
    }

    private CallNotificationService injectCallNotificationService2(
        CallNotificationService instance) {
      // CallNotificationService, ScreenShareService, CallActionReceiver and CallAnswerActivity all
      // take provideVoiceCallManagerProvider, so the four share one VoiceCallManager object.
      CallNotificationService_MembersInjector.injectCallManager(instance, singletonCImpl.provideVoiceCallManagerProvider.get());
      return instance;
    }

    private ScreenShareService injectScreenShareService2(ScreenShareService instance) {
      // Same shared VoiceCallManager as the notification service, set under the same
      // injectCallManager name.
      ScreenShareService_MembersInjector.injectCallManager(instance, singletonCImpl.provideVoiceCallManagerProvider.get());
      return instance;
    }

    /**
     * Sets four singleton dependencies in order. The first get() on
     * backgroundSessionInitializerProvider may build the PIN key derivation and self-destruct
     * manager it captures, and through the latter the chat repository.
     */
    private BackgroundSyncService injectBackgroundSyncService2(BackgroundSyncService instance) {
      BackgroundSyncService_MembersInjector.injectChatRepository(instance, singletonCImpl.chatRepositoryProvider.get());
      // The call signaling coordinator injected here is the one GlobalCallViewModel is built with,
      // since its provider is DoubleCheck-wrapped.
      BackgroundSyncService_MembersInjector.injectCallSignalingCoordinator(instance, singletonCImpl.callSignalingCoordinatorProvider.get());
      BackgroundSyncService_MembersInjector.injectGroupCallManager(instance, singletonCImpl.groupCallManagerProvider.get());
      BackgroundSyncService_MembersInjector.injectSessionInitializer(instance, singletonCImpl.backgroundSessionInitializerProvider.get());
      return instance;
    }

    /**
     * Gives the backup job the same backup repository, preferences and database holder that the
     * backup settings, data migration and other view models use, since all three providers are
     * DoubleCheck-wrapped.
     */
    private ChatBackupJob injectChatBackupJob2(ChatBackupJob instance) {
      ChatBackupJob_MembersInjector.injectBackups(instance, singletonCImpl.chatBackupRepositoryProvider.get());
      ChatBackupJob_MembersInjector.injectPreferences(instance, singletonCImpl.provideSecurePreferencesProvider.get());
      ChatBackupJob_MembersInjector.injectHolder(instance, singletonCImpl.provideDatabaseHolderProvider.get());
      return instance;
    }

    private LiveLocationService injectLiveLocationService2(LiveLocationService instance) {
      // Only the chat repository, reached through its DelegateFactory like every other consumer.
      LiveLocationService_MembersInjector.injectRepository(instance, singletonCImpl.chatRepositoryProvider.get());
      return instance;
    }
  }

  /**
   * Application-wide component holding 51 provider fields. Scoped bindings are
   * DoubleCheck.provider wrappers that build their object on the first get() and return it
   * afterwards. The context, auth interceptor and DAO providers are plain factories that run on
   * every get(). The constructor assigns every field through initialize, initialize2 and
   * initialize3 in that order, and each step may capture only fields assigned before it.
   */
  private static final class SingletonCImpl extends LetsTalkhApplication_HiltComponents.SingletonC {
    /**
     * Passed as the parent to the retained-component and service-component builders.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * Unscoped: each get() goes back to ApplicationContextModule. It is the root input for the
     * database holder, preferences and most repositories.
     */
    Provider<Context> provideContextProvider;

    /**
     * Scoped database holder. Every DAO provider and most repositories capture this one provider,
     * so they all draw on the same holder object.
     */
    Provider<DatabaseHolder> provideDatabaseHolderProvider;

    /**
     * Unscoped DAO provider: each get() calls the DAO factory again on the shared holder instead
     * of caching a DAO here.
     */
    Provider<GroupDao> provideGroupDaoProvider;

    Provider<GroupSettingsDao> provideGroupSettingsDaoProvider;

    Provider<DoubleRatchet> provideDoubleRatchetProvider;

    Provider<LazySodiumAndroid> provideLazySodiumProvider;

    Provider<SenderKeyDistribution> provideSenderKeyDistributionProvider;

    Provider<GroupKeyRotationManager> provideGroupKeyRotationManagerProvider;

    /**
     * Declared as a Provider but assigned a DelegateFactory in initialize. A get() before
     * initialize2 sets the delegate would fail with IllegalStateException; the constructor's call
     * order prevents this.
     */
    Provider<ChatRepository> chatRepositoryProvider;

    Provider<GroupRepository> groupRepositoryProvider;

    Provider<CoroutineScope> provideApplicationScopeProvider;

    Provider<CallHistoryRepository> callHistoryRepositoryProvider;

    /**
     * Media-chain API built on its own Retrofit and OkHttp client. The chat and status
     * repositories receive this instance, while most other classes take the main-chain API.
     */
    Provider<LetsTalkhApi> provideMediaLetsTalkhApiProvider;

    Provider<X3DHKeyAgreement> provideX3DHKeyAgreementProvider;

    Provider<KeyStoreManager> provideKeyStoreManagerProvider;

    Provider<PreKeyGenerator> providePreKeyGeneratorProvider;

    Provider<MessageNotificationManager> messageNotificationManagerProvider;

    Provider<SenderKeyProtocol> provideSenderKeyProtocolProvider;

    Provider<TalkAndFlipEngine> talkAndFlipEngineProvider;

    /**
     * Not scoped, so every get() makes a new AuthInterceptor. Nothing in this component shares one
     * interceptor object between the main and media OkHttp clients.
     */
    Provider<AuthInterceptor> authInterceptorProvider;

    /**
     * Main-chain API: interceptor, then OkHttp client, then Retrofit, then this interface, each
     * link cached once.
     */
    Provider<LetsTalkhApi> provideLetsTalkhApiProvider;

    Provider<Retrofit> provideRetrofitProvider;

    /**
     * Main OkHttp client, also captured directly by TalkAndFlipEngine and the Coil image loader.
     */
    Provider<OkHttpClient> provideOkHttpClientProvider;

    /**
     * Scoped preferences instance used by the auth interceptor, many repositories and most view
     * models; all of them share this one object.
     */
    Provider<SecurePreferences> provideSecurePreferencesProvider;

    Provider<LocalMessageTranslator> localMessageTranslatorProvider;

    Provider<PreKeyUploader> providePreKeyUploaderProvider;

    Provider<IdentityProofClient> identityProofClientProvider;

    Provider<IdentityRepairCoordinator> identityRepairCoordinatorProvider;

    /**
     * Separate client for the media chain. ChatRepository takes it directly as well as through the
     * media API.
     */
    Provider<OkHttpClient> provideMediaOkHttpClientProvider;

    Provider<Retrofit> provideMediaRetrofitProvider;

    Provider<StatusDao> provideStatusDaoProvider;

    Provider<ContactDao> provideContactDaoProvider;

    /**
     * Unscoped: each get() calls the factory again on the shared DatabaseHolder. It is used here
     * only by StatusRepository.
     */
    Provider<LetsTalkhDatabase> provideOpenDatabaseProvider;

    Provider<StatusRepository> statusRepositoryProvider;

    Provider<ImageLoader> provideImageLoaderProvider;

    Provider<CallStateManager> provideCallStateManagerProvider;

    Provider<CallerPhotoRepository> callerPhotoRepositoryProvider;

    Provider<VoiceCallManager> provideVoiceCallManagerProvider;

    Provider<GroupCallManager> groupCallManagerProvider;

    Provider<CallUiController> callUiControllerProvider;

    /**
     * Scoped self-destruct manager, shared by MainActivity, CallAnswerActivity, PIN entry, account
     * deletion and the background session initializer.
     */
    Provider<SelfDestructManager> selfDestructManagerProvider;

    Provider<PinKeyDerivation> providePinKeyDerivationProvider;

    Provider<ChatBackupRepository> chatBackupRepositoryProvider;

    Provider<BroadcastRepository> broadcastRepositoryProvider;

    Provider<CallDao> provideCallDaoProvider;

    Provider<ProfileRepository> profileRepositoryProvider;

    Provider<LocalMigrationTransfer> localMigrationTransferProvider;

    Provider<MessageDao> provideMessageDaoProvider;

    Provider<CallSignalingCoordinator> callSignalingCoordinatorProvider;

    Provider<ContactRequestDao> provideContactRequestDaoProvider;

    /**
     * Last field assigned; it captures providers from initialize2, which is why it lives in
     * initialize3.
     */
    Provider<BackgroundSessionInitializer> backgroundSessionInitializerProvider;

    SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      // The three calls must keep this order: initialize2 captures fields assigned in initialize,
      // and initialize3 captures the PIN key derivation and self-destruct providers assigned in
      // initialize2.
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);
      initialize3(applicationContextModuleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Everything context-dependent hangs off this provider, so it is assigned first.
      this.provideContextProvider = ApplicationContextModule_ProvideContextFactory.create(applicationContextModuleParam);
      // The database holder is built from the context and scoped, so the whole graph shares one
      // holder.
      this.provideDatabaseHolderProvider = DoubleCheck.provider(DatabaseModule_ProvideDatabaseHolderFactory.create(provideContextProvider));
      // One LazySodiumAndroid for the graph. The ratchet, sender key, X3DH, pre-key, identity
      // proof, self-destruct and chat repository providers all capture this same provider.
      this.provideLazySodiumProvider = DoubleCheck.provider(CryptoModule_ProvideLazySodiumFactory.create());
      // Assigned after provideLazySodiumProvider because its factory captures that field.
      this.provideDoubleRatchetProvider = DoubleCheck.provider(CryptoModule_ProvideDoubleRatchetFactory.create(provideLazySodiumProvider));
      // Preferences must exist before the auth interceptor on the following statement, which
      // captures them.
      this.provideSecurePreferencesProvider = DoubleCheck.provider(CryptoModule_ProvideSecurePreferencesFactory.create(provideContextProvider));
      // Both the main and media OkHttp client providers capture this unscoped interceptor
      // provider.
      this.authInterceptorProvider = AuthInterceptor_Factory.create(provideSecurePreferencesProvider);
      // Main network chain: client, then Retrofit built on it, then the API interface built from
      // Retrofit, each assigned after the link it captures.
      this.provideOkHttpClientProvider = DoubleCheck.provider(NetworkModule_ProvideOkHttpClientFactory.create(authInterceptorProvider));
      this.provideRetrofitProvider = DoubleCheck.provider(NetworkModule_ProvideRetrofitFactory.create(provideOkHttpClientProvider));
      this.provideLetsTalkhApiProvider = DoubleCheck.provider(NetworkModule_ProvideLetsTalkhApiFactory.create(provideRetrofitProvider));
      // DAO providers need only the holder, so any position after it works.
      this.provideGroupDaoProvider = DatabaseModule_ProvideGroupDaoFactory.create(provideDatabaseHolderProvider);
      this.provideGroupSettingsDaoProvider = DatabaseModule_ProvideGroupSettingsDaoFactory.create(provideDatabaseHolderProvider);
      this.provideSenderKeyDistributionProvider = DoubleCheck.provider(CryptoModule_ProvideSenderKeyDistributionFactory.create(provideLazySodiumProvider));
      // Group key rotation captures sodium, the holder and sender key distribution, all assigned
      // on the preceding statements.
      this.provideGroupKeyRotationManagerProvider = DoubleCheck.provider(CryptoModule_ProvideGroupKeyRotationManagerFactory.create(provideLazySodiumProvider, provideDatabaseHolderProvider, provideSenderKeyDistributionProvider));
      // Placeholder for the cycle between ChatRepository and GroupRepository; its delegate is set in initialize2.
      this.chatRepositoryProvider = new DelegateFactory<>();
      // GroupRepository captures chatRepositoryProvider while it is still an empty
      // DelegateFactory. As long as no get() happens before initialize2 sets the delegate, the
      // placeholder forwards to the real ChatRepository.
      this.groupRepositoryProvider = DoubleCheck.provider(GroupRepository_Factory.create(provideLetsTalkhApiProvider, provideGroupDaoProvider, provideGroupSettingsDaoProvider, provideSecurePreferencesProvider, provideGroupKeyRotationManagerProvider, chatRepositoryProvider, provideDatabaseHolderProvider));
      // One application CoroutineScope, shared by call history, the voice and group call managers,
      // call signaling, broadcasts and the chat repository.
      this.provideApplicationScopeProvider = DoubleCheck.provider(AppModule_ProvideApplicationScopeFactory.create());
      // CallHistoryRepository needs the application scope, so the scope is assigned just before
      // it.
      this.callHistoryRepositoryProvider = DoubleCheck.provider(CallHistoryRepository_Factory.create(provideContextProvider, provideDatabaseHolderProvider, provideApplicationScopeProvider));
      // Media chain mirrors the main one with its own client, Retrofit and API. Both chains
      // capture the same unscoped interceptor provider.
      this.provideMediaOkHttpClientProvider = DoubleCheck.provider(NetworkModule_ProvideMediaOkHttpClientFactory.create(authInterceptorProvider));
      this.provideMediaRetrofitProvider = DoubleCheck.provider(NetworkModule_ProvideMediaRetrofitFactory.create(provideMediaOkHttpClientProvider));
      this.provideMediaLetsTalkhApiProvider = DoubleCheck.provider(NetworkModule_ProvideMediaLetsTalkhApiFactory.create(provideMediaRetrofitProvider));
      this.provideX3DHKeyAgreementProvider = DoubleCheck.provider(CryptoModule_ProvideX3DHKeyAgreementFactory.create(provideLazySodiumProvider));
      // KeyStoreManager takes no inputs. It feeds the pre-key generator, PIN key derivation and
      // chat backup repository.
      this.provideKeyStoreManagerProvider = DoubleCheck.provider(CryptoModule_ProvideKeyStoreManagerFactory.create());
      this.providePreKeyGeneratorProvider = DoubleCheck.provider(CryptoModule_ProvidePreKeyGeneratorFactory.create(provideLazySodiumProvider, provideKeyStoreManagerProvider, provideDatabaseHolderProvider));
      // Scoped notification manager. The same provider goes to ChatRepository and
      // MessageNotificationActionReceiver, so both see one cached instance.
      this.messageNotificationManagerProvider = DoubleCheck.provider(MessageNotificationManager_Factory.create(provideContextProvider, provideSecurePreferencesProvider));
      this.provideSenderKeyProtocolProvider = DoubleCheck.provider(CryptoModule_ProvideSenderKeyProtocolFactory.create(provideLazySodiumProvider));
    }

    /**
     * Builds the rest of the chat repository's dependencies, closes the placeholder with
     * setDelegate, then creates the call stack and the other repositories that take the chat
     * repository. setDelegate must stay after statusRepositoryProvider is assigned, because
     * ChatRepository_Factory captures that field.
     */
    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      // TalkAndFlipEngine uses the main OkHttp client, not the media one, and is shared by
      // ChatRepository and both the chat and group chat view models.
      this.talkAndFlipEngineProvider = DoubleCheck.provider(TalkAndFlipEngine_Factory.create(provideContextProvider, provideSecurePreferencesProvider, provideOkHttpClientProvider));
      // LocalMessageTranslator takes no inputs; it is scoped so ChatRepository always receives the
      // same instance.
      this.localMessageTranslatorProvider = DoubleCheck.provider(LocalMessageTranslator_Factory.create());
      // The pre-key uploader captures the pre-key generator from initialize and is reused by the
      // identity repair coordinator, registration and account recovery.
      this.providePreKeyUploaderProvider = DoubleCheck.provider(CryptoModule_ProvidePreKeyUploaderFactory.create(provideLetsTalkhApiProvider, providePreKeyGeneratorProvider, provideDatabaseHolderProvider, provideLazySodiumProvider));
      this.identityProofClientProvider = DoubleCheck.provider(IdentityProofClient_Factory.create(provideLetsTalkhApiProvider, provideLazySodiumProvider));
      // Identity repair must follow the pre-key uploader and identity proof client assigned just
      // above. It is later captured by ChatRepository and the voice call manager.
      this.identityRepairCoordinatorProvider = DoubleCheck.provider(IdentityRepairCoordinator_Factory.create(provideLetsTalkhApiProvider, providePreKeyUploaderProvider, provideSecurePreferencesProvider, identityProofClientProvider));
      this.provideStatusDaoProvider = DatabaseModule_ProvideStatusDaoFactory.create(provideDatabaseHolderProvider);
      this.provideContactDaoProvider = DatabaseModule_ProvideContactDaoFactory.create(provideDatabaseHolderProvider);
      // Exposes the database from the holder for StatusRepository; unscoped like the DAO
      // providers.
      this.provideOpenDatabaseProvider = DatabaseModule_ProvideOpenDatabaseFactory.create(provideDatabaseHolderProvider);
      // Captures chatRepositoryProvider while it is still the unset placeholder, forming a second
      // loop, since ChatRepository also captures statusRepositoryProvider on the following
      // statement.
      this.statusRepositoryProvider = DoubleCheck.provider(StatusRepository_Factory.create(provideStatusDaoProvider, provideContactDaoProvider, chatRepositoryProvider, provideSecurePreferencesProvider, provideMediaLetsTalkhApiProvider, provideContextProvider, provideOpenDatabaseProvider));
      // Gives the placeholder a DoubleCheck over ChatRepository_Factory, so ChatRepository is
      // created at most once. All 21 inputs must be assigned by now, including
      // groupRepositoryProvider and statusRepositoryProvider, which themselves hold the
      // placeholder. DelegateFactory accepts a delegate only once, so setting it a second time
      // would throw.
      DelegateFactory.setDelegate(chatRepositoryProvider, DoubleCheck.provider(ChatRepository_Factory.create(provideContextProvider, provideDatabaseHolderProvider, provideDoubleRatchetProvider, provideLetsTalkhApiProvider, groupRepositoryProvider, callHistoryRepositoryProvider, provideMediaLetsTalkhApiProvider, provideMediaOkHttpClientProvider, provideX3DHKeyAgreementProvider, providePreKeyGeneratorProvider, provideSecurePreferencesProvider, provideLazySodiumProvider, messageNotificationManagerProvider, provideSenderKeyProtocolProvider, provideSenderKeyDistributionProvider, provideGroupKeyRotationManagerProvider, talkAndFlipEngineProvider, localMessageTranslatorProvider, identityRepairCoordinatorProvider, provideApplicationScopeProvider, statusRepositoryProvider)));
      // Coil ImageLoader built on the main OkHttp client and preferences. It is captured by the
      // caller photo repository and injected into the application object.
      this.provideImageLoaderProvider = DoubleCheck.provider(CoilModule_ProvideImageLoaderFactory.create(provideContextProvider, provideOkHttpClientProvider, provideSecurePreferencesProvider));
      // CallStateManager depends only on call history, which is assigned in initialize.
      this.provideCallStateManagerProvider = DoubleCheck.provider(AppModule_ProvideCallStateManagerFactory.create(callHistoryRepositoryProvider));
      this.callerPhotoRepositoryProvider = DoubleCheck.provider(CallerPhotoRepository_Factory.create(provideContextProvider, provideLetsTalkhApiProvider, provideSecurePreferencesProvider, provideContactDaoProvider, provideImageLoaderProvider));
      // VoiceCallManager must follow the call state manager, caller photo repository and identity
      // repair coordinator. It is then captured by groupCallManagerProvider and
      // callSignalingCoordinatorProvider below.
      this.provideVoiceCallManagerProvider = DoubleCheck.provider(AppModule_ProvideVoiceCallManagerFactory.create(provideContextProvider, provideCallStateManagerProvider, provideApplicationScopeProvider, provideLetsTalkhApiProvider, identityRepairCoordinatorProvider, callerPhotoRepositoryProvider));
      // GroupCallManager takes both the chat placeholder and the group repository, along with the
      // voice call manager assigned just above.
      this.groupCallManagerProvider = DoubleCheck.provider(GroupCallManager_Factory.create(provideContextProvider, chatRepositoryProvider, groupRepositoryProvider, provideDatabaseHolderProvider, provideSecurePreferencesProvider, provideLetsTalkhApiProvider, provideVoiceCallManagerProvider, callHistoryRepositoryProvider, provideApplicationScopeProvider));
      this.callUiControllerProvider = DoubleCheck.provider(CallUiController_Factory.create());
      // SelfDestructManager captures the chat repository placeholder, which is already closed at
      // this point in initialize2.
      this.selfDestructManagerProvider = DoubleCheck.provider(SelfDestructManager_Factory.create(provideContextProvider, provideSecurePreferencesProvider, provideDatabaseHolderProvider, chatRepositoryProvider, provideLetsTalkhApiProvider, provideLazySodiumProvider));
      // PIN key derivation captures preferences and KeyStoreManager from initialize. initialize3's
      // background session initializer captures this field, so it must be assigned before
      // initialize3 runs.
      this.providePinKeyDerivationProvider = DoubleCheck.provider(CryptoModule_ProvidePinKeyDerivationFactory.create(provideSecurePreferencesProvider, provideKeyStoreManagerProvider));
      // Chat backup repository captures KeyStoreManager in addition to the holder and preferences.
      // Its single cached instance is shared by the backup job and the backup, migration and
      // account recovery view models.
      this.chatBackupRepositoryProvider = DoubleCheck.provider(ChatBackupRepository_Factory.create(provideContextProvider, provideDatabaseHolderProvider, provideSecurePreferencesProvider, provideKeyStoreManagerProvider));
      // BroadcastRepository captures the chat repository placeholder and the application scope.
      this.broadcastRepositoryProvider = DoubleCheck.provider(BroadcastRepository_Factory.create(provideDatabaseHolderProvider, chatRepositoryProvider, provideSecurePreferencesProvider, provideApplicationScopeProvider));
      this.provideCallDaoProvider = DatabaseModule_ProvideCallDaoFactory.create(provideDatabaseHolderProvider);
      this.profileRepositoryProvider = DoubleCheck.provider(ProfileRepository_Factory.create(provideContextProvider, provideLetsTalkhApiProvider, provideSecurePreferencesProvider, provideDatabaseHolderProvider));
      this.localMigrationTransferProvider = DoubleCheck.provider(LocalMigrationTransfer_Factory.create(provideContextProvider, provideSecurePreferencesProvider));
      this.provideMessageDaoProvider = DatabaseModule_ProvideMessageDaoFactory.create(provideDatabaseHolderProvider);
      // Call signaling ties the voice call manager to the chat repository and call history. It is
      // shared by GlobalCallViewModel and BackgroundSyncService.
      this.callSignalingCoordinatorProvider = DoubleCheck.provider(CallSignalingCoordinator_Factory.create(provideContextProvider, provideVoiceCallManagerProvider, chatRepositoryProvider, provideSecurePreferencesProvider, callHistoryRepositoryProvider, provideApplicationScopeProvider));
    }

    @SuppressWarnings("unchecked")
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
      this.provideContactRequestDaoProvider = DatabaseModule_ProvideContactRequestDaoFactory.create(provideDatabaseHolderProvider);
      this.backgroundSessionInitializerProvider = DoubleCheck.provider(BackgroundSessionInitializer_Factory.create(provideSecurePreferencesProvider, providePinKeyDerivationProvider, provideDatabaseHolderProvider, selfDestructManagerProvider));
    }

    @Override
    public void injectLetsTalkhApplication(LetsTalkhApplication letsTalkhApplication) {
      // Forwards to the private helper, which sets the application's fields.
      injectLetsTalkhApplication2(letsTalkhApplication);
    }

    @Override
    public void injectCallActionReceiver(CallActionReceiver callActionReceiver) {
      // Forwards to the private helper. Receivers are injected from the singleton component
      // directly rather than from a service component.
      injectCallActionReceiver2(callActionReceiver);
    }

    @Override
    public void injectMessageNotificationActionReceiver(
        MessageNotificationActionReceiver messageNotificationActionReceiver) {
      // Forwards to the private helper for the notification action receiver.
      injectMessageNotificationActionReceiver2(messageNotificationActionReceiver);
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // Contributes no Boolean to this set, so this component supplies no value for the fragment
      // getContext option.
      return ImmutableSet.<Boolean>of();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Returns a new retained-component builder on every call, rooted at this singleton.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      // Service components are built directly from the singleton, with no retained or activity
      // layer between them.
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Sets the chat repository and image loader on the application object. The chat repository
     * get() goes through the DelegateFactory to its DoubleCheck, so this is the same instance view
     * models and services receive.
     */
    private LetsTalkhApplication injectLetsTalkhApplication2(LetsTalkhApplication instance) {
      LetsTalkhApplication_MembersInjector.injectChatRepository(instance, chatRepositoryProvider.get());
      LetsTalkhApplication_MembersInjector.injectImageLoader(instance, provideImageLoaderProvider.get());
      return instance;
    }

    private CallActionReceiver injectCallActionReceiver2(CallActionReceiver instance) {
      // Receives the shared VoiceCallManager under the injectCalls name, the same instance the
      // call services and CallAnswerActivity get.
      CallActionReceiver_MembersInjector.injectCalls(instance, provideVoiceCallManagerProvider.get());
      return instance;
    }

    /**
     * Sets four shared singletons in order: chat repository, database holder, preferences and the
     * notification manager. The notification manager comes from the same provider ChatRepository
     * was built with.
     */
    private MessageNotificationActionReceiver injectMessageNotificationActionReceiver2(
        MessageNotificationActionReceiver instance) {
      MessageNotificationActionReceiver_MembersInjector.injectChats(instance, chatRepositoryProvider.get());
      MessageNotificationActionReceiver_MembersInjector.injectDatabase(instance, provideDatabaseHolderProvider.get());
      MessageNotificationActionReceiver_MembersInjector.injectPreferences(instance, provideSecurePreferencesProvider.get());
      MessageNotificationActionReceiver_MembersInjector.injectNotifications(instance, messageNotificationManagerProvider.get());
      return instance;
    }
  }
}
