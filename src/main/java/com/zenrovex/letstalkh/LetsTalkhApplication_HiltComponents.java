/*
 * Declares the app's dependency-injection component tree as nested Dagger types, with SingletonC
 * as the root and every lower scope as a subcomponent reached through a builder. Parents run from
 * SingletonC to ActivityRetainedC and ServiceC, from ActivityRetainedC to ActivityC and
 * ViewModelC, from ActivityC to FragmentC and ViewC, and from FragmentC to ViewWithFragmentC. Each
 * link is a small builder module that declares the child subcomponent and binds its Builder to the
 * matching Hilt builder interface, and the parent installs that module. Components also implement
 * injector and entry-point interfaces, so Hilt's managers can cast a component to them to inject
 * Android classes or to get a child builder.
 */
package com.zenrovex.letstalkh;

import com.zenrovex.letstalkh.call.CallActionReceiver_GeneratedInjector;
import com.zenrovex.letstalkh.call.CallAnswerActivity_GeneratedInjector;
import com.zenrovex.letstalkh.call.CallNotificationService_GeneratedInjector;
import com.zenrovex.letstalkh.call.ScreenShareService_GeneratedInjector;
import com.zenrovex.letstalkh.di.AppModule;
import com.zenrovex.letstalkh.di.CoilModule;
import com.zenrovex.letstalkh.di.CryptoModule;
import com.zenrovex.letstalkh.di.DatabaseModule;
import com.zenrovex.letstalkh.di.NetworkModule;
import com.zenrovex.letstalkh.service.BackgroundSyncService_GeneratedInjector;
import com.zenrovex.letstalkh.service.ChatBackupJob_GeneratedInjector;
import com.zenrovex.letstalkh.service.LiveLocationService_GeneratedInjector;
import com.zenrovex.letstalkh.service.MessageNotificationActionReceiver_GeneratedInjector;
import com.zenrovex.letstalkh.ui.ChatViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.components.ChatPrivacyViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.components.HiddenChatRecoveryViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.navigation.GlobalCallViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.auth.AccountRecoveryViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.auth.DisplayPictureViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.auth.PinEntryViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.auth.RegistrationViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.auth.SetBioViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.auth.SplashViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.broadcast.BroadcastChatViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.broadcast.NewBroadcastViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.call.GroupCallViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.calls.CallDetailViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.calls.CallsViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.community.CommunityViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.contacts.AddContactViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.contacts.ContactsViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.contacts.IncomingRequestDetailViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.contacts.QrDisplayViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.contacts.RequestUpdatesViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.elite.ReferralCodeViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.group.AddMembersViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.group.GroupChatViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.group.GroupInfoViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.group.GroupSettingsViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.group.NewGroupViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.home.FutureMessageViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.home.HomeViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.home.LetsLinkDevicesViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.home.StarredMessagesViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.home.TrashChatsViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.settings.BackupSettingsViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.settings.DataMigrationViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.settings.DeleteAccountViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.settings.MigrationImportViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.settings.SettingsViewModel_HiltModules;
import com.zenrovex.letstalkh.ui.screens.status.StatusViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

/**
 * A collection of components and their builder bindings.
 */
public final class LetsTalkhApplication_HiltComponents {
  /**
   * Only a namespace for the nested types; the private constructor keeps it from being
   * instantiated.
   */
  private LetsTalkhApplication_HiltComponents() {
  }

