/*
 * Renders the main chat screen: a status header, an optional conversation list, a message list
 * with pull-to-refresh, chips for pending images, a recording bar and the input row. State comes
 * from the flows of ChatViewModel plus two chat preferences read from SettingsViewModel, and every
 * action goes to ChatViewModel. The header status is worked out from the connection and streaming
 * flags. The list scrolls to the end whenever the count of messages plus the typing indicator
 * changes. Each message is drawn by its role and msgType as a system line, a tool progress row,
 * thinking text, a code block or a chat bubble, and bubble images are decoded from their URIs
 * during composition.
 */
package top.beltanix.cyrene.ui.screens.chat

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import top.beltanix.cyrene.domain.model.Conversation
import top.beltanix.cyrene.domain.model.Message
import top.beltanix.cyrene.ui.components.CyreneStatus
import top.beltanix.cyrene.ui.components.StatusIndicator
import top.beltanix.cyrene.util.RecordState
import top.beltanix.cyrene.viewmodel.ChatViewModel
import top.beltanix.cyrene.viewmodel.SettingsViewModel

/**
 * The default argument resolves ChatViewModel through Koin's view model support, and a caller may
 * pass its own instance instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(viewModel: ChatViewModel = koinViewModel()) {
    // Only enterToSend and typingIndicatorStyle are read from this instance.
    val settings: SettingsViewModel = koinInject()

    val isConnected by viewModel.isConnected.collectAsState()
    val connectionError by viewModel.connectionError.collectAsState()
    val conversations by viewModel.conversations.collectAsState()
    val messages by viewModel.currentMessages.collectAsState()
    val inputText by viewModel.inputText.collectAsState()
    val isStreaming by viewModel.isStreaming.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val recordState by viewModel.voiceRecordState.collectAsState()
    val recordDurationMs by viewModel.voiceRecordDurationMs.collectAsState()
    val selectedImages by viewModel.selectedImageUris.collectAsState()
    val enterToSend by settings.enterToSend.collectAsState()
    val typingStyle by settings.typingIndicatorStyle.collectAsState()

    // The panel toggle is local and not saved, so the panel starts closed after recreation.
    var showConversations by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // GetMultipleContents returns an empty list when the picker is cancelled, and the isNotEmpty
    // check skips that case.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) viewModel.addImages(uris)
    }

    val last = messages.lastOrNull()
    // Speaking means the assistant's reply is already streaming in as the last message; streaming
    // with any other last message counts as thinking.
    val assistantSpeaking = last != null && last.role == "assistant" && last.isStreaming
    // The order of the branches sets their priority. For example, a lost connection while
    // isStreaming is true still shows OFFLINE, and an assistant message that is streaming shows
    // SPEAKING before THINKING is checked.
    val status = when {
        !isConnected -> CyreneStatus.OFFLINE
        assistantSpeaking -> CyreneStatus.SPEAKING
        isStreaming -> CyreneStatus.THINKING
        else -> CyreneStatus.ONLINE
    }

    // The typing indicator counts as one extra item, so the list also scrolls when it appears.
    val itemCount = messages.size + if (isStreaming) 1 else 0
    // The effect is keyed on the count only, so a streaming message whose text grows does not
    // scroll the list again. With 4 messages while streaming, itemCount is 5 and the list animates
    // to index 4, which is the typing indicator.
    LaunchedEffect(itemCount) {
        if (itemCount > 0) listState.animateScrollToItem(itemCount - 1)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The status indicator takes the remaining width, which keeps the two buttons at the
            // end of the row.
            StatusIndicator(status, Modifier.weight(1f))
            IconButton(onClick = { showConversations = !showConversations }) {
                Icon(Icons.AutoMirrored.Filled.List, contentDescription = "会话列表")
            }
            // The clear goes straight to the view model with no confirmation step.
            IconButton(onClick = { viewModel.clearLocalMessages() }) {
                Icon(Icons.Filled.Delete, contentDescription = "清空消息")
            }
        }

        // This line appears only while connectionError is non-null.
        connectionError?.let { error ->
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
            )
        }

        // The panel sits in the column above the list and pushes it down rather than covering it.
        // Selecting a conversation closes the panel, while deleting one leaves it open.
        if (showConversations) {
            ConversationPanel(
                conversations = conversations,
                onSelect = { id ->
                    viewModel.switchSession(id)
                    showConversations = false
                },
                onDelete = { id -> viewModel.deleteConversation(id) }
            )
        }

        // The weight makes the list fill the space left by the fixed rows above and below it. The
        // refresh indicator follows isRefreshing from the view model, not local state.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.refreshMessages() },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                contentPadding = PaddingValues(12.dp)
            ) {
                // Keyed by message id; ids must be unique, since Compose throws on duplicate keys.
                items(items = messages, key = { it.id }) { message ->
                    MessageItem(message)
                }
                if (isStreaming) {
                    // This fixed string key shares its key space with the message ids, so no
                    // message id may equal it.
                    item(key = "typing_indicator") {
                        TypingIndicator(typingStyle)
                    }
                }
            }
        }

        if (selectedImages.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Chips are built by position and removeImage receives that index; after a
                // removal, the labels of the later chips renumber.
                selectedImages.indices.forEach { i ->
                    Surface(
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        shape = MaterialTheme.shapes.small
                    ) {
                        Row(
                            modifier = Modifier.padding(start = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("图片 ${i + 1}", style = MaterialTheme.typography.labelMedium)
                            IconButton(onClick = { viewModel.removeImage(i) }, modifier = Modifier.size(32.dp)) {
                                Icon(Icons.Filled.Close, contentDescription = "移除图片", modifier = Modifier.size(16.dp))
                            }
                        }
                    }
                }
            }
        }

        // The bar shows for both RECORDING and LOCKED, and the seconds are truncated, so 1999 ms
        // shows as 1s.
        if (recordState != RecordState.IDLE) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "录音中 ${recordDurationMs / 1000}s",
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.weight(1f)
                )
                // Locking only makes sense while the recording is still held.
                if (recordState == RecordState.RECORDING) {
                    TextButton(onClick = { viewModel.lockRecord() }) { Text("锁定") }
                }
                TextButton(onClick = { viewModel.finishRecord() }) { Text("发送语音") }
                // Cancel calls cancelRecord in both the recording and the locked state, unlike the
                // overlay, which uses cancelCurrentAction when locked.
                TextButton(onClick = { viewModel.cancelRecord() }) { Text("取消") }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { imagePicker.launch("image/*") }) {
                Icon(Icons.Filled.AddPhotoAlternate, contentDescription = "选择图片")
            }
            // With enterToSend on, the field is a single line with an IME Send action. With it
            // off, the field allows up to four lines with the default keyboard, where Enter
            // inserts a newline. onSend is set either way but fires only when the keyboard offers
            // Send.
            OutlinedTextField(
                value = inputText,
                onValueChange = { viewModel.onInputChanged(it) },
                placeholder = { Text("输入消息…") },
                singleLine = enterToSend,
                maxLines = if (enterToSend) 1 else 4,
                keyboardOptions = if (enterToSend) KeyboardOptions(imeAction = ImeAction.Send) else KeyboardOptions.Default,
                keyboardActions = KeyboardActions(onSend = { viewModel.sendMessage() }),
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { viewModel.sendMessage() }) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送")
            }
            // The mic is hidden while a recording is active, because the recording bar above
            // provides the controls.
            if (recordState == RecordState.IDLE) {
                IconButton(onClick = { viewModel.startRecord() }) {
                    Icon(Icons.Filled.Mic, contentDescription = "录音")
                }
            }
        }
    }
}

/**
 * The panel is capped at 240dp and scrolls inside that height, and an empty list shows a
 * placeholder instead. Both callbacks receive the conversation id.
 */
