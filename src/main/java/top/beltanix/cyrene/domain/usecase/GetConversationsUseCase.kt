/*
 * Use case that returns the repository's conversation stream unchanged, with no filtering or
 * mapping.
 */
package top.beltanix.cyrene.domain.usecase

import kotlinx.coroutines.flow.Flow
import top.beltanix.cyrene.domain.model.Conversation
import top.beltanix.cyrene.domain.repository.ChatRepository

class GetConversationsUseCase(
    private val chatRepository: ChatRepository
) {
    operator fun invoke(): Flow<List<Conversation>> {
        return chatRepository.conversations
    }
}
