package ru.ixvomex.workspace.beta

import kotlinx.serialization.Serializable

/**
 * The sign-in routes: the server first, then the login. Like [ProfileFlow], each is identified
 * only by its type.
 */
object LoginFlow {
    @Serializable object ChooseServer
    @Serializable object Login
}
