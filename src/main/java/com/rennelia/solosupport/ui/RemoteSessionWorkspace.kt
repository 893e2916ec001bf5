package com.rennelia.solosupport.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.rennelia.solosupport.data.ControlPlaneClient
import com.rennelia.solosupport.remote.RemoteDisplay
import com.rennelia.solosupport.remote.RemoteKeyboardInputView
import com.rennelia.solosupport.remote.RemoteSessionListener
import com.rennelia.solosupport.remote.RemoteSystemInfo
import com.rennelia.solosupport.remote.TechnicianWebRtcSession
import com.rennelia.solosupport.remote.TextureVideoRenderer
import java.io.IOException
import kotlin.math.abs

/**
 * The remote workspace: the selected session's video with touch and mouse input, the keyboard,
 * and the tools, session and people sheet. Every open session keeps its own connection while it
 * is open, so switching sessions does not reconnect; only the selected one takes input.
 */
@Composable
fun RemoteSessionWorkspace(
    state: TechnicianUiState,
    viewModel: SoLoTechnicianViewModel,
    snackbarHostState: SnackbarHostState,
) {
    val c = Cc.colors
    val context = LocalContext.current
    // key() gives each (id, generation) its own slot: a wake or reconnect bumps the generation,
    // which disposes the old connection and starts a fresh one for the same session id.
    val slots = state.openRemoteSessions.map { open ->
        key(open.id, open.generation) {
            val slot = remember {
                RemoteSessionSlot(
                    context = context,
                    id = open.id,
                    controlPlaneClient = viewModel.remoteControlPlaneClient(),
                    accessTokenProvider = viewModel.remoteAccessTokenProvider(),
                )
            }
            DisposableEffect(slot) {
                slot.session.start()
                RemoteSessionScreenSessionDisposable(slot.session)
            }
            val selected = open.id == state.remoteSessionId
            // setActive has nothing to undo: a slot that leaves is closed by the effect above.
            DisposableEffect(slot, selected) {
                slot.session.setActive(selected)
                RemoteSessionScreenEmptyDisposable()
            }
            slot
        }
    }
    val selected = slots.firstOrNull { it.id == state.remoteSessionId }

    // The video gets the whole screen; the bars come back with a swipe, and for good on leaving.
    val activity = remember(context) { context.findActivity() }
    DisposableEffect(activity) {
        activity?.let {
            WindowCompat.setDecorFitsSystemWindows(it.window, false)
            WindowInsetsControllerCompat(it.window, it.window.decorView).run {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        RemoteSessionWorkspaceWindowDisposable(activity)
    }

    // Keys or buttons held when the app leaves the screen would never see their up events.
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentSlots by rememberUpdatedState(slots)
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) currentSlots.forEach { it.session.releaseInput() }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoteSessionScreenObserverDisposable(lifecycleOwner, observer)
    }

    val keyboardView = remember { mutableStateOf<RemoteKeyboardInputView?>(null) }
    DisposableEffect(Unit) { RemoteSessionScreenKeyboardDisposable(keyboardView) }

    var inputMode by rememberSaveable { mutableStateOf(RemoteInputMode.Touch) }
    var sheetTab by rememberSaveable { mutableStateOf(SessionSheetTab.Tools) }
    var switcherOpen by rememberSaveable { mutableStateOf(false) }
    val gestureState = remember { RemoteGestureState() }

    val sessionId = state.remoteSessionId
    val open = state.openRemoteSessions.firstOrNull { it.id == sessionId }
    val known = state.snapshot?.sessions?.firstOrNull { it.id == sessionId }
    val device = state.snapshot?.devices?.firstOrNull { it.id == (open?.deviceId ?: known?.deviceId) }
    val title = device?.displayName?.takeIf { it.isNotBlank() }
        ?: selected?.systemInfo?.hostname?.takeIf { it.isNotBlank() }
        ?: "Remote session"
    // Same precedence as the view model's wake: the snapshot's join mode before the open entry's.
    val unattended = (known?.joinMode ?: open?.joinMode) == "unattended"

    Scaffold(
        containerColor = c.bg,
        // safeDrawing includes the soft keyboard, so the sheet stays above it while typing.
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            CcHeader(
                title = title,
                subtitle = null,
                actions = {
                    TextButton(onClick = { switcherOpen = true }) { Text("Sessions", color = c.text) }
                    TextButton(onClick = viewModel::closeRemote) { Text("Close", color = c.text) }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Text(
                selected?.status ?: "Preparing secure remote session",
                modifier = Modifier.fillMaxWidth().background(c.surface).padding(horizontal = 16.dp, vertical = 6.dp),
                color = c.telemetry,
                fontFamily = Cc.mono,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Box(
                Modifier.weight(1f).fillMaxWidth().background(c.stage),
                contentAlignment = Alignment.Center,
            ) {
                // The stage takes the display's shape, so the renderer (which crops frames to its
                // view's ratio) shows the whole display and view points map by a plain scale.
                val display = selected?.activeDisplay
                val ratio = if (display != null && display.width > 0 && display.height > 0) {
                    display.width.toFloat() / display.height
                } else {
                    DEFAULT_ASPECT_RATIO
                }
                Box(Modifier.aspectRatio(ratio)) {
                    slots.forEach { slot ->
                        key(slot) {
                            AndroidView(
                                factory = { slot.renderer },
                                modifier = Modifier.fillMaxSize(),
                                // Unselected sessions keep their views, so switching back needs no
                                // new surface.
                                update = { view ->
                                    view.visibility = if (slot === selected) View.VISIBLE else View.INVISIBLE
                                },
                            )
                        }
                    }
                    if (selected != null) {
                        Box(Modifier.fillMaxSize().remoteGestures(selected, inputMode, gestureState))
                        // The keyboard's callbacks are bound to one session, so a switch makes a new
                        // view; the disposable above hides whichever view is current at the end.
                        key(selected) {
                            AndroidView(
                                factory = { viewContext ->
                                    RemoteKeyboardInputView(
                                        viewContext,
                                        RemoteSessionScreenSendHostKey(selected.session),
                                        RemoteSessionScreenPaste(selected.session),
                                        RemoteSessionScreenSendTextEdit(selected.session),
                                    ).also { keyboardView.value = it }
                                },
                                modifier = Modifier.size(1.dp).align(Alignment.TopStart),
                            )
                        }
                    }
                }
                if (state.loading) CircularProgressIndicator(color = c.brand)
            }
            Column(Modifier.fillMaxWidth().background(c.surface)) {
                HorizontalDivider(color = c.border)
                TabRow(selectedTabIndex = sheetTab.ordinal, containerColor = c.surface, contentColor = c.text) {
                    SessionSheetTab.entries.forEach { tab ->
                        Tab(
                            selected = tab == sheetTab,
                            onClick = { sheetTab = tab },
                            text = { Text(tab.label, style = MaterialTheme.typography.labelLarge) },
                        )
                    }
                }
                Column(
                    Modifier.fillMaxWidth().heightIn(max = 180.dp).verticalScroll(rememberScrollState()).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    when (sheetTab) {
                        SessionSheetTab.Tools -> if (selected != null) {
                            ToolsSheet(selected, inputMode, { inputMode = it }, keyboardView)
                        }
                        SessionSheetTab.Session -> if (sessionId != null) {
                            ToolRow {
                                ToolButton("End session") { viewModel.endRemoteSession(sessionId) }
                                // Wake reaches the host agent through the control plane, which
                                // only unattended devices have.
                                if (unattended) {
                                    ToolButton("Wake", enabled = !state.loading) { viewModel.wakeRemoteSession(sessionId) }
                                }
                            }
                            SystemInfoLines(selected?.systemInfo)
                            // Newest first, so the line that matters sits under the system info.
                            selected?.statusLines?.asReversed()?.forEach { line ->
                                Text(line, color = c.telemetry, fontFamily = Cc.mono, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        SessionSheetTab.People -> {
                            InfoLine("Technician", state.user?.email ?: state.user?.name.orEmpty())
                            InfoLine("Remote user", selected?.systemInfo?.userName?.takeIf { it.isNotBlank() } ?: "Unknown")
                        }
                    }
                }
            }
        }
    }

    if (switcherOpen) {
        SessionSwitcherDialog(
            state = state,
            currentTitle = title,
            onDismiss = { switcherOpen = false },
            onRefresh = viewModel::refreshSessionSwitcher,
            onSelect = { id ->
                switcherOpen = false
                viewModel.switchSession(id)
            },
            onConnectDevice = { deviceId ->
                switcherOpen = false
                viewModel.connectAnotherDevice(deviceId)
            },
        )
    }
}

/**
 * Input mode, keyboard, paste, host keys and display choice for the selected session.
 */
@Composable
private fun ToolsSheet(
    slot: RemoteSessionSlot,
    inputMode: RemoteInputMode,
    onInputMode: (RemoteInputMode) -> Unit,
    keyboardView: MutableState<RemoteKeyboardInputView?>,
) {
    ToolRow {
        RemoteInputMode.entries.forEach { mode ->
            ToolButton(mode.name, selected = mode == inputMode) { onInputMode(mode) }
        }
        ToolButton("Keyboard") { keyboardView.value?.showKeyboard() }
        ToolButton("Paste") { slot.session.pasteClipboard() }
    }
    ToolRow {
        HOST_KEYS.forEach { (label, keyCodes) ->
            ToolButton(label) {
                // Pressed in order and released in reverse, like fingers on a real keyboard.
                keyCodes.forEach { slot.session.sendHostKey(it, true) }
                keyCodes.asReversed().forEach { slot.session.sendHostKey(it, false) }
            }
        }
    }
    if (slot.displays.isNotEmpty()) {
        ToolRow {
            slot.displays.forEach { display ->
                ToolButton(display.name, selected = display == slot.activeDisplay) { slot.switchDisplay(display) }
            }
        }
    }
}

/** The host's system.info, or a waiting line until the host has sent it. */
@Composable
private fun SystemInfoLines(info: RemoteSystemInfo?) {
    if (info == null) {
        Text("Waiting for system information", color = Cc.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        return
    }
    InfoLine("Hostname", info.hostname)
    InfoLine("Operating system", "${info.osFamily} ${info.osVersion}".trim())
    InfoLine("User", info.userName)
    InfoLine("Processor", info.cpuBrand)
    InfoLine("Monitors", info.monitorCount.toString())
}

@Composable
private fun InfoLine(label: String, value: String) {
    val c = Cc.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, color = c.textSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(12.dp))
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = c.text,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Scrolls sideways rather than wrapping, so a narrow phone keeps one line per group. */
@Composable
private fun ToolRow(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun ToolButton(
    label: String,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.height(36.dp).semantics { this.selected = selected },
        shape = ccButtonShape,
        border = ccOutlineBorder(),
        colors = if (selected) ccPrimaryButtonColors() else ccOutlineButtonColors(),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) { Text(label, maxLines = 1) }
}

/**
 * Touch mode: the finger is the pointer, a tap clicks where it lands and a drag moves the pointer
 * along. Mouse mode: the screen is a touchpad, a drag moves the pointer by the finger's travel
 * and a tap clicks where the pointer is. In both, two fingers moving up or down scroll.
 */
private fun Modifier.remoteGestures(
    slot: RemoteSessionSlot,
    mode: RemoteInputMode,
    gesture: RemoteGestureState,
): Modifier = pointerInput(slot, mode) {
    awaitEachGesture {
        val down = awaitFirstDown()
        val mapping = RemoteViewMapping(size, slot.activeDisplay)
        val downRemote = when (mode) {
            RemoteInputMode.Touch -> mapping.toRemote(down.position)
            RemoteInputMode.Mouse -> slot.cursor ?: mapping.center()
        }
        gesture.startSingle(down.position.x, down.position.y, down.uptimeMillis, downRemote)
        val scrollStep = SCROLL_STEP.toPx()
        var scrollTravel = 0f
        while (true) {
            val event = awaitPointerEvent()
            val pressed = event.changes.filter { it.pressed }
            if (pressed.isEmpty()) break
            if (pressed.size >= 2) {
                val centroid = ViewPoint(
                    (pressed[0].position.x + pressed[1].position.x) / 2f,
                    (pressed[0].position.y + pressed[1].position.y) / 2f,
                )
                if (!gesture.twoFingerActive) {
                    val distance = (pressed[0].position - pressed[1].position).getDistance()
                    gesture.startTwoFinger(centroid, distance, pressed[0].uptimeMillis, 1f, 0f, 0f, centroid)
                    gesture.twoFingerKind = TwoFingerGestureKind.Scroll
                } else {
                    scrollTravel += centroid.y - gesture.lastCentroidY
                    gesture.lastCentroidX = centroid.x
                    gesture.lastCentroidY = centroid.y
                    val at = when (mode) {
                        RemoteInputMode.Touch -> mapping.toRemote(Offset(centroid.x, centroid.y))
                        RemoteInputMode.Mouse -> slot.cursor ?: mapping.center()
                    }
                    while (abs(scrollTravel) >= scrollStep) {
                        // Fingers moving up pull the page up, which is the wheel turned towards
                        // the user: a positive DOM deltaY.
                        val delta = if (scrollTravel < 0) WHEEL_NOTCH else -WHEEL_NOTCH
                        slot.session.sendScroll(delta, at.x, at.y)
                        scrollTravel += if (scrollTravel < 0) scrollStep else -scrollStep
                        gesture.twoFingerMoved = true
                    }
                }
            } else if (!gesture.twoFingerActive) {
                // Once a second finger has landed, the gesture stays a scroll until every finger
                // is up, so lifting one finger neither moves the pointer nor clicks.
                val position = pressed[0].position
                gesture.markSingleMove(position.x, position.y, viewConfiguration.touchSlop)
                if (gesture.singleMoved) {
                    gesture.singleFingerKind = SingleFingerGestureKind.MouseMove
                    val point = when (mode) {
                        RemoteInputMode.Touch -> mapping.toRemote(position)
                        RemoteInputMode.Mouse -> mapping.moved(
                            gesture.downRemote,
                            position.x - gesture.downX,
                            position.y - gesture.downY,
                        )
                    }
                    slot.cursor = point
                    slot.session.sendPointerMove(point.x, point.y)
                }
                gesture.lastX = position.x
                gesture.lastY = position.y
            }
            event.changes.forEach { it.consume() }
        }
        // A tap: no travel past the touch slop and never a second finger.
        if (!gesture.singleMoved && !gesture.twoFingerActive) {
            val point = gesture.downRemote
            slot.cursor = point
            slot.session.sendMouseDown(LEFT_BUTTON, point.x, point.y)
            slot.session.sendMouseUp(LEFT_BUTTON, point.x, point.y)
        }
        gesture.resetPointers()
    }
}

/**
 * View points to the x/y the input messages carry. Once display.info has named the selected
 * display's size, points are that display's pixels (TechnicianWebRtcSession then tells the
 * host supportsNativeCoordinates); before that they are fractions 0..1 of the video.
 */
private class RemoteViewMapping(size: IntSize, display: RemoteDisplay?) {
    private val viewWidth = size.width.coerceAtLeast(1).toDouble()
    private val viewHeight = size.height.coerceAtLeast(1).toDouble()
    private val remoteWidth = display?.width?.takeIf { it > 0 }?.toDouble() ?: 1.0
    private val remoteHeight = display?.height?.takeIf { it > 0 }?.toDouble() ?: 1.0
    // The last pixel of a display is width - 1; fractions may reach 1.
    private val maxX = if (display != null && display.width > 0) remoteWidth - 1 else remoteWidth
    private val maxY = if (display != null && display.height > 0) remoteHeight - 1 else remoteHeight

    fun toRemote(position: Offset): RemotePoint = RemotePoint(
        (position.x / viewWidth * remoteWidth).coerceIn(0.0, maxX),
        (position.y / viewHeight * remoteHeight).coerceIn(0.0, maxY),
    )

    fun moved(from: RemotePoint, dx: Float, dy: Float): RemotePoint = RemotePoint(
        (from.x + dx / viewWidth * remoteWidth).coerceIn(0.0, maxX),
        (from.y + dy / viewHeight * remoteHeight).coerceIn(0.0, maxY),
    )

    fun center(): RemotePoint = RemotePoint(maxX / 2, maxY / 2)
}

/**
 * One open remote session on screen: its connection, the view its video is drawn into and what
 * the connection has reported. The reports are Compose state, written by the listener on the main
 * thread, so the screen follows them.
 */
private class RemoteSessionSlot(
    context: Context,
    val id: String,
    controlPlaneClient: ControlPlaneClient,
    accessTokenProvider: suspend () -> String?,
) : RemoteSessionListener {
    /** The latest status lines, oldest first; the last one is the current status. */
    var statusLines by mutableStateOf(emptyList<String>())
        private set
    var displays by mutableStateOf(emptyList<RemoteDisplay>())
        private set
    var systemInfo by mutableStateOf<RemoteSystemInfo?>(null)
        private set
    private var selectedDisplayIndex by mutableIntStateOf(0)
    private var ended = false

    /** Where the remote pointer was last put; Mouse mode moves it from here. */
    var cursor: RemotePoint? = null

    val renderer = TextureVideoRenderer(context)
    val session = TechnicianWebRtcSession(
        context = context,
        sessionId = id,
        renderer = renderer,
        controlPlaneClient = controlPlaneClient,
        // The session needs a token each time; without one (signed out) the start fails with
        // this message and a heartbeat skips its refresh.
        accessTokenProvider = {
            accessTokenProvider() ?: throw IOException("Sign in again to open the remote session")
        },
        listener = this,
    )

    /** Display 0 until the technician picks another, matching the track the session renders first. */
    val activeDisplay: RemoteDisplay?
        get() = displays.firstOrNull { it.index == selectedDisplayIndex } ?: displays.firstOrNull()

    fun switchDisplay(display: RemoteDisplay) {
        selectedDisplayIndex = display.index
        // Pixels of the old display mean nothing on the new one.
        cursor = null
        session.switchDisplay(display.index)
    }

    val status: String
        get() = statusLines.lastOrNull() ?: "Preparing secure remote session"

    override fun onStatus(message: String) {
        // Late statuses from a closed connection must not hide why it ended.
        if (!ended) addStatus(message)
    }

    /**
     * Kept as a short history, because the steps of a connection often follow each other faster
     * than anyone (or any test) can read the current line. A repeat of the last line adds nothing.
     */
    private fun addStatus(line: String) {
        if (statusLines.lastOrNull() != line) statusLines = (statusLines + line).takeLast(STATUS_HISTORY)
    }

    override fun onEnded(reason: String) {
        // Signalling and ICE can both report the end; the first reason is the real one.
        if (ended) return
        ended = true
        addStatus("Session ended: $reason")
        // Frees the peer and socket now; the entry stays open, so the technician can still wake,
        // end or close it.
        session.close(reason, notifyPeer = false)
    }

    override fun onSystemInfo(info: RemoteSystemInfo) {
        systemInfo = info
    }

    override fun onDisplays(displays: List<RemoteDisplay>) {
        this.displays = displays
    }
}

/** The activity behind a Compose context, which may be wrapped (themes, locales). */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** The ratio of the 1920x1080 display TechnicianWebRtcSession assumes until display.info arrives. */
private const val DEFAULT_ASPECT_RATIO = 16f / 9f

private const val LEFT_BUTTON = "left"

/** Status lines a session keeps for its connection history. */
private const val STATUS_HISTORY = 12

/** One wheel notch, in the pixels a browser reports as deltaY for it. */
private const val WHEEL_NOTCH = 100

/** Finger travel for one wheel notch. */
private val SCROLL_STEP = 40.dp

/** Labels and DOM key codes: Escape, Tab, Windows, Ctrl+C (copy), Ctrl+Alt+Delete. */
private val HOST_KEYS = listOf(
    "Esc" to listOf(27),
    "Tab" to listOf(9),
    "Win" to listOf(91),
    "Copy" to listOf(17, 67),
    "Ctrl+Alt+Del" to listOf(17, 18, 46),
)
