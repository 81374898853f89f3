/*
 * Exposes a process-wide singleton entry point that builds the ad SDK's object graph and drives
 * its lifecycle through a single state field. Lazy provider methods cache shared pieces in
 * companion fields so every later call reuses the same instances: key-value storage, id and
 * network dependencies, the Room-backed repository registry and a network monitor. initialize
 * validates the key, then on an IO coroutine wires HTTP, file caches, trackers, synchronizers and
 * the ad controller into an SdkSession and starts it. loadRewarded, show and claimRewards need a
 * finished initialize, the state field keeps an ad and the claim screen from showing at once, and
 * cleanup tears the session down and returns to IDLE.
 */
package io.tormera.sdk

import analytics.AnalyticsUploader
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import assets.AssetLoader
import assets.DefaultAdAssetCacheCleaner
import cache.CachedDownloader
import cache.FileCache
import common.KeyValueStorage
import common.Tags
import connectivity.ConnectionMode
import core.AdController
import core.Repositories
import core.RepositoryRegistry
import core.RewardsManager
import core.SdkSession
import data.AdsRepository
import data.AnalyticsRepository
import data.NetworkRegistry
import data.SdkEvent
import data.SessionConfig
import device.NetworkStatus
import files.FileSystem
import http.HttpClient
import http.NetworkInterceptor
import images.FileImageCache
import images.HttpImageLoader
import io.tormera.sdk.internal.monitor.AppStateMonitor
import io.tormera.sdk.internal.storage.room.TormeraDatabase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import location.StorageLocation
import manifest.ManifestApi
import monitors.BreathMonitor
import monitors.NetworkMonitor
import monitors.Subscriptions
import okhttp3.OkHttpClient
import prefs.SharedPreferencesStorage
import provider.ConfigProvider
import provider.Dependencies
import provider.NetworkConfigHolder
import provider.RandomIdSource
import provider.StoredIdSource
import registry.AdRegistry
import registry.RewardRegistry
import store.StorageManager
import support.DispatcherProvider
import support.Logger
import support.PayloadEnricher
import sync.AnalyticsSynchronizer
import sync.AssetSynchronizer
import sync.CompositeSynchronizer
import sync.ManifestLoader
import sync.ManifestSynchronizer
import sync.TrackingSynchronizer
import trackers.AdTracker
import trackers.ApiTracker
import trackers.IdentityTracker
import trackers.MetricsTracker
import trackers.ReportTracker
import trackers.TrackerDispatcher
import tracking.AdEventTracker

