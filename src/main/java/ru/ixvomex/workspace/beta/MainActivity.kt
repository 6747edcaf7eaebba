/*
 * Turns the launching intent and any later ones into three pending requests (push navigation, deep
 * link, incoming share) held as Compose state, which ApplicationSwitcher consumes and clears
 * through its handled callbacks. A pending push and share survive recreation through the
 * saved-instance bundle. The deep link is read from the intent only. The API client, events
 * repository and push registration manager live in a ViewModel, so they outlive configuration
 * changes. Also asks for the notification permission on API 33 and later, and offers the app's
 * notification settings when it is denied.
 */
package ru.ixvomex.workspace.beta

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import ru.ixvomex.workspace.beta.data.navigation.WorkspaceDeepLink
import ru.ixvomex.workspace.beta.data.navigation.parseWorkspaceDeepLink
import ru.ixvomex.workspace.beta.data.push.PushNavigationRequest
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.UUID
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.push.FirebasePushRegistrationTokenProvider
import ru.ixvomex.workspace.beta.data.push.LocalPushDeviceIdentityProvider
import ru.ixvomex.workspace.beta.data.push.PushDeviceRegistrationManager
import ru.ixvomex.workspace.beta.data.push.WorkspacePushDeviceRemoteDataSource
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.login.LocalLoginProcessState
import ru.ixvomex.workspace.beta.modules.login.LoginProcessStateViewModel
import ru.ixvomex.workspace.beta.modules.share.IncomingShareRequest
import ru.ixvomex.workspace.beta.modules.share.incomingShareRequest
import ru.ixvomex.workspace.beta.ui.theme.WorkspaceTheme

private const val CONNECTION_BANNER_CONNECTING_DELAY_MILLIS = 1500L

/** How long a sign-out waits for the push registration to be deleted. */
internal const val PUSH_CLEANUP_TIMEOUT_MILLIS = 5000L

/**
 * Keys that onSaveInstanceState writes and onCreate reads back through the Bundle overload of
 * pushNavigationRequest and through getString.
 */
private const val SAVED_INCOMING_SHARE_REQUEST_ID = "workspace.saved_incoming_share_request_id"

private const val SAVED_PUSH_REALM_URL = "workspace.saved_push_realm_url"

private const val SAVED_PUSH_PROVIDER_CHAT_KEY = "workspace.saved_push_provider_chat_key"

private const val SAVED_PUSH_TOPIC_NAME = "workspace.saved_push_topic_name"

private const val SAVED_PUSH_WORKSPACE_MESSAGE_ID = "workspace.saved_push_workspace_message_id"

/**
 * Reads the four push extras from the intent. A missing message id comes through as -1, the same
 * marker onSaveInstanceState writes for a null id. Whether these fields form a request is left to
 * fromIntentFields, which may return null.
 */
private fun pushNavigationRequest(intent: Intent): PushNavigationRequest? {
    return PushNavigationRequest.fromIntentFields(
        intent.getStringExtra("ru.ixvomex.workspace.beta.extra.REALM_URL"),
        intent.getStringExtra("ru.ixvomex.workspace.beta.extra.PROVIDER_CHAT_KEY"),
        intent.getStringExtra("ru.ixvomex.workspace.beta.extra.TOPIC_NAME"),
        intent.getIntExtra("ru.ixvomex.workspace.beta.extra.WORKSPACE_MESSAGE_ID", -1)
    )
}

/**
 * Restores a push from the saved bundle with the same -1 default. A request saved with a null
 * message id therefore goes through the same path as a fresh intent.
 */
private fun pushNavigationRequest(bundle: Bundle): PushNavigationRequest? {
    return PushNavigationRequest.fromIntentFields(
        bundle.getString(SAVED_PUSH_REALM_URL),
        bundle.getString(SAVED_PUSH_PROVIDER_CHAT_KEY),
        bundle.getString(SAVED_PUSH_TOPIC_NAME),
        bundle.getInt(SAVED_PUSH_WORKSPACE_MESSAGE_ID, -1)
    )
}

/**
 * Only ACTION_VIEW intents that carry a data string get parsed. A MAIN launcher intent, or a VIEW
 * intent without data, returns null before parseWorkspaceDeepLink is called.
 */
internal fun workspaceDeepLink(intent: Intent): WorkspaceDeepLink? {
    val data = intent.dataString
    if (intent.action != Intent.ACTION_VIEW || data == null) {
        return null
    }
    return parseWorkspaceDeepLink(data)
}

@Composable
fun RequestNotificationPermissionIfNeeded() {
    // Outside an Activity context this composable neither asks for the permission nor shows
    // anything.
    val activity = LocalContext.current as? Activity ?: return
    // rememberSaveable keeps the dialog open across recreation after a denial.
    val showDialog = rememberSaveable { mutableStateOf(false) }
    // A denied request opens the dialog that leads to the app's notification settings.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        showDialog.value = !granted
    }

    // Keyed on Unit, so the check runs once each time this composable enters composition. Below
    // API 33 POST_NOTIFICATIONS is not a runtime permission, so nothing is requested there.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    if (showDialog.value) {
        // Confirm opens the system notification settings for this package. Dismissing and "later"
        // only close the dialog, and it does not reappear until another denial.
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            title = { Text("Уведомления отключены") },
            text = { Text("Включить в настройках приложения?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDialog.value = false
                        activity.startActivity(
                            Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(
                                    android.provider.Settings.EXTRA_APP_PACKAGE,
                                    activity.packageName
                                )
                        )
                    }
                ) {
                    Text("Перейти")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog.value = false }) {
                    Text("Позже")
                }
            }
        )
    }
}