  /**
   * FragmentC installs this module, which makes ViewWithFragmentC a child of the fragment
   * component, so views created inside a fragment inherit fragment-level bindings.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  abstract interface ViewWithFragmentCBuilderModule {
    /**
     * Code that asks for Hilt's ViewWithFragmentComponentBuilder receives Dagger's builder for
     * ViewWithFragmentC; each scope below repeats the same Builder-to-interface binding.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Leaf of the tree: it installs no modules of its own, so everything it provides comes from
   * FragmentC and the components above it.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * ActivityC installs this module, which makes FragmentC a child of the activity component.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  abstract interface FragmentCBuilderModule {
    /**
     * Maps Hilt's FragmentComponentBuilder to FragmentC.Builder, which ActivityC exposes through
     * FragmentComponentBuilderEntryPoint.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Fragment-level component: it installs ViewWithFragmentCBuilderModule to parent the views made
   * inside a fragment. It implements FragmentEntryPoint so a fragment's default view model factory
   * can be read from it, and ViewWithFragmentComponentBuilderEntryPoint so that child builder can
   * be fetched by casting.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * Its build method comes from FragmentComponentBuilder; callers get the builder from
     * ActivityC, never from SingletonC.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * ActivityC installs this module, so views hosted directly by an activity get a component under
   * it, kept apart from views inside fragments.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  abstract interface ViewCBuilderModule {
    /**
     * Binds Hilt's ViewComponentBuilder to ViewC.Builder, reached through
     * ViewComponentBuilderEntryPoint on ActivityC.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * View component for activity-hosted views; like ViewWithFragmentC it adds no modules and only
   * inherits from its parent.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * ActivityRetainedC installs this module rather than ActivityC, so view models are built below
   * the retained component and can outlive an activity that is recreated on a configuration
   * change.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  abstract interface ViewModelCBuilderModule {
    /**
     * Maps Hilt's ViewModelComponentBuilder to ViewModelC.Builder; HiltViewModelFactory uses that
     * builder to make a separate ViewModelC for each view model it creates.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Each BindsModule here binds one view model class into the map that HiltViewModelFactory reads
   * through ViewModelFactoriesEntryPoint. This list names the same view models as the KeyModule
   * list on ActivityRetainedC, and a view model that is missing from either list is not created
   * through the Hilt factory.
   */
  @Subcomponent(
      modules = {
          AccountRecoveryViewModel_HiltModules.BindsModule.class,
          AddContactViewModel_HiltModules.BindsModule.class,
          AddMembersViewModel_HiltModules.BindsModule.class,
          BackupSettingsViewModel_HiltModules.BindsModule.class,
          BroadcastChatViewModel_HiltModules.BindsModule.class,
          CallDetailViewModel_HiltModules.BindsModule.class,
          CallsViewModel_HiltModules.BindsModule.class,
          ChatPrivacyViewModel_HiltModules.BindsModule.class,
          ChatViewModel_HiltModules.BindsModule.class,
          CommunityViewModel_HiltModules.BindsModule.class,
          ContactsViewModel_HiltModules.BindsModule.class,
          DataMigrationViewModel_HiltModules.BindsModule.class,
          DeleteAccountViewModel_HiltModules.BindsModule.class,
          DisplayPictureViewModel_HiltModules.BindsModule.class,
          FutureMessageViewModel_HiltModules.BindsModule.class,
          GlobalCallViewModel_HiltModules.BindsModule.class,
          GroupCallViewModel_HiltModules.BindsModule.class,
          GroupChatViewModel_HiltModules.BindsModule.class,
          GroupInfoViewModel_HiltModules.BindsModule.class,
          GroupSettingsViewModel_HiltModules.BindsModule.class,
          HiddenChatRecoveryViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          IncomingRequestDetailViewModel_HiltModules.BindsModule.class,
          LetsLinkDevicesViewModel_HiltModules.BindsModule.class,
          MigrationImportViewModel_HiltModules.BindsModule.class,
          NewBroadcastViewModel_HiltModules.BindsModule.class,
          NewGroupViewModel_HiltModules.BindsModule.class,
          PinEntryViewModel_HiltModules.BindsModule.class,
          QrDisplayViewModel_HiltModules.BindsModule.class,
          ReferralCodeViewModel_HiltModules.BindsModule.class,
          RegistrationViewModel_HiltModules.BindsModule.class,
          RequestUpdatesViewModel_HiltModules.BindsModule.class,
          SetBioViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          SplashViewModel_HiltModules.BindsModule.class,
          StarredMessagesViewModel_HiltModules.BindsModule.class,
          StatusViewModel_HiltModules.BindsModule.class,
          TrashChatsViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    // Dagger implements this builder; the view model's SavedStateHandle and lifecycle are passed
    // through the ViewModelComponentBuilder methods before build.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * ActivityRetainedC installs this module, which places the per-activity component under the
   * retained one.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  abstract interface ActivityCBuilderModule {
    /**
     * ActivityComponentManager reaches this binding through ActivityComponentBuilderEntryPoint on
     * ActivityRetainedC and builds an ActivityC for each activity.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Activity-level component: it injects MainActivity and CallAnswerActivity through their
   * injector interfaces, installs the builder modules for its fragment and view children, and
   * exposes the factory pieces that an activity's default view model factory needs.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      CallAnswerActivity_GeneratedInjector, ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // An activity instance is handed to this builder before build, as ActivityComponentBuilder
    // requires.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * SingletonC installs this module, which makes ActivityRetainedC a direct child of the root.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  abstract interface ActivityRetainedCBuilderModule {
    /**
     * Binds Hilt's ActivityRetainedComponentBuilder, which SingletonC exposes through the
     * ActivityRetainedComponentBuilderEntryPoint wrapper.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Retained component shared across recreations of one activity. Its KeyModules record which view
   * model classes Hilt handles, and the lifecycle and SavedStateHandle wrapper modules supply the
   * retained state. It parents both ActivityC and ViewModelC through their builder modules.
   */
  @Subcomponent(
      modules = {
          AccountRecoveryViewModel_HiltModules.KeyModule.class,
          AddContactViewModel_HiltModules.KeyModule.class,
          AddMembersViewModel_HiltModules.KeyModule.class,
          BackupSettingsViewModel_HiltModules.KeyModule.class,
          BroadcastChatViewModel_HiltModules.KeyModule.class,
          CallDetailViewModel_HiltModules.KeyModule.class,
          CallsViewModel_HiltModules.KeyModule.class,
          ChatPrivacyViewModel_HiltModules.KeyModule.class,
          ChatViewModel_HiltModules.KeyModule.class,
          CommunityViewModel_HiltModules.KeyModule.class,
          ContactsViewModel_HiltModules.KeyModule.class,
          DataMigrationViewModel_HiltModules.KeyModule.class,
          DeleteAccountViewModel_HiltModules.KeyModule.class,
          DisplayPictureViewModel_HiltModules.KeyModule.class,
          FutureMessageViewModel_HiltModules.KeyModule.class,
          GlobalCallViewModel_HiltModules.KeyModule.class,
          GroupCallViewModel_HiltModules.KeyModule.class,
          GroupChatViewModel_HiltModules.KeyModule.class,
          GroupInfoViewModel_HiltModules.KeyModule.class,
          GroupSettingsViewModel_HiltModules.KeyModule.class,
          HiddenChatRecoveryViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          IncomingRequestDetailViewModel_HiltModules.KeyModule.class,
          LetsLinkDevicesViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          MigrationImportViewModel_HiltModules.KeyModule.class,
          NewBroadcastViewModel_HiltModules.KeyModule.class,
          NewGroupViewModel_HiltModules.KeyModule.class,
          PinEntryViewModel_HiltModules.KeyModule.class,
          QrDisplayViewModel_HiltModules.KeyModule.class,
          ReferralCodeViewModel_HiltModules.KeyModule.class,
          RegistrationViewModel_HiltModules.KeyModule.class,
          RequestUpdatesViewModel_HiltModules.KeyModule.class,
          SetBioViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          SplashViewModel_HiltModules.KeyModule.class,
          StarredMessagesViewModel_HiltModules.KeyModule.class,
          StatusViewModel_HiltModules.KeyModule.class,
          TrashChatsViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * SingletonC installs this module, so services get their own component directly under the root,
   * outside the activity branch.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  abstract interface ServiceCBuilderModule {
    /**
     * Binds Hilt's ServiceComponentBuilder, which ServiceComponentManager reaches through
     * ServiceComponentBuilderEntryPoint on SingletonC.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Service component: through the injector interfaces it implements, it fills
   * CallNotificationService, ScreenShareService, BackgroundSyncService, ChatBackupJob and
   * LiveLocationService. It installs no modules, so their dependencies come from SingletonC.
   */
  @Subcomponent
  public abstract static class ServiceC implements CallNotificationService_GeneratedInjector,
      ScreenShareService_GeneratedInjector, BackgroundSyncService_GeneratedInjector,
      ChatBackupJob_GeneratedInjector, LiveLocationService_GeneratedInjector, ServiceComponent,
      GeneratedComponent {
    /**
     * A service instance is passed to this builder before build, as ServiceComponentBuilder
     * requires.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Root component: it installs the app's own modules, the application context module and the
   * builder modules for the two branches under it. It injects LetsTalkhApplication and both
   * broadcast receivers directly, because no component in this tree is made for receivers. It
   * carries both the jakarta and the javax Singleton annotation, so a binding scoped with either
   * one is held here as a single instance for the whole app.
   */
  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          CoilModule.class,
          CryptoModule.class,
          DatabaseModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          NetworkModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements LetsTalkhApplication_GeneratedInjector,
      CallActionReceiver_GeneratedInjector, MessageNotificationActionReceiver_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent,
      GeneratedComponent {
  }
}