class TormeraAds {
    companion object {
        /**
         * Lifecycle states that initialize, loadRewarded, show, claimRewards,
         * registerNetworkObserver and cleanup read and write. The field starts at IDLE, and only
         * IDLE lets show or claimRewards begin new work.
         */
        enum class SdkState {
            INITIALIZING,
            SHOWING_AD,
            SHOWING_CLAIM_REWARD,
            IDLE,
        }

        /**
         * Captured once when the companion is first initialized, as milliseconds since boot
         * including deep sleep. NetworkRegistry and BreathMonitor both receive this same value as
         * their start time.
         */
        private val startTimeMillis = SystemClock.elapsedRealtime()

        /**
         * Assigned only when the IO setup coroutine in initialize completes. The other entry
         * points treat non-null as initialized, and both the setup exception handler and cleanup
         * reset it to null.
         */
        private var sdkSession: SdkSession? = null
        private var dependencies: Dependencies? = null

        private var repositories: RepositoryRegistry? = null
        private var keyValueStorage: KeyValueStorage? = null

        /**
         * Held only when registerNetworkObserver runs before setup finishes, so that initialize
         * can report the current availability to it once. cleanup clears it.
         */
        private var networkObserver: NetworkObserver? = null
        private var networkMonitor: NetworkMonitor? = null
        /**
         * Subscription handle returned by monitor.observe. While it is non-null,
         * registerNetworkObserver returns at once; cleanup disposes it and sets it back to null.
         */
        private var networkTokenHolder: Subscriptions.Token? = null

        private var state: SdkState = SdkState.IDLE

        private val logger = Logger(Tags.of(TormeraAds::class.java))

        /**
         * Returns a new DispatcherProvider on every access. Callers here only use its main
         * dispatcher, to deliver listener callbacks.
         */
        internal val dispatcherProvider: DispatcherProvider
            get() = DispatcherProvider()

        /**
         * Builds Dependencies once and caches it. The first call fills in storage-backed ids,
         * random ids, network status and network config from the given context. Later calls return
         * the cached instance and ignore their context argument.
         */
        fun provideDependencies(context: Context): Dependencies {
            return dependencies ?: Dependencies().also { new ->
                val storage = provideStorage(context)
                new.storedIds = StoredIdSource(storage)
                new.generatedIds = RandomIdSource()
                new.networkStatus = NetworkStatus(context)
                new.networkConfig = NetworkConfigHolder(context)
            }.also { dependencies = it }
        }

        fun provideStorage(context: Context): KeyValueStorage {
            if (keyValueStorage == null) {
                // Backed by a private preferences file named "Tormera", shared by all components
                // that take storage.
                val sp = context.getSharedPreferences("Tormera", Context.MODE_PRIVATE)
                // Created only when no storage is cached, so the non-null assertion below holds on
                // every path.
                keyValueStorage = SharedPreferencesStorage(sp, Logger(Tags.of(SharedPreferencesStorage::class.java)))
            }
            return keyValueStorage!!
        }

        /**
         * Creates the NetworkMonitor once, on the IO dispatcher, with a request for networks that
         * have the internet capability over Wi-Fi or cellular. Below API 23 the
         * ConnectivityManager is looked up by service name, because the class-based
         * getSystemService overload exists only from M. The callback is seeded from
         * currentNetworkState() after the request and manager are assigned.
         */
        fun provideNetworkMonitor(context: Context): NetworkMonitor {
            if (networkMonitor == null) {
                networkMonitor = NetworkMonitor(Logger(Tags.of(NetworkMonitor::class.java)), Dispatchers.IO).apply {
                    this.request =
                        NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .build()

                    this.manager =
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            @Suppress("DEPRECATION")
                            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        } else {
                            context.getSystemService(ConnectivityManager::class.java) as ConnectivityManager
                        }

                    this.callback = NetworkMonitor.NetworkState(this.currentNetworkState())
                }
            }
            return networkMonitor!!
        }

        /**
         * Builds the repository registry once. It opens the Room database and hands its DAOs to
         * the ads, event, analytics and session config repositories, all on the IO dispatcher.
         * Storage, dependencies and the network monitor come from the other providers, so the
         * first call creates them too if they do not exist yet.
         */
        fun provideRepositories(context: Context): RepositoryRegistry {
            return repositories ?: Repositories(
                Logger(Tags.of(Repositories::class.java))
            ).also { new ->
                val db = Room.databaseBuilder(context, TormeraDatabase::class.java, "tormera")
                    .build()

                val storage = provideStorage(context)

                val deps = provideDependencies(context)
                val monitor = provideNetworkMonitor(context)

                // A single enricher built from the monitor and storage is shared by the event
                // registry and the analytics repository.
                val payloadEnricher = PayloadEnricher(monitor, storage, "1.3.4")

                new.ads = AdsRepository(db.getAdvertisingDao(), Logger(Tags.of(AdsRepository::class.java)), Dispatchers.IO)
                // Event registry backed by the analytic event DAO. initialize, loadRewarded, show
                // and claimRewards all record their request, success and failure events through
                // this instance via events().
                new.events = NetworkRegistry(
                    startTimeMillis,
                    context,
                    db.getAnalyticEventDao(),
                    deps,
                    payloadEnricher,
                    storage,
                    Logger(Tags.of(NetworkRegistry::class.java)),
                    Dispatchers.IO
                )
                new.analytics = AnalyticsRepository(
                    context,
                    db.getAdvertisingEventDao(),
                    deps,
                    payloadEnricher,
                    Logger(Tags.of(AnalyticsRepository::class.java)),
                    Dispatchers.IO
                )
                new.sessionConfig = SessionConfig(
                    db.getRewardDao(),
                    Logger(Tags.of(SessionConfig::class.java)),
                    Dispatchers.IO
                )

            }.also { repositories = it }
        }

