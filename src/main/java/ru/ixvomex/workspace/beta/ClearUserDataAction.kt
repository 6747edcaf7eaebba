/*
 * Clears the model's user data by setting its state holder to null.
 */
package ru.ixvomex.workspace.beta

internal class ClearUserDataAction(private val model: UserViewModel) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") accountId: String) {
        model._userData.value = null
    }
}
