/*
 * Maps each emitted user list to the user resolved for the view model's userId, which may be null.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

internal class UserInfoTargetFlow(
    private val flow: Flow<List<UserResponseData>>,
    private val model: ChatUserInfoViewModel,
) : Flow<UserResponseData?> {

    override suspend fun collect(collector: FlowCollector<UserResponseData?>) {
        flow.collect { users ->
            collector.emit(resolveTargetUser(model.userId, users))
        }
    }
}