        /**
         * Callers may invoke this more than once. The order is: resolve repositories with the
         * application context, drop re-entrant calls while a setup runs, record the request,
         * report success at once if a session exists, reject bad keys, then build the session off
         * the main thread. Errors thrown synchronously reach the catch block, errors inside the
         * coroutine reach the exception handler, and both end in processError.
         */
        fun initialize(context: Context, apiKey: String, listener: InitializationListener) {
            logger.d("initialize")
            // Only the key's length is logged, never its content.
            logger.d("initialize - apiKey length = ${apiKey.length}")

            // Everything long-lived is built from the application context, so the cached
            // singletons do not hold on to the caller's Activity.
            val app = context.applicationContext

            val domain = provideRepositories(app)
            val events = domain.events()

            // This check comes before initializeRequested. A duplicate call during setup therefore
            // records no request event and never calls its own listener.
            if (state == SdkState.INITIALIZING) {
                /** needed for Unity SDK,
                 *
                 * that might send two separate initialize calls:
                 *      TormeraAds::onInitializeSuccess, and
                 *      TormeraAdsUnityPlugin::_InitializeComplete
                 */
                return
            }

            // Shared failure path. A throwable that is not an InitError becomes INTERNAL_ERROR,
            // and the recorded reason is the throwable's message or else the type's localized
            // description. The listener is called on the main dispatcher.
            val processError: (Throwable) -> Unit = { t ->
                val error = (t as? InitError) ?: InitError(InitError.Type.INTERNAL_ERROR)

                logger.d("InitError")
                logger.e(error)

                val reason = t.message ?: error.type.description(app)
                events.record(SdkEvent("initialize_failed", hashMapOf("reason" to reason)))

                CoroutineScope(dispatcherProvider.main).launch {
                    listener.onInitializationFailed(error)
                }
            }

            try {
                events.initializeRequested()

                // After a successful setup, a repeated initialize records success again and calls
                // onInitialized directly on the caller's thread, not through the main dispatcher.
                if (sdkSession != null) {
                    logger.d("ALREADY_INITIALIZED")

                    events.record(SdkEvent.Init.success, null)
                    listener.onInitialized()
                    return
                }

                // Example: a 16-character key with no spaces passes. The same key with a trailing
                // space is 17 characters long and fails, so INVALID_API_KEY is raised before state
                // changes and the SDK stays IDLE.
                if (!validateApiKey(apiKey)) {
                    throw InitError(InitError.Type.INVALID_API_KEY)
                }

                // Set before the launch so that loadRewarded, show, claimRewards and any
                // concurrent initialize see that setup is in progress.
                state = SdkState.INITIALIZING

                // Any exception in the setup coroutine rolls back to IDLE with no session, so a
                // later initialize starts again from scratch.
                val handler = CoroutineExceptionHandler { _, t ->
                    state = SdkState.IDLE
                    sdkSession = null
                    processError(t)
                }

                // All construction below runs on the IO dispatcher because it touches files,
                // preferences, the database and the network stack.
                CoroutineScope(Dispatchers.IO + handler).launch {
                    val monitor = provideNetworkMonitor(context)

                    val session = SdkSession(
                        monitor,
                        domain,
                        Logger(Tags.of(SdkSession::class.java))
                    )

                    val idProvider = provideDependencies(app)
                    // One HTTP client serves image loading, downloads, all trackers, the manifest
                    // API and the analytics uploader. Its connect, call, write and read timeouts
                    // are each 60 seconds, and its interceptor is given the same network monitor.
                    val httpClient = HttpClient(
                        monitor,
                        Logger(Tags.of(HttpClient::class.java)),
                        OkHttpClient.Builder()
                            .connectTimeout(60L, TimeUnit.SECONDS)
                            .callTimeout(60L, TimeUnit.SECONDS)
                            .writeTimeout(60L, TimeUnit.SECONDS)
                            .readTimeout(60L, TimeUnit.SECONDS)
                            .addInterceptor(NetworkInterceptor(monitor))
                            .build()
                    )
                    val storage = provideStorage(app)

                    val fileSystem = FileSystem(app, Logger(Tags.of(FileSystem::class.java)))
                    session.fileSystem = fileSystem
                    // fileSystem has to be on the session first, because the image and file caches
                    // below read session.fileSystem.
                    session.storageManager = StorageManager(
                        storage,
                        StorageLocation(fileSystem.basePath),
                        session.repositories,
                        Logger(Tags.of(StorageManager::class.java))
                    )

                    val imageCache = FileImageCache(session.fileSystem, Logger(Tags.of(FileImageCache::class.java)))
                    session.imageCache = imageCache
                    session.imageLoader = HttpImageLoader(httpClient, imageCache, Logger(Tags.of(HttpImageLoader::class.java)))

                    val fileCache = FileCache(session.fileSystem, Logger(Tags.of(FileCache::class.java)))
                    session.cache = fileCache
                    // The cleaner receives both caches together with the ads and session config
                    // repositories. The manifest loader and the rewards manager later share this
                    // same instance.
                    session.adAssetCacheCleaner = DefaultAdAssetCacheCleaner(
                        fileCache,
                        session.imageCache,
                        session.repositories.ads(),
                        session.repositories.sessionConfigs(),
                        Logger(Tags.of(DefaultAdAssetCacheCleaner::class.java))
                    )

                    // Observes the process-wide lifecycle owner on the main dispatcher, so app
                    // state does not depend on any single Activity.
                    val appStateMonitor = AppStateMonitor(
                        Logger(Tags.of(AppStateMonitor::class.java)),
                        Dispatchers.Main,
                        ProcessLifecycleOwner.get()
                    )
                    session.appStateMonitor = appStateMonitor
                    // Combines the start time with network and app-state signals. The manifest,
                    // asset, tracking and analytics synchronizers all receive this instance.
                    session.breathMonitor = BreathMonitor(
                        startTimeMillis,
                        session.networkMonitor,
                        appStateMonitor,
                        session.repositories.events(),
                        Logger(Tags.of(BreathMonitor::class.java))
                    )
                    session.configProvider = ConfigProvider(storage)

                    // Four trackers share the HTTP client and the repositories. Only ApiTracker
                    // gets the key and storage; the others take the id provider instead. The same
                    // list feeds both AdEventTracker and TrackerDispatcher.
                    session.adTrackers = listOf<AdTracker>(
                        ApiTracker(
                            apiKey,
                            httpClient,
                            session.repositories,
                            storage,
                            Logger(Tags.of(ApiTracker::class.java)),
                            Dispatchers.IO
                        ),
                        IdentityTracker(
                            idProvider,
                            httpClient,
                            session.repositories,
                            Logger(Tags.of(IdentityTracker::class.java)),
                            Dispatchers.IO
                        ),
                        ReportTracker(
                            idProvider,
                            httpClient,
                            session.repositories,
                            Logger(Tags.of(ReportTracker::class.java)),
                            Dispatchers.IO
                        ),
                        MetricsTracker(
                            idProvider,
                            httpClient,
                            session.repositories,
                            Logger(Tags.of(MetricsTracker::class.java)),
                            Dispatchers.IO
                        )
                    )
                    session.logger.d("setting up session components")

                    val adEventTracker = AdEventTracker(
                        session.adTrackers,
                        session.appStateMonitor,
                        Logger(Tags.of(AdEventTracker::class.java))
                    )
                    val downloader = CachedDownloader(httpClient, session.cache, Logger(Tags.of(CachedDownloader::class.java)))
                    val assetLoader = AssetLoader(
                        downloader,
                        session.imageLoader,
                        Logger(Tags.of(AssetLoader::class.java)),
                        Dispatchers.IO
                    )
                    val manifestApi = ManifestApi(
                        apiKey,
                        session.repositories,
                        httpClient,
                        Logger(Tags.of(ManifestApi::class.java))
                    )
                    // The loader combines the key-bearing manifest API, storage, the cache
                    // cleaner, the event tracker and the asset loader. ManifestSynchronizer drives
                    // it on breath signals.
                    val manifestLoader = ManifestLoader(
                        app,
                        manifestApi,
                        session.repositories,
                        storage,
                        session.adAssetCacheCleaner,
                        adEventTracker,
                        assetLoader,
                        Logger(Tags.of(ManifestLoader::class.java))
                    )
                    session.manifestSynchronizer = ManifestSynchronizer(
                        manifestLoader,
                        session.breathMonitor,
                        Logger(Tags.of(ManifestSynchronizer::class.java)),
                        Dispatchers.IO
                    )

                    val assetSynchronizer = AssetSynchronizer(
                        session.breathMonitor,
                        session.repositories.ads(),
                        assetLoader,
                        Logger(Tags.of(AssetSynchronizer::class.java)),
                        Dispatchers.IO
                    )
                    val trackerDispatcher = TrackerDispatcher(
                        session.adTrackers,
                        Logger(Tags.of(TrackerDispatcher::class.java)),
                        Dispatchers.IO
                    )
                    // The composite groups the manifest, tracking and asset synchronizers so
                    // cleanup can stop and release them together. The analytics synchronizer is
                    // kept separately on the session and is stopped on its own.
                    session.synchronizer = CompositeSynchronizer(
                        listOf(
                            session.manifestSynchronizer,
                            TrackingSynchronizer(
                                session.breathMonitor,
                                session.repositories.analytics(),
                                trackerDispatcher,
                                Logger(Tags.of(TrackingSynchronizer::class.java)),
                                Dispatchers.IO
                            ),
                            assetSynchronizer
                        )
                    )

                    val rewardsManager = RewardsManager(
                        session.networkMonitor,
                        session.repositories.sessionConfigs(),
                        session.adAssetCacheCleaner,
                        adEventTracker,
                        Logger(Tags.of(RewardsManager::class.java)),
                        Dispatchers.IO
                    )
                    session.rewardsManager = rewardsManager
                    // The controller owns the claim flow that claimRewards shows. cleanup also
                    // reaches through it to stop the claim flow's network monitor.
                    session.controller = AdController(
                        session.networkMonitor,
                        rewardsManager,
                        session.repositories,
                        session.configProvider,
                        session.imageLoader,
                        adEventTracker
                    )

                    val uploader = AnalyticsUploader(
                        apiKey,
                        httpClient,
                        session.repositories,
                        storage,
                        Logger(Tags.of(AnalyticsUploader::class.java)),
                        Dispatchers.IO
                    )
                    session.analyticsSynchronizer = AnalyticsSynchronizer(
                        session.breathMonitor,
                        session.repositories.events(),
                        uploader,
                        Logger(Tags.of(AnalyticsSynchronizer::class.java)),
                        Dispatchers.IO
                    )
                    session.logger.d("session components ready")

                    // The session is published before start() and before state returns to IDLE.
                    // Until then, loadRewarded and show still reject calls even though a session
                    // exists.
                    sdkSession = session
                    sdkSession?.start()

                    logger.d("initialized")

                    events.record(SdkEvent.Init.success, null)
                    state = SdkState.IDLE

                    // Callbacks go out on the main dispatcher. An observer registered before setup
                    // finished receives the current availability once here, right after
                    // onInitialized.
                    CoroutineScope(dispatcherProvider.main).launch {
                        listener.onInitialized()

                        networkObserver?.onNetworkChange(
                            monitor.networkState().isAvailable
                        )
                    }
                }
            } catch (e: Exception) {
                processError(e)
            }
        }

