/*
 * Draws the assistant overlay from an OverlayViewModel. It collects the overlay state, messages,
 * input text and the recording state and duration, and sends every user action back to the view
 * model or to the two callbacks. The message list is cut to the latest six non-blank messages and
 * kept scrolled to the newest. The voice row chooses its controls by RecordState and adds a stop
 * button while the overlay state is SPEAKING. The scrim tap and the close button both call
 * onDismiss, and opening the full app is left to onOpenApp.
 */
package top.beltanix.cyrene.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import top.beltanix.cyrene.domain.model.Message
import top.beltanix.cyrene.util.RecordState
import top.beltanix.cyrene.viewmodel.OverlayState
import top.beltanix.cyrene.viewmodel.OverlayViewModel

/** How many of the latest messages the overlay shows. */
private const val RECENT_MESSAGE_COUNT = 6

/**
 * Assistant overlay: a scrim that dismisses on tap, with a bottom card holding the status, the
 * latest messages, text input and voice controls.
 */
@Composable
fun OverlayContent(
    onDismiss: () -> Unit,
    onOpenApp: () -> Unit,
    vm: OverlayViewModel,
) {
    // Apart from the list's scroll position, nothing shown here is held locally; every value comes
    // from these flows.
    val state by vm.state.collectAsState()
    val messages by vm.messages.collectAsState()
    val inputText by vm.inputText.collectAsState()
    val recordState by vm.voiceRecordState.collectAsState()
    val recordDurationMs by vm.voiceRecordDurationMs.collectAsState()

    // Blank messages are dropped before the count is taken. For example, with 10 messages whose
    // last two are blank, the filter leaves 8 and takeLast(6) shows entries 3 to 8. The result is
    // recomputed only when a different messages list is collected.
    val recent = remember(messages) {
        messages.filter { it.content.isNotBlank() }.takeLast(RECENT_MESSAGE_COUNT)
    }
    val listState = rememberLazyListState()
    // Keeps the newest message in view as replies arrive or stream in.
    LaunchedEffect(recent.size, recent.lastOrNull()?.content?.length) {
        // The effect is keyed on the size and the length of the last message rather than on the
        // list itself. Adding a message or growing the last one restarts it, while edits to
        // earlier messages do not. scrollToItem jumps without animation.
        if (recent.isNotEmpty()) listState.scrollToItem(recent.lastIndex)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The scrim is a sibling behind the card, not its parent, so taps on the card never reach
        // it (the card's surface blocks them) and its click semantics do not absorb the card's.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.32f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss
                )
        )

        // navigationBarsPadding and imePadding lift the card above the navigation bar and the
        // on-screen keyboard, so the input row stays visible while typing.
        Card(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(12.dp),
            shape = MaterialTheme.shapes.extraLarge
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // ── Header: status + window actions ──
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted status text pushes the open-app and close buttons to the end of
                    // the header row.
                    Text(
                        text = stateLabel(state),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onOpenApp) {
                        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "打开应用")
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, contentDescription = "关闭")
                    }
                }

                // ── Recent messages ──
                if (recent.isNotEmpty()) {
                    // Height is capped at 240dp, so long replies scroll inside the card instead of
                    // pushing the input row off screen. When no message is left after filtering,
                    // the list is left out entirely.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 240.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Message ids are used as keys, so they must be unique among the messages
                        // shown.
                        items(items = recent, key = { it.id }) { msg ->
                            OverlayMessageRow(msg)
                        }
                    }
                }

                // ── Text input ──
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The text is held in the view model; the keyboard's Send action and the send
                    // button both call sendText, so either one sends the same input.
                    OutlinedTextField(
                        value = inputText,
                        onValueChange = vm::onInputChanged,
                        placeholder = { Text("输入消息") },
                        maxLines = 3,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { vm.sendText() }),
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = { vm.sendText() }) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送")
                    }
                }

                // ── Voice controls ──
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // IDLE offers only the mic. RECORDING shows the elapsed time with lock, send
                    // and cancel. LOCKED drops the lock button.
                    when (recordState) {
                        RecordState.IDLE -> {
                            IconButton(onClick = { vm.startRecord() }) {
                                Icon(Icons.Filled.Mic, contentDescription = "录音")
                            }
                        }
                        RecordState.RECORDING -> {
                            Text(
                                text = formatDuration(recordDurationMs),
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.error
                            )
                            OutlinedButton(onClick = { vm.lockRecord() }) { Text("锁定") }
                            FilledTonalButton(onClick = { vm.finishRecord() }) { Text("发送语音") }
                            // While the recording is still held, cancelling goes through
                            // cancelRecord; the locked branch uses cancelCurrentAction instead.
                            TextButton(onClick = { vm.cancelRecord() }) { Text("取消") }
                        }
                        RecordState.LOCKED -> {
                            Text(
                                text = formatDuration(recordDurationMs),
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.error
                            )
                            FilledTonalButton(onClick = { vm.finishRecord() }) { Text("发送语音") }
                            // cancelCurrentAction only cancels a locked recording.
                            TextButton(onClick = { vm.cancelCurrentAction() }) { Text("取消") }
                        }
                    }
                    // This check is separate from the recording branches, so the stop button can
                    // appear beside any of them.
                    if (state == OverlayState.SPEAKING) {
                        OutlinedButton(onClick = { vm.stopSpeaking() }) { Text("停止") }
                    }
                }
            }
        }
    }
}

/** User messages sit on the right in the primary container; everything else on the left. */
@Composable
private fun OverlayMessageRow(msg: Message) {
    val isUser = msg.role == "user"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start
    ) {
        // widthIn caps each bubble at 280dp, so long text wraps instead of spanning the card.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (isUser) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            },
            modifier = Modifier.widthIn(max = 280.dp)
        ) {
            Text(
                text = msg.content,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }
    }
}

/**
 * As an expression without an else branch, this when has to cover every OverlayState, so adding a
 * state requires a label here.
 */
private fun stateLabel(state: OverlayState): String = when (state) {
    OverlayState.IDLE -> "空闲"
    OverlayState.WAITING -> "等待中"
    OverlayState.LISTENING -> "聆听中…"
    OverlayState.PROCESSING -> "思考中…"
    OverlayState.SPEAKING -> "正在说话…"
}

/** 3500 ms -> "0:03". */
private fun formatDuration(ms: Long): String {
    // Integer division drops the milliseconds, and minutes are not capped: 125000 ms becomes 125
    // seconds and shows as "2:05", and 3600000 ms shows as "60:00".
    val totalSeconds = ms / 1000
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}
