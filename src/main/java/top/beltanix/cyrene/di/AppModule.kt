/*
 * Koin wiring for the app. Storage, networking, repositories and most voice parts are singletons.
 * Use cases, the recorder and the TTS engine are built anew on each injection. Because the
 * interceptors are singletons, whoever injects one changes the same instance the OkHttp client
 * runs.
 */
package top.beltanix.cyrene.di

import android.speech.SpeechRecognizer
import androidx.room.Room
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import top.beltanix.cyrene.BuildConfig
import top.beltanix.cyrene.data.local.CyreneDatabase
import top.beltanix.cyrene.data.local.PreferencesDataStore
import top.beltanix.cyrene.data.remote.ApiService
import top.beltanix.cyrene.data.remote.AuthInterceptor
import top.beltanix.cyrene.data.remote.DynamicUrlInterceptor
import top.beltanix.cyrene.data.repository.AuthRepositoryImpl
import top.beltanix.cyrene.data.repository.ChatRepositoryImpl
import top.beltanix.cyrene.data.repository.IoTRepositoryImpl
import top.beltanix.cyrene.domain.repository.AuthRepository
import top.beltanix.cyrene.domain.repository.ChatRepository
import top.beltanix.cyrene.domain.repository.IoTRepository
import top.beltanix.cyrene.domain.usecase.GetConversationsUseCase
import top.beltanix.cyrene.domain.usecase.LoginUseCase
import top.beltanix.cyrene.domain.usecase.SendMessageUseCase
import top.beltanix.cyrene.service.WebSocketService
import top.beltanix.cyrene.util.NotificationHelper
import top.beltanix.cyrene.util.VoiceRecorder
import top.beltanix.cyrene.viewmodel.ChatViewModel
import top.beltanix.cyrene.viewmodel.IoTViewModel
import top.beltanix.cyrene.viewmodel.OverlayViewModel
import top.beltanix.cyrene.viewmodel.ProfileViewModel
import top.beltanix.cyrene.viewmodel.SettingsViewModel
import top.beltanix.cyrene.voice.stt.BackendSttProvider
import top.beltanix.cyrene.voice.stt.DashScopeSttService
import top.beltanix.cyrene.voice.stt.SttManager
import top.beltanix.cyrene.voice.tts.TextToSpeechEngine

val appModule = module {
    // Local data
    single { PreferencesDataStore(androidContext()) }
    // Opened once per process; the DAO singletons below come from this instance.
    single { Room.databaseBuilder(androidContext(), CyreneDatabase::class.java, "cyrene.db").build() }
    single { get<CyreneDatabase>().conversationDao() }
    single { get<CyreneDatabase>().messageDao() }

    // Remote
    single { AuthInterceptor() }
    single { DynamicUrlInterceptor() }
    // Interceptors run in the order added, so the URL is rewritten before the auth header is set.
    single {
        OkHttpClient.Builder()
            .addInterceptor(get<DynamicUrlInterceptor>())
            .addInterceptor(get<AuthInterceptor>())
            .build()
    }
    single<ApiService> {
        Retrofit.Builder()
            .baseUrl(BuildConfig.BASE_URL.trimEnd('/') + "/")
            .client(get())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
    single { WebSocketService(get()) }

    // Repositories: one ChatRepositoryImpl, also served as the ChatRepository
    single { NotificationHelper(androidContext()) }
    // Registered under its concrete type so KeepAliveReceiver can fetch it directly. The next line
    // makes interface users share this same instance.
    single { ChatRepositoryImpl(androidApplication(), get(), get(), get(), get(), get(), get()) }
    single<ChatRepository> { get<ChatRepositoryImpl>() }
    single<AuthRepository> { AuthRepositoryImpl(get(), get(), get()) }
    single<IoTRepository> { IoTRepositoryImpl(get(), get()) }

    // Use cases
    factory { LoginUseCase(get()) }
    factory { SendMessageUseCase(get()) }
    factory { GetConversationsUseCase(get()) }

    // Voice
    factory { VoiceRecorder(androidContext()) }
    factory { TextToSpeechEngine(androidContext()) }
    single { DashScopeSttService(androidContext()) }
    single { BackendSttProvider(androidContext(), get()) }
    single { SpeechRecognizer.createSpeechRecognizer(androidContext()) }
    single { SttManager(get(), get(), get()) }

    // View models
    single { SettingsViewModel(get(), get(), get(), get(), get()) }
    // viewModel ties the instance to the owning ViewModelStore, so it survives configuration
    // changes.
    viewModel { ChatViewModel(androidApplication(), get(), get(), get(), get()) }
    viewModel { ProfileViewModel(get(), get(), get()) }
    viewModel { IoTViewModel(get()) }
    // A new overlay view model for each assistant session
    factory { OverlayViewModel(get(), get(), get()) }
}