        /**
         * Always answers asynchronously from an IO coroutine. A missing session or a running setup
         * throws NOT_INITIALIZED, a null loadAd result throws NO_AVAILABLE_AD, and the handler
         * reports both through onLoadFailed. onLoaded and onLoadFailed are therefore both called
         * off the main thread.
         */
        fun loadRewarded(context: Context, listener: LoadListener) {
            logger.d("loadRewarded")
            logger.d("loadRewarded - started")

            val app = context.applicationContext

            val events = provideRepositories(app).events()

            events.loadRequested()

            val handler = CoroutineExceptionHandler { _, t ->
                val error = (t as? LoadError) ?: LoadError(LoadError.Type.INTERNAL_ERROR)

                logger.e(error)

                val reason = t.message ?: error.type.description(app)
                events.record(SdkEvent("load_failed", hashMapOf("reason" to reason)))

                logger.d("onLoadFailed")
                listener.onLoadFailed(error)
            }

            CoroutineScope(Dispatchers.IO + handler).launch {
                if (sdkSession == null || state == SdkState.INITIALIZING) {
                    throw LoadError(LoadError.Type.NOT_INITIALIZED)
                }

                val ad = sdkSession!!.loadAd() ?: throw LoadError(LoadError.Type.NO_AVAILABLE_AD)

                logger.d("Load success")

                // Success is recorded against the ad's objectId, so load events can be matched to
                // that ad.
                events.recordForAd(SdkEvent.Load.success, null, ad.objectId, null)

                logger.d("Load success with: ${ad.objectId}")

                listener.onLoaded(ad)
            }
        }