@Composable
private fun ConversationPanel(
    conversations: List<Conversation>,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit
) {
    Surface(
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 240.dp)
    ) {
        if (conversations.isEmpty()) {
            Text(
                text = "暂无会话",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(12.dp)
            )
        } else {
            LazyColumn {
                items(items = conversations, key = { it.id }) { conversation ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(conversation.id) }
                            .padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = conversation.title,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // lastMessage is optional, so a conversation without one shows only
                            // its title line.
                            conversation.lastMessage?.let {
                                Text(
                                    text = it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        IconButton(onClick = { onDelete(conversation.id) }) {
                            Icon(Icons.Filled.Close, contentDescription = "删除会话")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MessageItem(message: Message) {
    // The branches are checked in order, and the system check comes first. A message with the
    // "system" role is therefore shown as a centered line even when its msgType is "code" or
    // "thinking". Any unmatched msgType falls through to a chat bubble.
    when {
        message.role == "system" || message.msgType == "system_info" -> {
            Text(
                text = message.content,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
        message.msgType == "tool_progress" -> {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is decorative, so its contentDescription is null and only the text is
                // read aloud.
                Icon(
                    Icons.Filled.Build,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = message.content,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        message.msgType == "thinking" -> {
            Text(
                text = "思考：${message.content}",
                fontStyle = FontStyle.Italic,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        message.msgType == "code" -> CodeBlock(message.content)
        else -> ChatBubble(message)
    }
}

@Composable
private fun ChatBubble(message: Message) {
    val isUser = message.role == "user"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start
    ) {
        Surface(
            color = if (isUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            shape = MaterialTheme.shapes.small,
            modifier = Modifier.widthIn(max = 300.dp)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Images are drawn above the text; a message with images and blank content shows
                // the images only.
                message.imageDataUris.forEach { MessageImage(it) }
                if (message.content.isNotBlank()) {
                    Text(text = message.content, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

@Composable
private fun CodeBlock(content: String) {
    // An optional first line "[lang:xxx]" names the language.
    val firstLine = content.substringBefore('\n')
    // The marker must fill the whole first line. For example, "[lang:kotlin]\nval x = 1" gives
    // lang "kotlin" and code "val x = 1". A single-line "[lang:kotlin]" has no newline, so
    // substringAfter returns its "" fallback and the code is empty.
    val hasLang = firstLine.startsWith("[lang:") && firstLine.endsWith("]")
    val lang = if (hasLang) firstLine.removePrefix("[lang:").removeSuffix("]") else null
    val code = if (hasLang) content.substringAfter('\n', "") else content

    Surface(
        color = MaterialTheme.colorScheme.surface,
        shape = MaterialTheme.shapes.extraSmall,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.padding(8.dp)) {
            // A marker of "[lang:]" yields an empty lang, so no label is drawn, but the marker
            // line is still removed from the code.
            if (!lang.isNullOrBlank()) {
                Text(
                    text = lang,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
            Text(
                text = code,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun MessageImage(uriString: String) {
    val resolver = LocalContext.current.contentResolver
    // Decoded once per URI; any failure (missing permission, bad data) falls back to a placeholder.
    val bitmap = remember(uriString) {
        runCatching {
            // There are two null results apart from exceptions: openInputStream can return null,
            // which ?.use passes through, and decodeStream returns null for data it cannot decode.
            // Either one ends at the placeholder.
            resolver.openInputStream(Uri.parse(uriString))?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
    if (bitmap != null) {
        // The image is cropped to a 160dp square whatever the source aspect ratio.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "消息图片",
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(160.dp)
        )
    } else {
        Text("[图片]", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun TypingIndicator(style: String) {
    // Every style other than "bubble" draws the dots, including values this code does not know.
    if (style == "bubble") {
        Surface(
            color = MaterialTheme.colorScheme.surfaceVariant,
            shape = MaterialTheme.shapes.small
        ) {
            Text(
                text = "正在输入…",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
    } else {
        // One transition drives all three dots on a shared clock, and each dot fades up over 600
        // ms and back over 600 ms.
        val transition = rememberInfiniteTransition("typing")
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            repeat(3) { i ->
                // Each dot starts 200 ms after the previous one so the pulse runs left to right.
                val alpha by transition.animateFloat(
                    initialValue = 0.3f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(600),
                        repeatMode = RepeatMode.Reverse,
                        initialStartOffset = StartOffset(i * 200)
                    ),
                    label = "typing_dot_$i"
                )
                // Alpha comes before the background in the chain, so it fades the drawn circle
                // between 0.3 and 1.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .alpha(alpha)
                        .background(MaterialTheme.colorScheme.onSurfaceVariant, CircleShape)
                )
            }
        }
    }
}