/**
 * What the activity builds once and keeps across configuration changes: the API client, the
 * realtime repository and the push registration of the signed-in state.
 */
private class WorkspaceRuntime(userViewModel: UserViewModel, context: Context) : ViewModel() {
    val client = WorkspaceAPIClient(userViewModel)
    /**
     * The repository is handed the same client instance, so realtime events and API calls share
     * one session built from userViewModel.
     */
    val eventsRepository = EventsRepository().also { it.client = client }
    /**
     * Combines the stored device identity, a remote data source over the shared client and the
     * Firebase registration token.
     */
    val pushDeviceRegistrationManager = PushDeviceRegistrationManager(
        LocalPushDeviceIdentityProvider(context),
        WorkspacePushDeviceRemoteDataSource(client),
        FirebasePushRegistrationTokenProvider(),
    )
}

/**
 * The app's one activity. It builds the signed-in state and the objects around it, takes a push,
 * a deep link or shared content from the intent that started it (and from later ones), keeps a
 * pending push and share across recreation, and shows [ApplicationSwitcher] in the theme of the
 * active account.
 */
class MainActivity : ComponentActivity() {
    /**
     * These are Compose state read inside setContent, so setting one from readIntent recomposes
     * ApplicationSwitcher with the new request. Each handled callback resets its value to null.
     */
    private val pendingPush = mutableStateOf<PushNavigationRequest?>(null)
    private val pendingDeepLink = mutableStateOf<WorkspaceDeepLink?>(null)
    private val pendingShare = mutableStateOf<IncomingShareRequest?>(null)
    /**
     * Assigned in onCreate, before onStart and onStop touch the events repository.
     */
    private lateinit var runtime: WorkspaceRuntime

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Gets the application context rather than the activity, because this ViewModel outlives
        // the activity across recreation.
        val userViewModel = ViewModelProvider(this, UserViewModelFactory(applicationContext))[UserViewModel::class.java]
        val loginProcessState = ViewModelProvider(this)[LoginProcessStateViewModel::class.java]
        // The initializer runs only when this activity's ViewModelStore has no WorkspaceRuntime
        // yet. After a rotation the same client, repository and manager come back, and
        // userViewModel is that same retained instance.
        runtime = ViewModelProvider(
            this,
            viewModelFactory { initializer { WorkspaceRuntime(userViewModel, applicationContext) } },
        )[WorkspaceRuntime::class.java]
        // Only a fresh start reads the intent. After recreation the intent is still the last one
        // delivered, so reading it again could replay a push already handled. Only what was still
        // pending at save time is restored.
        if (savedInstanceState == null) {
            readIntent(intent)
        } else {
            // When no push was saved, the keys are absent and fromIntentFields gets three nulls
            // and -1.
            pendingPush.value = pushNavigationRequest(savedInstanceState)
            // The same request id, so what was keyed on it does not run again.
            pendingShare.value = savedInstanceState.getString(SAVED_INCOMING_SHARE_REQUEST_ID)
                ?.let { incomingShareRequest(intent, it) }
        }
        setContent {
            // The theme follows uiPreferences, so changing the theme mode recomposes the whole
            // tree.
            val preferences by userViewModel.uiPreferences.collectAsState()
            WorkspaceTheme(preferences.themeMode) {
                CompositionLocalProvider(
                    LocalUserState provides userViewModel,
                    LocalLoginProcessState provides loginProcessState,
                ) {
                    ApplicationSwitcher(
                        workspaceApiClient = runtime.client,
                        eventsRepository = runtime.eventsRepository,
                        pushDeviceRegistrationManager = runtime.pushDeviceRegistrationManager,
                        conversationStateStore = userViewModel.conversationStateStore,
                        pendingPushNavigation = pendingPush.value,
                        onPushNavigationHandled = { pendingPush.value = null },
                        pendingDeepLink = pendingDeepLink.value,
                        onDeepLinkHandled = { pendingDeepLink.value = null },
                        pendingIncomingShare = pendingShare.value,
                        onIncomingShareHandled = { pendingShare.value = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that a later recreation's incomingShareRequest(intent, id)
        // reads the newest share, not the original launch.
        setIntent(intent)
        readIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // The repository's foreground flag follows the started state. onStop clears it before
        // super, mirroring the order used here.
        runtime.eventsRepository.setAppForeground(true)
    }

    override fun onStop() {
        runtime.eventsRepository.setAppForeground(false)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a push that has not been handled yet is saved. A null message id is stored as -1 to
        // match the default read back.
        pendingPush.value?.let { request ->
            outState.putString(SAVED_PUSH_REALM_URL, request.realmUrl)
            outState.putString(SAVED_PUSH_PROVIDER_CHAT_KEY, request.providerChatKey)
            outState.putString(SAVED_PUSH_TOPIC_NAME, request.topicName)
            outState.putInt(SAVED_PUSH_WORKSPACE_MESSAGE_ID, request.workspaceMessageId ?: -1)
        }
        // Only the request id is saved. On restore the shared content is read again from the
        // activity's current intent under that id.
        pendingShare.value?.let { outState.putString(SAVED_INCOMING_SHARE_REQUEST_ID, it.requestId) }
    }

    private fun readIntent(intent: Intent) {
        // Each let overwrites only when the intent carries that kind of request, so an intent
        // without a push leaves an earlier unhandled push in place.
        pushNavigationRequest(intent)?.let { pendingPush.value = it }
        workspaceDeepLink(intent)?.let { pendingDeepLink.value = it }
        // Each intent gets a fresh random id, so two shares of identical content still count as
        // separate requests.
        incomingShareRequest(intent, UUID.randomUUID().toString())?.let { pendingShare.value = it }
    }
}