        /**
         * Only the first observer is kept; later calls return at once until cleanup disposes the
         * token. The observer gets every change from the monitor. It also gets one current value
         * right away if a session is ready, or else one deferred value when initialize completes.
         */
        fun registerNetworkObserver(context: Context, observer: NetworkObserver) {
            if (networkTokenHolder != null) return

            val monitor = provideNetworkMonitor(context)
            networkTokenHolder = monitor.observe { net ->
                observer.onNetworkChange(net.isAvailable)
            }

            if (sdkSession != null && state != SdkState.INITIALIZING) {
                observer.onNetworkChange(monitor.networkState().isAvailable)
            } else {
                networkObserver = observer
            }
        }

        /**
         * Tears a session down in a fixed order. It stops the composite and analytics
         * synchronizers and releases the composite. It stops and detaches the claim-flow and
         * breath network monitors, stops the breath ticker, disposes the breath and reward
         * subscriptions, stops app-state monitoring and empties the ad and reward registries.
         * Without a session, only the token and fields are reset. Cached storage, dependencies,
         * repositories and the network monitor are kept, so a later initialize reuses them.
         */
        @Suppress("unused")
        fun cleanup() {
            logger.d("cleanup")

            sdkSession?.let { session ->
                session.logger.d("cleanup")

                session.synchronizer.stop()
                session.analyticsSynchronizer.stop()
                session.synchronizer.release()

                val claimMonitor = session.controller.claimFlow.networkMonitor
                claimMonitor.stop()
                claimMonitor.listener = null

                val breathMonitor = session.breathMonitor
                breathMonitor.ticker.stop()
                val breathNetworkMonitor = breathMonitor.networkMonitor
                breathNetworkMonitor.stop()
                breathNetworkMonitor.listener = null
                breathMonitor.networkToken?.dispose()
                breathMonitor.appStateToken?.dispose()
                session.appStateMonitor.stopMonitoring()

                val rewardsManager = session.rewardsManager
                rewardsManager.logger.d("cleanup")
                rewardsManager.token?.dispose()

                AdRegistry.instances.clear()
                RewardRegistry.instances.clear()
            }
            networkTokenHolder?.dispose()

            networkTokenHolder = null
            networkObserver = null
            sdkSession = null
            state = SdkState.IDLE
        }

