/*
 * Use case that drops blank messages silently and otherwise sends the text with no attachments,
 * using the given session id or null.
 */
package top.beltanix.cyrene.domain.usecase

import top.beltanix.cyrene.domain.repository.ChatRepository

class SendMessageUseCase(
    private val chatRepository: ChatRepository
) {
    suspend operator fun invoke(content: String, sessionId: String? = null) {
        if (content.isBlank()) return
        chatRepository.sendMessage(content, sessionId)
    }
}