        /**
         * @return nullable instance of the available rewards for the current session.
         * Person can claim them by using `TormeraAds.claimRewards()` method.
         */
        @Suppress("unused")
        fun checkRewards(): TormeraRewards? {
            // Returns null both when no session exists and when currentRewards throws. The
            // exception is only logged, never rethrown.
            try {
                val rewards = sdkSession?.currentRewards()

                logger.d("checkRewards - on retrieved $rewards")

                return rewards
            } catch (e: Exception) {
                logger.e(e)
            }

            return null
        }

        /**
         * Shows the claim screen for the rewards of the current session.
         */
        @Suppress("unused")
        fun claimRewards(activity: Activity, listener: ClaimRewardsListener) {
            // Outcomes depend on the session and state. No session, or setup still running, gives
            // NOT_INITIALIZED; an ad on screen gives AD_SHOWING; an open claim screen calls
            // onRewardScreenShown; only IDLE opens a new claim flow. These early outcomes call the
            // listener synchronously on the caller's thread.
            logger.d("claimRewards")
            logger.d("claimRewards - started")

            val context = activity.applicationContext
            val events = provideRepositories(context).events().also { it.claimRequested() }

            // Failures are recorded with ConnectionMode.OFFLINE, using the throwable's message or
            // else the localized description. The listener is then told on the main dispatcher.
            val processError: (Throwable) -> Unit = { t ->
                val error =
                    if (t is ClaimRewardError) t else ClaimRewardError(ClaimRewardError.Type.INTERNAL_ERROR)

                logger.e(error)

                val description = error.type.description(context)

                events.record(
                    SdkEvent.Claim.failed(t.message ?: description),
                    ConnectionMode.OFFLINE
                )

                logger.d("onRewardScreenFailed with error: $description")

                CoroutineScope(dispatcherProvider.main).launch {
                    listener.onRewardScreenFailed(error)
                }
            }

            // Returns state to IDLE when the claim coroutine fails, so the failure does not leave
            // show and claimRewards blocked.
            val handler = CoroutineExceptionHandler { _, t ->
                state = SdkState.IDLE
                processError(t)
            }

            try {
                if (sdkSession == null) {
                    listener.onRewardScreenFailed(ClaimRewardError(ClaimRewardError.Type.NOT_INITIALIZED))
                    return
                }

                when (state) {
                    SdkState.INITIALIZING -> listener.onRewardScreenFailed(ClaimRewardError(ClaimRewardError.Type.NOT_INITIALIZED))
                    SdkState.SHOWING_AD -> listener.onRewardScreenFailed(ClaimRewardError(ClaimRewardError.Type.AD_SHOWING))
                    SdkState.SHOWING_CLAIM_REWARD -> listener.onRewardScreenShown()
                    SdkState.IDLE -> {
                        // State changes before the coroutine launches, so a second call that
                        // arrives in the meantime gets onRewardScreenShown instead of opening
                        // another flow.
                        state = SdkState.SHOWING_CLAIM_REWARD

                        CoroutineScope(Dispatchers.IO + handler).launch {
                            val session = sdkSession!!
                            session.logger.d("claimRewards")
                            // The trailing lambda is the claim flow's completion callback. It is
                            // the only place where a claim that opened normally returns state to
                            // IDLE.
                            session.controller.claimFlow.show(activity, listener) {
                                logger.d("TormeraAds::claimRewards => idle")

                                state = SdkState.IDLE
                            }

                            logger.d("TormeraAds::claimRewards => showing claim dialog...")
                        }
                    }
                }
            } catch (e: Exception) {
                processError(e)
            }
        }

        /**
         * The checks run synchronously and throw ShowError types: NOT_INITIALIZED, ALREADY_SHOWING
         * or CLAIM_REWARDS_SCREEN_SHOWING. The catch turns these into onShowFailed on the main
         * dispatcher. From IDLE, state moves to SHOWING_AD and the session's show runs on the main
         * dispatcher with a wrapping listener.
         */
        fun show(activity: Activity, ad: TormeraAd, listener: ShowListener) {
            logger.d("show")
            logger.d("show - started")

            val app = activity.applicationContext

            val events = provideRepositories(app).events()

            events.showRequested()

            val processError: (Throwable) -> Unit = { t ->
                val error =
                    if (t is ShowError) t else ShowError(ShowError.Type.INTERNAL_ERROR)

                logger.e(error)

                val message = t.message ?: error.type.description(app)
                events.record(SdkEvent.Show.failed(message))

                CoroutineScope(dispatcherProvider.main).launch {
                    listener.onShowFailed(error)
                }
            }

            // Returns state to IDLE if the show coroutine throws, then reports the error through
            // the same failure path.
            val handler = CoroutineExceptionHandler { _, t ->
                state = SdkState.IDLE
                processError(t)
            }

            try {
                if (sdkSession == null) {
                    throw ShowError(ShowError.Type.NOT_INITIALIZED)
                }

                when (state) {
                    SdkState.INITIALIZING -> throw ShowError(ShowError.Type.NOT_INITIALIZED)
                    SdkState.SHOWING_AD -> throw ShowError(ShowError.Type.ALREADY_SHOWING)
                    SdkState.SHOWING_CLAIM_REWARD -> throw ShowError(ShowError.Type.CLAIM_REWARDS_SCREEN_SHOWING)
                    SdkState.IDLE -> {
                        // Set before the launch, so a second show during playback fails with
                        // ALREADY_SHOWING.
                        state = SdkState.SHOWING_AD

                        CoroutineScope(Dispatchers.Main + handler).launch {
                            // The wrapper forwards every event to the caller's listener. It
                            // returns state to IDLE only on completion, skip or failure; playback,
                            // impression and reward-claimed events leave SHOWING_AD in place.
                            sdkSession!!.show(activity, ad, object : ShowListener {
                                override fun onShowCompleted(reward: TormeraReward) {
                                    logger.d("onShowCompleted with ${reward.id}")

                                    state = SdkState.IDLE
                                    listener.onShowCompleted(reward)
                                }

                                override fun onShowPlaybackEvent(event: PlaybackEvent) {
                                    logger.d("onShowPlaybackEvent: ${event.raw()}")

                                    listener.onShowPlaybackEvent(event)
                                }

                                override fun onShowSkipped() {
                                    logger.d("TormeraAds::show::onShowSkipped called")

                                    state = SdkState.IDLE
                                    listener.onShowSkipped()
                                }

                                override fun onUserClaimedReward(reward: TormeraReward) {
                                    logger.d("onUserClaimedReward with: ${reward.id}")

                                    listener.onUserClaimedReward(reward)
                                }

                                override fun onShowImpression(impressionId: String) {
                                    logger.d("onShowImpression with id: $impressionId")

                                    listener.onShowImpression(impressionId)
                                }

                                override fun onShowFailed(error: ShowError) {
                                    state = SdkState.IDLE
                                    listener.onShowFailed(error)
                                }
                            })

                            // Runs once the session's show call returns. State still changes only
                            // inside the terminal callbacks above.
                            logger.d("TormeraAds::show => done")
                        }
                    }
                }
            } catch (e: Exception) {
                processError(e)
            }
        }

        /**
         * Example: a 16-character key with no whitespace passes. A 16-character key with one inner
         * space loses that space when filtered, so processed no longer equals the original and the
         * check fails. Keys of 15 or 17 characters fail on length.
         */
        private fun validateApiKey(apiKey: String): Boolean {
            // Remove whitespaces from the original key
            val processed = apiKey.filterNot(Char::isWhitespace)
            // Check if the processed key is the same length as the original key
            // and also has 16 characters
            return (processed == apiKey && processed.length == 16)
        }
    }
}
